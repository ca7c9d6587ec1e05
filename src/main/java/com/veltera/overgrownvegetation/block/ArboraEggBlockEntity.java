/*
 * Counts server ticks on an egg block and, once the configured interval from the nest table has
 * passed, either hatches one Arbora or postpones the check if too many are already close by.
 * Hatching spawns the creature at the egg and forces a rolled variant onto it. If an enclosing
 * nest is found, the creature is homed there as a resident. The egg block is then replaced with
 * air, with a crack sound and a puff of particles. The tick counter is saved and loaded so
 * progress survives reloads.
 */
package com.veltera.overgrownvegetation.block;

import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.NestTable;
import com.veltera.overgrownvegetation.entity.ArboraEntity;
import com.veltera.overgrownvegetation.entity.NestRole;
import com.veltera.overgrownvegetation.nest.NestData;
import com.veltera.overgrownvegetation.registry.ModBlockEntities;
import com.veltera.overgrownvegetation.registry.ModEntities;
import com.veltera.overgrownvegetation.variant.MobVariant;
import com.veltera.overgrownvegetation.variant.MobVariants;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * Arbora egg: every {@code eggHatchIntervalTicks} it hatches into one Arbora, unless
 * {@code eggMaxNearby} or more Arbora are within 10 blocks, in which case hatching is postponed.
 * The hatchling becomes a RESIDENT of the Nest enclosing the egg, if there is one.
 */
public class ArboraEggBlockEntity extends BlockEntity {

    /**
     * Inflation added to each side of the egg's one-block box, so the search region is 21 blocks
     * across on every axis.
     */
    private static final double CROWD_RADIUS = 10.0;

    /**
     * Ticks counted since the last hatch or reset; saved under "Age".
     */
    private int age;

    public ArboraEggBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.ARBORA_EGG.get(), pos, state);
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, ArboraEggBlockEntity egg) {
        // Client-side ticks do nothing, so only the server advances the counter.
        if (!(level instanceof ServerLevel sl)) return;

        NestTable t = DesignData.nest();
        egg.age++;
        // Marked dirty every tick because the counter changes every tick.
        egg.setChanged();
        if (egg.age < t.eggHatchIntervalTicks()) return;

        // A crowded spot defers this egg.
        if (crowded(sl, pos, t)) {
            // With an interval of 1200 the counter drops to 600, so the crowd check repeats after
            // 600 more ticks instead of 1200.
            egg.age = t.eggHatchIntervalTicks() / 2; // re-check soon, not a full interval
            return;
        }
        // Reset before hatching, so if no creature can be created the egg waits a full interval
        // before trying again.
        egg.age = 0;

        hatch(sl, pos);
    }

    private static boolean crowded(ServerLevel level, BlockPos pos, NestTable t) {
        AABB box = new AABB(pos).inflate(CROWD_RADIUS);
        return level.getEntitiesOfClass(ArboraEntity.class, box).size() >= t.eggMaxNearby();
    }

    private static void hatch(ServerLevel level, BlockPos pos) {
        // When creation returns null, the egg block stays in place.
        ArboraEntity arbora = ModEntities.ARBORA.get().create(level);
        if (arbora == null) return;

        // Spawned at the centre of the block's floor, facing a random direction from 0 to 360
        // degrees.
        arbora.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5,
                level.random.nextFloat() * 360f, 0f);
        arbora.finalizeSpawn(level, level.getCurrentDifficultyAt(pos), MobSpawnType.STRUCTURE, null);
        level.addFreshEntity(arbora);
        MobVariant variant = MobVariants.rollVariantOnly(level.random, DesignData.variants());
        MobVariants.force(arbora, variant);

        // The newborn belongs to the enclosing Nest: home it there as a resident.
        NestData.Nest nest = NestData.get(level).enclosing(pos, 128.0);
        // With no nest within reach of the lookup, the hatchling keeps its default home and role.
        if (nest != null) {
            arbora.setNestHome(nest.origin());
            arbora.setNestRole(NestRole.RESIDENT);
        }

        // Replacing the block with air also removes this block entity, so each egg hatches at most
        // once.
        level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
        level.playSound(null, pos, SoundEvents.TURTLE_EGG_CRACK, SoundSource.BLOCKS, 1.0f, 0.7f);
        level.sendParticles(ParticleTypes.SPORE_BLOSSOM_AIR,
                pos.getX() + 0.5, pos.getY() + 0.4, pos.getZ() + 0.5,
                12, 0.3, 0.2, 0.3, 0.01);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putInt("Age", age);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // A tag without "Age" reads as 0, so the egg starts a fresh interval.
        this.age = tag.getInt("Age");
    }
}
