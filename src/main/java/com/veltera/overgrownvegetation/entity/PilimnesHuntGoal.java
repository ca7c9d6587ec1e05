/*
 * Runs the Pilimnes's combat loop against its current target. While idle it chooses, each tick,
 * between four attacks (flick, fan, bite, rain) or chasing. Once an attack starts it steps through
 * wind-up, strike and recovery phases, one tick at a time, before choosing again. Phase progress
 * lives in act and actTicks and is mirrored to the mob through setAct, which fires the actual
 * spines and bite. Cooldowns count down every tick, even mid-attack, and each is set only when
 * that attack's recovery ends.
 */
package com.veltera.overgrownvegetation.entity;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.data.DesignData;

import java.util.EnumSet;
import java.util.Locale;

import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

final class PilimnesHuntGoal extends Goal {
   private static final boolean DEV = Boolean.getBoolean("ov.devbridge");
   /**
    * Phase lengths are in ticks. decide and tickAct compare against literal numbers equal to these
    * constants, so changing a value here alone does not change behaviour.
    */
   static final int LEAD = 3;
   static final int FLICK_WINDUP = 19;
   static final int FLICK = 6;
   static final int FLICK_SHOT = 2;
   static final int FLICK_RECOVER = 14;
   static final int FAN_WINDUP = 15;
   static final int FAN = 6;
   static final int FAN_SHOT = 2;
   static final int FAN_RECOVER = 14;
   static final int BITE_WINDUP = 11;
   static final int BITE = 6;
   static final int BITE_HIT = 3;
   static final int BITE_RECOVER = 12;
   static final int RAIN_WINDUP = 27;
   static final int RAIN = 12;
   static final int RAIN_RECOVER = 24;
   /**
    * These are the ticks within the rain strike phase at which a spine is fired, eight in all.
    * Index 0 is aimed with no spread.
    */
   static final int[] RAIN_SHOTS = new int[]{1, 2, 4, 5, 6, 7, 9, 10};
   static final int RAIN_FALL_TICKS = 30;
   static final double RAIN_SPREAD = 2.5D;
   static final double FLICK_MIN = 6.0D;
   static final double FLICK_MAX = 44.0D;
   static final double FAN_MIN = 3.5D;
   static final double FAN_MAX = 22.0D;
   static final double RAIN_MIN = 6.0D;
   static final double RAIN_MAX = 22.0D;
   static final double BITE_F_MIN = 2.4D;
   static final double BITE_F_MAX = 5.0D;
   static final double BITE_LAT = 1.3D;
   static final float AIM_DEG = 60.0F;
   static final float BITE_DEG = 30.0F;
   static final float FAN_DEG = 25.0F;
   static final double FLICK_SPEED = 2.4D;
   static final double FAN_SPEED = 1.8D;
   static final float FLICK_DAMAGE = 13.33F;
   static final float FAN_DAMAGE = 10.67F;
   static final float RAIN_DAMAGE = 10.67F;
   static final int SLOW_TICKS = 80;
   static final int SLOW_LEVEL = 1;
   static final int FLICK_COOLDOWN = 40;
   static final int FAN_COOLDOWN = 60;
   static final int BITE_COOLDOWN = 24;
   static final int RAIN_COOLDOWN = 300;
   static final double CHASE_SPEED = 1.0D;
   static final int REPATH = 10;
   static final int SIGHT_EVERY = 5;
   static final float NODE_MULT = 0.5F;

   /**
    * This is the upper fan range in body lengths. It is read from design data on each call, with
    * FAN_MAX's value as the default, while the other ranges stay fixed.
    */
   static double fanMax() {
      return DesignData.actions().num("pilimnes", "fan", "fanMax", 22.0D);
   }
   private final ChasePath chase = new ChasePath();
   static final double HOLD_DIST = 40.0D;
   private final PilimnesEntity mob;
   /**
    * 0 means idle. 1-3 are flick wind-up, strike and recovery, 4-6 are the same for fan, 7-9 for
    * bite and 10-12 for rain.
    */
   private int act = 0;
   private int actTicks;
   private int flickCd;
   private int fanCd;
   private int biteCd;
   private int rainCd;
   private int repath;
   private int sightIn;
   private boolean sees;
   private final SpecialPacing pacing = SpecialPacing.standard();
   /**
    * Setting this forces the next decision, and that decision clears it. 10 always starts rain and
    * 7 always bites. 1 or 4 start flick or fan regardless of cooldown, sight and range, except
    * that a ready bite on a target in the zone still wins.
    */
   int forceAct = 0;
   @Nullable
   private LivingEntity victim;
   /**
    * Each counter rises once per flick, fan, bite or rain strike. A bite counts even when the
    * target has left the zone.
    */
   int flicks;
   int fans;
   int bites;
   int rains;

