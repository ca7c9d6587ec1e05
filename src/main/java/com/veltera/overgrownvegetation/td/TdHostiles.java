/*
 * During a live TD event in this level, clears hostile mobs from a zone around the target and
 * keeps new ones from appearing there. The zone is a horizontal circle of hostileClearRadius, the
 * whole dimension for 0, or nothing for a negative radius, and it is looked up again from the live
 * event on every query. It blocks spawn placement, cancels conversions into clearable types, and
 * cancels joins. Mobs loaded from disk or carrying picked-up items are not cancelled; they go into
 * PENDING and are discarded on the next level tick. clear removes existing mobs at once. In
 * whole-dimension mode, monster spawning is switched off through the chunk source, tracked in
 * MONSTER_SPAWNING_OFF, resynced every 20 ticks, and restored when the zone ends. Player-driven
 * spawns get EXEMPT_TAG and are left alone.
 */
package com.veltera.overgrownvegetation.td;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.mixin.MobPersistenceAccessor;
import com.veltera.overgrownvegetation.phase.MobGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.ZombieVillager;
import net.minecraft.world.entity.raid.Raider;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.common.Tags;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.event.entity.living.LivingConversionEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import com.veltera.overgrownvegetation.port.event.tick.LevelTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * TD の侵攻中、目標ブロックの周囲(hostileClearRadius、0 ならディメンション全体)の敵対 Mob を掃討し、
 * その範囲での敵対種の自然湧き・変換を止める。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class TdHostiles {

    /** プレイヤー主導で置かれた Mob に付けるタグ。付いた Mob は掃討しない。 */
    public static final String EXEMPT_TAG = "overgrown_vegetation.td_spawn_exempt";

    /**
     * Only X and Z are tested, so height never matters; the center is the middle of the target
     * block.
     */
    private record Zone(BlockPos target, double radiusSq) {
        boolean contains(double x, double z) {
            final double dx = x - (target.getX() + 0.5);
            final double dz = z - (target.getZ() + 0.5);
            return dx * dx + dz * dz <= radiusSq;
        }

        boolean wholeDimension() {
            // The whole dimension is encoded as an infinite radiusSq, which contains() accepts for
            // every finite point.
            return radiusSq == Double.POSITIVE_INFINITY;
        }
    }

    /** 全体掃討のため敵対種の自然スポーンを切っている次元。 */
    private static final Set<ResourceKey<Level>> MONSTER_SPAWNING_OFF = new HashSet<>();
    /**
     * At the usual 20 ticks per second this resyncs the spawn setting about once a second.
     */
    private static final int SPAWN_SETTINGS_INTERVAL_TICKS = 20;

    /** この次元の掃討範囲。進行中のイベントが無い、別次元、または掃討無効なら null。 */
    @Nullable
    private static Zone zone(ServerLevel level) {
        // live() is null when no event is running; an event in another dimension also yields no
        // zone.
        final TdData.Event data = TdData.get(level.getServer()).live();
        if (data == null || !data.dimension().equals(level.dimension())) {
            return null;
        }
        return zoneOf(data);
    }

    /** hostileClearRadius が負なら null、0 ならディメンション全体(無限半径)、正ならその半径。 */
    @Nullable
    private static Zone zoneOf(TdData.Event event) {
        // The radius is read on every call, so changes to design data apply at the next query.
        final double radius = DesignData.td().hostileClearRadius();
        if (radius < 0) {
            return null;
        }
        // Example: radius 64 gives radiusSq 4096, and radius 0 gives positive infinity.
        return new Zone(event.target(), radius > 0 ? radius * radius : Double.POSITIVE_INFINITY);
    }

    /** 座標が現在の掃討範囲内か。 */
    public static boolean inZone(ServerLevel level, double x, double z) {
        final Zone zone = zone(level);
        return zone != null && zone.contains(x, z);
    }

    /** 掃討範囲内でこの種のスポーンを止めるか。 */
    public static boolean blocksSpawn(ServerLevel level, EntityType<?> type, BlockPos pos) {
        final Zone zone = zone(level);
        return zone != null && isClearableType(type)
                && zone.contains(pos.getX() + 0.5, pos.getZ() + 0.5);
    }

    /** 掃討範囲内での掃討対象種のスポーン配置を失敗させる。 */
    @SubscribeEvent
    public static void onSpawnPlacementCheck(MobSpawnEvent.SpawnPlacementCheck event) {
        // Only server levels carry TD state; everything else is ignored.
        if (!((Object) event.getLevel().getLevel() instanceof ServerLevel level)) {
            return;
        }
        final Zone zone = zone(level);
        if (zone == null || !isClearableType(event.getEntityType())) {
            return;
        }
        final BlockPos pos = event.getPos();
        if (zone.contains(pos.getX() + 0.5, pos.getZ() + 0.5)) {
            // DENY makes the placement check fail, so the natural spawn attempt at this position
            // does not happen.
            event.setResult(MobSpawnEvent.SpawnPlacementCheck.Result.DENY);
        }
    }

    /**
     * 種だけで決まる判定: true なら掃討対象、false なら対象外、null なら種だけでは決まらない。
     * ボスは対象外、MobGroup の種は群番号3以下なら対象、この mod の種は対象外。
     */
    @Nullable
    private static Boolean fixedVerdict(EntityType<?> type) {
        // Bosses are checked first, so a boss that also belongs to a MobGroup is still exempt.
        if (type.is(Tags.EntityTypes.BOSSES)) {
            return false;
        }
        final MobGroup group = MobGroup.of(type);
        if (group != null) {
            // Example: a group numbered 3 is cleared, while a group numbered 4 is kept.
            return group.number() <= 3;
        }
        if ("overgrown_vegetation".equals(BuiltInRegistries.ENTITY_TYPE.getKey(type).getNamespace())) {
            return false;
        }
        return null;
    }

    /** この種を掃討対象とするか(固定判定が無ければ MONSTER カテゴリ)。 */
    public static boolean isClearableType(EntityType<?> type) {
        final Boolean fixed = fixedVerdict(type);
        // Types with no fixed verdict are decided by whether their category is MONSTER.
        return fixed != null ? fixed : type.getCategory() == MobCategory.MONSTER;
    }

    /**
     * Types without a fixed verdict must be MONSTER or an Enemy, and are kept if world-placed,
     * being cured, or in a raid. Every mob, even one with a fixed verdict, is kept if it is named,
     * carries EXEMPT_TAG, or rides something that is not a Mob.
     */
    public static boolean isClearable(Mob mob) {
        final EntityType<?> type = mob.getType();
        final Boolean fixed = fixedVerdict(type);
        if (fixed != null) {
            if (!fixed) {
                return false;
            }
        } else if (!(type.getCategory() == MobCategory.MONSTER || mob instanceof Enemy)
                || isWorldPlaced(mob) || isBeingCured(mob)
                || mob instanceof Raider raider && raider.getCurrentRaid() != null) { // レイド参加中はレイド側に任せる
            return false;
        }
        // A mob riding a non-Mob vehicle, such as a player or a boat, is kept.
        return !mob.hasCustomName()
                && !mob.getTags().contains(EXEMPT_TAG)
                && (mob.getVehicle() == null || mob.getVehicle() instanceof Mob);
    }

    /** 永続化されていて、拾ったアイテムによるものではない(=ワールドに置かれた)Mob か。 */
    private static boolean isWorldPlaced(Mob mob) {
        // A mob made persistent only by picking up items still counts as clearable.
        return mob.isPersistenceRequired() && !hasPickedUpItems(mob);
    }

    /** ドロップ率が1を超える装備(拾ったアイテム)を持っているか。 */
    private static boolean hasPickedUpItems(Mob mob) {
        // The mixin accessor exposes the per-slot drop chances, which Mob does not make public.
        final MobPersistenceAccessor access = (MobPersistenceAccessor) mob;
        for (final EquipmentSlot slot : EquipmentSlot.values()) {
            if (!mob.getItemBySlot(slot).isEmpty()
                    && access.overgrown_vegetation$getEquipmentDropChance(slot) > 1f) {
                return true;
            }
        }
        return false;
    }

    private static boolean isBeingCured(Mob mob) {
        // A zombie villager that is being cured is left to finish converting.
        return mob instanceof ZombieVillager villager && villager.isConverting();
    }

    /** 掃討範囲内の対象 Mob を即座に消し、消した数を返す。 */
    static int clear(ServerLevel level, TdData.Event data) {
        // The zone comes from the given event, not the live one, so the dimension check is
        // repeated here.
        final Zone zone = zoneOf(data);
        if (zone == null || !data.dimension().equals(level.dimension())) {
            return 0;
        }
        final BlockPos pos = data.target();
        final List<Mob> mobs = new ArrayList<>();
        // Whole-dimension mode has no box to query, so every loaded entity is scanned.
        if (zone.wholeDimension()) {
            for (final Entity entity : level.getAllEntities()) {
                if (entity instanceof Mob mob && mob.isAlive() && isClearable(mob)) {
                    mobs.add(mob);
                }
            }
        } else {
            // The box runs from pos − r to pos + 1 + r, which encloses the circle around the block
            // center, and spans the full build height because the zone ignores Y.
            final double radius = Math.sqrt(zone.radiusSq());
            // 外接箱で候補を拾い、円の内側かどうかで絞る
            final AABB box = new AABB(pos.getX() - radius, level.getMinBuildHeight(), pos.getZ() - radius,
                    pos.getX() + 1 + radius, level.getMaxBuildHeight(), pos.getZ() + 1 + radius);
            level.getEntities(EntityTypeTest.forClass(Mob.class), box,
                    mob -> mob.isAlive() && zone.contains(mob.getX(), mob.getZ()) && isClearable(mob),
                    mobs);
        }
        // Mobs are collected first and removed afterwards, so discard never runs during the entity
        // query.
        for (final Mob mob : mobs) {
            remove(level, mob);
        }
        if (!mobs.isEmpty()) {
            OvergrownVegetation.LOGGER.info("TD: 侵攻の範囲の敵対 Mob {} 体を消した(ターゲット {}、{})",
                    mobs.size(), pos, zone.wholeDimension() ? "ディメンション全体" : "半径 " + (int) Math.sqrt(zone.radiusSq()));
        }
        // Syncing here changes monster spawning at once instead of waiting up to 20 ticks.
        syncMonsterSpawning(level, zone);
        return mobs.size();
    }

    /** 全体掃討中だけ敵対種の自然スポーンを切り、終わったらサーバー設定に戻す。 */
    private static void syncMonsterSpawning(ServerLevel level, @Nullable Zone zone) {
        final MinecraftServer server = level.getServer();
        if (zone != null && zone.wholeDimension()) {
            // Only monster spawning is switched off; the server's animal setting is passed through
            // unchanged.
            level.getChunkSource().setSpawnSettings(false, server.isSpawningAnimals());
            MONSTER_SPAWNING_OFF.add(level.dimension());
        } else if (MONSTER_SPAWNING_OFF.remove(level.dimension())) {
            level.getChunkSource().setSpawnSettings(server.isSpawningMonsters(), server.isSpawningAnimals());
        }
    }

    private static void remove(ServerLevel level, Mob mob) {
        // Preserved equipment, such as picked-up items, is dropped so discard does not destroy it.
        mob.dropPreservedEquipment();
        if (mob instanceof EnderMan enderman && enderman.getCarriedBlock() != null) {
            enderman.spawnAtLocation(enderman.getCarriedBlock().getBlock()); // 持っていたブロックを落とす
            enderman.setCarriedBlock(null);
        }
        level.sendParticles(ParticleTypes.POOF,
                mob.getX(), mob.getY() + mob.getBbHeight() * 0.5, mob.getZ(),
                6, mob.getBbWidth() * 0.5, mob.getBbHeight() * 0.4, mob.getBbWidth() * 0.5, 0.02);
        // discard removes the mob without a death, so no loot is dropped and no death events fire.
        mob.discard();
    }

    /**
     * HIGH priority cancels the join before normal-priority handlers act on the mob.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onJoin(EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level) || !(event.getEntity() instanceof Mob mob)) {
            return;
        }
        if (inZone(level, mob.getX(), mob.getZ()) && isClearable(mob)) {
            // These mobs are queued instead of having their join cancelled, so they still enter
            // the level and are discarded next tick, keeping their items via remove.
            if (event.loadedFromDisk() || hasPickedUpItems(mob)) {
                // ディスクから読まれた Mob や装備を拾った Mob は参加を取り消さず、次のティックで消す
                PENDING.computeIfAbsent(level.dimension(), key -> new ArrayList<>()).add(mob);
                return;
            }
            // Riders and vehicles are detached first, so nothing stays linked to a mob that never
            // joins.
            mob.stopRiding();
            mob.ejectPassengers();
            event.setCanceled(true);
        }
    }

    /** 次のレベルティックで消す Mob(次元ごと)。 */
    private static final Map<ResourceKey<Level>, List<Mob>> PENDING = new HashMap<>();

    /** 一定間隔でスポーン設定を同期し、保留中の Mob をまだ対象なら消す。 */
    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        if (level.getGameTime() % SPAWN_SETTINGS_INTERVAL_TICKS == 0) {
            syncMonsterSpawning(level, zone(level));
        }
        // Removing the list handles each queued mob once; mobs queued during this tick start a
        // fresh list for the next one.
        final var pending = PENDING.remove(level.dimension());
        if (pending == null) {
            return;
        }
        for (final Mob mob : pending) {
            // Each check is repeated because the mob may have died, moved, changed level, or the
            // event may have ended since it was queued.
            if (mob.isAlive() && !mob.isRemoved() && mob.level() == level
                    && inZone(level, mob.getX(), mob.getZ()) && isClearable(mob)) {
                remove(level, mob);
            }
        }
    }

    /** テスト用: 必要なら同期してから、この次元の敵対種スポーンを切っているかを返す。 */
    static boolean monsterSpawningOffForTests(ServerLevel level, boolean sync) {
        if (sync) {
            // Tests can force the sync instead of waiting for a tick that is a multiple of 20.
            syncMonsterSpawning(level, zone(level));
        }
        return MONSTER_SPAWNING_OFF.contains(level.dimension());
    }

    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        if (event.getLevel() instanceof ServerLevel level) {
            // Per-level state is dropped so a later load starts clean; the spawn setting is not
            // restored here.
            PENDING.remove(level.dimension());
            MONSTER_SPAWNING_OFF.remove(level.dimension());
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        PENDING.clear();
        MONSTER_SPAWNING_OFF.clear();
    }

    @SubscribeEvent
    public static void onFinalizeSpawn(MobSpawnEvent.FinalizeSpawn event) {
        // Only the spawn reasons in PLAYER_SPAWNS mark a mob as exempt.
        if (PLAYER_SPAWNS.contains(event.getSpawnType())) {
            event.getEntity().addTag(EXEMPT_TAG);
        }
    }

    /** プレイヤー主導のスポーン理由。これで出た Mob は掃討しない。 */
    private static final Set<MobSpawnType> PLAYER_SPAWNS = Set.of(
            MobSpawnType.SPAWN_EGG, MobSpawnType.COMMAND, MobSpawnType.DISPENSER,
            MobSpawnType.BUCKET, MobSpawnType.BREEDING);

    /** コマンドで直接置かれた Mob(と乗っている Mob)を掃討対象外にする。 */
    public static void markCommandPlaced(Entity entity) {
        // getSelfAndPassengers also walks passengers, so a whole stack of mobs is exempted;
        // entities that are not Mobs get no tag.
        entity.getSelfAndPassengers().forEach(e -> {
            if (e instanceof Mob) {
                e.addTag(EXEMPT_TAG);
            }
        });
    }

    /** 掃討範囲内で掃討対象種への変換を取り消す。 */
    @SubscribeEvent
    public static void onConversion(LivingConversionEvent.Pre event) {
        if (!(event.getEntity().level() instanceof ServerLevel level)) {
            return;
        }
        final Zone zone = zone(level);
        if (zone != null
                && isClearableType(event.getOutcome()) && zone.contains(event.getEntity().getX(), event.getEntity().getZ())) {
            // Cancelling the Pre event stops the conversion, and the original mob stays.
            event.setCanceled(true);
        }
    }

    private TdHostiles() {
    }
}
