/*
 * Records on event-spawned mobs a compound in their persistent data with the event kind, the event
 * id, the game time of tagging and the persistence flag the mob had before. While the compound is
 * present the mob is forced to stay persistent. tag checks at once whether the event is running.
 * releaseOrigin sweeps every dimension when an event ends, and onJoin rechecks mobs loaded from
 * disk. Releasing removes the compound and restores the recorded flag; lookups skip mobs without
 * persistence required.
 */
package com.veltera.overgrownvegetation.raid;

import com.veltera.overgrownvegetation.port.attachment.OvAttach;
import com.veltera.overgrownvegetation.entity.OvergrownNexusEntity;
import com.veltera.overgrownvegetation.mixin.EntityPersistentDataAccessor;
import com.veltera.overgrownvegetation.mixin.MobPersistenceAccessor;
import com.veltera.overgrownvegetation.registry.ModAttachments;
import com.veltera.overgrownvegetation.siege.SiegeData;
import com.veltera.overgrownvegetation.td.TdEvents;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;

/**
 * イベント由来の Mob に「どのイベントの出自か」を記録するタグ台帳。タグ付けの間は永続化要求を立て、
 * イベントが終わっていればタグを外して元の永続化要求に戻す。ディスクからの読み込み時にも
 * 出自のイベントがまだ動いているかを確かめ直す。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class EventMobs {
    private EventMobs() {}

    /**
     * Each constant's key is the string stored under KIND, and kindOf maps it back, so changing a
     * key leaves tags that are already saved unrecognised.
     */
    public enum Kind {
        NEXUS("nexus"),
        SIEGE("siege"),
        SMALL_RAID("small_raid"),
        TD("td");

        private final String key;

        Kind(String key) { this.key = key; }
    }

    /**
     * Name of the compound inside the mob's persistent data; the four names below are its fields.
     */
    private static final String KEY = "overgrown_vegetation_event_origin";
    private static final String KIND = "kind";
    private static final String ID = "id";
    private static final String WAS_PERSISTENT = "wasPersistent";
    private static final String SINCE = "since";

    /** 出自タグを付け、永続化要求を立てる。元の永続化要求は最初のタグ付け時の値を保つ。 */
    public static void tag(Mob mob, Kind kind, String eventId) {
        CompoundTag data = mob.getPersistentData();
        // When a tag already exists, its recorded flag is reused: the mob's current flag was
        // forced true by that earlier tag, so reading it again would record true and a later
        // release would leave the mob persistent.
        boolean original = data.contains(KEY, net.minecraft.nbt.Tag.TAG_COMPOUND)
                ? data.getCompound(KEY).getBoolean(WAS_PERSISTENT)
                : mob.isPersistenceRequired();
        CompoundTag tag = new CompoundTag();
        tag.putString(KIND, kind.key);
        tag.putString(ID, eventId);
        tag.putBoolean(WAS_PERSISTENT, original);
        // Stored for taggedAt; onJoin also fills it in for small raid tags that lack it.
        tag.putLong(SINCE, mob.level().getGameTime());
        data.put(KEY, tag);
        mob.setPersistenceRequired();
        // イベントが既に動いていなければ、その場でタグを外す。
        if (mob.level() instanceof ServerLevel server && !isActive(server, mob, kind, eventId)) {
            release(mob);
        }
    }

    /**
     * Counts only living mobs in this one level whose kind and id both match; a null id would
     * match any id of the kind.
     */
    public static int count(ServerLevel server, Kind kind, String eventId) {
        int count = 0;
        for (Entity entity : server.getAllEntities()) {
            if (entity instanceof Mob mob && mob.isAlive() && matches(mob, kind, eventId)) {
                count++;
            }
        }
        return count;
    }

    /**
     * 全ディメンションから該当する出自の Mob を探し、タグを外して永続化要求を元に戻す。
     */
    public static void releaseOrigin(MinecraftServer server, Kind kind, @Nullable String eventId) {
        for (ServerLevel level : server.getAllLevels()) {
            // All matches in a level are gathered first, and release runs only after the walk over
            // the level's entities is finished.
            List<Mob> matched = new ArrayList<>();
            for (Entity entity : level.getAllEntities()) {
                if (entity instanceof Mob mob && matches(mob, kind, eventId)) {
                    matched.add(mob);
                }
            }
            for (Mob mob : matched) {
                release(mob);
            }
        }
    }

    /**
     * A null eventId matches a tag of the kind with any id.
     */
    public static boolean has(Mob mob, Kind kind, @Nullable String eventId) {
        return matches(mob, kind, eventId);
    }

    /** 小襲来の狩りが終わった Mob から小襲来の出自タグを外す。 */
    public static void onHuntCleared(Mob mob) {
        if (matches(mob, Kind.SMALL_RAID, null)) {
            release(mob);
        }
    }

    /** 指定種別の出自タグが付いた時刻。タグが無い・種別違い・時刻無しは -1。 */
    public static long taggedAt(Mob mob, Kind kind) {
        CompoundTag tag = originOf(mob);
        // Returns -1 when the mob has no tag, the tag is of another kind, or SINCE is missing or
        // not a long.
        if (tag != null && kind.key.equals(tag.getString(KIND)) && tag.contains(SINCE, net.minecraft.nbt.Tag.TAG_LONG)) {
            return tag.getLong(SINCE);
        }
        return -1L;
    }

    /** 記録された永続化要求に戻す(名前付きの Mob は常に永続)。 */
    public static void restorePersistence(Mob mob, boolean wasPersistent) {
        ((MobPersistenceAccessor) mob)
                .overgrown_vegetation$setPersistenceRequired(wasPersistent || mob.hasCustomName());
    }

    /** ディスクから読み込まれた Mob の出自イベントが終わっていれば、タグを外すか小襲来の狩りを諦めさせる。 */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        // Acts only on mobs loaded from disk into a server level that still have persistence
        // required; freshly spawned mobs are handled by tag itself.
        if (!event.loadedFromDisk() || !(event.getLevel() instanceof ServerLevel level)
                || !(event.getEntity() instanceof Mob mob) || !candidate(mob)) {
            return;
        }
        CompoundTag tag = originOf(mob);
        if (tag == null) return;
        Kind kind = kindOf(tag.getString(KIND));
        String eventId = tag.getString(ID);
        // This runs before the activity check, so a small raider that is kept has a tagging time
        // from this load onward.
        if (kind == Kind.SMALL_RAID && !tag.contains(SINCE, net.minecraft.nbt.Tag.TAG_LONG)) {
            tag.putLong(SINCE, level.getGameTime());
        }
        // 出自のイベントが終わっていれば、小襲来の狩り対象は狩りを諦めさせ、それ以外はタグを外す。
        if (kind != null && isActive(level, mob, kind, eventId)) {
            return;
        }
        // If the hunt target still equals the tag's id (the hunt has expired, since isActive
        // failed), the mob gives up the hunt and keeps its tag; any other case is released.
        if (kind == Kind.SMALL_RAID && eventId.equals(OvAttach.getExistingData(mob,
                ModAttachments.HUNT_TARGET).orElse(""))) {
            SmallRaidHunt.giveUp(mob);
            return;
        }
        release(mob);
    }

    private static void release(Mob mob) {
        // 永続データが無ければ作らずに済ませる。
        CompoundTag data = ((EntityPersistentDataAccessor) mob)
                .overgrown_vegetation$getPersistentDataOrNull();
        // Returns without change when there is no data or no tag, so releasing twice does nothing
        // the second time.
        if (data == null || !data.contains(KEY, net.minecraft.nbt.Tag.TAG_COMPOUND)) {
            return;
        }
        CompoundTag tag = data.getCompound(KEY);
        boolean wasPersistent = tag.getBoolean(WAS_PERSISTENT);
        data.remove(KEY);
        // A mob with a custom name stays persistent even when the recorded flag is false.
        restorePersistence(mob, wasPersistent);
    }

    private static boolean isActive(ServerLevel level, Mob mob, Kind kind, String eventId) {
        return switch (kind) {
            case NEXUS -> nexusActive(level, eventId);
            case SIEGE -> {
                SiegeData data = SiegeData.get(level);
                // 攻城戦の id は開始時刻。
                yield data.isActive() && Long.toString(data.startGameTime()).equals(eventId);
            }
            // An empty id is never active, so small raiders tagged without an id are released.
            case SMALL_RAID -> {
                // 狩り対象がこのイベントのままで、期限切れでなければ有効。
                yield !eventId.isEmpty()
                        && eventId.equals(OvAttach.getExistingData(mob, ModAttachments.HUNT_TARGET).orElse(""))
                        && !SmallRaidHunt.expired(mob, level.getGameTime());
            }
            case TD -> TdEvents.isLiveEvent(level, eventId);
        };
    }

    private static boolean nexusActive(ServerLevel level, String eventId) {
        UUID nexusId;
        try {
            // An id that is not a UUID means the event is not active, so such mobs are released.
            nexusId = UUID.fromString(eventId);
        } catch (IllegalArgumentException ignored) {
            return false;
        }
        // Checks this level's active raid table first; for example, an id equal to one raid's
        // nexusId returns true without a lookup of the entity.
        for (RaidData.ActiveRaid raid : RaidData.get(level).getActiveRaids()) {
            if (raid.nexusId().equals(nexusId)) {
                return true;
            }
        }
        // 襲撃テーブルに無くても、ネクサスが生きていれば稼働中とみなす。
        return level.getEntity(nexusId) instanceof OvergrownNexusEntity nexus && nexus.isAlive();
    }

    private static boolean matches(Mob mob, Kind kind, @Nullable String eventId) {
        if (!candidate(mob)) return false;
        CompoundTag tag = originOf(mob);
        // getString gives an empty string for a missing field, so a tag without KIND matches no
        // kind and one without ID matches only a null eventId.
        return tag != null && kind.key.equals(tag.getString(KIND))
                && (eventId == null || eventId.equals(tag.getString(ID)));
    }

    /** タグ付きの Mob は永続化要求を持つので、持たない Mob は対象外。 */
    private static boolean candidate(Mob mob) {
        return mob.isPersistenceRequired();
    }

    @Nullable
    private static CompoundTag originOf(Mob mob) {
        CompoundTag data = ((EntityPersistentDataAccessor) mob)
                .overgrown_vegetation$getPersistentDataOrNull();
        return data != null && data.contains(KEY, net.minecraft.nbt.Tag.TAG_COMPOUND)
                ? data.getCompound(KEY)
                : null;
    }

    @Nullable
    private static Kind kindOf(String key) {
        // Linear search over the constants; an unrecognised or empty key returns null.
        for (Kind kind : Kind.values()) {
            if (kind.key.equals(key)) return kind;
        }
        return null;
    }
}
