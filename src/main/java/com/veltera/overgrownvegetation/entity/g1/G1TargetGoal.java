/*
 * Picks targets for G1 mobs through the nearest-attackable search, filtered by isPrey. isPrey
 * rejects parasitized and plant-side creatures, this mod's own entity types, armor stands, and
 * dead or unselectable entities. It also rejects targets in water when the mob is dry. A per-mob
 * ignore entry, written by G1StrikeGoal after chasing fails, hides one target for 200 game ticks.
 */
package com.veltera.overgrownvegetation.entity.g1;

import com.veltera.overgrownvegetation.entity.AbstractParasitizedMonster;
import com.veltera.overgrownvegetation.phase.ParasitizedMob;
import com.veltera.overgrownvegetation.spore.PlantSideRules;

import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EntitySelector;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.entity.decoration.ArmorStand;

public class G1TargetGoal
extends NearestAttackableTargetGoal<LivingEntity> {
    static final int IGNORE_TICKS = 200;
    /**
     * Keyed weakly by mob, so an entry disappears along with its mob. Each mob holds at most one
     * ignored target, and a later ignore call replaces the earlier one.
     */
    private static final Map<Mob, Ignored> IGNORED = new WeakHashMap<Mob, Ignored>();

    public G1TargetGoal(AbstractParasitizedMonster mob) {
        super((Mob)mob, LivingEntity.class, 10, false, false, null);
        // The same attribute value sets this condition's range and the value returned by m_7623_
        // below, so both limits agree.
        this.targetConditions = TargetingConditions.m_148352_().m_26883_(mob.m_21133_(Attributes.f_22277_)).m_148355_().m_26888_(this::isPrey);
    }

    private boolean isPrey(LivingEntity e) {
        return G1TargetGoal.isPrey(this.f_26135_, e);
    }

    public static boolean isPrey(Mob mob, LivingEntity e) {
        if (e == mob || e instanceof ArmorStand || e instanceof ParasitizedMob || PlantSideRules.isPlantSide(e) || "overgrown_vegetation".equals(BuiltInRegistries.f_256780_.m_7981_(e.m_6095_()).m_135827_())) {
            return false;
        }
        if (!e.m_6084_() || !e.m_142066_() || !EntitySelector.f_20406_.test(e)) {
            return false;
        }
        if (e.m_20072_() && !mob.m_20072_()) {
            return false;
        }
        Ignored ig = IGNORED.get(mob);
        // An entry hides only the target with that UUID, and only until the level's game time
        // reaches until.
        return ig == null || !ig.target.equals(e.m_20148_()) || mob.m_9236_().m_46467_() >= ig.until;
    }

    public static void ignore(Mob mob, LivingEntity target) {
        IGNORED.put(mob, new Ignored(target.m_20148_(), mob.m_9236_().m_46467_() + 200L));
    }

    @Override
    public boolean m_8045_() {
        LivingEntity t = this.f_26135_.m_5448_();
        // A target that enters water while the mob stays dry is dropped, the same rule isPrey
        // applies when choosing one.
        if (t != null && t.m_20072_() && !this.f_26135_.m_20072_()) {
            return false;
        }
        return super.m_8045_();
    }

    protected double m_7623_() {
        return this.f_26135_.m_21133_(Attributes.f_22277_);
    }

    /** The target is kept by its id, so an entry does not hold the target and through it the world. */
    private record Ignored(UUID target, long until) {
    }
}
