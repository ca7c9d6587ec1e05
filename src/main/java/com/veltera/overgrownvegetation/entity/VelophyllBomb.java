/*
 * Thrown projectile whose impact handler, on the server only, damages a struck entity, calls burst
 * to spawn a spore cloud and deposit spores at the impact point, then calls m_146870_. The tick
 * method makes the same call once the bomb is older than MAX_AGE. Entity collisions skip whatever
 * StrobilaCone.passesThrough accepts. aimed and oldAim are read here but set elsewhere, and burst
 * is static so the cloud and deposit can be made without a bomb.
 */
package com.veltera.overgrownvegetation.entity;

import com.mojang.logging.LogUtils;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.entity.g1.skill.G1SporeCloud;
import com.veltera.overgrownvegetation.registry.ModFlyers;
import com.veltera.overgrownvegetation.registry.ModItems;
import com.veltera.overgrownvegetation.spore.field.SporeFieldServer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.PartEntity;

/**
 * Velophyll 爆弾 — 着弾で胞子雲4秒＋沈着。直撃ダメージ10。
 */
public class VelophyllBomb extends ThrowableItemProjectile {

    public static final float CLOUD_RADIUS = 3.0f;
    public static final int CLOUD_TICKS = 80; // 4秒
    public static final double CLOUD_DOSE_PER_SECOND = 100;
    /**
     * A percent of the spore field's germThreshold: a threshold of 200 gives a deposit of 30.
     */
    public static final double DEPOSIT_PERCENT = 15;
    public static final float DIRECT_DAMAGE = 10f;
    /** 着弾の説明（相手またはブロック、着弾座標、放してからの tick 数） */
    public String hitDesc = "";
    /** 狙った相手。開発ログで着弾点との水平距離を出すのに使う */
    public LivingEntity aimed;
    /** true ならパーツを親に置き換えずにすり抜け判定する */
    public boolean oldAim;
    private static final boolean DEV = Boolean.getBoolean("ov.devbridge");

    static final int MAX_AGE = 200; // 10s

    public VelophyllBomb(EntityType<? extends VelophyllBomb> type, Level level) {
        super(type, level);
    }

    public VelophyllBomb(Level level, LivingEntity thrower, Vec3 origin) {
        super(ModFlyers.VELOPHYLL_BOMB.get(), thrower, level);
        this.m_146884_(origin);
    }

    /** StrobilaCone.passesThrough が真の相手はすり抜ける。 */
    @Override
    protected boolean m_5603_(Entity e) {
        // パーツは親エンティティで判定する
        Entity hit = e instanceof PartEntity<?> part ? part.getParent() : e;
        // The super check runs first, and only entities it accepts reach passesThrough, which gets
        // the part's parent unless oldAim is true, when the raw part e is passed instead.
        if (!super.m_5603_(e)) return false;
        return !StrobilaCone.passesThrough(oldAim ? e : hit);
    }

    @Override
    protected Item m_7881_() {
        return ModItems.SPORE_SAC.get();
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Runs only while the level's f_46443_ is false; once f_19797_ passes 200 the bomb calls
        // m_146870_ even if it never hit anything.
        if (!this.m_9236_().f_46443_ && this.f_19797_ > MAX_AGE) this.m_146870_();
    }

    @Override
    protected void m_6532_(HitResult result) {
        super.m_6532_(result);
        // Damage, cloud and deposit need a ServerLevel and are skipped when m_213877_ reports
        // true.
        if (!(this.m_9236_() instanceof ServerLevel sl) || this.m_213877_()) return;
        // Built on every server impact, not only in dev mode: the struck entity's type or the
        // block result type, then the impact point to two decimals and the bomb's age in ticks.
        this.hitDesc = (result instanceof EntityHitResult ehr
                ? "相手 " + ehr.m_82443_().m_6095_().m_147048_()
                : "ブロック " + result.m_6662_())
                + String.format(" (%.2f, %.2f, %.2f) 放してから %d tick",
                        result.m_82450_().f_82479_, result.m_82450_().f_82480_, result.m_82450_().f_82481_, this.f_19797_);
        // Needs the ov.devbridge system property and a set aimed; height is ignored, so offsets of
        // 3 in x and 4 in z log 5.00.
        if (DEV && aimed != null) {
            // 着弾点と狙った相手との水平距離をログ
            LogUtils.getLogger()
                    .info("VELO_HIT {} 相手との水平の距離 {}", hitDesc,
                            String.format("%.2f", Math.hypot(result.m_82450_().f_82479_ - aimed.m_20185_(),
                                    result.m_82450_().f_82481_ - aimed.m_20189_())));
        }
        // Amount comes from DesignData under velophyll/bomb/damage with DIRECT_DAMAGE passed as
        // fallback; the owner is named as attacker only when it is a LivingEntity.
        if (result instanceof EntityHitResult ehr) {
            ehr.m_82443_().m_6469_(
                    this.m_269291_().m_269299_(this,
                            this.m_19749_() instanceof LivingEntity le ? le : null),
                    (float) DesignData.actions().num("velophyll", "bomb", "damage", DIRECT_DAMAGE));
        }
        // 着弾でも胞子雲（ブロック面でも）
        burst(sl, result.m_82450_(), this.m_19749_());
        this.m_146870_();
    }

    /** 胞子雲生成＋着弾地点への沈着 */
    public static void burst(ServerLevel sl, Vec3 at, Entity owner) {
        // Radius 3 for 80 ticks at dose 100 per second; the deposit then goes into the block
        // containing at.
        G1SporeCloud.spawn(sl, at, CLOUD_RADIUS, CLOUD_TICKS, CLOUD_DOSE_PER_SECOND, -1,
                0, false, owner, false);
        SporeFieldServer.depositPoint(sl, BlockPos.m_274446_(at),
                DesignData.sporeField().field().germThreshold * DEPOSIT_PERCENT / 100.0);
    }
}
