/*
 * Extends Forge's item handler lookup by position. After the original getItemHandler returns, an
 * empty result is replaced by a handler from the port's block capability lookup at the computed
 * block position. A non-empty original result is left untouched, and if the port lookup finds
 * nothing the empty result stands. remap is false because the target is a Forge class.
 */
package com.veltera.overgrownvegetation.port.mixin;

import com.veltera.overgrownvegetation.port.capabilities.Capabilities;
import com.veltera.overgrownvegetation.port.capabilities.OvCaps;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.VanillaInventoryCodeHooks;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Forge の {@code VanillaInventoryCodeHooks.getItemHandler} が何も見つけなかったとき、
 * port のブロック能力から {@code IItemHandler} を探す。
 */
@Mixin(value = VanillaInventoryCodeHooks.class, remap = false)
public abstract class VanillaInventoryCodeHooksMixin {

    /**
     * The full descriptor selects the overload taking a Level, three doubles and a Direction.
     * Being cancellable at RETURN lets the hook both read and replace the result.
     */
    @Inject(method = "getItemHandler(Lnet/minecraft/world/level/Level;DDDLnet/minecraft/core/Direction;)Ljava/util/Optional;", at = @At("RETURN"), cancellable = true)
    private static void overgrown_vegetation$portBlockCapability(
            Level level,
            double x,
            double y,
            double z,
            Direction side,
            CallbackInfoReturnable<Optional<Pair<IItemHandler, Object>>> cir
    ) {
        if (cir.getReturnValue().isPresent()) {
            return; // vanilla / mod blocks already resolved; the port only fills the gap
        }
        BlockPos pos = new BlockPos(Mth.m_14107_(x), Mth.m_14107_(y), Mth.m_14107_(z));
        BlockState state = level.m_8055_(pos);
        // A block entity is fetched only when m_155947_ is true for the state. Otherwise null goes
        // to the capability lookup.
        BlockEntity be = state.m_155947_() ? level.m_7702_(pos) : null;
        IItemHandler handler = OvCaps.getCapability(
                level, Capabilities.ItemHandler.BLOCK, pos, state, be, side);
        if (handler != null) {
            // The pair's second element is the block entity when there is one, and the block state
            // otherwise.
            cir.setReturnValue(Optional.of(ImmutablePair.of(handler, be != null ? be : state)));
        }
    }
}
