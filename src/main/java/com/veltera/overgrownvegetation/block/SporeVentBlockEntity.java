/*
 * Holds a vent's percent share, mirrors it into the block's growth stage and registers it with
 * NestVents under this position. The tick registers the vent once per loaded instance and puffs
 * spores every few ticks while the share is above zero. Removal unregisters it. The share and the
 * position of the node that raised the vent are saved with the block.
 */
package com.veltera.overgrownvegetation.block;

import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.nest.NestVents;
import com.veltera.overgrownvegetation.registry.ModBlockEntities;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Spore Vent: holds a percent share, capped at {@code ventBonusPerVentPercent}, and registers it in
 * {@link NestVents}; removing the vent unregisters it.
 *
 * The tick ensures the registration and periodically breathes a small cloud of spores.
 */
public class SporeVentBlockEntity extends BlockEntity {

    /**
     * Particles are sent only on game ticks that are multiples of this value.
     */
    private static final int PARTICLE_INTERVAL = 10;

    /**
     * Kept between 0 and the cap by setPercent.
     */
    private int percent;
    /**
     * Position of the node that raised this vent; null until setSource is called.
     */
    @Nullable
    private BlockPos source;
    /**
     * Not saved, so a reloaded vent registers again on its first tick.
     */
    private boolean registered;

    public SporeVentBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.SPORE_VENT.get(), pos, state);
    }

    public int percent() {
        return percent;
    }

    @Nullable
    public BlockPos source() {
        return source;
    }

    public void setSource(BlockPos source) {
        this.source = source.immutable();
        setChanged();
    }

    /** Updates the share, the growth stage of the block state and the registry. */
    public void setPercent(Level level, int percent) {
        // A cap of at least 1 avoids dividing by zero in the stage calculation below.
        int cap = Math.max(1, DesignData.nest().ventBonusPerVentPercent());
        this.percent = Mth.clamp(percent, 0, cap);
        BlockState state = getBlockState();
        if (state.hasProperty(SporeVentBlock.GROWTH)) {
            // With a cap of 8, share 1 gives stage 0, 2 gives 1, 4 gives 2, and 6 or 8 give stage
            // 3.
            int stage = Mth.clamp(this.percent * 4 / cap, 0, 3);
            // The block is rewritten only when the stage actually changes.
            if (state.getValue(SporeVentBlock.GROWTH) != stage)
                level.setBlock(worldPosition, state.setValue(SporeVentBlock.GROWTH, stage), Block.UPDATE_ALL);
        }
        // Registers the clamped share, so the registry matches the stored value.
        NestVents.register(level, worldPosition, this.percent);
        setChanged();
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, SporeVentBlockEntity vent) {
        if (!(level instanceof ServerLevel sl)) return;
        if (!vent.registered) {
            NestVents.register(level, pos, vent.percent);
            vent.registered = true;
        }

        // Vents with a share of 0 stay silent.
        if (level.getGameTime() % PARTICLE_INTERVAL != 0 || vent.percent <= 0) return;
        // Spray count climbs slowly with the share.
        int count = 1 + vent.percent / 3;
        // For example, a share of 5 sends 1 + 5/3 = 2 particles.
        sl.sendParticles(ParticleTypes.SPORE_BLOSSOM_AIR,
                pos.getX() + 0.5, pos.getY() + 0.9, pos.getZ() + 0.5,
                count, 0.25, 0.15, 0.25, 0.02);
    }

    @Override
    public void setRemoved() {
        if (level != null) NestVents.unregister(level, worldPosition);
        super.setRemoved();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putInt("Percent", percent);
        // A vent with no source saves no "Source" key, and loading then leaves source null.
        if (source != null) tag.putLong("Source", source.asLong());
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        this.percent = tag.getInt("Percent");
        this.source = tag.contains("Source") ? BlockPos.of(tag.getLong("Source")) : null;
    }
}
