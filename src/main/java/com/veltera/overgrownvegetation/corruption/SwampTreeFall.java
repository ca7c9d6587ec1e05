/*
 * Fells corruption-touched trees in swamp regions, and in jungle regions when configured.
 * enqueue() records log positions per dimension in an insertion-ordered set of at most MAX_QUEUE
 * entries; each server level tick, onLevelTick takes the oldest up to swampTreeFallPerTick and
 * passes each to fell(). fell() rolls the region's chance, finds the trunk's base and height,
 * picks the first side with room starting from a random one, removes the trunk above the base and
 * lays it along that side, then may put moss on the lying logs. The queues are dropped when
 * corruption is off or the server stops.
 */
package com.veltera.overgrownvegetation.corruption;

import com.veltera.overgrownvegetation.config.OvergrownVegetationConfig;
import com.veltera.overgrownvegetation.port.event.tick.LevelTickEvent;
import com.veltera.overgrownvegetation.registry.ModBlocks;
import com.veltera.overgrownvegetation.registry.OvergrowthVariant;

import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.MultifaceBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 沼（設定で密林も）の木が汚染で倒れる。汚染された丸太の位置を待ち行列に積み、
 * 1 tick に swampTreeFallPerTick 本まで、倒れる確率を振って幹を横倒しにする：
 * 根元の丸太を切り株に残し、その上の幹を空いた向きへ寝かせ、寝た丸太の上に苔を生やす。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SwampTreeFall {
    /** 待ち行列の上限（超えた分は捨てる）。 */
    private static final int MAX_QUEUE = 4096;
    /** 木とみなす幹の高さの下限・上限。 */
    private static final int MIN_TRUNK = 3, MAX_TRUNK = 32;
    /**
     * Tried cyclically in this order from a random start, so each side is equally likely to be
     * tried first.
     */
    private static final Direction[] SIDES = {Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST};

    /**
     * One set per dimension; a position already queued is not added twice.
     */
    private static final Map<ResourceKey<Level>, LongLinkedOpenHashSet> QUEUE = new HashMap<>();

    /** 倒した本数（通算）。 */
    public static long felled;

    private SwampTreeFall() {
    }

    /** 汚染された丸太を、倒れうる地域（沼・設定で密林）なら待ち行列に積む。 */
    public static void enqueue(ServerLevel level, BlockPos pos) {
        OvergrownVegetationConfig.Common cfg = OvergrownVegetationConfig.COMMON;
        OvergrowthVariant v = OvergrowthRegionMap.variantAt(level, pos.m_123341_(), pos.m_123343_());
        boolean swamp = v.isSwamp();
        // Swamp regions follow swampTreeFall; any other region queues only if it is jungle and
        // jungleTreeFall is on.
        if (swamp ? !cfg.swampTreeFall.get() : !(v == OvergrowthVariant.JUNGLE && cfg.jungleTreeFall.get())) return;
        LongLinkedOpenHashSet q = QUEUE.computeIfAbsent(level.m_46472_(), k -> new LongLinkedOpenHashSet());
        // Once the queue holds MAX_QUEUE positions, new ones are dropped rather than replacing old
        // ones.
        if (q.size() < MAX_QUEUE) q.add(pos.m_121878_());
    }

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        // Only server levels are processed.
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        LongLinkedOpenHashSet q = QUEUE.get(level.m_46472_());
        if (q == null || q.isEmpty()) return;
        // While corruption is off, pending positions are thrown away rather than kept for later.
        if (CorruptionSwitch.isOff()) {
            q.clear();
            return;
        }
        int budget = OvergrownVegetationConfig.COMMON.swampTreeFallPerTick.get();
        for (int i = 0; i < budget && !q.isEmpty(); i++) {
            // Oldest first; each taken position counts toward the per-tick limit whether or not a
            // tree falls.
            fell(level, BlockPos.m_122022_(q.removeFirstLong()), level.m_213780_());
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        QUEUE.clear();
    }

    /** 丸太のある木を、確率に当たれば倒す。倒したら true。 */
    static boolean fell(ServerLevel level, BlockPos at, RandomSource random) {
        // A position that is not loaded or no longer passes the tag test, such as a log already
        // felled or broken, is skipped.
        if (!level.m_46749_(at) || !level.m_8055_(at).m_204336_(BlockTags.f_13106_)) return false;
        OvergrownVegetationConfig.Common cfg = OvergrownVegetationConfig.COMMON;
        boolean swamp = OvergrowthRegionMap.variantAt(level, at.m_123341_(), at.m_123343_()).isSwamp();
        // The region is looked up again at fell time; anything not swamp uses the jungle chance.
        double chance = swamp ? cfg.swampFallenTreeChance.get() : cfg.jungleFallenTreeChance.get();
        if (random.m_188500_() >= chance) return false;
        // 根元まで降りる
        BlockPos base = at;
        // Walks down at most MAX_TRUNK blocks while the block below still passes the tag test.
        for (int i = 0; i < MAX_TRUNK && level.m_8055_(base.m_7495_()).m_204336_(BlockTags.f_13106_); i++) base = base.m_7495_();
        // 幹の高さ（根元から上へ続く丸太）
        int height = 1;
        while (height < MAX_TRUNK && level.m_8055_(base.m_6630_(height)).m_204336_(BlockTags.f_13106_)) height++;
        // Trunks of 1 or 2 are left standing; a 5-tall trunk gives length 4, so the base stays as
        // a stump and four logs lie along the chosen side.
        if (height < MIN_TRUNK) return false;
        int length = height - 1; // 根元は切り株に残る
        Direction dir = null;
        // The first side whose cells all have room wins; if none does, the tree stays.
        int start = random.m_188503_(SIDES.length);
        for (int k = 0; k < SIDES.length && dir == null; k++) {
            Direction d = SIDES[(start + k) % SIDES.length];
            if (room(level, base, d, length)) dir = d;
        }
        if (dir == null) return false;
        // Every lying log copies the state of the block just above the base, with its axis turned
        // to the fall direction when the block has that property.
        BlockState log = level.m_8055_(base.m_7494_());
        BlockState lying = log.m_61138_(RotatedPillarBlock.f_55923_) ? log.m_61124_(RotatedPillarBlock.f_55923_, dir.m_122434_()) : log;
        // 上から幹を外し、倒れた向きに寝かせる
        for (int h = height - 1; h >= 1; h--) level.m_7731_(base.m_6630_(h), Blocks.f_50016_.m_49966_(), 3);
        // Rolled once per lying log, and moss is placed only where the block above it is air.
        double moss = cfg.swampFallenTreeMossChance.get();
        for (int i = 1; i <= length; i++) {
            // Lying logs sit at base height, from 1 to length blocks away; room() already checked
            // each of these cells.
            BlockPos p = base.m_5484_(dir, i);
            level.m_7731_(p, lying, 3);
            BlockPos top = p.m_7494_();
            // The layer has only its downward face set, resting on the log, and is placed only if
            // its placement check passes at that spot.
            if (random.m_188500_() < moss && level.m_8055_(top).m_60795_()) {
                BlockState layer = ModBlocks.OVERGROWN_MOSS_LAYER.get().m_49966_()
                        .m_61124_(MultifaceBlock.m_153933_(Direction.DOWN), true);
                if (layer.m_60710_(level, top)) level.m_7731_(top, layer, 2);
            }
        }
        // Counts every felled tree since the counter was last set.
        felled++;
        return true;
    }

    /** 根元の高さで、その向きに length マスの寝る場所（空気か置き換えられる草）があり、下が支えになるか。 */
    private static boolean room(ServerLevel level, BlockPos base, Direction dir, int length) {
        // Each cell must be loaded, air or replaceable, and have a non-air block below it; the
        // first cell that fails rules out this side.
        for (int i = 1; i <= length; i++) {
            BlockPos p = base.m_5484_(dir, i);
            if (!level.m_46749_(p)) return false;
            BlockState s = level.m_8055_(p);
            if (!s.m_60795_() && !s.m_247087_()) return false;
            if (level.m_8055_(p.m_7495_()).m_60795_()) return false;
        }
        return true;
    }
}
