// Stand-in for Minecraft 1.20.1's net.minecraft.world.damagesource.DamageSources (plain host stand-in, not the real class).
package net.minecraft.world.damagesource;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/** Makes damage sources of the vanilla types; the types are taken from (and, when missing, put into) the damage type registry. */
public class DamageSources {
    private final Optional<Registry<DamageType>> registry;
    private final Map<ResourceKey<DamageType>, Holder<DamageType>> holders = new HashMap<>();

    public DamageSources(RegistryAccess registries) {
        this.registry = registries == null ? Optional.empty() : registries.registry(Registries.DAMAGE_TYPE);
    }

    /**
     * Unlike Minecraft, which throws when a key is not in the damage type registry, this stub
     * registers the missing type itself, or builds a direct holder when there is no registry. It
     * uses the key's path as message id (in_fire where Minecraft's data gives inFire) and
     * WHEN_CAUSED_BY_LIVING_NON_PLAYER scaling. The first call for a key fixes its exhaustion, so
     * source(GENERIC) before generic() leaves generic at 0.1.
     */
    private Holder<DamageType> holder(ResourceKey<DamageType> key, float exhaustion) {
        return holders.computeIfAbsent(key, k -> {
            if (registry.isPresent()) {
                Registry<DamageType> reg = registry.get();
                if (!reg.containsKey(k)) Registry.register(reg, k, new DamageType(k.location().getPath(), exhaustion));
                return reg.getHolderOrThrow(k);
            }
            return Holder.direct(new DamageType(k.location().getPath(), exhaustion));
        });
    }
    public DamageSource source(ResourceKey<DamageType> key) { return new DamageSource(holder(key, 0.1F)); }
    public DamageSource source(ResourceKey<DamageType> key, Entity entity) { return new DamageSource(holder(key, 0.1F), entity); }
    public DamageSource source(ResourceKey<DamageType> key, Entity direct, Entity causing) { return new DamageSource(holder(key, 0.1F), direct, causing); }

    public DamageSource generic() { return new DamageSource(holder(DamageTypes.GENERIC, 0.0F)); }
    public DamageSource m_269264_() { return generic(); }
    public DamageSource inFire() { return new DamageSource(holder(DamageTypes.IN_FIRE, 0.1F)); }
    public DamageSource magic() { return new DamageSource(holder(DamageTypes.MAGIC, 0.0F)); }
    public DamageSource fall() { return new DamageSource(holder(DamageTypes.FALL, 0.0F)); }
    public DamageSource mobAttack(LivingEntity mob) { return new DamageSource(holder(DamageTypes.MOB_ATTACK, 0.1F), mob); }
    public DamageSource m_269333_(LivingEntity mob) { return mobAttack(mob); }
    public DamageSource playerAttack(Player player) { return new DamageSource(holder(DamageTypes.PLAYER_ATTACK, 0.1F), player); }
    public DamageSource m_269075_(Player player) { return playerAttack(player); }
    public DamageSource thorns(Entity entity) { return new DamageSource(holder(DamageTypes.THORNS, 0.1F), entity); }
    public DamageSource sonicBoom(Entity entity) { return new DamageSource(holder(DamageTypes.SONIC_BOOM, 0.0F), entity); }
    public DamageSource explosion(Entity direct, Entity causing) {
        return new DamageSource(holder(causing instanceof Player ? DamageTypes.PLAYER_EXPLOSION : DamageTypes.EXPLOSION, 0.1F), direct, causing);
    }
    public DamageSource m_269036_(Entity direct, Entity causing) { return explosion(direct, causing); }
    public DamageSource genericKill() { return new DamageSource(holder(DamageTypes.GENERIC_KILL, 0.0F)); }
    public DamageSource onFire() { return new DamageSource(holder(DamageTypes.ON_FIRE, 0.0F)); }
    public DamageSource arrow(net.minecraft.world.entity.projectile.AbstractArrow arrow, Entity owner) { return new DamageSource(holder(DamageTypes.ARROW, 0.1F), arrow, owner); }
    public DamageSource trident(Entity trident, Entity owner) { return new DamageSource(holder(DamageTypes.TRIDENT, 0.1F), trident, owner); }
    public DamageSource cactus() { return new DamageSource(holder(DamageTypes.CACTUS, 0.1F)); }
    public DamageSource m_269555_() { return cactus(); }
    public DamageSource cramming() { return new DamageSource(holder(DamageTypes.CRAMMING, 0.0F)); }
    public DamageSource m_269354_() { return cramming(); }
    public DamageSource thrown(Entity projectile, Entity owner) { return new DamageSource(holder(DamageTypes.THROWN, 0.1F), projectile, owner); }
    public DamageSource m_269299_(Entity projectile, Entity owner) { return thrown(projectile, owner); }
    public DamageSource mobProjectile(Entity projectile, LivingEntity owner) { return new DamageSource(holder(DamageTypes.MOB_PROJECTILE, 0.1F), projectile, owner); }
    public DamageSource m_269390_(Entity projectile, LivingEntity owner) { return mobProjectile(projectile, owner); }
    public DamageSource explosion(Vec3 pos) { return new DamageSource(holder(DamageTypes.EXPLOSION, 0.1F), pos); }
}
