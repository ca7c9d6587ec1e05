// Stand-in for Minecraft 1.20.1's net.minecraft.core.particles.ParticleTypes (plain host stand-in, not the real class).
package net.minecraft.core.particles;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/** The vanilla particle types (names given by their field names). */
public final class ParticleTypes {
    private ParticleTypes() {}

    private static <T extends ParticleType<?>> T register(String name, T type) {
        return Registry.register(BuiltInRegistries.PARTICLE_TYPE, new ResourceLocation("minecraft", name), type);
    }

    /**
     * The stub ParticleType holds only the limiter flag, with no deserializer or codec, so unlike
     * Minecraft these types cannot read or write their options.
     */
    public static final ParticleType<DustParticleOptions> DUST = register("dust", new ParticleType<>(false));
    public static final ParticleType<BlockParticleOption> BLOCK = register("block", new ParticleType<>(false));
    public static final SimpleParticleType BUBBLE = register("bubble", new SimpleParticleType(false));
    public static final SimpleParticleType CRIMSON_SPORE = register("crimson_spore", new SimpleParticleType(false));
    public static final SimpleParticleType CRIT = register("crit", new SimpleParticleType(false));
    public static final SimpleParticleType DAMAGE_INDICATOR = register("damage_indicator", new SimpleParticleType(false));
    public static final ParticleType<BlockParticleOption> DUST_PILLAR = register("dust_pillar", new ParticleType<>(false));
    public static final SimpleParticleType ELECTRIC_SPARK = register("electric_spark", new SimpleParticleType(false));
    public static final SimpleParticleType EXPLOSION = register("explosion", new SimpleParticleType(false));
    /**
     * Every type here passes false for overrideLimiter, whereas Minecraft registers
     * explosion_emitter with true.
     */
    public static final SimpleParticleType EXPLOSION_EMITTER = register("explosion_emitter", new SimpleParticleType(false));
    public static final SimpleParticleType FLAME = register("flame", new SimpleParticleType(false));
    public static final SimpleParticleType HAPPY_VILLAGER = register("happy_villager", new SimpleParticleType(false));
    public static final SimpleParticleType LARGE_SMOKE = register("large_smoke", new SimpleParticleType(false));
    public static final SimpleParticleType POOF = register("poof", new SimpleParticleType(false));
    public static final SimpleParticleType SMALL_FLAME = register("small_flame", new SimpleParticleType(false));
    public static final SimpleParticleType SMOKE = register("smoke", new SimpleParticleType(false));
    public static final SimpleParticleType SNEEZE = register("sneeze", new SimpleParticleType(false));
    public static final SimpleParticleType SONIC_BOOM = register("sonic_boom", new SimpleParticleType(false));
    public static final SimpleParticleType SPLASH = register("splash", new SimpleParticleType(false));
    public static final SimpleParticleType SPORE_BLOSSOM_AIR = register("spore_blossom_air", new SimpleParticleType(false));
    public static final SimpleParticleType SWEEP_ATTACK = register("sweep_attack", new SimpleParticleType(false));
    /**
     * Each of these f_ entries is registered under its field name, so its id is minecraft:f_…, not
     * the particle's name in Minecraft, and a lookup by that name finds nothing here.
     */
    public static final SimpleParticleType f_123744_ = register("f_123744_", new SimpleParticleType(false));
    public static final SimpleParticleType f_123748_ = register("f_123748_", new SimpleParticleType(false));
    public static final ParticleType<ItemParticleOption> f_123752_ = register("item", new ParticleType<>(false));
    public static final SimpleParticleType f_123755_ = register("f_123755_", new SimpleParticleType(false));
    public static final SimpleParticleType f_123759_ = register("f_123759_", new SimpleParticleType(false));
    public static final SimpleParticleType f_123760_ = register("f_123760_", new SimpleParticleType(false));
    public static final SimpleParticleType f_123762_ = register("f_123762_", new SimpleParticleType(false));
    public static final SimpleParticleType f_123764_ = register("f_123764_", new SimpleParticleType(false));
    public static final SimpleParticleType f_123768_ = register("f_123768_", new SimpleParticleType(false));
    public static final SimpleParticleType f_123769_ = register("f_123769_", new SimpleParticleType(false));
    public static final SimpleParticleType f_123770_ = register("f_123770_", new SimpleParticleType(false));
    public static final SimpleParticleType f_123780_ = register("f_123780_", new SimpleParticleType(false));
    public static final SimpleParticleType f_123785_ = register("f_123785_", new SimpleParticleType(false));
    public static final SimpleParticleType f_123790_ = register("f_123790_", new SimpleParticleType(false));
    public static final ParticleType<BlockParticleOption> f_123794_ = BLOCK;
    public static final SimpleParticleType f_123795_ = register("f_123795_", new SimpleParticleType(false));
    public static final SimpleParticleType f_123797_ = register("f_123797_", new SimpleParticleType(false));
    public static final SimpleParticleType f_123798_ = register("f_123798_", new SimpleParticleType(false));
    public static final SimpleParticleType f_123803_ = register("f_123803_", new SimpleParticleType(false));
    public static final SimpleParticleType f_123810_ = register("f_123810_", new SimpleParticleType(false));
    public static final SimpleParticleType f_123811_ = register("f_123811_", new SimpleParticleType(false));
    public static final ParticleType<BlockParticleOption> f_123814_ = register("f_123814_", new ParticleType<>(false));
    public static final SimpleParticleType f_175827_ = register("f_175827_", new SimpleParticleType(false));
    public static final SimpleParticleType f_175833_ = register("f_175833_", new SimpleParticleType(false));
    public static final SimpleParticleType f_175834_ = register("f_175834_", new SimpleParticleType(false));
}
