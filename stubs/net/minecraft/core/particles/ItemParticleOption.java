// Stand-in for Minecraft 1.20.1's net.minecraft.core.particles.ItemParticleOption (plain host stand-in, not the real class).
package net.minecraft.core.particles;

import net.minecraft.world.item.ItemStack;

/** An item particle with its stack. */
public class ItemParticleOption implements ParticleOptions {
    private final ParticleType<ItemParticleOption> type;
    private final ItemStack stack;
    public ItemParticleOption(ParticleType<ItemParticleOption> type, ItemStack stack) { this.type = type; this.stack = stack.copy(); }
    @Override public ParticleType<ItemParticleOption> getType() { return type; }
    public ItemStack getItem() { return stack; }
}
