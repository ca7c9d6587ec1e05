/*
 * Places an arbora in staged surroundings in the shared overworld and ticks until its goals act or
 * a tick budget runs out. The setups are a stone box with a target outside, a water pool, a
 * builder site to walk to, and a nest storage pod to fill with loot. Each test builds its blocks
 * and entities, checks the outcome, and then, in finally, discards the entities and clears the
 * blocks, nest records and queues, so later tests find the area empty.
 */
package com.veltera.overgrownvegetation.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.veltera.overgrownvegetation.TestServer;
import com.veltera.overgrownvegetation.block.ArboraStoragePodBlockEntity;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.nest.BuilderGroups;
import com.veltera.overgrownvegetation.nest.NestChamber;
import com.veltera.overgrownvegetation.nest.NestData;
import com.veltera.overgrownvegetation.nest.NestGrowthQueue;
import com.veltera.overgrownvegetation.nest.NestLayout;
import com.veltera.overgrownvegetation.registry.ModBlockEntities;
import com.veltera.overgrownvegetation.registry.ModBlocks;
import com.veltera.overgrownvegetation.registry.ModEntities;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDropsEvent;

import org.junit.jupiter.api.Test;

/** The arbora's own goals: it tunnels out when boxed in, climbs out of water, a builder walks to its site, and a hauler
 *  files its loot into a storage pod. */
class ArboraGoalsTest {

