package com.veltera.overgrownvegetation.port.capabilities;

import org.jetbrains.annotations.Nullable;

/**
 * {@code (target, context) -> T} という形の Capability 供給関数。
 * Forge の {@link net.minecraftforge.common.capabilities.ICapabilityProvider} は
 * {@link OvCaps} 側でこれを包んで組み立てる。
 */
@FunctionalInterface
public interface ICapabilityProvider<O, C, T> {
    /**
     * Null means absent. On the block entity query path, a null here ends the lookup.
     */
    @Nullable
    T getCapability(O target, C context);
}
