/*
 * Forces HARDENED on a new arbora and then TOXIC. Through the same ARMOR attribute instance, it
 * checks that the HARDENED_ARMOR modifier appears and is then removed.
 */
package com.veltera.overgrownvegetation.variant;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veltera.overgrownvegetation.TestServer;
import com.veltera.overgrownvegetation.registry.ModEntities;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;

import org.junit.jupiter.api.Test;

/** A forced variant replaces the one the mob had: a hardened mob forced to another variant loses its armor. */
class MobVariantsTest {

    @Test
    void aHardenedMobForcedToxicLosesTheHardenedArmor() throws Exception {
        ServerLevel level = TestServer.overworld();
        // The mob is created but never added to the level. The test only reads its attributes.
        Mob arbora = ModEntities.ARBORA.get().create(level);
        // The attribute instance is fetched once and checked after both force calls, so both
        // checks read the same instance.
        AttributeInstance armor = arbora.getAttribute(Attributes.ARMOR);
        MobVariants.force(arbora, MobVariant.HARDENED);
        assertTrue(armor.hasModifier(MobVariants.HARDENED_ARMOR), "hardened adds its armor");
        MobVariants.force(arbora, MobVariant.TOXIC);
        assertFalse(armor.hasModifier(MobVariants.HARDENED_ARMOR), "toxic keeps no hardened armor");
    }
}
