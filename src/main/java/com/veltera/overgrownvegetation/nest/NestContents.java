/*
 * Fills each dug nest chamber with its contents and then spawns the nest core. populate walks the
 * plan's chambers in order and dispatches on chamber type. Hatchery, guard, vent, storage and
 * queen rooms all start from floorSpots, the list of air cells with headroom and a sturdy block
 * under them. Root rooms instead rewrite the solid shell around the chamber. The vent room's
 * spore-node position is carried through populate to placeCore, which runs last so the core can be
 * linked to it.
 */
package com.veltera.overgrownvegetation.nest;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.block.ArboraStoragePodBlockEntity;
import com.veltera.overgrownvegetation.block.SporeNodeBlockEntity;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.NestTable;
import com.veltera.overgrownvegetation.entity.AbstractOvergrownInvaderEntity;
import com.veltera.overgrownvegetation.entity.ArboraEntity;
import com.veltera.overgrownvegetation.entity.ArboraQueenEntity;
import com.veltera.overgrownvegetation.entity.NestCoreEntity;
import com.veltera.overgrownvegetation.entity.NestRole;
import com.veltera.overgrownvegetation.entity.OvergrownShielderEntity;
import com.veltera.overgrownvegetation.registry.ModBlocks;
import com.veltera.overgrownvegetation.registry.ModEntities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootTable;

/**
 * 各部屋に中身を詰める（卵・守り・胞子ノード・貯蔵ポッド・根脈・女王）と、巣のコアを置く。
 */
public final class NestContents {
    /**
     * Loot table id given to every storage pod that fillStorage places; each pod gets its own
     * random seed with it.
     */
    private static final ResourceKey<LootTable> POD_LOOT =
            ResourceKey.create(Registries.LOOT_TABLE,
                    OvergrownVegetation.id("chests/arbora_storage_pod"));

    /** 卵と根脈の設置フラグ: クライアントへ送り、隣接ブロックの形状更新はしない。 */
    private static final int FLAGS = 18;

    /**
     * Chambers are handled in plan order, and types without a case are left empty. sporeNode ends
     * up holding the result of the last VENT chamber, which is null if that chamber had nowhere to
     * put the node.
     */
    public static void populate(ServerLevel level, NestLayout.Plan plan) {
        NestTable t = DesignData.nest();
        RandomSource random = level.random;
        BlockPos sporeNode = null;

        for (NestLayout.Chamber chamber : plan.chambers) {
            switch (chamber.type()) {
                case HATCHERY -> fillHatchery(level, chamber, t, random);
                case GUARD -> fillGuard(level, chamber, t, random, plan.origin);
                case VENT -> sporeNode = fillVent(level, chamber, plan, random);
                case STORAGE -> fillStorage(level, chamber, t, random);
                case ROOT -> fillRoot(level, chamber, random);
                case QUEEN -> fillQueen(level, chamber, random);
                default -> { }
            }
        }
        // Runs after the loop so the spore node, if any, already exists when the core is given its
        // position.
        placeCore(level, plan, sporeNode);
    }

    private static void fillHatchery(ServerLevel level, NestLayout.Chamber chamber, NestTable t,
                                     RandomSource random) {
        List<BlockPos> floor = floorSpots(level, chamber);
        // A java.util.Random seeded from the level random is used because Collections.shuffle
        // takes that type. Shuffling spreads eggs over the room instead of filling it in scan
        // order.
        Collections.shuffle(floor, new Random(random.nextLong()));
        BlockState egg = ModBlocks.ARBORA_EGG.get().defaultBlockState();
        int placed = 0;
        for (BlockPos pos : floor) {
            // Stops at eggsPerHatchery; a room with fewer usable spots just gets fewer eggs.
            if (placed >= t.eggsPerHatchery()) break;
            // Spots where the egg cannot stay are skipped without counting, so they do not use up
            // the quota.
            if (!egg.canSurvive(level, pos)) continue;
            level.setBlock(pos, egg, FLAGS);
            placed++;
        }
    }

