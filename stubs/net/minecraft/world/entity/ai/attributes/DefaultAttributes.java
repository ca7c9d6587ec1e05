// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.attributes.DefaultAttributes (plain host stand-in, not the real class).
package net.minecraft.world.entity.ai.attributes;

import java.util.*;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;

/**
 * Attribute suppliers per entity type: the vanilla mobs' own, plus those the host records from
 * EntityAttributeCreationEvent / EntityAttributeModificationEvent through {@link #put}.
 */
public class DefaultAttributes {
    private static final Map<EntityType<?>, AttributeSupplier> SUPPLIERS = new HashMap<>();
    private static boolean vanillaDone;

    private static synchronized Map<EntityType<?>, AttributeSupplier> suppliers() {
        // Minecraft fills its map at class load with a supplier for every living entity type. This
        // stub fills it lazily on first use with only the types below, so getSupplier gives null
        // and hasSupplier gives false for any other type.
        if (!vanillaDone) {
            vanillaDone = true;
            AttributeSupplier zombie = Monster.createMonsterAttributes().add(Attributes.FOLLOW_RANGE, 35.0).add(Attributes.MOVEMENT_SPEED, 0.23)
                .add(Attributes.ATTACK_DAMAGE, 3.0).add(Attributes.ARMOR, 2.0).build();
            vanilla(EntityType.ZOMBIE, zombie);
            vanilla(EntityType.HUSK, zombie);
            vanilla(EntityType.ZOMBIE_VILLAGER, zombie);
            vanilla(EntityType.SKELETON, Monster.createMonsterAttributes().add(Attributes.MOVEMENT_SPEED, 0.25).build());
            vanilla(EntityType.CREEPER, Monster.createMonsterAttributes().add(Attributes.MOVEMENT_SPEED, 0.25).build());
            vanilla(EntityType.SPIDER, Monster.createMonsterAttributes().add(Attributes.MAX_HEALTH, 16.0).add(Attributes.MOVEMENT_SPEED, 0.3).build());
            vanilla(EntityType.ENDERMAN, Monster.createMonsterAttributes().add(Attributes.MAX_HEALTH, 40.0).add(Attributes.MOVEMENT_SPEED, 0.3)
                .add(Attributes.ATTACK_DAMAGE, 7.0).add(Attributes.FOLLOW_RANGE, 64.0).build());
            vanilla(EntityType.PIGLIN_BRUTE, Monster.createMonsterAttributes().add(Attributes.MAX_HEALTH, 50.0).add(Attributes.MOVEMENT_SPEED, 0.35)
                .add(Attributes.ATTACK_DAMAGE, 7.0).build());
            // Minecraft's warden also has an attack knockback of 1.5, which this stub leaves out.
            vanilla(EntityType.WARDEN, Monster.createMonsterAttributes().add(Attributes.MAX_HEALTH, 500.0).add(Attributes.MOVEMENT_SPEED, 0.3)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0).add(Attributes.ATTACK_DAMAGE, 30.0).build());
            vanilla(EntityType.PIG, Mob.createMobAttributes().add(Attributes.MAX_HEALTH, 10.0).add(Attributes.MOVEMENT_SPEED, 0.25).build());
            vanilla(EntityType.COW, Mob.createMobAttributes().add(Attributes.MAX_HEALTH, 10.0).add(Attributes.MOVEMENT_SPEED, 0.2).build());
            vanilla(EntityType.SHEEP, Mob.createMobAttributes().add(Attributes.MAX_HEALTH, 8.0).add(Attributes.MOVEMENT_SPEED, 0.23).build());
            AttributeSupplier small = Mob.createMobAttributes().add(Attributes.MAX_HEALTH, 4.0).add(Attributes.MOVEMENT_SPEED, 0.25).build();
            vanilla(EntityType.CHICKEN, small);
            for (EntityType<?> t : List.of(EntityType.f_20549_, EntityType.f_20517_, EntityType.f_20508_, EntityType.f_20523_, EntityType.f_20567_,
                    EntityType.f_217014_, EntityType.f_20491_, EntityType.f_20550_, EntityType.f_217012_, EntityType.f_217013_)) vanilla(t, small);
            // Minecraft's default horse supplier gives a max health of 53, not 20.
            vanilla(EntityType.HORSE, Mob.createMobAttributes().add(Attributes.MAX_HEALTH, 20.0).add(Attributes.MOVEMENT_SPEED, 0.225)
                .add(Attributes.JUMP_STRENGTH, 0.7).build());
            vanilla(EntityType.VILLAGER, Mob.createMobAttributes().add(Attributes.MOVEMENT_SPEED, 0.5).add(Attributes.FOLLOW_RANGE, 48.0).build());
            vanilla(EntityType.IRON_GOLEM, Mob.createMobAttributes().add(Attributes.MAX_HEALTH, 100.0).add(Attributes.MOVEMENT_SPEED, 0.25)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0).add(Attributes.ATTACK_DAMAGE, 15.0).build());
            vanilla(EntityType.PLAYER, Player.createAttributes().build());
            vanilla(EntityType.ARMOR_STAND, LivingEntity.createLivingAttributes().build());
        }
        return SUPPLIERS;
    }
    private static void vanilla(EntityType<?> type, AttributeSupplier supplier) { SUPPLIERS.putIfAbsent(type, supplier); }

    /** Host side: records the supplier an EntityAttributeCreationEvent / modification gave a type. */
    public static void put(EntityType<? extends LivingEntity> type, AttributeSupplier supplier) { suppliers().put(type, supplier); }
    public static AttributeSupplier getSupplier(EntityType<?> type) { return suppliers().get(type); }
    public static AttributeSupplier m_22297_(EntityType<?> type) { return getSupplier(type); }
    public static boolean hasSupplier(EntityType<?> type) { return suppliers().containsKey(type); }
    public static boolean m_22301_(EntityType<?> type) { return hasSupplier(type); }
}
