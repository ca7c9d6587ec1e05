/*
 * Picks a recipient during daytime and lobs a G1SporeLump at it, loaded with DOSE and HEAL. The
 * preferred recipient is the nearest wounded parasitized monster, and failing that the nearest
 * animal or villager that is not plant-side. The start check chooses the recipient once and keeps
 * it in `to`. The goal then turns the mob toward it, counts ticks in `t`, throws on tick AIM and
 * ends one tick later. Stopping pushes the mob's gift-ready time INTERVAL ticks ahead, whether it
 * stops after the throw or because the recipient died.
 */
package com.veltera.overgrownvegetation.entity.g1.skill;

import com.veltera.overgrownvegetation.entity.AbstractParasitizedMonster;
import com.veltera.overgrownvegetation.entity.DevelopedParasitized;
import com.veltera.overgrownvegetation.registry.ModSounds;
import com.veltera.overgrownvegetation.spore.SporeExposureTracker;

import java.util.EnumSet;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.npc.AbstractVillager;

/** 赠礼：白天朝身边的受损宿主或动物 / 村民丢一颗孢子包 */
public class G1SporeGiftGoal extends Goal {

    /**
     * RANGE is used both to inflate the search box and as the real distance cap.
     */
    static final double RANGE = 8.0;
    static final int INTERVAL = 200;
    static final double DOSE = 300.0;
    static final float HEAL = 4.0f;
    static final int AIM = 10;
    static final float TURN_PER_TICK = 25.0f;

    // 抛物线飞行：出手力度 + 按水平距离平方补偿的抬高量
    static final float THROW_SPEED = 0.8f;
    /**
     * This factor times the squared horizontal distance is added to the vertical aim. At 4 blocks
     * the lift is 0.0234 × 16 ≈ 0.37, and at 8 blocks ≈ 1.50, so farther throws arc higher.
     */
    static final double DROP_PER_DISTANCE_SQ = 0.0234;

    private final DevelopedParasitized mob;
    @Nullable private LivingEntity to;
    private int t;

    public G1SporeGiftGoal(DevelopedParasitized mob) {
        this.mob = mob;
        // With no control flags, this goal claims neither movement nor look control, so it can run
        // beside goals that do.
        this.m_7021_(EnumSet.noneOf(Flag.class));
    }

    @Override
    public boolean m_8036_() {
        if (mob.action() != 0 || mob.isStunned()) return false;
        // 仅白天主动赠礼，且须过了上次赠礼后的冷却时刻
        if (!mob.isDayFor()) return false;
        if (mob.m_9236_().m_46467_() < mob.giftReadyAt()) return false;
        to = pick();
        return to != null;
    }

    @Nullable
    private LivingEntity pick() {
        AbstractParasitizedMonster hurt = null;
        LivingEntity worn = null;
        // These are squared distances. The two best-so-far slots are kept apart so that a wounded
        // host anywhere in range beats a closer animal or villager.
        double dhurt = Double.MAX_VALUE;
        double dworn = Double.MAX_VALUE;
        for (LivingEntity e : mob.m_9236_().m_45976_(LivingEntity.class,
                mob.m_20191_().m_82400_(RANGE))) {
            // The search box is a cube, so this distance check drops its corners beyond RANGE. The
            // mob itself and dead entities are skipped, and the next check also requires the mob's
            // sensing check to pass.
            if (e == mob || !e.m_6084_() || mob.m_20270_(e) > RANGE) continue;
            if (!mob.m_21574_().m_148306_(e)) continue;
            double d = mob.m_20280_(e);
            if (e instanceof AbstractParasitizedMonster p) {
                // Parasitized monsters at full health are skipped outright; they never fall
                // through to the animal and villager branch.
                if (p.m_21223_() < p.m_21233_() && d < dhurt) { dhurt = d; hurt = p; }
            } else if (e instanceof Animal || e instanceof AbstractVillager) {
                // 动物 / 村民只在不属于植被侧时才收礼；受损宿主优先
                if (!SporeExposureTracker.isPlantSide(e) && d < dworn) { dworn = d; worn = e; }
            }
        }
        return hurt != null ? hurt : worn;
    }

    @Override
    public boolean m_8045_() {
        // The goal stays active only while `t` is at most AIM. The throw happens when `t` reaches
        // 10, the next tick raises it to 11, and this check then ends the goal.
        return to != null && to.m_6084_() && t <= AIM && mob.action() == 0;
    }

    @Override
    public void m_8056_() {
        t = 0;
        mob.playGift();
    }

    @Override
    public void m_8041_() {
        mob.setGiftReadyAt(mob.m_9236_().m_46467_() + INTERVAL);
        to = null;
    }

    @Override
    public boolean m_183429_() {
        return true;
    }

    @Override
    public void m_8037_() {
        if (to == null) return;
        // 无战斗目标时才转向收礼者，不打断既有战斗 AI
        if (mob.m_5448_() == null) {
            mob.m_21563_().m_24960_(to, 30f, 30f);
            // 导航停下时整个身体逐 tick 转向收礼者
            if (mob.m_21573_().m_26571_()) {
                // Yaw is atan2(dz, dx) in degrees minus 90. A recipient straight along +z gives
                // atan2(1, 0) = 90, so the yaw is 0.
                float aimYaw = (float) (Mth.m_14136_(
                        to.m_20189_() - mob.m_20189_(),
                        to.m_20185_() - mob.m_20185_()) * Mth.RAD_TO_DEG) - 90.0f;
                // The turn moves at most TURN_PER_TICK degrees per tick, so a 90-degree turn takes
                // four ticks (25, 50, 75, 90). Body rotation is set to the same value.
                float newYaw = Mth.m_14148_(mob.m_146908_(), aimYaw, TURN_PER_TICK);
                mob.m_146922_(newYaw);
                mob.m_5618_(newYaw);
            }
        }
        // The throw fires once, on the tick `t` becomes AIM, whether or not the turn has finished.
        if (++t == AIM) {
            throwAt(to);
        }
    }

    private void throwAt(LivingEntity to) {
        G1SporeLump lump = new G1SporeLump(mob.m_9236_(), mob);
        lump.setLoad(DOSE, HEAL);
        // The lump is released at 80% of the mob's height.
        lump.m_6034_(mob.m_20185_(), mob.m_20186_() + mob.m_20206_() * 0.8, mob.m_20189_());
        double dx = to.m_20185_() - mob.m_20185_();
        double dz = to.m_20189_() - mob.m_20189_();
        // The lump is aimed at the recipient's mid-height, before the arc lift is added.
        double dy = to.m_20227_(0.5) - lump.m_20186_();
        double h = Math.sqrt(dx * dx + dz * dz);
        lump.m_6686_(dx, dy + DROP_PER_DISTANCE_SQ * h * h, dz, THROW_SPEED, 1.0f);
        mob.m_9236_().m_7967_(lump);
        mob.m_9236_().m_6263_(null,
                mob.m_20185_(), mob.m_20186_() + 1.4, mob.m_20189_(),
                ModSounds.G1_SAC_LUMP_HIT.get(), SoundSource.HOSTILE,
                0.7f, 0.8f);
    }
}
