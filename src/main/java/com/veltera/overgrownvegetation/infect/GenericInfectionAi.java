/*
 * Turns an infected mob hostile by rewriting its two goal selectors, and for brain mobs with no
 * attack of their own it also swaps the Brain; uninstall reverses this. install decides once
 * whether the mob has its own attack and stores that in the GenericInfected attachment. The goals
 * and Brain it takes out go into a Removed record in that attachment, and uninstall reads that
 * record back. The static helpers share the same attachment fields: prey, the tracked target and
 * its start tick, the fallback flag and the last ram tick. targetOf is the common way every piece
 * resolves whom to chase.
 */
package com.veltera.overgrownvegetation.infect;

import com.veltera.overgrownvegetation.data.GenericInfectionSpec;
import com.veltera.overgrownvegetation.mixin.LivingEntityBrainAccessor;
import com.veltera.overgrownvegetation.port.attachment.OvAttach;
import com.veltera.overgrownvegetation.registry.ModAttachments;
import com.veltera.overgrownvegetation.spore.PlantSideRules;
import com.veltera.overgrownvegetation.spore.SporeFleeGoal;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySelector;
import net.minecraft.world.entity.FlyingMob;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.AvoidEntityGoal;
import net.minecraft.world.entity.ai.goal.BreedGoal;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.goal.PanicGoal;
import net.minecraft.world.entity.ai.goal.RandomSwimmingGoal;
import net.minecraft.world.entity.ai.goal.TemptGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.entity.ambient.Bat;
import net.minecraft.world.entity.animal.FlyingAnimal;
import net.minecraft.world.entity.animal.Squid;
import net.minecraft.world.entity.animal.WaterAnimal;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Ghast;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.entity.monster.Shulker;
import net.minecraft.world.entity.monster.Slime;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * 通用感染怪物的敌意 AI。
 *
 * <p>有自己攻击手段的怪物保留原有攻击，只摘掉逃跑类目标，并把目标限定为非植物一方；
 * 没有攻击手段的怪物改为追上去撞人（{@link MeleeGoal} + {@link #ramTick}）。
 *
 * <p>新增的目标：
 * <ul>
 *   <li>{@link FreezeGoal}（goalSelector #0，MOVE|LOOK|JUMP）：变身期间冻住。</li>
 *   <li>{@link PreyGoal}（targetSelector #1）：索敌，半径取跟随范围属性。</li>
 *   <li>{@link HurtByTargetGoal}（targetSelector #2）：被打后反击。</li>
 *   <li>无攻击的：{@link MeleeGoal}（#1）+ 补上漂浮/漫游；有攻击的：{@link MeleeGoal} 作为后备（#2）。</li>
 * </ul>
 *
 * <p>安装时摘掉的目标会保存下来，卸载时放回原优先级。
 */
public final class GenericInfectionAi {

    private GenericInfectionAi() {
    }

    /** 是否已安装（targetSelector 里有 {@link PreyGoal}）。 */
    public static boolean installed(Mob mob) {
        // install and uninstall both depend on this check: the PreyGoal that install adds to
        // f_21346_ marks the mob as installed, and uninstall removes it again.
        return mob.f_21346_.m_148105_().stream()
                .anyMatch(goal -> goal.m_26015_() instanceof PreyGoal);
    }

    /**
     * 安装敌意 AI。已安装则直接返回。
     *
     * <p>清空 targetSelector，并从 goalSelector 里摘掉逃跑/诱惑/繁殖类目标；
     * 没有攻击手段的怪物还会摘掉除移动类以外的全部目标。摘掉的目标保存在 removedGoals 中。
     */
    public static void install(Mob mob) {
        // Without this guard, a second install would copy the already rewritten selector into
        // removedTargets and overwrite s.removedGoals, so the original goals could never be
        // restored.
        if (installed(mob)) return;
        GenericInfected s = OvAttach.getData(mob, ModAttachments.GENERIC_INFECTED);
        // This has to run before any goal is removed, because hasOwnAttack scans f_21345_ for
        // attack-like goal names. Storing the result in s.attackless keeps later calls (usesRam,
        // rammingNow) stable after those goals are gone.
        boolean attackless = !hasOwnAttack(mob);
        s.attackless = attackless;
        // Copy the f_26050_ selector's goals before clearing it, because removeGoals changes that
        // same collection. Each WrappedGoal keeps its priority, so uninstall can put it back in
        // the same slot.
        List<WrappedGoal> removedTargets = new ArrayList<>(mob.f_21346_.m_148105_());
        removeGoals(mob.f_21346_, goal -> true);
        List<WrappedGoal> removedGoals = new ArrayList<>();
        // Matches are collected first and removed afterwards, so the selector's collection is not
        // changed while it is being iterated. An attackless mob keeps only goals whose class names
        // look like movement.
        for (WrappedGoal wrapped : mob.f_21345_.m_148105_()) {
            Goal goal = wrapped.m_26015_();
            if (isRemovedGoal(goal) || (attackless && !isMovementGoal(goal))) removedGoals.add(wrapped);
        }
        removedGoals.forEach(wrapped -> mob.f_21345_.m_25363_(wrapped.m_26015_()));
        // 没有攻击手段的 Brain 怪物：停掉 Brain 的行为，免得和追击目标抢控制
        s.removedGoals = new Removed(removedTargets, removedGoals,
                attackless && isBrainMob(mob) ? stripBrain(mob) : null);
        // FreezeGoal gets priority 0 and claims MOVE, LOOK and JUMP, so while it runs it outranks
        // the MeleeGoal added at priority 1 or 2.
        mob.f_21345_.m_25352_(0, new FreezeGoal(mob));
        mob.f_21346_.m_25352_(1, new PreyGoal(mob));
        // HurtByTargetGoal and MeleeGoal need a PathfinderMob. Other mobs get only PreyGoal and
        // FreezeGoal here and are moved by afterTick steering and ramTick.
        if (mob instanceof PathfinderMob p) {
            mob.f_21346_.m_25352_(2, new HurtByTargetGoal(p));
            // An attackless mob chases with MeleeGoal at priority 1 all the time. A mob with its
            // own attack gets a fallback MeleeGoal at priority 2 that only starts once rammingNow
            // holds. The dragon gets neither.
            if (attackless) {
                mob.f_21345_.m_25352_(1, new MeleeGoal(p, false));
                addWanderAndSwim(p);
            } else if (!(mob instanceof EnderDragon)) mob.f_21345_.m_25352_(2, new MeleeGoal(p, true));
        }
        // Passing null to m_6710_, the same setter acquireIfIdle uses for a found prey, makes the
        // new goals start with no target.
        mob.m_6710_(null);
    }

    /**
     * 卸载：只移除本类添加的目标，再把安装时摘掉的目标按原优先级放回。
     */
    public static void uninstall(Mob mob) {
        // The goals this class added are removed first. Original HurtByTargetGoal instances were
        // saved at install and are re-added only after this step, so the type-based removal cannot
        // take them out.
        removeGoals(mob.f_21345_,
                goal -> goal instanceof FreezeGoal || goal instanceof MeleeGoal || goal instanceof AddedGoal);
        removeGoals(mob.f_21346_,
                goal -> goal instanceof PreyGoal || goal instanceof HurtByTargetGoal);
        GenericInfected s = OvAttach.getData(mob, ModAttachments.GENERIC_INFECTED);
        // A null or unmatched value means nothing was saved, and the restore block is skipped.
        Removed removed = s.removedGoals instanceof Removed r ? r : null;
        // Clearing attackless makes the next hasOwnAttack recompute from the restored goals.
        // Clearing prey makes validPrey return null.
        s.removedGoals = null;
        s.prey = null;
        s.attackless = null;
        if (removed != null) {
            // Each goal is re-added under the priority stored in its WrappedGoal.
            removed.targets().forEach(w -> mob.f_21346_.m_25352_(w.m_26012_(), w.m_26015_()));
            removed.goals().forEach(w -> mob.f_21345_.m_25352_(w.m_26012_(), w.m_26015_()));
            // The original Brain object returned by stripBrain is put back in place of its
            // behaviour-less copy.
            if (removed.brain() != null) ((LivingEntityBrainAccessor) mob).overgrown_vegetation$setBrain(removed.brain());
        }
        mob.m_6710_(null);
    }

    /** 从 selector 摘掉 predicate 匹配的目标：正在运行的先 stop，然后一并移除。 */
    static void removeGoals(GoalSelector selector, Predicate<Goal> predicate) {
        // The loop walks a copy so stopping goals cannot disturb iteration. Running goals are
        // stopped before removal so their stop logic runs; for MeleeGoal that means halting
        // navigation and setting m_21561_ back to false.
        for (WrappedGoal wrapped : new ArrayList<>(selector.m_148105_())) {
            if (predicate.test(wrapped.m_26015_()) && wrapped.m_7620_()) wrapped.m_8041_();
        }
        selector.m_262460_(predicate);
    }

    /** 清掉驯服/所有者关系，卸下乘客，并解开拴绳。 */
    public static void forgetOwner(Mob mob) {
        if (mob instanceof TamableAnimal animal) {
            animal.m_21839_(false);
            animal.m_21837_(false);
            animal.m_7105_(false);
            animal.m_21816_(null);
        } else if (mob instanceof AbstractHorse horse) {
            horse.m_30651_(false);
            horse.m_30586_(null);
        }
        // These steps run for every mob, not only for tamable ones or horses.
        mob.m_20153_();
        if (mob.m_21523_()) {
            mob.m_21455_(true, true);
        }
    }

    /** 怪物本身是否有攻击手段；安装后结果记在 attackless 里。 */
    public static boolean hasOwnAttack(Mob mob) {
        // attackless is a nullable Boolean. null means not computed yet, which is its state before
        // install and after uninstall.
        if (OvAttach.hasData(mob, ModAttachments.GENERIC_INFECTED)) {
            Boolean memo = OvAttach.getData(mob, ModAttachments.GENERIC_INFECTED).attackless;
            if (memo != null) return !memo;
        }
        // 远程/特殊攻击的怪物一律算有攻击
        if (mob instanceof RangedAttackMob || mob instanceof Ghast
                || mob instanceof Shulker
                || mob instanceof EnderDragon) return true;
        // hasDmg only checks that the attribute map contains Attributes.f_22281_, not what its
        // value is.
        boolean hasDmg = mob.m_21204_().m_22171_(Attributes.f_22281_);
        if (isBrainMob(mob)) {
            // Brain 怪物：看攻击相关的记忆是否注册过
            Brain<?> memories = mob.m_6274_();
            // A brain mob counts as armed only if it has the attribute and also registers at least
            // one of the two memory types.
            return hasDmg && (memories.m_21876_(MemoryModuleType.f_26372_, MemoryStatus.REGISTERED)
                    || memories.m_21876_(MemoryModuleType.f_148203_, MemoryStatus.REGISTERED));
        }
        boolean hasGoal = mob.f_21345_.m_148105_().stream().anyMatch(w -> isAttackGoal(w.m_26015_()));
        // 原版怪物只看有没有攻击类目标；其他模组的怪物有攻击伤害属性也算
        var key = BuiltInRegistries.f_256780_.m_7981_(mob.m_6095_());
        // Example: a vanilla mob with the attribute but no attack-named goal counts as attackless,
        // while a mob from another namespace with the same setup counts as armed.
        return "minecraft".equals(key.m_135827_()) ? hasGoal : hasDmg || hasGoal;
    }

    private static boolean isAttackGoal(Goal goal) {
        // Keywords are matched as substrings, so a class named MeleeAttackGoal matches on both
        // "Melee" and "Attack".
        return goalNameHas(goal, "Attack", "Shoot", "Spell", "Charge", "Melee", "Ranged", "Leap", "Pounce");
    }

    /** 沿类继承链（到 Goal 为止）检查简单类名是否含有任一关键字。 */
    private static boolean goalNameHas(Goal goal, String... needles) {
        Class<?> clazz = goal.getClass();
        // The loop climbs superclasses, so an anonymous subclass, whose simple name is empty, is
        // judged by its parent's name. The walk stops before Goal itself, which is never tested.
        while (clazz != null && clazz != Goal.class && clazz != Object.class) {
            String name = clazz.getSimpleName();
            for (String needle : needles) {
                if (name.contains(needle)) return true;
            }
            clazz = clazz.getSuperclass();
        }
        return false;
    }

    /** 是否靠冲撞攻击（没有自己的攻击手段，且不是末影龙）。 */
    public static boolean usesRam(Mob mob) {
        return !(mob instanceof EnderDragon) && !hasOwnAttack(mob);
    }

    /** 是否 Brain 怪物。 */
    public static boolean isBrainMob(Mob mob) {
        // Any entry in the collection from m_6274_().m_147339_() marks a brain mob. install uses
        // this test to decide whether to strip the Brain.
        return !mob.m_6274_().m_147339_().isEmpty();
    }

    /** 索敌半径：跟随范围属性（没有就用全局配置）。 */
    static double range(Mob mob, GenericInfectionSpec spec) {
        if (mob.m_21204_().m_22171_(Attributes.f_22277_)) {
            // The attribute value is floored at 1.0. A value of 0.5 gives a range of 1.0, and 32
            // gives 32.
            return Math.max(1.0, mob.m_21133_(Attributes.f_22277_));
        }
        return spec.targetRange();
    }

    /** 是否可追的目标：活着、可被索敌、非旁观者、非盟友，且不属于植物一方。 */
    public static boolean isPrey(Mob mob, LivingEntity entity) {
        // Cheap identity and type checks run before the selector test, the alliance test and the
        // plant-side rule.
        if (entity == mob || entity instanceof ArmorStand
                || !entity.m_6084_() || !entity.m_142066_()) return false;
        if (!EntitySelector.f_20406_.test(entity)) return false;
        if (mob.m_20365_(entity)) return false;
        return !PlantSideRules.isPlantSide(entity);
    }

    // =====================================================================================
    // 1. 目标选择
    // =====================================================================================

    /**
     * 索敌目标：在自身索敌半径内找最近的可追目标，无视视线。
     */
    public static final class PreyGoal extends NearestAttackableTargetGoal<LivingEntity> {
        /**
         * PreyGoal fixes its range when it is constructed, while validPrey and acquireIfIdle call
         * range again each time, so attribute changes after install affect only those two.
         */
        private final double range;

        PreyGoal(Mob mob) {
            super(mob, LivingEntity.class, 10, false, false, null);
            this.range = GenericInfectionAi.range(mob, GenericInfection.spec());
            // The conditions set up by super are replaced here, so the search radius is this mob's
            // range and the only filter is isPrey.
            this.targetConditions = TargetingConditions.m_148352_()
                    .m_26883_(range)
                    .m_148355_()
                    .m_26888_(entity -> GenericInfectionAi.isPrey(mob, entity));
        }

        /** 变身期间不索敌。 */
        @Override
        public boolean m_8036_() {
            // The transforming check comes first, so no search runs during transformation.
            return !GenericInfection.isTransforming(this.f_26135_) && super.m_8036_();
        }

        /** 选中目标后记入 prey。 */
        @Override
        public void m_8056_() {
            super.m_8056_();
            // super may find nothing and leave the f_26050_ null.
            if (this.target != null) {
                // Storing the prey lets targetOf fall back to it through validPrey.
                OvAttach.getData(this.f_26135_, ModAttachments.GENERIC_INFECTED).prey = this.target;
            }
        }

        @Override
        protected double m_7623_() {
            // Returning the cached range keeps the distance super uses equal to the radius in
            // targetConditions.
            return range;
        }
    }

    /** 当前目标：优先用自身的攻击目标，没有就退到记下的 prey。 */
    public static LivingEntity targetOf(Mob mob) {
        LivingEntity direct = mob.m_5448_();
        return direct != null ? direct : validPrey(mob);
    }

    /** 记下的 prey 仍有效（未移除、仍可追、同一世界、在 1.5 倍半径内）则返回，否则清掉。 */
    private static LivingEntity validPrey(Mob mob) {
        if (!OvAttach.hasData(mob, ModAttachments.GENERIC_INFECTED)) return null;
        GenericInfected state = OvAttach.getData(mob, ModAttachments.GENERIC_INFECTED);
        LivingEntity prey = state.prey;
        if (prey == null) return null;
        // Example: a range of 16 becomes 24, compared against the squared distance 576. The slack
        // keeps a prey that steps slightly out of search range.
        double range = range(mob, GenericInfection.spec()) * 1.5;
        if (prey.m_213877_() || !isPrey(mob, prey) || prey.m_9236_() != mob.m_9236_()
                || mob.m_20280_(prey) > range * range) {
            // Clearing the field here means every later caller sees null until a new prey is
            // recorded.
            state.prey = null;
            return null;
        }
        return prey;
    }

    // =====================================================================================
    // 2. 变身期间冻住
    // =====================================================================================

    /** 变身期间停止寻路，并占住 MOVE/LOOK/JUMP。 */
    public static final class FreezeGoal extends Goal {
        private final Mob mob;

        FreezeGoal(Mob mob) {
            this.mob = mob;
            // Claiming these three flags blocks any lower-priority goal that needs one of them
            // while the mob transforms.
            m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP));
        }

        @Override
        public boolean m_8036_() {
            return GenericInfection.isTransforming(mob);
        }

        @Override
        public void m_8056_() {
            mob.m_21573_().m_26573_();
        }

        @Override
        public boolean m_183429_() {
            return true;
        }

        @Override
        public void m_8037_() {
            // The stop is repeated every tick, so a path started elsewhere during the freeze is
            // dropped at once.
            mob.m_21573_().m_26573_();
        }
    }

    // =====================================================================================
    // 3. 撞人
    // =====================================================================================

    /**
     * 追向目标：看着目标、定期重新寻路。伤害由 {@link #ramTick} 造成。
     *
     * <p>fallback 为真时只在 {@link #rammingNow} 成立时启用。
     */
    public static final class MeleeGoal extends Goal {
        private final PathfinderMob mob;
        private final boolean fallback;
        /**
         * repath counts ticks down to the next path request.
         */
        private int repath;

        MeleeGoal(PathfinderMob mob, boolean fallback) {
            this.mob = mob;
            this.fallback = fallback;
            m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean m_8036_() {
            LivingEntity target = targetOf(mob);
            // The fallback copy only runs once rammingNow holds, which is true after trackTarget
            // sets fallbackOn or when the mob rams anyway.
            return target != null && target.m_6084_() && !GenericInfection.isTransforming(mob)
                    && (!fallback || rammingNow(mob));
        }

        @Override
        public void m_8056_() {
            // Starting at 0 makes the first tick path at once, because the decrement gives -1.
            repath = 0;
            // Set here and reset in m_8041_, so this flag stays true only while the goal runs.
            mob.m_21561_(true);
        }

        @Override
        public void m_8041_() {
            mob.m_21573_().m_26573_();
            mob.m_21561_(false);
        }

        @Override
        public boolean m_183429_() {
            return true;
        }

        @Override
        public void m_8037_() {
            LivingEntity target = targetOf(mob);
            if (target == null) return;
            mob.m_21563_().m_24960_(target, 30.0F, 30.0F);
            Brain<?> brain = mob.m_6274_();
            // The registration check limits the erase to brains that register f_26370_.
            if (brain.m_21876_(MemoryModuleType.f_26370_, MemoryStatus.REGISTERED)) {
                brain.m_21936_(MemoryModuleType.f_26370_);
            }
            // 每 10 tick 重新寻路一次
            if (--repath <= 0) {
                // Example: paths are requested on the first tick, then again after each further 10
                // ticks.
                repath = 10;
                mob.m_21573_().m_5624_(target, GenericInfection.spec().ramSpeed());
            }
        }
    }

    /**
     * 跟踪目标变化；有攻击手段的怪物追同一目标超过 fallbackTicks 仍没互相打到，就改用冲撞。
     */
    static void trackTarget(Mob mob, GenericInfected state) {
        LivingEntity target = targetOf(mob);
        // Any change of f_26050_, including to or from null, restarts the timer and turns the
        // fallback off.
        if (target != state.trackedTarget) {
            state.trackedTarget = target;
            state.targetSince = mob.f_19797_;
            state.fallbackOn = false;
            return;
        }
        // Only armed non-dragon mobs with a steady target continue; once fallbackOn is set, it
        // stays on until the target changes.
        if (target == null || state.fallbackOn || usesRam(mob) || mob instanceof EnderDragon) return;
        int limit = GenericInfection.spec().fallbackTicks();
        // For example, with a limit of 100 and a f_26050_ tracked since tick 1000, the stuck test
        // runs from tick 1100 on.
        if (mob.f_19797_ - state.targetSince < limit) return;
        // 自己最近没打到人，且目标最近也没被自己打到
        boolean stuck = mob.f_19797_ - mob.m_21215_() >= limit
                && (target.m_21188_() != mob || target.f_19797_ - target.m_21213_() >= limit);
        if (stuck) state.fallbackOn = true;
    }

    /** 当前是否在冲撞：本就靠冲撞，或已切到后备冲撞。 */
    public static boolean rammingNow(Mob mob) {
        // && binds tighter than ||, so this reads usesRam, or else attachment present and
        // fallbackOn set.
        return usesRam(mob) || OvAttach.hasData(mob, ModAttachments.GENERIC_INFECTED)
                && OvAttach.getData(mob, ModAttachments.GENERIC_INFECTED).fallbackOn;
    }

    /** 把记下的 prey 写进 Brain 怪物的攻击目标记忆。 */
    static void feedBrain(Mob mob) {
        // Attackless mobs are skipped because their Brain was replaced by a behaviour-less copy,
        // and they chase through MeleeGoal instead.
        if (!isBrainMob(mob) || usesRam(mob)) return;
        LivingEntity target = validPrey(mob);
        if (target == null) return;
        Brain<?> brain = mob.m_6274_();
        // The memory is rewritten only when it holds something else, so an unchanged prey is not
        // set again.
        if (brain.m_21876_(MemoryModuleType.f_26372_, MemoryStatus.REGISTERED)
                && brain.m_21952_(MemoryModuleType.f_26372_).orElse(null) != target) {
            brain.m_21879_(MemoryModuleType.f_26372_, target);
        }
        if (brain.m_21876_(MemoryModuleType.f_148202_, MemoryStatus.REGISTERED)) {
            brain.m_21936_(MemoryModuleType.f_148202_);
        }
    }

    /** 没有目标时在索敌半径内找最近的可追目标。 */
    static void acquireIfIdle(Mob mob, GenericInfected state) {
        // The search runs only when there is no target at all and only on a ServerLevel.
        if (targetOf(mob) != null || !(mob.m_9236_() instanceof ServerLevel level)) return;
        double range = range(mob, GenericInfection.spec());
        // The candidate box grows by range on both horizontal axes and by 4.0 vertically. Example:
        // with range 16, a prey 5 blocks above is outside the box. The conditions then cap the
        // distance at range again.
        LivingEntity nearest = level.m_45982_(level.m_45976_(LivingEntity.class,
                mob.m_20191_().m_82377_(range, 4.0, range)),
                TargetingConditions.m_148352_().m_26883_(range).m_148355_()
                        .m_26888_(entity -> isPrey(mob, entity)),
                mob, mob.m_20185_(), mob.m_20188_(), mob.m_20189_());
        if (nearest == null) return;
        mob.m_6710_(nearest);
        state.prey = nearest;
        // This is a single static counter for all mobs and is never reset here.
        acquiredCount++;
    }

    /** 主动索敌成功的累计次数。 */
    public static int acquiredCount;

    /** 索敌间隔（tick）。 */
    public static final int ACQUIRE_INTERVAL = 20;

    /** 冲撞：冷却结束且目标在近战范围内（或碰撞箱外扩 0.25 后相交）时造成一次伤害。 */
    static void ramTick(Mob mob, GenericInfected state, long gameTime) {
        LivingEntity target = targetOf(mob);
        if (target == null || !target.m_6084_()) return;
        GenericInfectionSpec spec = GenericInfection.spec();
        // Example: with a cooldown of 20 and lastRamTick 100, the next ram can come at 120. Ticks
        // in between return here without swinging.
        if (gameTime - state.lastRamTick < spec.ramCooldownTicks()) return;
        boolean viable = mob.m_217066_(target)
                || mob.m_20191_().m_82400_(0.25).m_82381_(target.m_20191_());
        if (!viable) return;
        mob.m_6674_(InteractionHand.MAIN_HAND);
        // m_21335_ runs only when the damage call reports success.
        if (target.m_6469_(mob.m_269291_().m_269333_(mob), (float) spec.ramDamage())) {
            mob.m_21335_(target);
        }
        // The cooldown restarts after every swing, whether or not damage landed.
        state.lastRamTick = gameTime;
    }

    // =====================================================================================
    // 4. 每 tick 收尾
    // =====================================================================================

    /** 给需要的怪物直接朝目标施加速度；冲撞的马不让它直立或吃草。 */
    static void afterTick(Mob mob) {
        // Only mobs that need manual steering are pushed, and only while ramming and not
        // transforming.
        if (needsSteer(mob) && !GenericInfection.isTransforming(mob) && rammingNow(mob)) {
            LivingEntity target = targetOf(mob);
            double range = range(mob, GenericInfection.spec());
            // Squared distances avoid a square root. Beyond range the mob gets no push even though
            // a target exists.
            if (target != null && target.m_6084_() && mob.m_20280_(target) < range * range) {
                Vec3 dir = target.m_20182_().m_82520_(0, target.m_20206_() * 0.5, 0)
                        .m_82546_(mob.m_20182_()).m_82541_();
                // The new velocity is 0.3 times the old one plus 0.25 toward the f_26050_'s
                // mid-height. From rest the mob moves 0.25 per tick, and with repeated steering
                // the speed settles near 0.25 / 0.7 ≈ 0.357.
                mob.m_20256_(mob.m_20184_().m_82490_(0.3).m_82549_(dir.m_82490_(0.25)));
            }
        }
        // Only horses that use ram have these two flags cleared every tick.
        if (mob instanceof AbstractHorse horse && usesRam(mob)) {
            if (horse.m_30617_()) horse.m_30661_(false);
            if (horse.m_30622_()) horse.m_30665_(false);
        }
    }

    /**
     * 是否需要手动转向：不靠寻路移动的飞行/无重力/在水中的水生怪物（鱿鱼除外于寻路判断），史莱姆除外。
     */
    static boolean needsSteer(Mob mob) {
        // Pathfinding mobs are steered by navigation, except squids, which fall through to the
        // checks below. Slimes are never steered.
        if (mob instanceof PathfinderMob && !(mob instanceof Squid)) return false;
        if (mob instanceof Slime) return false;
        return mob.m_20068_() || mob instanceof FlyingMob || mob instanceof Bat
                || mob instanceof FlyingAnimal
                || mob instanceof WaterAnimal && mob.m_20069_();
    }

    /**
     * 保持无主：有所有者就清掉所有者关系；否则驮着玩家时把乘客卸下。
     */
    static void keepOwnerless(Mob mob) {
        // Owned mobs go through forgetOwner, which also dismounts. Without an owner, passengers
        // are dropped only if at least one is a Player.
        if (mob instanceof OwnableEntity t && t.m_21805_() != null) {
            forgetOwner(mob);
        } else if (mob.m_20160_() && mob.m_20197_().stream().anyMatch(p -> p instanceof Player)) {
            mob.m_20153_();
        }
    }

    /** 停掉 Brain 里正在运行的行为，换上不带行为的副本；返回原来的 Brain，卸载时换回。 */
    static Brain<?> stripBrain(Mob mob) {
        Brain<?> brain = mob.m_6274_();
        if (mob.m_9236_() instanceof ServerLevel serverLevel) {
            // Behaviours are stopped on the original Brain before the swap, so none is left
            // running on the object that uninstall restores.
            brain.m_21933_(serverLevel, mob);
        }
        ((LivingEntityBrainAccessor) mob).overgrown_vegetation$setBrain(brain.m_21973_());
        return brain;
    }

    /** 包装追加的目标，便于卸载时按类型找出来移除。 */
    static final class AddedGoal extends Goal {
        private final Goal inner;

        AddedGoal(Goal inner) {
            this.inner = inner;
            // Copying the inner flags makes the selector resolve conflicts for the wrapper just as
            // it would for the wrapped goal.
            m_7021_(inner.m_7684_());
        }

        @Override
        public boolean m_8036_() {
            return inner.m_8036_();
        }

        @Override
        public boolean m_8045_() {
            return inner.m_8045_();
        }

        @Override
        public void m_8056_() {
            inner.m_8056_();
        }

        @Override
        public void m_8041_() {
            inner.m_8041_();
        }

        @Override
        public boolean m_183429_() {
            return inner.m_183429_();
        }

        @Override
        public void m_8037_() {
            inner.m_8037_();
        }
    }

    /** 安装时摘掉的目标和换下的 Brain（没换则为 null），卸载时放回。 */
    private record Removed(List<WrappedGoal> targets, List<WrappedGoal> goals, Brain<?> brain) {
    }

    /** 逃跑、诱惑、繁殖类目标。 */
    private static boolean isRemovedGoal(Goal goal) {
        // SporeFleeGoal is removed together with the vanilla panic, avoid, tempt and breed goals.
        return goal instanceof PanicGoal || goal instanceof AvoidEntityGoal
                || goal instanceof TemptGoal || goal instanceof BreedGoal
                || goal instanceof SporeFleeGoal;
    }

    private static boolean isMovementGoal(Goal goal) {
        // These names decide which goals an attackless mob keeps at install.
        return goalNameHas(goal, "Float", "Swim", "Stroll", "Wander", "Movement");
    }

    /** 缺漂浮目标的补上漂浮（水生除外），缺移动目标的补上漫游/游泳。 */
    private static void addWanderAndSwim(PathfinderMob mob) {
        // The scan runs after install's removals, so it sees only the movement goals that were
        // kept.
        boolean hasFloat = false, movement = false;
        for (WrappedGoal w : mob.f_21345_.m_148105_()) {
            Goal g = w.m_26015_();
            if (g instanceof FloatGoal || goalNameHas(g, "Float")) hasFloat = true;
            if (goalNameHas(g, "Stroll", "Wander", "Swimming", "Movement")) movement = true;
        }
        // Water animals are never given a FloatGoal. Other mobs get one at priority 0.
        if (!hasFloat && !(mob instanceof WaterAnimal)) {
            mob.f_21345_.m_25352_(0, new AddedGoal(new FloatGoal(mob)));
        }
        if (!movement) {
            // Water animals roam by swimming and other mobs by water-avoiding strolls, both at
            // speed 1.0.
            Goal roam = mob instanceof WaterAnimal
                    ? new RandomSwimmingGoal(mob, 1.0, 10)
                    : new WaterAvoidingRandomStrollGoal(mob, 1.0);
            // The roam goal is added at priority 7, so the MeleeGoal at priority 1 outranks it
            // whenever a target exists.
            mob.f_21345_.m_25352_(7, new AddedGoal(roam));
        }
    }
}
