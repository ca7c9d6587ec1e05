/*
 * Persists a single unlocked flag for mob variants in the overworld's data storage, which every
 * dimension shares. get loads the stored record, or creates one and seeds the flag as true when
 * NestData reports at least one hatchery. setUnlocked updates the flag and marks it dirty only
 * when it changes, and it always clears the MobVariants unlock cache. Stopping the server clears
 * that cache too. A nested probe reads an older nest record looking for hatchery rooms and writes
 * nothing back.
 */
package com.veltera.overgrownvegetation.variant;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import com.veltera.overgrownvegetation.port.saved.OvSavedData;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.event.server.ServerStoppedEvent;

/**
 * 生物变种的解锁状态, 保存在主世界的 SavedData 中。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class VariantUnlockData extends OvSavedData {
    private static final String ID = "overgrown_vegetation_variant_unlock";

    /**
     * Creation uses the private constructor, and loading reads only the unlocked flag, ignoring
     * the registry lookup.
     */
    public static final Factory<VariantUnlockData> FACTORY = new Factory<>(
            VariantUnlockData::new, (tag, lookup) -> load(tag), null);

    private boolean unlocked;

    private VariantUnlockData() {
    }

    // 取主世界的数据, 不存在时新建。
    public static VariantUnlockData get(ServerLevel level) {
        // Reads the overworld's storage whichever level is passed in, so every dimension shares
        // one record.
        DimensionDataStorage storage = level.getServer().overworld().getDataStorage();
        VariantUnlockData data = storage.get(FACTORY.load(), ID);
        if (data == null) {
            data = new VariantUnlockData();
            // 旧巢穴数据中已有 hatchery 时直接视为已解锁。
            if (com.veltera.overgrownvegetation.nest.NestData.get(level).hatcheryCount() > 0) {
                data.unlocked = true;
                // setDirty makes a seeded true get written on the next save; a default false
                // record is left clean.
                data.setDirty();
            }
            // Registering the new instance lets later get calls find it instead of seeding again.
            storage.set(ID, data);
        }
        return data;
    }

    private static VariantUnlockData load(CompoundTag tag) {
        VariantUnlockData data = new VariantUnlockData();
        // A missing key reads as false, so a record without the flag counts as locked.
        data.unlocked = tag.getBoolean("unlocked");
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider lookup) {
        tag.putBoolean("unlocked", this.unlocked);
        return tag;
    }

    public static boolean isUnlocked(ServerLevel level) {
        return get(level).unlocked;
    }

    public static void unlock(ServerLevel level) {
        setUnlocked(level, true);
    }

    /**
     * 写入解锁状态; 有变化时标脏。
     */
    public static void setUnlocked(ServerLevel level, boolean value) {
        VariantUnlockData data = get(level);
        // The record is marked dirty only on an actual change, so repeated unlock calls cause no
        // extra save.
        if (data.unlocked != value) {
            data.unlocked = value;
            data.setDirty();
        }
        // 让 MobVariants 的解锁缓存立即失效
        MobVariants.forgetUnlockCache();
    }

    // 服务器停止时清空 MobVariants 的解锁缓存。
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Without this, the static cache could carry a flag and game time from a stopped server
        // into the next world loaded in the same process.
        MobVariants.forgetUnlockCache();
    }

    /**
     * 只读探测旧巢穴存档: 是否存在带坐标的 hatchery 房间。保存时不写入任何内容。
     */
    private static final class LegacyNestProbe extends OvSavedData {
        private static final String LEGACY_ID = "overgrown_vegetation_nest";
        private static final Factory<LegacyNestProbe> FACTORY = new Factory<>(
                LegacyNestProbe::new, (tag, lookup) -> read(tag), null);

        private boolean hadHatchery;

        static boolean hadHatchery(DimensionDataStorage storage) {
            LegacyNestProbe probe = storage.get(FACTORY.load(), LEGACY_ID);
            // Returns false when no legacy record is stored.
            return probe != null && probe.hadHatchery;
        }

        private static LegacyNestProbe read(CompoundTag tag) {
            LegacyNestProbe probe = new LegacyNestProbe();
            ListTag nests = tag.getList("nests", Tag.TAG_COMPOUND);
            // The outer loop stops once a hatchery is found; the inner break only leaves the
            // current nest's chamber list.
            for (int n = 0; n < nests.size() && !probe.hadHatchery; ++n) {
                ListTag chambers = nests.getCompound(n).getList("chambers", Tag.TAG_COMPOUND);
                for (int c = 0; c < chambers.size(); ++c) {
                    CompoundTag chamber = chambers.getCompound(c);
                    // A chamber counts only when its type equals "hatchery" exactly and it also
                    // has a readable pos.
                    if ("hatchery".equals(chamber.getString("type")) && NbtUtils.readBlockPos(chamber, "pos").isPresent()) {
                        probe.hadHatchery = true;
                        break;
                    }
                }
            }
            return probe;
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider lookup) {
            return tag;
        }
    }
}