    /**
     * Boxes the arbora in stone with a pig eight blocks east as its target. The test passes once
     * any block of the box outside the room is no longer stone.
     */
    @Test
    void aBoxedInArboraTunnelsTowardItsTarget() throws Exception {
        ServerLevel level = TestServer.overworld();
        BlockPos at = new BlockPos(150, -58, -150);
        for (BlockPos p : BlockPos.betweenClosed(at.offset(-2, 0, -2), at.offset(2, 3, 2))) {
            // The room is the 3x3 space at dy 0 and 1. Every other cell of the 5 wide, 4 high and
            // 5 deep block is stone: the ring of walls plus the two layers above the room.
            boolean room = Math.abs(p.getX() - at.getX()) <= 1 && Math.abs(p.getZ() - at.getZ()) <= 1 && p.getY() - at.getY() <= 1;
            level.setBlockAndUpdate(p, room ? Blocks.AIR.defaultBlockState() : Blocks.STONE.defaultBlockState());
        }
        ArboraEntity arbora = ModEntities.ARBORA.get().create(level);
        arbora.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0.0F, 0.0F);
        level.addFreshEntity(arbora);
        Mob pig = EntityType.PIG.create(level);
        pig.moveTo(at.getX() + 8.5, at.getY(), at.getZ() + 0.5, 0.0F, 0.0F);
        // With its AI off, the pig stays where it was placed and acts as a fixed target.
        pig.setNoAi(true);
        level.addFreshEntity(pig);
        arbora.setTarget(pig);
        try {
            boolean broken = false;
            // Up to 400 ticks. After each tick the box is scanned with the same room test, and any
            // non-room cell that is no longer stone counts as dug.
            for (int i = 0; i < 400 && !broken; i++) {
                level.getServer().tickServer(() -> true);
                for (BlockPos p : BlockPos.betweenClosed(at.offset(-2, 0, -2), at.offset(2, 3, 2))) {
                    boolean room = Math.abs(p.getX() - at.getX()) <= 1 && Math.abs(p.getZ() - at.getZ()) <= 1 && p.getY() - at.getY() <= 1;
                    if (!room && !level.getBlockState(p).is(Blocks.STONE)) broken = true;
                }
            }
            assertTrue(broken, "the arbora dug a block out of its box");
        } finally {
            pig.discard();
            arbora.discard();
            // The whole box becomes air, room included; whatever stood there before is not
            // restored.
            for (BlockPos p : BlockPos.betweenClosed(at.offset(-2, 0, -2), at.offset(2, 3, 2))) {
                level.setBlockAndUpdate(p, Blocks.AIR.defaultBlockState());
            }
        }
    }

    /**
     * Floods a 5x5 pool two layers deep, at y -60 and -59, and puts the arbora at the bottom
     * centre at y -60. The test passes once the arbora is out of the water and at y -58.5 or
     * higher.
     */
    @Test
    void anArboraDroppedInAPoolClimbsOut() throws Exception {
        ServerLevel level = TestServer.overworld();
        BlockPos centre = new BlockPos(115, -59, -155);
        for (BlockPos p : BlockPos.betweenClosed(centre.offset(-2, -1, -2), centre.offset(2, 0, 2))) {
            level.setBlockAndUpdate(p, Blocks.WATER.defaultBlockState());
        }
        ArboraEntity arbora = ModEntities.ARBORA.get().create(level);
        arbora.moveTo(centre.getX() + 0.5, centre.getY() - 1, centre.getZ() + 0.5, 0.0F, 0.0F);
        level.addFreshEntity(arbora);
        try {
            // Stops early once both conditions hold. -58.5 lies above the pool's top layer but
            // below y -58, the height at which an entity stands on the grass bank at y -59.
            for (int i = 0; i < 240 && (arbora.isInWater() || arbora.getY() < -58.5); i++) level.getServer().tickServer(() -> true);
            assertFalse(arbora.isInWater(), "the arbora is out of the water");
            assertTrue(arbora.getY() >= -58.5, "the arbora stands on the bank");
        } finally {
            arbora.discard();
            for (BlockPos p : BlockPos.betweenClosed(centre.offset(-2, -1, -2), centre.offset(2, 0, 2))) {
                // Replaces the pool with grass on the top layer at the centre's y and dirt on the
                // layer below.
                level.setBlockAndUpdate(p, p.getY() == centre.getY()
                        ? Blocks.GRASS_BLOCK.defaultBlockState() : Blocks.DIRT.defaultBlockState());
            }
        }
    }

    /**
     * Joins an arbora to a builder group whose site is about 40 blocks east and 20 north of where
     * it starts, about 45 blocks away. The arbora must walk there, and a player nearby must then
     * see the nest founded.
     */
    @Test
    void aBuilderArboraWalksToItsSiteAndTheNestIsFounded() throws Exception {
        ServerLevel level = TestServer.overworld();
        BlockPos site = new BlockPos(150, -58, -130);
        ArboraEntity arbora = ModEntities.ARBORA.get().create(level);
        arbora.moveTo(110.5, -58, -110.5, 0.0F, 0.0F);
        level.addFreshEntity(arbora);
        arbora.joinBuilderGroup(UUID.randomUUID(), site, level.getGameTime() + 48000L);
        ServerPlayer player = null;
        try {
            // Ticks until the arbora is within 16 blocks, compared as a squared distance of 256.
            // For example, a block 12 east and 10 north of the site is at 144 + 100 = 244, which
            // counts.
            for (int i = 0; i < 1200 && arbora.blockPosition().distSqr(site) > 16 * 16; i++) {
                level.getServer().tickServer(() -> true);
            }
            assertTrue(arbora.blockPosition().distSqr(site) <= 16 * 16, "the builder reached its site: " + arbora.blockPosition());
            // BuilderGroups looks at the arbora around players, every check interval of the level's tick.
            player = new ServerPlayer(level.getServer(), level, new GameProfile(UUID.randomUUID(), "witness"));
            player.moveTo(160.5, -58, -165.5, 0.0F, 0.0F);
            level.addFreshEntity(player);
            // The job count taken here is the baseline. The loop runs up to 410 ticks and stops as
            // soon as the count rises, which founding the nest must cause.
            int jobs = NestGrowthQueue.activeJobs();
            for (int i = 0; i < 410 && NestGrowthQueue.activeJobs() == jobs; i++) level.getServer().tickServer(() -> true);
            assertTrue(NestGrowthQueue.activeJobs() > jobs, "the nest is founded at the site");
        } finally {
            if (player != null) player.discard();
            arbora.discard();
            // Both registries are cleared whether or not the nest was founded, so later tests do
            // not inherit jobs or groups.
            NestGrowthQueue.clearAll();
            BuilderGroups.clearAll();
        }
    }

    /**
     * Records a nest as dug without building its blocks and puts a storage pod in the storage
     * chamber nearest the nest origin. It then posts a drops event for a pig killed by the arbora.
     * The arbora must take the three sticks and, through its own ticks, put all of them in the
     * pod.
     */
    @Test
    void anArboraGivenLootByAKillPutsItInTheNestsStoragePod() throws Exception {
        ServerLevel level = TestServer.overworld();
        // The nest is recorded as dug (its chambers lie in the air above the test area); the haul goes to the storage
        // room nearest the nest's origin.
        NestLayout.Plan plan = NestLayout.build(new BlockPos(125, -28, -145), 7L, DesignData.nest());
        NestData.get(level).onNestDug(level, plan);
        // Picks the STORAGE chamber with the smallest squared distance to plan.origin. If the
        // layout has no storage chamber, orElseThrow fails the test at once.
        BlockPos room = plan.chambers.stream().filter(c -> c.type() == NestChamber.STORAGE)
                .map(NestLayout.Chamber::pos).min(Comparator.comparingDouble(p -> p.distSqr(plan.origin))).orElseThrow();
        // A pod at the storage room's centre, with a floor beside it for the arbora.
        BlockPos pod = room;
        BlockPos stand = room.east();
        level.setBlockAndUpdate(pod, ModBlocks.ARBORA_STORAGE_POD.get().defaultBlockState());
        // The block entity is created and set explicitly after the block, so the pod has the
        // container that the later cast and slot scan read.
        level.setBlockEntity(ModBlockEntities.ARBORA_STORAGE_POD.get().create(pod, level.getBlockState(pod)));
        // Stone below and air in the two cells of stand give the arbora a floor and headroom just
        // east of the pod.
        level.setBlockAndUpdate(stand.below(), Blocks.STONE.defaultBlockState());
        level.setBlockAndUpdate(stand, Blocks.AIR.defaultBlockState());
        level.setBlockAndUpdate(stand.above(), Blocks.AIR.defaultBlockState());
        ArboraEntity arbora = ModEntities.ARBORA.get().create(level);
        arbora.moveTo(stand.getX() + 0.5, stand.getY(), stand.getZ() + 0.5, 0.0F, 0.0F);
        level.addFreshEntity(arbora);
        Mob prey = EntityType.PIG.create(level);
        prey.moveTo(stand.getX() + 0.5, stand.getY(), stand.getZ() + 0.5, 0.0F, 0.0F);
        // Wrapped in an ArrayList so the event's handlers can change it; a List.of list alone
        // cannot be changed.
        List<ItemEntity> drops = new ArrayList<>(List.of(
                new ItemEntity(level, prey.getX(), prey.getY(), prey.getZ(), new ItemStack(Items.STICK, 3))));
        try {
            // The event is posted directly, without killing the pig, and its damage source is a
            // mob attack by the arbora.
            MinecraftForge.EVENT_BUS.post(new LivingDropsEvent(prey, level.damageSources().mobAttack(arbora), drops, 0, true));
            assertFalse(arbora.carriedLoot().isEmpty(), "the arbora took the drop");
            // Ticks the arbora itself, not the server, up to 100 times, until it carries no loot.
            for (int i = 0; i < 100 && !arbora.carriedLoot().isEmpty(); i++) arbora.tick();
            ArboraStoragePodBlockEntity store = (ArboraStoragePodBlockEntity) level.getBlockEntity(pod);
            int sticks = 0;
            // Sums the sticks in every slot, so the three still count if they are split across
            // slots.
            for (int slot = 0; slot < store.getContainerSize(); slot++) {
                if (store.getItem(slot).is(Items.STICK)) sticks += store.getItem(slot).getCount();
            }
            assertEquals(3, sticks, "the pod holds the loot");
        } finally {
            arbora.discard();
            // Removes the nest record by its origin, then the pod's block entity and block, and
            // the floor stone, so the area goes back to air.
            NestData.get(level).remove(plan.origin);
            level.removeBlockEntity(pod);
            level.setBlockAndUpdate(pod, Blocks.AIR.defaultBlockState());
            level.setBlockAndUpdate(stand.below(), Blocks.AIR.defaultBlockState());
        }
    }
}
