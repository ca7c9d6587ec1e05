// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.alchemy.Potion (plain host stand-in, not the real class).
package net.minecraft.world.item.alchemy;

import java.util.List;
import net.minecraft.world.effect.MobEffectInstance;

public class Potion {
    private final String name;
    private final List<MobEffectInstance> effects;

    public Potion(MobEffectInstance... effects) { this(null, effects); }
    public Potion(String name, MobEffectInstance... effects) { this.name = name; this.effects = List.of(effects); }
    public List<MobEffectInstance> getEffects() { return effects; }
}
