/*
 * Each test builds a small scene on the shared test overworld and spawns its mobs with moveTo and
 * addFreshEntity. It then ticks one entity by hand, or the whole server in the phyllosens case,
 * and checks the state a goal should have reached. Loops that wait for a goal stop as soon as that
 * state appears and otherwise stop at a fixed tick cap, so the assertion after the loop reports a
 * timeout as a failure. Every test removes what it spawned or placed, and puts back any config it
 * changed, in a finally block, so later tests on the same level start from the same ground.
 */
package com.veltera.overgrownvegetation.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.veltera.overgrownvegetation.TestServer;
import com.veltera.overgrownvegetation.config.OvergrownVegetationConfig;
import com.veltera.overgrownvegetation.ecosystem.life.EcoAct;
import com.veltera.overgrownvegetation.registry.ModBlocks;
import com.veltera.overgrownvegetation.registry.ModCrawlers;
import com.veltera.overgrownvegetation.registry.ModEntities;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.entity.Mob;

import org.junit.jupiter.api.Test;

/** Behaviours the mobs now start: the raid nexus attacks, the protophasma hides, a nest guard keeps its leash, a finished
 *  blight fern seeds its next generation, and what a phyllosens sees guides the mobs around it. */
class JoinedGoalsTest {

    @Test
    void aRaidNexusWithAPlayerInRangeStartsAnAttack() throws Exception {
        ServerLevel level = TestServer.overworld();
        OvergrownNexusEntity nexus = ModEntities.OVERGROWN_NEXUS.get().create(level);
        nexus.moveTo(110.5, -58, -110.5, 0.0F, 0.0F);
        level.addFreshEntity(nexus);
        ServerPlayer player = new ServerPlayer(level.getServer(), level, new GameProfile(UUID.randomUUID(), "raided"));
        // The player stands 4 blocks east of the nexus (114.5 against 110.5) at the same height
        // and z.
        player.moveTo(114.5, -58, -110.5, 0.0F, 0.0F);
        level.addFreshEntity(player);
        try {
            // Only the nexus ticks here; the loop ends at the first tick where any of the three
            // busy flags is set, or after 40 ticks.
            for (int i = 0; i < 40 && !(nexus.isBoomBusy() || nexus.isSweepBusy() || nexus.isSporeBusy()); i++) {
                nexus.tick();
            }
            assertTrue(nexus.isBoomBusy() || nexus.isSweepBusy() || nexus.isSporeBusy(),
                    "the nexus enters its boom, sweep or spore state");
        } finally {
            player.discard();
            nexus.discard();
        }
    }

    @Test
    void aProtophasmaNearABushHidesFromAPredator() throws Exception {
        ServerLevel level = TestServer.overworld();
        BlockPos bush = new BlockPos(125, -58, -110);
        // The bush is the cover; it fills block (125, -58, -110), directly east of the block the
        // protophasma stands in at (124, -58, -110).
        level.setBlockAndUpdate(bush, ModBlocks.OVERGROWN_BUSH.get().defaultBlockState());
        ProtophasmaEntity phasma = ModCrawlers.PROTOPHASMA.get().create(level);
        phasma.moveTo(124.5, -58, -109.5, 0.0F, 0.0F);
        level.addFreshEntity(phasma);
        Mob hunter = ModEntities.HYLONOMUS.get().create(level);
        // Ten blocks off: inside the hide goal's watch (12), outside the eco flee's range (7).
        hunter.moveTo(114.5, -58, -109.5, 0.0F, 0.0F);
        // With its AI off the hunter stays at its ten-block mark, so the distance the protophasma
        // measures does not change during the loop.
        hunter.setNoAi(true);
        level.addFreshEntity(hunter);
        try {
            // Up to 200 ticks of the protophasma alone, stopping once its eco act reads HIDE.
            for (int i = 0; i < 200 && phasma.ecoAct() != EcoAct.HIDE; i++) {
                phasma.tick();
            }
            assertEquals(EcoAct.HIDE, phasma.ecoAct(), "the protophasma hides in the bush");
        } finally {
            hunter.discard();
            phasma.discard();
            // Removing the bush gives the level back its ground for the other tests that build on
            // it.
            level.removeBlock(bush, false);
        }
    }

    @Test
    void aNestGuardTakesNoTargetBeyondTheGuardLeash() throws Exception {
        ServerLevel level = TestServer.overworld();
        // The guard stands 40 blocks from its home, below the rim; the pig is 52 blocks from the home (leash 48).
        BlockPos home = new BlockPos(100, -50, -165);
        ArboraQueenEntity guard = ModEntities.ARBORA_QUEEN.get().create(level);
        guard.moveTo(140.5, -58, -164.5, 0.0F, 0.0F);
        // The home is set before addFreshEntity, so the guard never ticks without a home in this
        // first phase.
        guard.setNestHome(home);
        level.addFreshEntity(guard);
        Mob pig = EntityType.PIG.create(level);
        pig.moveTo(152.5, -58, -164.5, 0.0F, 0.0F);
        // An AI-less pig stays put 12 blocks east of the guard, so it stays beyond the leash for
        // the whole first phase.
        pig.setNoAi(true);
        level.addFreshEntity(pig);
        try {
            // All 100 ticks run with no early exit, because showing that no target is taken needs
            // the whole window.
            for (int i = 0; i < 100; i++) guard.tick();
            assertNull(guard.getTarget(), "a guard inside its nest leaves a target beyond the leash");
            // Clearing the home lifts the leash; the second phase then shows the same guard takes
            // the pig, so the earlier null came from the leash and not from the pig being out of
            // reach in general.
            guard.setNestHome(null);
            // Back where it stood: a guard may have walked towards its home meanwhile.
            guard.moveTo(140.5, -58, -164.5, 0.0F, 0.0F);
            // Stops at the first tick that gives the guard a target, or after 100 ticks.
            for (int i = 0; i < 100 && guard.getTarget() == null; i++) guard.tick();
            assertSame(pig, guard.getTarget(), "without a nest the same mob takes the pig");
        } finally {
            pig.discard();
            guard.discard();
        }
    }

