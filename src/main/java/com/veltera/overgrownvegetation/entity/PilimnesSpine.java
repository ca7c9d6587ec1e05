/*
 * A projectile the Pilimnes fires in three kinds, flick, fan and rain, held in a synced byte so
 * both sides agree on it. Only rain spines fall, and rainVelocity computes the launch speed that
 * lands one on a point after a set number of ticks. A spine lives at most 80 ticks and leaves a
 * dust trail on the client. On the server it damages, and optionally slows, the first permitted
 * entity it hits, or sparks on a block, and is then removed.
 */
package com.veltera.overgrownvegetation.entity;

import com.veltera.overgrownvegetation.registry.ModLizards;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ThrowableProjectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.PartEntity;

import org.joml.Vector3f;

public class PilimnesSpine extends ThrowableProjectile {
   public static final int FLICK = 0;
   public static final int FAN = 1;
   public static final int RAIN = 2;
   private static final int LIFETIME = 80;
   public static final double RAIN_GRAVITY = 0.06D;
   private static final DustParticleOptions TRAIL = new DustParticleOptions(new Vector3f(0.73F, 1.0F, 0.0F), 0.8F);
   private static final EntityDataAccessor<Byte> DATA_KIND;
   /**
    * This default is used only by spines built with the type-only constructor, since the firing
    * constructor replaces it.
    */
   private float damage = 4.0F;
   private int slowTicks;
   private int slowLevel;

   public PilimnesSpine(EntityType<? extends PilimnesSpine> type, Level level) {
      super(type, level);
   }

   public PilimnesSpine(Level level, LivingEntity owner, int kind, Vec3 pos, Vec3 velocity, float damage) {
      super(ModLizards.PILIMNES_SPINE.get(), level);
      this.m_5602_(owner);
      this.f_19804_.m_135381_(DATA_KIND, (byte)kind);
      this.m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
      this.m_20256_(velocity);
      this.damage = damage;
      this.faceVelocity();
      // Copying the new rotation into the previous-tick rotation keeps the first frame from
      // turning in from zero.
      this.f_19859_ = this.m_146908_();
      this.f_19860_ = this.m_146909_();
   }

   /**
    * This is a builder-style setter. A ticks value of 0 leaves hits without slowness.
    */
   public PilimnesSpine slow(int ticks, int level) {
      this.slowTicks = ticks;
      this.slowLevel = level;
      return this;
   }

   protected void m_8097_() {
      this.f_19804_.m_135372_(DATA_KIND, (byte)0);
   }

   public int kind() {
      return this.f_19804_.m_135370_(DATA_KIND);
   }

   protected float m_7139_() {
      // Only rain spines take gravity, 0.06 per tick, equal to RAIN_GRAVITY. Flick and fan spines
      // fly straight, slowed only by drag.
      return kind() == 2 ? 0.06F : 0.0F;
   }

   // Launch velocity that reaches the target after the given ticks, with 0.99 drag and rain gravity.
   public static Vec3 rainVelocity(Vec3 gun, Vec3 target, int flight) {
      // The loop simulates a flight. sx is how far a unit speed carries under drag, and sy is how
      // far gravity alone drops. For flight 2, sx = 1.99 and sy = -0.06, so vy = (dy + 0.06) /
      // 1.99. flight must be at least 1, since otherwise sx stays 0.
      double sx = 0.0D;
      double sy = 0.0D;
      double p = 1.0D;
      double v = 0.0D;

      for(int i = 0; i < flight; ++i) {
         sx += p;
         sy += v;
         p *= 0.99D;
         v = v * 0.99D - 0.06D;
      }

      Vec3 d = target.m_82546_(gun);
      return new Vec3(d.f_82479_ / sx, (d.f_82480_ - sy) / sx, d.f_82481_ / sx);
   }

   private void faceVelocity() {
      Vec3 v = this.m_20184_();
      double h = v.m_165924_();
      // A near-zero speed keeps the current rotation, since atan2 of zeros gives no heading.
      if (!(v.m_82556_() < 1.0E-8D)) {
         this.m_146922_((float)(Mth.m_14136_(v.f_82479_, v.f_82481_) * Mth.RAD_TO_DEG));
         this.m_146926_((float)(Mth.m_14136_(v.f_82480_, h) * Mth.RAD_TO_DEG));
      }
   }

