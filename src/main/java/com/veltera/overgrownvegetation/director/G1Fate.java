/*
 * Tracks one parasitized monster's evolve route and drives its scout. tick runs on the server each
 * tick. If the director table is disabled, it cancels the route. During EVOLVE it counts omenLeft
 * down, plays the omen sound once, and at zero finishEvolve spawns the developed form in the mob's
 * place. Otherwise it hands the tick to the scout. beginEvolve starts the countdown. cancel
 * refunds the price recorded by markPaid to ForestDirector. save and load keep these fields and
 * the scout's inside one "Fate" compound.
 */
package com.veltera.overgrownvegetation.director;

import com.veltera.overgrownvegetation.corpse.G1Species;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.DirectorTable;
import com.veltera.overgrownvegetation.entity.AbstractParasitizedMonster;
import com.veltera.overgrownvegetation.entity.DevelopedParasitized;
import com.veltera.overgrownvegetation.entity.g1.G1Developed;
import com.veltera.overgrownvegetation.registry.ModG1;
import com.veltera.overgrownvegetation.registry.ModSounds;

import java.util.EnumMap;
import java.util.Map;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;

/**
 * 寄生怪的命运: 进化路线 ({@link ForestDirector.Route#EVOLVE}) 的倒计时与变身,
 * 以及侦察 ({@link G1Scout}) 的驱动.
 */
public final class G1Fate {

    /**
     * Codes passed to mob.setOmen. G1HoldOffGoal refuses to run while the omen is anything but
     * OMEN_NONE (0).
     */
    public static final int OMEN_NONE  = 0;
    public static final int OMEN_EVOLVE = 1;
    public static final int OMEN_ROOT   = 2;

    /** 种族 -&gt; 根生形态实体. */
    private static final Map<G1Species, Supplier<? extends EntityType<? extends Mob>>>
            ROOTED = new EnumMap<>(G1Species.class);

    /** 种族 -&gt; 育成形态实体. */
    private static final Map<G1Species, Supplier<? extends EntityType<? extends Mob>>>
            NURSERY = new EnumMap<>(G1Species.class);

    /** 变身落点被挡时: 隔多少 tick 再试, 最多试几次. */
    private static final int NO_ROOM_WAIT = 20;
    /**
     * Each blocked attempt waits 20 ticks, up to 5 retries. So a blocked spot adds at most 100
     * ticks, and the route is cancelled on the sixth failed placement.
     */
    private static final int NO_ROOM_TRIES = 5;

    /**
     * Returns null when no supplier was registered for the species. The supplier is only invoked
     * here, at lookup time.
     */
    @Nullable
    public static EntityType<?> rootedTypeOf(G1Species s) {
        var sup = ROOTED.get(s);
        return sup == null ? null : sup.get();
    }

    @Nullable
    public static EntityType<?> nurseryTypeOf(G1Species s) {
        var sup = NURSERY.get(s);
        return sup == null ? null : sup.get();
    }

    /**
     * A second registration for the same species replaces the first, since EnumMap.put overwrites.
     */
    public static void registerRooted(G1Species s, Supplier<? extends EntityType<? extends Mob>> sup) {
        ROOTED.put(s, sup);
    }

    public static void registerNursery(G1Species s, Supplier<? extends EntityType<? extends Mob>> sup) {
        NURSERY.put(s, sup);
    }

    private final AbstractParasitizedMonster mob;
    private ForestDirector.Route route = ForestDirector.Route.NONE;
    /**
     * Ticks left in the evolve countdown. It is reset to NO_ROOM_WAIT when placement is blocked.
     */
    private int omenLeft;
    /**
     * Failed placements so far. A nonzero value also mutes the omen sound during retries.
     */
    private int noRoomTries;

    /** 这只怪这次路线扣下的价. 路线没走完就退. */
    private double paidPrice;

    private final G1Scout scout;

    /**
     * Overwrites rather than adds, so only the latest price is refunded by cancel.
     */
    void markPaid(double price) {
        paidPrice = price;
    }

    /** 战斗停了多久才脱战. */
    public static final int COMBAT_QUIET_TICKS = 200;

    public G1Fate(AbstractParasitizedMonster mob) {
        this.mob = mob;
        this.scout = new G1Scout(mob);
    }

    public G1Scout scout() {
        return scout;
    }

    /** mob 所属种的完全体, 没有或已是完全体返回 null. */
    @Nullable
    public static G1Developed developedOf(AbstractParasitizedMonster mob) {
        // Developed forms return null at once. Otherwise the first G1Developed in values() order
        // whose base equals the species wins.
        if (mob instanceof DevelopedParasitized) return null;
        for (G1Developed developed : G1Developed.values()) {
            if (developed.base() == mob.species()) return developed;
        }
        return null;
    }

    /**
     * 现在在战斗里吗. 锁着活目标, 或者刚还手/刚挨过打, 都算.
     */
    public static boolean inCombat(AbstractParasitizedMonster mob) {
        // A live target counts at once. Otherwise the last retaliation or the last hurt must be
        // under 200 ticks old. Example: hurt at tick 1000 is still combat at 1199 (199 < 200) but
        // not at 1200.
        var target = mob.m_5448_();
        if (target != null && target.m_6084_()) return true;
        if (mob.combatBy() != null
                && mob.f_19797_ - mob.combatByAt() < COMBAT_QUIET_TICKS) return true;
        var hurtBy = mob.m_21214_();
        return hurtBy != null && mob.f_19797_ - mob.m_21215_() < COMBAT_QUIET_TICKS;
    }

