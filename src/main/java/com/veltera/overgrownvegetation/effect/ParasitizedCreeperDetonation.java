/*
 * Replaces the explosion of a ParasitizedCreeper on the server with a spore burst. The explosion
 * event is cancelled, nearby non-player living entities are infected, a noisy corruption sphere is
 * handed to NoisyCorruptionBurst, and sound and particles are played. All radii come from the
 * common config and are scaled by 1.5 for a powered creeper. The public corruptSurfaceDisc is a
 * separate path. It scans columns in a wobbly disc, corrupts up to three blocks per column through
 * CorruptionRegistry, records the count once, and then runs one biome-conversion check per chunk
 * it touched.
 */
package com.veltera.overgrownvegetation.effect;

import com.veltera.overgrownvegetation.ModTags;
import com.veltera.overgrownvegetation.config.OvergrownVegetationConfig;
import com.veltera.overgrownvegetation.corruption.CorruptionRegistry;
import com.veltera.overgrownvegetation.corruption.CorruptionSpreader;
import com.veltera.overgrownvegetation.corruption.NoisyCorruptionBurst;
import com.veltera.overgrownvegetation.corruption.OvergrownBiomeConverter;
import com.veltera.overgrownvegetation.entity.BlightFernEntity;
import com.veltera.overgrownvegetation.entity.ParasitizedCreeper;
import com.veltera.overgrownvegetation.phase.CorruptionCounter;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.event.level.ExplosionEvent;

