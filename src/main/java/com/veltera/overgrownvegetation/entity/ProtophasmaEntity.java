/*
 * A small crawler tuned through overrides of CrawlerCritter's hooks: walk and run reference
 * speeds, speed ranges, turn rate, stroll speed, body half-length, and dash and pause tick ranges.
 * Stats, attributes and experience come from MobStats under the protophasma id. It adds a goal for
 * hiding in a bush and maps the goals' action state onto the eco act, so hiding shows as HIDE.
 */
package com.veltera.overgrownvegetation.entity;

import com.veltera.overgrownvegetation.data.MobStats;
import com.veltera.overgrownvegetation.entity.crawler.CrawlerCritter;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public class ProtophasmaEntity extends CrawlerCritter {
   public static final String ID = "protophasma";
   public static final double WALK_REF = 0.05D;
   public static final double RUN_REF = 0.157D;
   static final float TURN_PER_TICK = 10.0F;
   static final double STROLL_SPEED = 0.56D;

   public ProtophasmaEntity(EntityType<? extends ProtophasmaEntity> type, Level level) {
      super(type, level);
      // MobStats supplies the reward for this id, with 1 passed as the default.
      this.xpReward = MobStats.xpReward("protophasma", 1);
   }

   @Override
   protected void m_8099_() {
      super.m_8099_();
      // Ahead of the eco flee (2): a protophasma hides in a bush near it from a predator before it runs.
      this.f_21345_.m_25352_(1, new ProtophasmaHideInBushGoal(this));
   }

   public static AttributeSupplier.Builder createAttributes() {
      return MobStats.apply(Monster.m_33035_(), "protophasma");
   }

   protected double walkRef() {
      return 0.05D;
   }

   protected double runRef() {
      return 0.157D;
   }

   protected double[] walkRange() {
      return new double[]{0.4D, 2.0D};
   }

   protected double[] runRange() {
      return new double[]{0.55D, 1.25D, 0.095D, 0.088D};
   }

   protected float turnPerTick() {
      return 10.0F;
   }

   protected double strollSpeed() {
      return 0.56D;
   }

   protected double bodyHalfLength() {
      return 0.7D;
   }

   protected int[] dashTicks() {
      return new int[]{40, 100};
   }

   protected int[] pauseTicks() {
      return new int[]{40, 120};
   }

   /**
    * The goals' action: 0 none, 1 singing, 2 hidden in a bush. Hiding shows as the HIDE eco act;
    * leaving it ends that act.
    */
   public void setActionState(int state) {
      // Only state 2 sets an act. Any other state clears HIDE if it is shown and leaves any other
      // eco act untouched.
      if (state == 2) {
         this.ecoSetAct(com.veltera.overgrownvegetation.ecosystem.life.EcoAct.HIDE);
      } else if (this.ecoAct() == com.veltera.overgrownvegetation.ecosystem.life.EcoAct.HIDE) {
         this.ecoSetAct(com.veltera.overgrownvegetation.ecosystem.life.EcoAct.NONE);
      }
   }
}
