/*
 * Decides which living entities plant-side mobs treat as enemies: anything PlantSideRules does not
 * count as plant side, once the basic liveness and targeting checks pass.
 */
package com.veltera.overgrownvegetation.entity;

import com.veltera.overgrownvegetation.spore.PlantSideRules;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySelector;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;

import org.jetbrains.annotations.Nullable;

public final class PlantFoes {
   private PlantFoes() {
   }

   public static boolean isOtherSide(LivingEntity entity) {
      return !PlantSideRules.isPlantSide(entity);
   }

   public static boolean isFoe(@Nullable Entity except, LivingEntity entity) {
      // Rejects the excluded entity, dead or removed ones, armor stands, non-attackable entities
      // and those the entity selector filters out, before the side check.
      return entity != except && entity.m_6084_() && !entity.m_213877_() && !(entity instanceof ArmorStand) && entity.m_142066_() && EntitySelector.f_20406_.test(entity) && isOtherSide(entity);
   }
}