@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ParasitizedCreeperDetonation {

    /**
     * Radius multiplier applied to a powered creeper's infection and corruption radii.
     */
    private static final float POWERED_MULTIPLIER = 1.5f;

    @SubscribeEvent
    public static void onExplosionStart(ExplosionEvent.Start event) {
        // Client levels return early, so every world change below happens only on the server.
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        // Explosions whose direct source is anything other than a ParasitizedCreeper go ahead
        // unchanged.
        if (!(event.getExplosion().getDirectSourceEntity() instanceof ParasitizedCreeper creeper)) {
            return;
        }

        // Cancelling the Start event stops the vanilla explosion entirely, so the infection,
        // corruption and effects below are the only results of the detonation.
        event.setCanceled(true);

        Vec3 center = event.getExplosion().center();
        // Example: with a configured infection radius of 4.0, a powered creeper infects out to
        // 6.0, and a corruption radius of 5 becomes Math.round(7.5) = 8.
        float radiusMultiplier = creeper.isPowered() ? POWERED_MULTIPLIER : 1.0f;
        applyInfection(level, creeper, center, OvergrownVegetationConfig.COMMON.parasitizedCreeperInfectionRadius.get() * radiusMultiplier);
        corrupt(level, center,
                Math.round(OvergrownVegetationConfig.COMMON.parasitizedCreeperCorruptionRadius.get() * radiusMultiplier),
                OvergrownVegetationConfig.COMMON.parasitizedCreeperCorruptionNoise.get());
        playEffects(level, center);
    }

    private static void applyInfection(ServerLevel level, ParasitizedCreeper self, Vec3 center, double radius) {
        // A zero or negative radius infects nobody.
        if (radius <= 0) {
            return;
        }
        double radiusSq = radius * radius;
        // The cube query only gathers candidates; the squared-distance check below trims them to a
        // sphere, so entities in the cube's corners are left out.
        AABB box = new AABB(center.x - radius, center.y - radius, center.z - radius,
                center.x + radius, center.y + radius, center.z + radius);
        for (LivingEntity entity : level.getEntitiesOfClass(LivingEntity.class, box)) {
            // The detonating creeper, players and blight ferns are never infected here.
            if (entity == self || entity instanceof Player || entity instanceof BlightFernEntity) {
                continue;
            }
            if (entity.distanceToSqr(center) <= radiusSq) {
                SporeInfectionEffects.infect(entity, 0);
            }
        }
    }

    private static void corrupt(ServerLevel level, Vec3 center, int radius, double noise) {
        NoisyCorruptionBurst.sphere(level, center, radius, noise);
    }

    /**
     * Corrupts a noisy, irregular disc of ground around the center, converting up to
     * three blocks downward from the surface in each column within the disc.
     */
    public static void corruptSurfaceDisc(ServerLevel level, Vec3 center, double radius, double noise) {
        // A zero or negative radius corrupts nothing and records no count.
        if (radius <= 0) {
            return;
        }
        RandomSource random = level.getRandom();
        // Random phase for the edge wobble, so each disc gets a different outline.
        double noiseOffset = center.x * 0.11 + center.z * 0.13 + random.nextInt(1024);
        int centerX = (int) Math.floor(center.x);
        int centerY = (int) Math.floor(center.y);
        int centerZ = (int) Math.floor(center.z);
        // wobbleDisc averages three sines, so the rim can push out by up to noise blocks; one
        // extra block is added as margin. Example: radius 6 and noise 2 give extent 9, a 19 by 19
        // scan of columns.
        int extent = (int) Math.ceil(radius + noise) + 1;
        BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
        LongOpenHashSet corruptedColumns = new LongOpenHashSet();
        int totalAffected = 0;

        for (int dx = -extent; dx <= extent; dx++) {
            for (int dz = -extent; dz <= extent; dz++) {
                double distance = Math.sqrt(dx * dx + dz * dz);
                // The wobble lies between -noise and +noise, so each column sees the disc edge at
                // its own distance.
                double wobble = wobbleDisc(dx, dz, noiseOffset) * noise;

                if (distance > radius + wobble) {
                    continue;
                }

                // Near the rim only, thin the edge out further so it reads as a
                // ragged shoreline rather than a fenced disc.
                if (distance > radius + wobble - 1.5 && random.nextFloat() < 0.5f) {
                    // Within 1.5 blocks of the wobbled edge, half of the columns are dropped at
                    // random. Example: radius 6 and wobble 0.4 put the edge at 6.4, so a column at
                    // 5.5 is past 4.9 and skipped on a coin flip.
                    continue;
                }

                int x = centerX + dx;
                int z = centerZ + dz;
                mutable.set(x, centerY, z);
                // Columns in unloaded chunks are skipped before any heightmap or block lookup.
                if (!level.isLoaded(mutable)) {
                    continue;
                }

                // The heightmap gives the first Y above the top motion-blocking non-leaf block, so
                // subtracting 1 lands on that block itself.
                int surfaceY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1;
                // Columns whose surface is more than 24 blocks above or below the center are
                // skipped, which keeps cliff tops and deep drops untouched.
                if (Math.abs(surfaceY - centerY) > 24) {
                    continue;
                }

                // Layer 0 is the surface block; layers 1 and 2 lie beneath it.
                int layers = 3;
                for (int layer = 0; layer < layers; layer++) {
                    mutable.set(x, surfaceY - layer, z);
                    BlockState state = level.getBlockState(mutable);
                    // A skipped block only ends this layer, so air at the surface still lets the
                    // two layers below be checked.
                    if (state.isAir() || state.is(ModTags.CORRUPTED)
                            || !CorruptionRegistry.canCorrupt(level, mutable, state)) {
                        continue;
                    }

                    BlockState next = CorruptionRegistry.corrupt(level, mutable, state, random);
                    // When the registry returns an unchanged state nothing is placed or counted,
                    // but a surface block still gets a chance at plant growth.
                    if (CorruptionRegistry.noChange(state, next)) {
                        // Plant growth only applies at the surface layer.
                        if (layer == 0) {
                            CorruptionSpreader.growPlantsIfNewlyCovered(level, mutable, state);
                        }
                        continue;
                    }

                    // An immutable copy is taken because the mutable position is reused on the
                    // next layer and column, while pos is handed to other code.
                    BlockPos pos = mutable.immutable();
                    CorruptionRegistry.placeCorrupted(level, pos, state, next, 3);
                    totalAffected++;

                    if (layer == 0) {
                        CorruptionSpreader.growSurfacePlants(level, pos, next, OvergrownVegetationConfig.COMMON.growthChance.get());
                    }
                    // The key is the chunk (x >> 4, z >> 4), and the set removes duplicates.
                    // Example: x = -1 maps to chunk -1, and every column of that chunk adds the
                    // same key.
                    corruptedColumns.add(ChunkPos.asLong(x >> 4, z >> 4));
                }
            }
        }

        // The count is recorded once per call, even when it is zero.
        CorruptionCounter.record(level, totalAffected);
        for (long columnKey : corruptedColumns) {
            // Each distinct chunk that received at least one corrupted block gets exactly one
            // conversion check.
            OvergrownBiomeConverter.maybeConvert(level, new ChunkPos(columnKey));
        }
    }

    /**
     * The three sine waves use different frequencies and offset multiples; averaging them keeps
     * the result in [-1, 1]. Example: dx = dz = 0 with offset 0 gives 0.
     */
    private static double wobbleDisc(int dx, int dz, double offset) {
        double a = Math.sin(dx * 0.35 + offset);
        double b = Math.sin(dz * 0.35 + offset * 1.3);
        double c = Math.sin((dx + dz) * 0.2 + offset * 1.9);
        return (a + b + c) / 3.0;
    }

    private static void playEffects(ServerLevel level, Vec3 center) {
        // A null player argument makes the sound play for every nearby player.
        level.playSound(null, center.x, center.y, center.z, SoundEvents.SCULK_CATALYST_BLOOM, SoundSource.HOSTILE, 1.6f, 0.7f);
        // 120 particles are spread 2.2, 1.6 and 2.2 blocks along x, y and z, with speed 0.02.
        level.sendParticles(ParticleTypes.SPORE_BLOSSOM_AIR, center.x, center.y, center.z, 120, 2.2, 1.6, 2.2, 0.02);
        level.sendParticles(ParticleTypes.SNEEZE, center.x, center.y, center.z, 40, 1.5, 1.0, 1.5, 0.05);
    }

    /**
     * The class holds only static event handlers, so it is never instantiated.
     */
    private ParasitizedCreeperDetonation() {}
}
