// Stand-in for Minecraft 1.20.1's net.minecraft.world.damagesource.DamageTypes (plain host stand-in, not the real class).
package net.minecraft.world.damagesource;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;

public interface DamageTypes {
    ResourceKey<DamageType> IN_FIRE = key("in_fire");
    ResourceKey<DamageType> IN_WALL = key("in_wall");
    ResourceKey<DamageType> f_268612_ = IN_WALL;
    ResourceKey<DamageType> CRAMMING = key("cramming");
    ResourceKey<DamageType> f_268613_ = CRAMMING;
    ResourceKey<DamageType> DROWN = key("drown");
    ResourceKey<DamageType> f_268671_ = DROWN;
    ResourceKey<DamageType> FALL = key("fall");
    ResourceKey<DamageType> f_268722_ = FALL;
    ResourceKey<DamageType> GENERIC = key("generic");
    ResourceKey<DamageType> MAGIC = key("magic");
    ResourceKey<DamageType> MOB_ATTACK = key("mob_attack");
    ResourceKey<DamageType> PLAYER_ATTACK = key("player_attack");
    ResourceKey<DamageType> EXPLOSION = key("explosion");
    ResourceKey<DamageType> PLAYER_EXPLOSION = key("player_explosion");
    ResourceKey<DamageType> SONIC_BOOM = key("sonic_boom");
    ResourceKey<DamageType> THORNS = key("thorns");
    ResourceKey<DamageType> THROWN = key("thrown");
    ResourceKey<DamageType> CACTUS = key("cactus");
    ResourceKey<DamageType> GENERIC_KILL = key("generic_kill");
    ResourceKey<DamageType> ON_FIRE = key("on_fire");
    ResourceKey<DamageType> ARROW = key("arrow");
    ResourceKey<DamageType> TRIDENT = key("trident");
    ResourceKey<DamageType> MOB_PROJECTILE = key("mob_projectile");

    private static ResourceKey<DamageType> key(String id) { return ResourceKey.create(Registries.DAMAGE_TYPE, new ResourceLocation("minecraft", id)); }
}
