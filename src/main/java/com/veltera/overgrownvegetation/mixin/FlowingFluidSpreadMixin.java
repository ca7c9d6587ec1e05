/*
 * Wraps the getNewLiquid call inside getSpread. When FluidSpreadShortcut is enabled, the wrapper
 * first works out which side the neighbour lies on and then tests it with the three shadowed
 * FlowingFluid checks. A neighbour that fails those tests gets an empty fluid state without the
 * vanilla computation. When checking is on, the full result is computed anyway and the wrapper
 * reports whether the shortcut agreed with it. Each decision is counted in FluidSpreadShortcut.
 */
package com.veltera.overgrownvegetation.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.veltera.overgrownvegetation.perf.FluidSpreadShortcut;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.LiquidBlockContainer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Shortcut in {@link FluidSpreadShortcut}: in {@code getSpread}, a neighbour the flow cannot enter
 * (already a source, no passage through the wall, or unable to hold fluid) skips {@code getNewLiquid}
 * and gets an empty fluid state. With checking on, the real result is still computed and compared.
 */
@Mixin(FlowingFluid.class)
public abstract class FlowingFluidSpreadMixin {

    @Shadow
    private boolean m_76096_(FluidState state) {
        throw new AssertionError();
    }

    @Shadow
    private boolean m_76061_(Direction direction, BlockGetter level, BlockPos pos, BlockState state,
                             BlockPos adjacentPos, BlockState adjacentState) {
        throw new AssertionError();
    }

    @Shadow
    private boolean m_75972_(BlockGetter level, BlockPos pos, BlockState state, Fluid fluid) {
        throw new AssertionError();
    }

    @WrapOperation(method = "getSpread", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/level/material/FlowingFluid;getNewLiquid(Lnet/minecraft/world/level/Level;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;)Lnet/minecraft/world/level/material/FluidState;"))
    private FluidState overgrown_vegetation$skipBlockedNeighbour(FlowingFluid fluid, Level level, BlockPos pos,
                                                                 BlockState state, Operation<FluidState> original,
                                                                 @Local(argsOnly = true) BlockPos fromPos,
                                                                 @Local(argsOnly = true) BlockState fromState) {
        // With the shortcut off, the call passes straight through, so the behaviour is unchanged
        // and nothing is counted.
        if (!FluidSpreadShortcut.enabled()) return original.call(fluid, level, pos, state);
        // The direction is built from the offset between the spreading position and the neighbour.
        // If no direction matches that offset, the skip test below is false and the vanilla call
        // runs.
        Direction direction = Direction.m_122378_(pos.m_123341_() - fromPos.m_123341_(),
                pos.m_123342_() - fromPos.m_123342_(), pos.m_123343_() - fromPos.m_123343_());
        // Because && binds tighter than ||, the last two tests form one clause: the neighbour is
        // skipped if m_76096_ holds for its fluid, or m_76061_ refuses the passage, or the block
        // is not a LiquidBlockContainer and m_75972_ rejects the empty fluid.
        boolean skip = direction != null
                && (m_76096_(state.m_60819_())
                || !m_76061_(direction, level, fromPos, fromState, pos, state)
                || !(state.m_60734_() instanceof LiquidBlockContainer)
                && !m_75972_(level, pos, state, Fluids.f_76191_));
        // Every decision made with the shortcut enabled is counted, whether it is a skip or not.
        FluidSpreadShortcut.count(skip);
        if (!skip) return original.call(fluid, level, pos, state);
        // In checking mode m_75972_ is asked again with the fluid the vanilla result really
        // produced, not the empty fluid. verified receives true when that recheck also finds no
        // way in, meaning the skip was correct. The vanilla result is returned, so checking never
        // changes the world.
        if (FluidSpreadShortcut.checking()) {
            FluidState result = original.call(fluid, level, pos, state);
            boolean could = !m_76096_(state.m_60819_())
                    && m_76061_(direction, level, fromPos, fromState, pos, state)
                    && m_75972_(level, pos, state, result.m_76152_());
            FluidSpreadShortcut.verified(!could);
            return result;
        }
        // A skipped neighbour gets an empty fluid state.
        return Fluids.f_76191_.m_76145_();
    }
}