    /**
     * Spawns guardShielders shielders, then guardArbora arbora, each on a spot drawn with
     * replacement, so two guards may share a cell. home is the plan origin. An empty floor spawns
     * nobody.
     */
    private static void fillGuard(ServerLevel level, NestLayout.Chamber chamber, NestTable t,
                                  RandomSource random, BlockPos home) {
        List<BlockPos> floor = floorSpots(level, chamber);
        if (floor.isEmpty()) return;
        for (int i = 0; i < t.guardShielders(); i++) {
            spawnGuard(level, ModEntities.OVERGROWN_SHIELDER.get().create(level),
                    floor.get(random.nextInt(floor.size())), t.guardBuff(), home);
        }
        for (int i = 0; i < t.guardArbora(); i++) {
            spawnGuard(level, ModEntities.ARBORA.get().create(level),
                    floor.get(random.nextInt(floor.size())), t.guardBuff(), home);
        }
    }

    /** 巣の守りを置く: 家（巣の原点）を覚えさせ、能力を倍率で底上げする。 */
    private static void spawnGuard(ServerLevel level, Mob mob, BlockPos pos, double buff, BlockPos home) {
        // create can return null; nothing is spawned then.
        if (mob == null) return;
        // Only the first matching type applies: an invader gets both a home and the RESIDENT role,
        // otherwise a shielder gets just the home.
        if (mob instanceof AbstractOvergrownInvaderEntity invader) {
            invader.setNestHome(home);                  // 自分の巣を守る
            invader.setNestRole(NestRole.RESIDENT);
        } else if (mob instanceof OvergrownShielderEntity shielder) {
            shielder.setNestHome(home);
        }
        // Position is set before finalizeSpawn so the local difficulty is read at the guard's
        // spot. x and z are centred in the block, and y sits on the floor.
        mob.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5,
                level.random.nextFloat() * 360f, 0f);
        mob.finalizeSpawn(level, level.getCurrentDifficultyAt(pos),
                MobSpawnType.STRUCTURE, null);
        // Keeps guards from despawning.
        mob.setPersistenceRequired();
        // 巣の守りは固い（設定の倍率で体力・防具・攻撃力を上げる）
        multiply(mob, Attributes.MAX_HEALTH, buff, "guard_health");
        multiply(mob, Attributes.ARMOR, buff, "guard_armor");
        multiply(mob, Attributes.ATTACK_DAMAGE, buff, "guard_attack");
        // Max health has just grown, so health is raised to match; without this a guard with base
        // 20 and buff 1.5 would start at 20 of 30.
        mob.setHealth(mob.getMaxHealth());
        level.addFreshEntity(mob);
    }

    /** 属性の最終値を buff 倍にする（ADD_MULTIPLIED_TOTAL で buff - 1 を加える）。 */
    private static void multiply(Mob mob, Holder<Attribute> attribute, double buff, String name) {
        AttributeInstance instance = mob.getAttribute(attribute);
        // Attributes the mob does not have are skipped.
        if (instance == null) return;
        // With ADD_MULTIPLIED_TOTAL the final value is multiplied by 1 + amount: buff 1.5 adds
        // 0.5, turning a base of 20 into 30, and buff 1.0 adds 0, changing nothing.
        instance.addPermanentModifier(new AttributeModifier(OvergrownVegetation.id(name),
                buff - 1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    }

    private static BlockPos fillVent(ServerLevel level, NestLayout.Chamber chamber,
                                     NestLayout.Plan plan, RandomSource random) {
        // 部屋の中心に最も近い床（床が無ければ中心から真下の足場）に胞子ノードを置き、
        // 地表の噴気孔の位置を覚えさせる。
        List<BlockPos> floor = floorSpots(level, chamber);
        // nearestTo needs a non-empty list, hence the empty check.
        BlockPos at = floor.isEmpty() ? null : nearestTo(floor, chamber.pos());
        if (at == null) at = fallbackSpot(level, chamber);
        if (at == null) {
            OvergrownVegetation.LOGGER.warn("巣の噴気室に胞子ノードを置けなかった: {}", chamber.pos());
            // Returning null leaves the core without a spore node.
            return null;
        }
        level.setBlock(at, ModBlocks.SPORE_NODE.get().defaultBlockState(), Block.UPDATE_ALL);
        // The block entity is read right after placement so the vent sites can be handed to it.
        BlockEntity be = level.getBlockEntity(at);
        // The vent sites are stored only if the placed block really carries a
        // SporeNodeBlockEntity.
        if (be instanceof SporeNodeBlockEntity node) {
            node.setVentSites(plan.surfaceVents);
        }
        return at;
    }

    private static void fillStorage(ServerLevel level, NestLayout.Chamber chamber, NestTable t,
                                    RandomSource random) {
        List<BlockPos> floor = floorSpots(level, chamber);
        Collections.shuffle(floor, new Random(random.nextLong()));
        BlockState pod = ModBlocks.ARBORA_STORAGE_POD.get().defaultBlockState();
        int placed = 0;
        for (BlockPos pos : floor) {
            // Every spot taken counts toward storagePodsPerRoom, so a room gets at most that many
            // pods.
            if (placed >= t.storagePodsPerRoom()) break;
            level.setBlock(pos, pod, Block.UPDATE_ALL);
            BlockEntity be = level.getBlockEntity(pos);
            if (be instanceof ArboraStoragePodBlockEntity podBe) {
                // Each pod gets its own seed from the level random.
                podBe.setLootTable(POD_LOOT.location(), random.nextLong());
            }
            placed++;
        }
    }

    /** 根脈: 部屋の殻の固体ブロックを確率で巨大丸太・葉緑石鉱石・硬化樹液の結晶鉱石に置き換える。 */
    private static void fillRoot(ServerLevel level, NestLayout.Chamber chamber, RandomSource random) {
        // The shell lies one block outside the room. With radius 3, r is 4 and only cells with
        // squared distance 9 to 16 are touched.
        int r = chamber.radius() + 1;
        BlockPos centre = chamber.pos();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        BlockState root = ModBlocks.GIANT_OVERGROWN_LOG.get().defaultBlockState();
        BlockState chloro = ModBlocks.CHLOROPHYLLITE_ORE.get().defaultBlockState();
        BlockState sap = ModBlocks.HARDENED_SAP_CRYSTAL_ORE.get().defaultBlockState();
        for (int dx = -r; dx <= r; dx++) {
            for (int dy = -r; dy <= r; dy++) {
                for (int dz = -r; dz <= r; dz++) {
                    int d2 = dx * dx + dy * dy + dz * dz;
                    if (d2 < (r - 1) * (r - 1) || d2 > r * r) continue;   // 殻のみ
                    cursor.set(centre.getX() + dx, centre.getY() + dy, centre.getZ() + dz);
                    // Unloaded cells are skipped rather than read.
                    if (!level.isLoaded(cursor)) continue;
                    if (level.getBlockState(cursor).isAir()) continue;    // 部屋の内側/外側の空気は保つ
                    // One roll per solid cell: below 0.14 gives a log (14%), 0.14 to 0.20 gives
                    // chlorophyllite ore (6%), 0.20 to 0.25 gives sap crystal ore (5%), and
                    // anything else leaves the block unchanged (75%).
                    double roll = random.nextDouble();
                    // An immutable copy is passed because cursor is reused for the next cell.
                    if (roll < 0.14) level.setBlock(cursor.immutable(), root, FLAGS);
                    else if (roll < 0.20) level.setBlock(cursor.immutable(), chloro, FLAGS);
                    else if (roll < 0.25) level.setBlock(cursor.immutable(), sap, FLAGS);
                }
            }
        }
    }

    /**
     * The queen spawns on the floor spot closest to the chamber centre, with no guard buffs and no
     * nest home. An empty floor or a failed create spawns nothing.
     */
    private static void fillQueen(ServerLevel level, NestLayout.Chamber chamber, RandomSource random) {
        List<BlockPos> floor = floorSpots(level, chamber);
        if (floor.isEmpty()) return;
        BlockPos at = nearestTo(floor, chamber.pos());
        ArboraQueenEntity queen = ModEntities.ARBORA_QUEEN.get().create(level);
        if (queen == null) return;
        queen.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5,
                random.nextFloat() * 360f, 0f);
        queen.finalizeSpawn(level, level.getCurrentDifficultyAt(at),
                MobSpawnType.STRUCTURE, null);
        queen.setPersistenceRequired();
        level.addFreshEntity(queen);
    }

    /**
     * No core position in the plan means no core. The core is centred on all three axes of its
     * block, unlike mobs standing on a floor, and is linked to the spore node only when one was
     * placed.
     */
    private static void placeCore(ServerLevel level, NestLayout.Plan plan, BlockPos sporeNode) {
        if (plan.corePos == null) return;
        NestCoreEntity core = ModEntities.NEST_CORE.get().create(level);
        if (core == null) return;
        core.moveTo(plan.corePos.getX() + 0.5, plan.corePos.getY() + 0.5,
                plan.corePos.getZ() + 0.5, 0f, 0f);
        core.finalizeSpawn(level, level.getCurrentDifficultyAt(plan.corePos),
                MobSpawnType.STRUCTURE, null);
        if (sporeNode != null) core.setSporeNode(sporeNode);
        level.addFreshEntity(core);
    }

    /** 部屋の中心から真下へ、足場のある最初の空気マス。 */
    @Nullable
    private static BlockPos fallbackSpot(ServerLevel level, NestLayout.Chamber chamber) {
        BlockPos.MutableBlockPos cursor = chamber.pos().mutable();
        // Checks the centre and then cells below it, radius + 3 cells in all; with radius 3 that
        // is 6 cells. The first air cell over a block with a sturdy top wins, and no headroom is
        // required, unlike floorSpots.
        for (int i = 0; i <= chamber.radius() + 2; i++) {
            if (level.isLoaded(cursor) && level.getBlockState(cursor).isAir()
                    && level.getBlockState(cursor.below()).isFaceSturdy(
                    level, cursor.below(), Direction.UP)) {
                return cursor.immutable();
            }
            cursor.move(Direction.DOWN);
        }
        return null;
    }

    /** 部屋の中で床になれる場所（空気2マス＋足場）。 */
    private static List<BlockPos> floorSpots(ServerLevel level, NestLayout.Chamber chamber) {
        // Scans the cube around the centre but keeps only cells inside the sphere of the chamber
        // radius. A kept cell is air, has air above it so a two-tall mob fits, and has a block
        // under it with a sturdy top face. Results are immutable copies in scan order: x, then z,
        // then y.
        List<BlockPos> out = new ArrayList<>();
        int r = chamber.radius();
        BlockPos centre = chamber.pos();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                for (int dy = -r; dy <= r; dy++) {
                    if (dx * dx + dy * dy + dz * dz > r * r) continue;
                    cursor.set(centre.getX() + dx, centre.getY() + dy, centre.getZ() + dz);
                    if (!level.isLoaded(cursor)) continue;
                    if (!level.getBlockState(cursor).isAir()) continue;
                    if (!level.getBlockState(cursor.above()).isAir()) continue;
                    BlockPos below = cursor.below();
                    if (!level.getBlockState(below).isFaceSturdy(level, below, Direction.UP)) continue;
                    out.add(cursor.immutable());
                }
            }
        }
        return out;
    }

    /**
     * Returns the spot with the smallest squared distance, and ties keep the earlier spot. The
     * list must not be empty, since the first element is read unchecked.
     */
    private static BlockPos nearestTo(List<BlockPos> spots, BlockPos target) {
        BlockPos best = spots.get(0);
        double bestDist = best.distSqr(target);
        for (BlockPos pos : spots) {
            double d = pos.distSqr(target);
            if (d < bestDist) {
                bestDist = d;
                best = pos;
            }
        }
        return best;
    }

    private NestContents() {
    }
}
