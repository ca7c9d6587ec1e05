// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.memory.MemoryModuleType (plain host stand-in, not the real class).
package net.minecraft.world.entity.ai.memory;

import java.util.Optional;

public class MemoryModuleType<U> {
    private final String name;

    /**
     * The codec is dropped and the name fixed; Minecraft's toString gives the registry key
     * instead.
     */
    public MemoryModuleType(Optional<?> codec) { this.name = "custom"; }
    private MemoryModuleType(String name) { this.name = name; }

    public static final MemoryModuleType<net.minecraft.world.entity.ai.memory.WalkTarget> f_26370_ = new MemoryModuleType<>("walk_target");
    public static final MemoryModuleType<net.minecraft.world.entity.LivingEntity> f_26372_ = new MemoryModuleType<>("attack_target");
    public static final MemoryModuleType<Boolean> f_148202_ = new MemoryModuleType<>("is_panicking");
    public static final MemoryModuleType<Boolean> f_148203_ = new MemoryModuleType<>("is_tempted");

    @Override public String toString() { return name; }
}
