/*
 * Lets an idle mob pick up a nearby small parasitized zombie and carry it as a rider. m_8036_
 * searches at most once every 20 game ticks, only while the mob has no target, action 0 and no
 * stun, and keeps the nearest eligible candidate in small. m_8037_ walks to it, repathing every 10
 * ticks, and once within LOAD_DISTANCE stuns it, takes the CROUCH_LOAD action and mounts it when
 * load reaches MOUNT_AT. The counters load and walking are what m_8045_ reads to end the goal, and
 * m_8041_ returns the action channel if loading was cut short.
 */
package com.veltera.overgrownvegetation.entity.g1.skill;

import com.veltera.overgrownvegetation.director.ForestDirector;
import com.veltera.overgrownvegetation.director.G1Fate;
import com.veltera.overgrownvegetation.entity.AbstractParasitizedMonster;
import com.veltera.overgrownvegetation.entity.DevelopedParasitized;
import com.veltera.overgrownvegetation.entity.g1.G1Developed;
import com.veltera.overgrownvegetation.registry.ModG1;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.goal.Goal;

/**
 * 叼小只 — 没有目标时，找附近的寄生小僵尸，走过去俯身把它驮到身上。
 */
public class G1CarryGoal extends Goal {

    /** 找小只的半径（格）。 */
    static final double SEARCH = 12D;
    /** 够到小只的距离。 */
    static final double LOAD_DISTANCE = 1.4D;
    /** 俯身装载的拍数与让小只骑上来的拍。 */
    static final int LOAD_TICKS = 30;
    /**
     * load starts at 1 on reaching the small one, hits MOUNT_AT 17 ticks later, and the goal ends
     * once it passes LOAD_TICKS.
     */
    static final int MOUNT_AT = 18;
    /** 太久追不上就放着。 */
    static final int GIVE_UP = 200;

    private final DevelopedParasitized mob;
    @Nullable
    private AbstractParasitizedMonster small;
    private int walking;
    /**
     * 装载行程：0 = 在追，否则为俯身到第几拍。
     *
     * <p>俯身期间占着招式动作通道，结束时交还。
     */
    private int load;
    private long nextSearch;

    public G1CarryGoal(DevelopedParasitized mob) {
        this.mob = mob;
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    /** 能不能叼：小僵尸（寄生或发育的），且不在落定中。 */
    public static boolean carriable(AbstractParasitizedMonster m) {
        EntityType<?> t = m.m_6095_();
        boolean small = t == ModG1.PARASITIZED_BABY_ZOMBIE.get()
                || t == ModG1.developed(G1Developed.BABY_ZOMBIE).get();
        if (!small) {
            return false;
        }
        // Only the two baby zombie types get this far; a matching type is still refused while
        // settling.
        return !settling(m);
    }

    /** 还在落定（有预兆或已选了去向）的小只。 */
    static boolean settling(AbstractParasitizedMonster m) {
        if (m.omen() != 0) {
            return true;
        }
        G1Fate fate = m.fate();
        // A non-zero omen, or a fate whose route is anything but NONE, counts as settling; a null
        // fate alone does not.
        return fate != null && fate.route() != ForestDirector.Route.NONE;
    }

    @Override
    public boolean m_8036_() {
        if (mob.m_5448_() != null || mob.m_20160_() || mob.action() != 0 || mob.isStunned()) {
            return false;
        }
        long now = mob.m_9236_().m_46467_();
        if (now < nextSearch) {
            return false;
        }
        // The next search time is set before searching, so a failed search also waits 20 ticks
        // before the next try.
        nextSearch = now + 20L;
        this.small = find();
        return small != null;
    }

    @Nullable
    private AbstractParasitizedMonster find() {
        AbstractParasitizedMonster best = null;
        // Starting at SEARCH² limits picks to 12 blocks although the query box is a cube whose
        // corners lie farther out; the strict < keeps the first found on a tie.
        double bestDist = SEARCH * SEARCH;
        for (AbstractParasitizedMonster m : mob.m_9236_().m_45976_(AbstractParasitizedMonster.class,
                mob.m_20191_().m_82400_(SEARCH))) {
            if (m == mob || !m.m_6084_() || m.m_20159_() || m.m_20160_() || !carriable(m)
                    || m.isRising()) {
                continue;
            }
            /* 正钩着东西的发育体不叼。 */
            if (m instanceof DevelopedParasitized developed && developed.latch() != null) {
                continue;
            }
            double d = mob.m_20280_(m);
            if (d < bestDist) {
                bestDist = d;
                best = m;
            }
        }
        return best;
    }

    @Override
    public boolean m_8045_() {
        if (load > 0) {
            /* 俯身装载中：把这几拍做完。 */
            return load <= LOAD_TICKS && mob.m_6084_();
        }
        // While walking, the goal gives up after 200 counted ticks or once squared distance
        // exceeds 1.5 × 144 = 216, about 14.7 blocks, a little looser than the search radius.
        return small != null && small.m_6084_() && !small.m_20159_()
                && mob.m_5448_() == null && !mob.m_20160_()
                && walking < GIVE_UP
                && mob.m_20280_(small) <= SEARCH * SEARCH * 1.5D;
    }

    @Override
    public boolean m_183429_() {
        return true;
    }

    @Override
    public void m_8056_() {
        this.walking = 0;
        this.load = 0;
    }

    @Override
    public void m_8041_() {
        /* 俯身到一半被打断时交还动作通道。 */
        if (load > 0) {
            mob.setAction(0);
        }
        this.load = 0;
        this.small = null;
        mob.m_21573_().m_26573_();
    }

    @Override
    public void m_8037_() {
        if (small == null) {
            return;
        }
        mob.m_21563_().m_24960_(small, 30f, 30f);
        /* 俯身装载：站住，到点让小只骑上来。 */
        if (load > 0) {
            // Incremented first, so the tick that set load to 1 is not counted again.
            load++;
            mob.m_21573_().m_26573_();
            small.m_21573_().m_26573_();
            // Checks are re-run because the small one may have died, been mounted elsewhere or
            // started settling during the crouch; on failure there is no retry and the crouch
            // still plays out. Reach here is LOAD_DISTANCE + 1.2 = 2.6.
            if (load == MOUNT_AT && small.m_6084_() && !small.m_20159_() && !settling(small)
                    && mob.m_20270_(small) <= LOAD_DISTANCE + 1.2D) {
                small.m_7998_(mob, true);
                mob.m_9236_().m_6263_(null, mob.m_20185_(), mob.m_20186_() + 1.0D,
                        mob.m_20189_(), SoundEvents.f_144086_, net.minecraft.sounds.SoundSource.HOSTILE,
                        1f, 0.7f);
            }
            /* 装完了 — 起身，交还招式通道。 */
            if (load > LOAD_TICKS) {
                mob.setAction(0);
            }
            return;
        }
        walking++;
        if (mob.m_20270_(small) <= LOAD_DISTANCE) {
            /* 够到了：两边都站住，开始俯身。 */
            load = 1;
            mob.m_21573_().m_26573_();
            small.m_21573_().m_26573_();
            /* 钉住小只，装载期间不让它跑。 */
            small.stun(LOAD_TICKS);
            mob.setAction(G1Move.CROUCH_LOAD.id());
            return;
        }
        /* 每 10 拍重算一次去小只那儿的路径。 */
        if (walking % 10 == 1) {
            mob.m_21573_().m_5624_(small, 1.0D);
        }
    }
}