   PilimnesHuntGoal(PilimnesEntity mob) {
      this.mob = mob;
      this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
   }

   /**
    * The goal is usable only while the mob has a living target.
    */
   public boolean m_8036_() {
      LivingEntity e = this.mob.m_5448_();
      return e != null && e.m_6084_();
   }

   /**
    * The goal keeps running while an attack is in progress, even if the target died or was
    * cleared, so every started attack plays through to recovery.
    */
   public boolean m_8045_() {
      return this.act != 0 || this.m_8036_();
   }

   public boolean m_183429_() {
      return true;
   }

   /**
    * Ending the act here resets the mob's shown act. No cooldown is set, so an interrupted attack
    * can be chosen again at once.
    */
   public void m_8041_() {
      if (this.act != 0) {
         this.endAct();
      }

      this.mob.m_21573_().m_26573_();
   }

   int act() {
      return this.act;
   }

   public void m_8037_() {
      LivingEntity target = this.mob.m_5448_();
      // Pacing is updated every tick, including during attacks.
      this.pacing.tick(target);
      if (this.flickCd > 0) {
         --this.flickCd;
      }

      if (this.fanCd > 0) {
         --this.fanCd;
      }

      if (this.biteCd > 0) {
         --this.biteCd;
      }

      if (this.rainCd > 0) {
         --this.rainCd;
      }

      if (this.act != 0) {
         ++this.actTicks;
         this.tickAct();
      } else {
         if (target != null && target.m_6084_()) {
            // Line of sight is checked only every fifth idle tick and cached in sees. sightIn
            // starts at 0, so the first idle tick checks at once.
            if (--this.sightIn <= 0) {
               this.sightIn = 5;
               this.sees = this.mob.m_21574_().m_148306_(target);
            }

            this.decide(target);
         }

      }
   }

   // Target offset in the mob's frame: forward, lateral, vertical, horizontal distance.
   double[] local(LivingEntity t) {
      // Forward is (-sin, cos) of the yaw and lateral is (-cos, -sin). At yaw 0, a target 5 blocks
      // along +Z gives forward 5, lateral 0 and distance 5.
      float rad = this.mob.m_146908_() * Mth.DEG_TO_RAD;
      double fx = (double)(-Mth.m_14031_(rad));
      double fz = (double)Mth.m_14089_(rad);
      double rx = (double)(-Mth.m_14089_(rad));
      double rz = (double)(-Mth.m_14031_(rad));
      double dx = t.m_20185_() - this.mob.m_20185_();
      double dz = t.m_20189_() - this.mob.m_20189_();
      return new double[]{dx * fx + dz * fz, dx * rx + dz * rz, t.m_20186_() - this.mob.m_20186_(), Math.sqrt(dx * dx + dz * dz)};
   }

   private float yawTo(LivingEntity t) {
      // Subtracting 90 matches the yaw convention of local. A target straight along +Z gives
      // atan2(5, 0) = 90 degrees, minus 90, which is yaw 0.
      return (float)(Mth.m_14136_(t.m_20189_() - this.mob.m_20189_(), t.m_20185_() - this.mob.m_20185_()) * Mth.RAD_TO_DEG) - 90.0F;
   }