    public void tick() {
        // Client-side and dead mobs do nothing.
        if (!(mob.m_9236_() instanceof ServerLevel level) || !mob.m_6084_()) return;
        DirectorTable table = DesignData.director();
        // This return also skips the scout tick, so scouting pauses with its phase kept.
        if (!table.enabled) {
            if (route != ForestDirector.Route.NONE) cancel(level);
            return;
        }
        if (route == ForestDirector.Route.EVOLVE) {
            // 倒计时第 10 tick 放预兆音, 落点被挡重试时不再放
            if (omenLeft == table.evolveOmenTicks - 10 + 1 && noRoomTries == 0) {
                mob.m_5496_(ModSounds.G1_EVOLVE_OMEN.get(), 1.0F, 1.0F);
            }
            // Returning here keeps the scout from ticking while the mob evolves.
            if (--omenLeft <= 0) finishEvolve(level);
            return;
        }
        if (scout.active()) scout.tick(level);
    }

    public void beginEvolve() {
        // Cancelling the scout and stopping navigation leaves the mob standing still for the
        // countdown.
        scout.cancel();
        route = ForestDirector.Route.EVOLVE;
        omenLeft = DesignData.director().evolveOmenTicks;
        noRoomTries = 0;
        mob.m_21573_().m_26573_();
        mob.setOmen(OMEN_EVOLVE);
    }

    private void finishEvolve(ServerLevel level) {
        // Either no developed form or a failed entity creation ends in cancel, which refunds the
        // price.
        G1Developed developed = developedOf(mob);
        DevelopedParasitized grown = developed == null ? null
                : (DevelopedParasitized) ((EntityType<?>) ModG1.developed(developed).get()).m_20615_(level);
        if (grown == null) {
            cancel(level);
            return;
        }
        // Dismounts before the new entity takes the position.
        if (mob.m_20159_()) mob.m_8127_();
        grown.m_7678_(mob.m_20185_(), mob.m_20186_(), mob.m_20189_(), mob.m_146908_(), mob.m_146909_());
        // The collision check needs grown already placed at the mob's position and rotation.
        if (!level.m_45786_(grown)) {
            // 落点被挡: 稍后再试, 次数用完就放弃
            if (++noRoomTries <= NO_ROOM_TRIES) {
                omenLeft = NO_ROOM_WAIT;
            } else {
                cancel(level);
            }
            return;
        }
        // Previous rotations are set to the current ones, so current and previous body and head
        // angles match.
        grown.f_20883_ = mob.f_20883_;
        grown.f_20884_ = mob.f_20883_;
        grown.f_20885_ = mob.f_20885_;
        grown.f_20886_ = mob.f_20885_;
        if (mob.m_8077_()) {
            grown.m_6593_(mob.m_7770_());
            grown.m_20340_(mob.m_20151_());
        }
        if (mob.m_21532_()) grown.m_21530_();
        grown.m_6710_(mob.m_5448_());
        grown.march().copyFrom(mob.march());
        // 只带走本模组的标签
        for (String t : mob.m_19880_()) {
            if (t.startsWith("ov_")) grown.m_20049_(t);
        }
        mob.copyConditionTo(grown);
        // If the world rejects the entity, the route is cancelled and the old mob stays alive.
        if (!level.m_7967_(grown)) {
            cancel(level);
            return;
        }
        // The old mob is discarded only after the new one is in the world. paidPrice is not
        // refunded on this path.
        mob.dropPickedUpForSwap();
        grown.startEvolveIn();
        mob.m_146870_();
    }

    /**
     * Stricter than inCombat: only the retaliation record counts, and its entity must still be
     * alive.
     */
    public static boolean retaliating(AbstractParasitizedMonster mob) {
        var hurt = mob.combatBy();
        return hurt != null && hurt.m_6084_() && mob.f_19797_ - mob.combatByAt() < COMBAT_QUIET_TICKS;
    }

    /**
     * Refunds only while a route is active and a price above 0 was recorded. Then it clears the
     * route and omen, but noRoomTries keeps its value.
     */
    private void cancel(ServerLevel level) {
        // 没走完的路线退款.
        if (route != ForestDirector.Route.NONE && paidPrice > 0) ForestDirector.get(level).refund(level, paidPrice);
        route = ForestDirector.Route.NONE;
        omenLeft = 0;
        paidPrice = 0;
        mob.setOmen(OMEN_NONE);
    }

    public ForestDirector.Route route() { return route; }

    public void save(CompoundTag tag) {
        var fate = new CompoundTag();
        fate.m_128359_("Route", route.name());
        fate.m_128405_("OmenLeft", omenLeft);
        fate.m_128347_("PaidPrice", paidPrice);
        fate.m_128405_("NoRoomTries", noRoomTries);
        scout.save(fate);
        tag.m_128365_("Fate", fate);
    }

    public void load(CompoundTag tag) {
        if (!tag.m_128441_("Fate")) return;
        var fate = tag.m_128469_("Fate");
        // Any stored route other than EVOLVE is dropped to NONE below.
        route = ForestDirector.Route.byName(fate.m_128461_("Route"));
        // 只有 EVOLVE 路线随存档保留.
        if (route != ForestDirector.Route.EVOLVE) route = ForestDirector.Route.NONE;
        omenLeft = fate.m_128451_("OmenLeft");
        // 旧存档只有 Paid 布尔, 没有数额.
        paidPrice = !fate.m_128471_("Paid") && fate.m_128441_("Paid") ? 0.0 : fate.m_128459_("PaidPrice");
        noRoomTries = fate.m_128451_("NoRoomTries");
        scout.load(fate);
        // The omen is not saved, so it is rebuilt from the loaded route.
        mob.setOmen(route == ForestDirector.Route.EVOLVE ? OMEN_EVOLVE : OMEN_NONE);
    }

    public interface Emerging {
        void startEmerge();
    }
}