    @Test
    void aFinishedBlightFernSpawnsItsNextGeneration() throws Exception {
        ServerLevel level = TestServer.overworld();
        BlockPos root = new BlockPos(135, -58, -135);
        // The grass ring below follows this config value; with a radius of 10, for example,
        // columns from 7 to 10 blocks out get grass one block below the root's height.
        int radius = OvergrownVegetationConfig.COMMON.corruptionRadius.get();
        // Corrupted ground on the ring where the children land (from 3/4 of the radius out to the radius).
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                // d is the straight-line horizontal distance of the column from the root, so with
                // a radius of 10 the diagonal column (7, 7) lies about 9.9 out and falls inside
                // the ring.
                double d = Math.sqrt(dx * dx + dz * dz);
                if (d >= radius * 0.7 && d <= radius) {
                    level.setBlockAndUpdate(root.offset(dx, -1, dz), ModBlocks.OVERGROWN_GRASS_BLOCK.get().defaultBlockState());
                }
            }
        }
        // The configured chance is kept here and put back in the finally block; setting it to 1.0
        // takes chance out of the test.
        double chance = OvergrownVegetationConfig.COMMON.blightFernFinishSpawnChance.get();
        OvergrownVegetationConfig.COMMON.blightFernFinishSpawnChance.set(1.0);
        BlightFernEntity fern = ModEntities.BLIGHT_FERN.get().create(level);
        fern.moveTo(root.getX() + 0.5, root.getY(), root.getZ() + 0.5, 0.0F, 0.0F);
        // The finished state goes in through saved data: the fern is saved, a Corruption compound
        // with Finished true and Count 50 is added, and the fern loads it back, all before it
        // joins the level.
        CompoundTag corruption = new CompoundTag();
        corruption.putBoolean("Finished", true);
        corruption.putInt("Count", 50);
        CompoundTag saved = fern.saveWithoutId(new CompoundTag());
        saved.put("Corruption", corruption);
        fern.load(saved);
        level.addFreshEntity(fern);
        // The search box reaches radius plus 2 blocks from the root on every side, which is enough
        // to hold a child on the ring's outer edge.
        AABB ring = new AABB(root).inflate(radius + 2);
        try {
            // A single tick is all the fern gets to finish, remove itself and place its children.
            fern.tick();
            assertTrue(fern.isRemoved(), "the finished fern is gone");
            // The filter leaves out the parent, so only new ferns count.
            assertTrue(level.getEntitiesOfClass(BlightFernEntity.class, ring, f -> f != fern).size() >= 1,
                    "its next generation stands around it");
        } finally {
            OvergrownVegetationConfig.COMMON.blightFernFinishSpawnChance.set(chance);
            // Every fern inside the box is discarded, the children included.
            for (BlightFernEntity f : level.getEntitiesOfClass(BlightFernEntity.class, ring)) f.discard();
        }
    }

    @Test
    void aMobNearAPhyllosensThatSeesAPlayerIsGuided() throws Exception {
        ServerLevel level = TestServer.overworld();
        PhyllosensEntity leaf = ModEntities.PHYLLOSENS.get().create(level);
        leaf.moveTo(160.5, -58, -105.5, 0.0F, 0.0F);
        level.addFreshEntity(leaf);
        ArboraEntity ally = ModEntities.ARBORA.get().create(level);
        // The ally stands 6 blocks east and 3 south of the phyllosens, about 6.7 blocks away, and
        // with its AI off it stays there.
        ally.moveTo(166.5, -58, -108.5, 0.0F, 0.0F);
        ally.setNoAi(true);
        level.addFreshEntity(ally);
        ServerPlayer player = new ServerPlayer(level.getServer(), level, new GameProfile(UUID.randomUUID(), "seen"));
        // The player stands 20 blocks north of the phyllosens, at the same height.
        player.moveTo(160.5, -58, -125.5, 0.0F, 0.0F);
        level.addFreshEntity(player);
        try {
            // Here the whole server ticks, with a time check that always answers yes, so the
            // phyllosens, the ally and the player all get their normal updates; the loop stops
            // once the ally is guided or after 600 ticks.
            for (int i = 0; i < 600 && !PhyllosensInfluence.isGuided(ally); i++) level.getServer().tickServer(() -> true);
            assertTrue(PhyllosensInfluence.isGuided(ally), "the mob beside the phyllosens is guided");
        } finally {
            player.discard();
            ally.discard();
            leaf.discard();
        }
    }
}