   private void decide(LivingEntity t) {
      double[] s = this.local(t);
      // Distances are measured in body sizes, so a mob at scale 2 sees a target 20 blocks away as
      // 10. The 0.05 floor keeps the division finite.
      double scale = (double)Math.max(this.mob.m_6134_(), 0.05F);
      double bodies = s[3] / scale;
      // The angle is wrapped to -180..180 before abs, so off runs from 0 to 180 degrees away from
      // straight ahead.
      float off = Math.abs(Mth.m_14177_(this.yawTo(t) - this.mob.m_146908_()));
      int force = this.forceAct;
      this.forceAct = 0;
      // The debug log runs only with the dev property set, once per 20 ticks, and only for a mob
      // whose custom name contains acts.
      if (DEV && this.mob.f_19797_ % 20 == 0 && this.mob.m_8077_() && this.mob.m_7770_().getString().contains("acts")) {
         OvergrownVegetation.LOGGER.info(String.format(Locale.ROOT, "PILI_DECIDE t %d 距離 %.1f ずれ %.0f 見える %s 待ち 弾き %d 扇 %d 噛み %d 雨 %d 経路 %s", this.mob.f_19797_, bodies, off, this.sees, this.flickCd, this.fanCd, this.biteCd, this.rainCd, this.mob.m_21573_().m_26571_() ? "なし" : "あり"));
      }

      boolean slowed = t.m_21023_(MobEffects.f_19597_);
      boolean biting = this.inBiteZone(t) && off <= 30.0F;
      if (force == 10) {
         this.startAttack(10, t);
      } else {
         // A ready bite, with the target in the zone and within 30 degrees, beats every other
         // choice except a forced rain.
         if (force != 7 && (this.biteCd != 0 || !biting)) {
            boolean flickWant = this.flickCd == 0 && this.sees && bodies >= 6.0D && bodies <= 44.0D && off <= 60.0F;
            boolean fanWant = this.fanCd == 0 && this.sees && bodies >= 3.5D && bodies <= fanMax() && off <= 60.0F;
            boolean rainWant = this.rainCd == 0 && this.sees && bodies >= 6.0D && bodies <= 22.0D && this.mob.m_20096_();
            boolean needClose = slowed && this.biteCd == 0;
            // The mob chases instead of shooting when the target is slowed and the bite is ready,
            // or when neither ranged attack fits, unless flick or fan is forced. Rain is therefore
            // only rolled when a flick or fan would also fit.
            if (force != 4 && force != 1 && (needClose || !fanWant && !flickWant)) {
               this.move(t, bodies, needClose);
            } else if (force == 0 && rainWant && this.pacing.roll(this.mob.m_217043_())) {
               this.startAttack(10, t);
            } else {
               // Fan is preferred when both fit. At scale 1, a seen target 10 blocks away and 20
               // degrees aside is in range for both, so fan is chosen.
               boolean pickFan = force == 4 || force == 0 && fanWant;
               this.startAttack(pickFan ? 4 : 1, t);
               this.pacing.onNormalAttack();
            }
         } else {
            this.startAttack(7, t);
            this.pacing.onNormalAttack();
         }

      }
   }

   private void move(LivingEntity t, double bodies, boolean needClose) {
      this.mob.wantFacing(this.yawTo(t), 1);
      // The mob paths when closing for a bite, when nearer than 4.5 bodies, without sight, or when
      // over 40 bodies away. Between those distances it stops and only turns toward the target.
      boolean needPath = needClose || bodies < 4.5D || !this.sees;
      boolean tooFar = bodies > 40.0D;
      if (!needPath && !tooFar) {
         if (!this.mob.m_21573_().m_26571_()) {
            this.mob.m_21573_().m_26573_();
         }

      } else {
         if (--this.repath <= 0) {
            // A successful repath waits 10 ticks, while a failed one retries on the next tick.
            // This countdown only runs while a path is wanted.
            this.repath = this.chase.repath(this.mob, t, 1.0D, 0.5F) ? 10 : 1;
         }

      }
   }

   boolean inBiteZone(LivingEntity t) {
      double[] s = this.local(t);
      double scale = (double)Math.max(this.mob.m_6134_(), 0.05F);
      // The zone is 2.4-5 body sizes forward and up to 1.3 body sizes plus half the target's width
      // to the side. Height runs from -1.5 blocks to 2.5 body sizes. At scale 1, a target 0.6 wide
      // is in the zone 3 blocks ahead and 1.5 blocks aside.
      return s[0] >= 2.4D * scale && s[0] <= 5.0D * scale && Math.abs(s[1]) <= 1.3D * scale + (double)(t.m_20205_() * 0.5F) && s[2] > -1.5D && s[2] < 2.5D * scale;
   }

   private void startAttack(int which, LivingEntity t) {
      this.victim = t;
      this.startAct(which);
   }

   private void startAct(int which) {
      this.act = which;
      // Every phase change restarts actTicks and stops navigation.
      this.actTicks = 0;
      this.mob.m_21573_().m_26573_();
      this.mob.setAct(which);
   }

   private void endAct() {
      this.act = 0;
      this.actTicks = 0;
      this.victim = null;
      this.mob.setAct(0);
   }