   public void m_8119_() {
      super.m_8119_();
      if (this.m_9236_().m_5776_()) {
         Vec3 v = this.m_20184_();

         // Two trail particles spawn per tick, one at the spine and one half a step back along its
         // velocity.
         for(int i = 0; i < 2; ++i) {
            double t = (double)i / 2.0D;
            this.m_9236_().m_7106_(TRAIL, this.m_20185_() - v.f_82479_ * t, this.m_20186_() - v.f_82480_ * t, this.m_20189_() - v.f_82481_ * t, 0.0D, 0.0D, 0.0D);
         }
      } else if (this.f_19797_ > 80) {
         this.m_146870_();
      }

   }

   protected boolean m_5603_(Entity target) {
      // A spine never hits its owner, spectators, creative players or non-living entities. A part
      // of a multipart body is judged by its parent, which must not be the owner and, if living,
      // must be prey. Living targets must be prey for the owner.
      if (super.m_5603_(target) && target != this.m_19749_()) {
         if (target instanceof Player p && (p.m_5833_() || p.m_7500_())) {
            return false;
         } else if (target instanceof PartEntity part) {
            Entity whole = part.getParent();
            return whole != this.m_19749_() && (!(whole instanceof LivingEntity wl) || AcumnesEntity.isPrey((LivingEntity)null, wl));
         } else if (target instanceof LivingEntity live) {
            return AcumnesEntity.isPrey(this.m_19749_() instanceof LivingEntity o ? o : null, live);
         } else {
            return false;
         }
      } else {
         return false;
      }
   }

   protected void m_5790_(EntityHitResult result) {
      super.m_5790_(result);
      if (!(this.m_9236_() instanceof ServerLevel sl)) {
         return;
      } else {
         Entity target = result.m_82443_();
         DamageSource source = sl.m_269111_().m_269299_(this, this.m_19749_() instanceof LivingEntity o ? o : null);
         // This is checked before hurting, so slowness is not applied through invulnerability.
         boolean cantHurt = target instanceof LivingEntity le && le.m_21275_(source);
         // For fan and rain spines, the post-hit immunity left by an earlier spine is cleared, so
         // every spine of a volley deals its damage. Flick spines keep that immunity.
         if (this.kind() != 0 && target instanceof LivingEntity lv && lv.m_21225_() != null && lv.m_21225_().m_7640_() instanceof PilimnesSpine) {
            lv.invulnerableTime = 0;
         }

         boolean hurt = target.m_6469_(source, this.damage);
         // Slowness is applied only when the damage landed and the target is still alive.
         if (this.slowTicks > 0 && hurt && !cantHurt && target instanceof LivingEntity lv2 && lv2.m_6084_()) {
            lv2.m_147207_(new MobEffectInstance(MobEffects.f_19597_, this.slowTicks, this.slowLevel), this.m_19749_());
         }

         sl.m_6263_((Player)null, target.m_20185_(), target.m_20186_(), target.m_20189_(), SoundEvents.f_12514_, SoundSource.HOSTILE, 0.9F, 1.2F);
         this.m_146870_();
      }
   }

   protected void m_8060_(BlockHitResult result) {
      super.m_8060_(result);
      if (!(this.m_9236_() instanceof ServerLevel sl)) {
         return;
      } else {
         Vec3 at = result.m_82450_();
         sl.m_6263_((Player)null, at.f_82479_, at.f_82480_, at.f_82481_, SoundEvents.f_12515_, SoundSource.HOSTILE, 0.8F, 1.1F);
         sl.m_8767_(TRAIL, at.f_82479_, at.f_82480_, at.f_82481_, 5, 0.15D, 0.15D, 0.15D, 0.0D);
         this.m_146870_();
      }
   }

   public boolean m_6783_(double dist) {
      // 9216 is 96 squared, so the spine is rendered within 96 blocks.
      return dist < 9216.0D;
   }

   public boolean m_142391_() {
      return false;
   }

   public float damage() {
      return this.damage;
   }

   static {
      DATA_KIND = SynchedEntityData.m_135353_(PilimnesSpine.class, EntityDataSerializers.f_135027_);
   }
}