   private void face() {
      // Wind-up phases keep turning toward a living victim. Strike and recovery phases hold the
      // current yaw, so a strike fires where the wind-up left the mob facing.
      if (this.victim != null && this.victim.m_6084_()) {
         this.mob.wantFacing(this.yawTo(this.victim), 3);
      } else {
         this.mob.wantFacing(this.mob.m_146908_(), 3);
      }
   }

   private void hold() {
      this.mob.wantFacing(this.mob.m_146908_(), 3);
   }

   /**
    * actTicks is raised before this runs, so the first call of a phase sees 1. A 19-tick wind-up
    * therefore ends on its 19th tick, and a strike at actTicks 2 fires on the phase's second tick.
    */
   private void tickAct() {
      LivingEntity t = this.victim;
      switch (this.act) {
         case 1:
            this.face();
            if (this.actTicks >= 19) {
               this.startAct(2);
            }
            break;
         case 2:
            this.hold();
            if (this.actTicks == 2 && t != null && t.m_6084_()) {
               // Damage comes from design data, defaulting to FLICK_DAMAGE. Speed is FLICK_SPEED,
               // and the slow matches SLOW_TICKS and SLOW_LEVEL.
               this.mob.shootFlick(t, 2.4D, (float)DesignData.actions().num("pilimnes", "flick", "damage", 13.329999923706055D), 80, 1);
               ++this.flicks;
            }

            if (this.actTicks >= 6) {
               this.startAct(3);
            }
            break;
         case 3:
            this.hold();
            if (this.actTicks >= 14) {
               this.endAct();
               this.flickCd = 40;
            }
            break;
         case 4:
            this.face();
            if (this.actTicks >= 15) {
               this.startAct(5);
            }
            break;
         case 5:
            this.hold();
            if (this.actTicks == 2 && t != null && t.m_6084_()) {
               this.mob.shootFan(t, 25.0F, 1.8D, (float)DesignData.actions().num("pilimnes", "fan", "damage", 10.670000076293945D));
               ++this.fans;
            }

            if (this.actTicks >= 6) {
               this.startAct(6);
            }
            break;
         case 6:
            this.hold();
            if (this.actTicks >= 14) {
               this.endAct();
               this.fanCd = 60;
               // After a fan, flick waits at least 20 more ticks.
               this.flickCd = Math.max(this.flickCd, 20);
            }
            break;
         case 7:
            this.face();
            if (this.actTicks >= 11) {
               this.startAct(8);
            }
            break;
         case 8:
            this.hold();
            // The bite lands only if the target is still in the zone on the strike tick. Facing is
            // not checked again.
            if (this.actTicks == 3 && t != null && t.m_6084_() && this.inBiteZone(t)) {
               this.mob.bite(t);
            }

            if (this.actTicks == 3) {
               ++this.bites;
            }

            if (this.actTicks >= 6) {
               this.startAct(9);
            }
            break;
         case 9:
            this.hold();
            if (this.actTicks >= 12) {
               this.endAct();
               this.biteCd = 24;
            }
            break;
         case 10:
            this.face();
            // Pacing is told of the special, and the rain is counted, as the wind-up ends and
            // before any spine fires.
            if (this.actTicks >= 27) {
               this.startAct(11);
               this.pacing.onSpecial();
               ++this.rains;
            }
            break;
         case 11:
            this.hold();

            for(int i = 0; i < RAIN_SHOTS.length; ++i) {
               if (this.actTicks == RAIN_SHOTS[i]) {
                  // Without a living target, the spines fall 10 blocks ahead along the mob's look.
                  Vec3 aim = t != null && t.m_6084_() ? t.m_20182_() : this.mob.m_20182_().m_82549_(this.mob.m_20154_().m_82490_(10.0D));
                  this.mob.shootRain(i, aim, i == 0 ? 0.0D : 2.5D, 30, (float)DesignData.actions().num("pilimnes", "rain", "damage", 10.670000076293945D));
               }
            }

            if (this.actTicks >= 12) {
               this.startAct(12);
            }
            break;
         case 12:
            this.hold();
            if (this.actTicks >= 24) {
               this.endAct();
               // The cooldown is 300 ticks, which is 15 seconds at 20 ticks per second.
               this.rainCd = 300;
            }
            break;
         default:
            this.endAct();
      }

   }
}
