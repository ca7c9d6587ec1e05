/*
 * Gives a mob that also implements EcoLife a set of AI goals for fleeing, hunting, foraging,
 * resting, denning, pupating and defending, and registers them with numeric priorities. Every goal
 * reads and writes the shared life.ecoMind() state and reports its animation through ecoSetAct,
 * resetting it to NONE when it stops. Static helpers supply the inputs: threat picks what to run
 * from, findSpot with ring and cocoonSpot search blocks, denUsable and stepInto handle dens, and
 * every throttles entry checks. Most goals give up when off(mob) or life.ecoBusy() holds. The den
 * and cocoon goals set the flags f_19794_ and m_20242_ while active and clear them when they stop.
 */
package com.veltera.overgrownvegetation.ecosystem.life;

import com.veltera.overgrownvegetation.block.FallenLogBlock;
import com.veltera.overgrownvegetation.entity.DevNames;
import com.veltera.overgrownvegetation.registry.ModBlocks;
import com.veltera.overgrownvegetation.spore.PlantSideRules;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.entity.ai.util.LandRandomPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** 行为目标：DEFEND / FLEE / DEN / HUNT / FORAGE / REST / PUPATE。
 *  全部通过 life.ecoMind() 读写行为状态，走 EcoAct 通道。 */
public final class EcoGoals {

    /**
     * These constants are also the priorities passed in register. HUNT and FORAGE share 4, and
     * PupateGoal reuses DEN's 3, so goals with the same number sit in the same priority slot.
     */
    public static final int DEFEND = 1, FLEE = 2, DEN = 3, HUNT = 4, FORAGE = 4, REST = 5;
    /**
     * This is the largest ring radius in findSpot, so that search covers a 21×21 square around the
     * mob. FleeGoal also passes it as the horizontal range for its random escape point.
     */
    static final int FORAGE_RADIUS = 10;
    /** Pupation age (ticks). */
    public static final long GROW_TICKS = 48000L;

    private EcoGoals() {
    }

    /** 挂行为目标。{@code mob} 须实现 {@link EcoLife}。 */
    public static void register(PathfinderMob mob, GoalSelector selector) {
        // The cast throws ClassCastException if the precondition is broken. The same life
        // reference goes to every goal, so they all share one ecoMind state.
        EcoLife life = (EcoLife) mob;
        // 0: 出洞 — 从洞口钻出期间接管移动。
        selector.m_25352_(0, new ExitDenGoal(mob, life));
        // 1: 防御 — 追击已锁定或靠近巢的玩家。
        selector.m_25352_(DEFEND, new DefendGoal(mob, life));
        // 2: 逃跑 — 被伤或威胁近身时逃离。
        selector.m_25352_(FLEE, new FleeGoal(mob, life));
        // 3: 返洞 — 睡眠时段回洞。
        selector.m_25352_(DEN, new DenGoal(mob, life));
        // 4: 捕食 — 饥饿 + prey 近身，向目标移动 + melee。
        selector.m_25352_(HUNT, new HuntGoal(mob, life));
        // 4: 觅食 — 饥饿时找食物点。
        selector.m_25352_(FORAGE, new ForageGoal(mob, life));
        // 5: 休息 — 低优，原地停下。
        selector.m_25352_(REST, new RestGoal(mob, life));
        // 3（与返洞同档）：若虫结蛹。
        if ("stenodictya_nymph".equals(EcoLife.id(mob))) selector.m_25352_(DEN, new PupateGoal(mob, life));
    }

    /**
     * This is the single clock that feeding, fullness and pupation age are measured against.
     */
    static long now(Level level) {
        return level.m_46467_();
    }

    /**
     * Name flags override the behavior's schedule. "ecoawake" is checked first, so it wins when
     * both flags are present.
     */
    static boolean awake(PathfinderMob mob, EcoBehavior b) {
        if (DevNames.has(mob, "ecoawake")) return true;
        if (DevNames.has(mob, "ecosleep")) return false;
        return b.awake(mob.m_9236_());
    }

    /**
     * Either flag silences every goal that checks it; ExitDenGoal does not check it.
     */
    static boolean off(PathfinderMob mob) {
        return DevNames.has(mob, "noeco") || DevNames.has(mob, "notarget");
    }

    @Nullable
    static LivingEntity threat(PathfinderMob mob, EcoBehavior b) {
        double r = b.fleeRange;
        LivingEntity k = mob.m_21188_();
        // The attacker counts only while f_19797_ minus m_21213_() is under 60. Because this check
        // runs before the fleeRange test, a species with fleeRange 0 still reacts to being hit.
        if (k != null && k.m_6084_() && mob.f_19797_ - mob.m_21213_() < 60) return k;
        if (r <= 0.0) return null; // 无逃跑范围：只对攻击者反应
        Player best = null;
        double bestD = Double.MAX_VALUE;
        for (Player p : mob.m_9236_().m_6907_()) {
            if (p.m_7500_() || p.m_5833_() || !p.m_6084_()) continue;
            // Squared distance is compared with the squared gate. With fleeRange 8, a player is
            // seen within 64, or within 16 (4 blocks) when m_6047_ holds.
            double gate = p.m_6047_() ? r * 0.5 : r;
            double d = p.m_20280_(mob);
            if (d < gate * gate && d < bestD) { best = p; bestD = d; }
        }
        if (best != null) return best;
        // bestD is still Double.MAX_VALUE here because no player matched. Unlike the player loop,
        // this stage has no circular cap: anything inside the box r wide and 3 tall qualifies, so
        // entities near the corners up to about r√2 away count.
        AABB box = mob.m_20191_().m_82377_(r, 3.0, r);
        LivingEntity nearest = null;
        for (LivingEntity e : mob.m_9236_().m_6443_(LivingEntity.class, box, e -> e != mob && e.m_6084_() && !(e instanceof Player))) {
            // An EcoLife mob counts as a predator only if its behavior lists this mob's type as
            // prey. Any other entity counts unless PlantSideRules marks it as plant side.
            boolean pred = e instanceof EcoLife && e instanceof PathfinderMob
                    ? EcoLife.behavior(e).isPrey(mob.m_6095_())
                    : PlantSideRules.isPlantSide(e) == false;
            if (!pred) continue;
            double d = e.m_20280_(mob);
            if (d < bestD) { nearest = e; bestD = d; }
        }
        return nearest;
    }

    /**
     * 逃跑目标：被攻击或附近有玩家/掠食者时朝远离威胁的方向逃。
     * <p>
     * 先播 {@link EcoAct#STARTLE}，startle 结束后才真正移动。巢在 12 格内且可达则逃回巢，
     * 否则向远离威胁的随机点逃。
     */
    public static final class FleeGoal extends Goal {
        final PathfinderMob mob;
        final EcoLife life;
        @Nullable
        LivingEntity from;
        /**
         * Ticks of startle animation left before running. While it is above zero, the goal only
         * looks at the threat.
         */
        int startle;
        /**
         * Shared tick budget for the startle and the escape. It is set to 100 at start and the
         * goal ends at 0.
         */
        int time;
        @Nullable
        BlockPos denTarget;

        FleeGoal(PathfinderMob mob, EcoLife life) {
            this.mob = mob;
            this.life = life;
            // Claiming MOVE and LOOK keeps other goals that use those flags from running at the
            // same time.
            this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
        }

        @Override
        public boolean m_8036_() {
            // The throttle keeps the threat scan, which loops over players and entities, off most
            // ticks.
            if (off(mob) || life.ecoBusy() || !every(mob, 5)) return false;
            from = threat(mob, EcoLife.behavior(mob));
            return from != null;
        }

        @Override
        public boolean m_8045_() {
            return from != null && from.m_6084_() && time > 0 && !life.ecoBusy();
        }

        @Override
        public void m_8056_() {
            EcoBehavior b = EcoLife.behavior(mob);
            time = 100;
            mob.m_21573_().m_26573_();
            // The startle only plays when the species has a STARTLE clip. Otherwise startle is 0
            // and the mob runs on the first tick.
            boolean hasClip = EcoLife.clip(mob, EcoAct.STARTLE) != null;
            startle = hasClip ? b.startleTicks : 0;
            if (startle > 0) life.ecoSetAct(EcoAct.STARTLE);
            else run();
        }

        /**
         * Picks a fresh destination each time it is called. It runs at start or after the startle,
         * and again whenever a path ends while the threat is still close. Clearing the act first
         * ends STARTLE. If no away point is found, no path is set, so the next tick's
         * finished-path check calls run again.
         */
        void run() {
            life.ecoSetAct(EcoAct.NONE);
            BlockPos home = life.ecoMind().home;
            if (home != null && mob.m_9236_() instanceof ServerLevel sl && denUsable(sl, mob, home)) {
                Vec3 m = EcoDenBlock.mouth(home, sl.m_8055_(home));
                if (m.m_82557_(mob.m_20182_()) < 144.0 && mob.m_21573_().m_26519_(m.f_82479_, m.f_82480_, m.f_82481_, 1.0)) {
                    denTarget = home;
                    return;
                }
            }
            denTarget = null;
            Vec3 away = DefaultRandomPos.m_148407_(mob, FORAGE_RADIUS, 4, from.m_20182_());
            if (away != null) mob.m_21573_().m_26519_(away.f_82479_, away.f_82480_, away.f_82481_, 1.0);
        }

        @Override
        public boolean m_183429_() {
            return true;
        }

        @Override
        public void m_8037_() {
            // The budget also counts down during the startle. A 20-tick startle leaves 80 ticks
            // for the escape.
            time--;
            if (startle > 0) {
                mob.m_21563_().m_148051_(from);
                if (--startle == 0) run();
                return;
            }
            if (denTarget != null) {
                Vec3 m = EcoDenBlock.mouth(denTarget, mob.m_9236_().m_8055_(denTarget));
                // The capped vertical term adds at most 4, so reaching 1.21 also needs a height
                // gap under 1.1. For example, a 1-block drop leaves only 0.21 for the horizontal
                // part.
                if (horiz(mob.m_20182_(), m) < 1.1 * 1.1) {
                    if (EcoDens.enter(mob, denTarget)) return; // 进洞成功
                    // Clearing home makes later run calls skip the den. It also makes DenGoal
                    // search for a new den.
                    life.ecoMind().home = null;               // 进不去 → 转漫游逃跑
                    denTarget = null;
                    run();
                    return;
                }
            }
            if (mob.m_21573_().m_26571_()) {
                // When the path ends, the goal only stops once the threat is beyond 1.6 times
                // fleeRange, with fleeRange taken as at least 4. For fleeRange 8 that is 12.8
                // blocks (163.84 squared); otherwise the mob flees again.
                double cap = Math.max(EcoLife.behavior(mob).fleeRange, 4.0) * 1.6;
                if (from.m_20280_(mob) > cap * cap) time = 0;
                else run();
            }
        }

        @Override
        public void m_8041_() {
            from = null;
            life.ecoSetAct(EcoAct.NONE);
        }
    }

    /** 捕食目标：饿且范围内有 prey 时接近并攻击，最多追 400 tick。 */
    public static final class HuntGoal extends Goal {
        final PathfinderMob mob;
        final EcoLife life;
        @Nullable
        LivingEntity prey;
        /**
         * Chase budget of 400 ticks. It only counts down while not eating.
         */
        int time;
        /**
         * Ticks until the next bite. It starts at 0, so the first bite in reach lands at once.
         */
        int cooldown;
        /**
         * Ticks of eating left after a kill. While it is above zero, the goal runs regardless of
         * prey, budget or ecoBusy.
         */
        int eating;

        HuntGoal(PathfinderMob mob, EcoLife life) {
            this.mob = mob;
            this.life = life;
            this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
        }

        @Override
        public boolean m_8036_() {
            if (off(mob) || life.ecoBusy() || !every(mob, 20)) return false;
            EcoBehavior b = EcoLife.behavior(mob);
            // A species with an empty prey list never hunts.
            if (b.prey.isEmpty() || !awake(mob, b)) return false;
            if (DevNames.has(mob, "nohunt")) return false;
            // The mob only hunts while fullness is below huntBelow.
            if (fullness(mob, life, b) >= b.huntBelow) return false;
            double r = b.huntRange;
            LivingEntity best = null;
            double bestD = Double.MAX_VALUE;
            // The box is only a prefilter. The d <= r*r test keeps the search circular, and the
            // nearest match wins.
            for (LivingEntity e : mob.m_9236_().m_6443_(LivingEntity.class, mob.m_20191_().m_82377_(r, 4.0, r),
                    e -> e != mob && e.m_6084_() && b.isPrey(e.m_6095_()))) {
                double d = e.m_20280_(mob);
                if (d < bestD && d <= r * r) { best = e; bestD = d; }
            }
            prey = best;
            return best != null;
        }

        @Override
        public boolean m_8045_() {
            if (eating > 0) return true;
            return prey != null && prey.m_6084_() && time > 0 && !life.ecoBusy()
                    && prey.m_20280_(mob) < sq(EcoLife.behavior(mob).huntRange * 2.0);
        }

        @Override
        public void m_8056_() {
            time = 400;
            cooldown = 0;
            eating = 0;
        }

        @Override
        public boolean m_183429_() {
            return true;
        }

        @Override
        public void m_8037_() {
            EcoBehavior b = EcoLife.behavior(mob);
            if (eating > 0) {
                mob.m_21573_().m_26573_();
                if (--eating == 0) {
                    // A kill feeds a fixed amount of 1.0, whereas foraging feeds b.forageAmount.
                    life.ecoMind().feed(now(mob.m_9236_()), b, mob.m_217043_(), 1.0);
                    life.ecoSetAct(EcoAct.NONE);
                }
                return;
            }
            time--;
            LivingEntity p = prey;
            mob.m_21563_().m_24960_(p, 30.0F, 30.0F);
            // Reach is the sum of the two half-widths plus 0.8. Two mobs 0.6 wide give 1.4, or
            // 1.96 squared.
            double reach = mob.m_20205_() * 0.5 + p.m_20205_() * 0.5 + 0.8;
            if (mob.m_20280_(p) <= reach * reach) {
                mob.m_21573_().m_26573_();
                // The check tests before decrementing. After cooldown is set to 20, the next bite
                // lands 21 in-reach ticks later; out-of-reach ticks do not count down.
                if (cooldown-- <= 0) {
                    cooldown = 20; // 1s 一击
                    mob.m_6674_(InteractionHand.MAIN_HAND);
                    mob.m_7327_(p);
                    // The kill is detected right after the bite. From the next tick on, only the
                    // eating countdown runs.
                    if (!p.m_6084_() || p.m_21224_()) {
                        eating = b.eatTicks * 2; // 吃猎物：双倍进食时长
                        life.ecoSetAct(EcoAct.EAT);
                    }
                }
            } else if ((time & 7) == 0 || mob.m_21573_().m_26571_()) {
                mob.m_21573_().m_5624_(p, 1.0);
            }
        }

        @Override
        public void m_8041_() {
            prey = null;
            eating = 0;
            life.ecoSetAct(EcoAct.NONE);
            mob.m_21573_().m_26573_();
        }
    }

    /** 觅食目标：饿时找食物点并导航过去进食。GROUND 取随机地面点；LOG / LEAF / TRUNK 螺旋搜方块。 */
    public static final class ForageGoal extends Goal {
        final PathfinderMob mob;
        final EcoLife life;
        @Nullable
        net.minecraft.world.phys.Vec3 spot;
        /**
         * Travel budget of 300 ticks. It also ends the goal right after eating by being set to 0.
         */
        int time;
        int eating;

        ForageGoal(PathfinderMob mob, EcoLife life) {
            this.mob = mob;
            this.life = life;
            this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
        }

        @Override
        public boolean m_8036_() {
            if (off(mob) || life.ecoBusy() || !every(mob, 40)) return false;
            EcoBehavior b = EcoLife.behavior(mob);
            // Species with Forage.NONE never forage.
            if (b.forage == EcoBehavior.Forage.NONE || !awake(mob, b)) return false;
            if (fullness(mob, life, b) >= b.forageBelow) return false;
            spot = findSpot(mob, b.forage);
            return spot != null;
        }

        @Override
        public boolean m_8045_() {
            return (eating > 0 || time > 0) && !life.ecoBusy();
        }

        @Override
        public void m_8056_() {
            time = 300;
            eating = 0;
            // The path is requested only once here at speed 0.8. The tick never re-paths, so a
            // failed path ends the goal through the finished-path branch.
            mob.m_21573_().m_26519_(spot.f_82479_, spot.f_82480_, spot.f_82481_, 0.8);
        }

        @Override
        public boolean m_183429_() {
            return true;
        }

        @Override
        public void m_8037_() {
            if (eating > 0) {
                mob.m_21573_().m_26573_();
                if (--eating == 0) {
                    EcoBehavior b = EcoLife.behavior(mob);
                    life.ecoMind().feed(now(mob.m_9236_()), b, mob.m_217043_(), b.forageAmount);
                    life.ecoSetAct(EcoAct.NONE);
                    time = 0; // 吃完就结束
                }
                return;
            }
            time--;
            double d = mob.m_20182_().m_82557_(spot);
            // Counts as arrived within 1.5 blocks, or within 3 blocks once the path has ended. For
            // example, a path that stops 2.5 blocks away gives 6.25, which is under 9.
            boolean here = d < 1.5 * 1.5 || (mob.m_21573_().m_26571_() && d < 3.0 * 3.0);
            if (here) {
                mob.m_21573_().m_26573_();
                eating = EcoLife.behavior(mob).eatTicks;
                life.ecoSetAct(EcoAct.EAT);
            } else if (mob.m_21573_().m_26571_()) time = 0; // 寻不着 → 下轮再试
        }

        @Override
        public void m_8041_() {
            spot = null;
            eating = 0;
            life.ecoSetAct(EcoAct.NONE);
        }
    }

    /** 找觅食点：GROUND 取随机地面点；其余从自身方块起螺旋向外圈搜，每格 Y 从 +3 到 -3。 */
    @Nullable
    static net.minecraft.world.phys.Vec3 findSpot(PathfinderMob mob, EcoBehavior.Forage kind) {
        Level level = mob.m_9236_();
        if (kind == EcoBehavior.Forage.GROUND) {
            // The GROUND kind skips the block search entirely.
            return LandRandomPos.m_148488_(mob, 6, 2);
        }
        BlockPos c = mob.m_20183_();
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        // The random offset, taken modulo each ring's size, rotates where every ring starts. This
        // keeps the first hit from always lying on the same side.
        int off = mob.m_217043_().m_188503_(80);
        for (int r = 0; r <= FORAGE_RADIUS; r++) {
            // Ring r has 8r cells and ring 0 has one. Radii 0 to 10 add up to 441 columns, exactly
            // the 21×21 square.
            int ring = r == 0 ? 1 : 8 * r;
            for (int k = 0; k < ring; k++) {
                int[] d = ring(r, (k + off) % ring);
                // Heights are tried from +3 down to -3, so higher cells in a column win.
                for (int dy = 3; dy >= -3; dy--) {
                    m.m_122178_(c.m_123341_() + d[0], c.m_123342_() + dy, c.m_123343_() + d[1]);
                    if (!level.m_8055_(m).m_60812_(level, m).m_83281_()) continue; // 只看能站进去的空格
                    BlockState below = level.m_8055_(m.m_7495_());
                    switch (kind) {
                        // Only fallen logs whose ROOT property is false count.
                        case LOG -> { if (below.m_60713_(ModBlocks.FALLEN_LOG.get()) && !below.m_61143_(FallenLogBlock.ROOT)) return net.minecraft.world.phys.Vec3.m_82539_(m); }
                        // Uses the same block tag that cocoonSpot and PupateGoal test for.
                        case LEAF -> { if (below.m_204336_(BlockTags.f_13035_)) return net.minecraft.world.phys.Vec3.m_82539_(m); }
                        case TRUNK -> { // 脚下顶面结实、身旁有原木
                            // break only leaves the switch, so the search moves on to the next
                            // height.
                            if (!below.m_60783_(level, m.m_7495_(), Direction.UP)) break;
                            // Needs the block below to be sturdy on its top face and one of the
                            // four horizontal neighbours to carry the f_13106_ tag.
                            for (Direction s : Direction.Plane.HORIZONTAL) if (level.m_8055_(m.m_121945_(s)).m_204336_(BlockTags.f_13106_)) return net.minecraft.world.phys.Vec3.m_82539_(m);
                        }
                        default -> { /* GROUND 不走这分支 */ }
                    }
                }
            }
        }
        // Null means all 441 columns times 7 heights failed, or the GROUND search returned
        // nothing.
        return null;
    }

    /**
     * Maps index i in 0 to 8r-1 onto the square ring of radius r as {dx, dz}, walking four sides
     * of 2r cells each. For r=1, indices 0 to 7 give (-1,-1), (0,-1), (1,-1), (1,0), (1,1), (0,1),
     * (-1,1), (-1,0), so each neighbour appears exactly once.
     */
    static int[] ring(int r, int i) {
        if (r == 0) return new int[]{0, 0};
        int edge = 2 * r;
        int side = i / edge, t = i % edge;
        return switch (side) {
            case 0 -> new int[]{-r + t, -r};
            case 1 -> new int[]{r, -r + t};
            case 2 -> new int[]{r - t, r};
            default -> new int[]{-r, r - t};
        };
    }

    /** 休息目标：吃饱后偶尔休息；睡眠时段原地睡到醒来。 */
    public static final class RestGoal extends Goal {
        final PathfinderMob mob;
        final EcoLife life;
        /**
         * Nap length for daytime rests. It is ignored while sleeping.
         */
        int time;
        /**
         * Recomputed on every entry check. When true, the rest lasts until the mob is awake again
         * instead of until time runs out.
         */
        boolean sleeping;

        RestGoal(PathfinderMob mob, EcoLife life) {
            this.mob = mob;
            this.life = life;
            this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
        }

        @Override
        public boolean m_8036_() {
            if (off(mob) || life.ecoBusy() || !every(mob, 40)) return false;
            EcoBehavior b = EcoLife.behavior(mob);
            // Both a REST clip and the behavior's rests flag are required.
            if (EcoLife.clip(mob, EcoAct.REST) == null || !b.rests) return false;
            boolean night = !awake(mob, b);
            sleeping = night;
            if (night) return true;
            // A daytime nap needs fullness above 0.85 and then passes a 1-in-6 roll on each
            // throttled check.
            return fullness(mob, life, b) > 0.85 && mob.m_217043_().m_188503_(6) == 0;
        }

        @Override
        public boolean m_8045_() {
            if (life.ecoBusy()) return false;
            if (sleeping) return !awake(mob, EcoLife.behavior(mob));
            return time > 0;
        }

        @Override
        public void m_8056_() {
            time = EcoLife.behavior(mob).restTicks;
            mob.m_21573_().m_26573_();
            life.ecoSetAct(EcoAct.REST);
        }

        @Override
        public void m_8037_() {
            time--;
            // Navigation is halted on every tick, not just at start, so the mob stays put for the
            // whole rest.
            mob.m_21573_().m_26573_();
        }

        @Override
        public void m_8041_() {
            life.ecoSetAct(EcoAct.NONE);
        }
    }

    static double sq(double v) {
        return v * v;
    }

    /** 饱腹度；"ecohungry" 名牌下恒为 0。 */
    static double fullness(PathfinderMob mob, EcoLife life, EcoBehavior b) {
        // The "ecohungry" override applies only to callers of this helper. PupateGoal reads
        // fullness from ecoMind directly.
        return DevNames.has(mob, "ecohungry") ? 0.0 : life.ecoMind().fullness(now(mob.m_9236_()), b, mob.m_217043_());
    }

    static boolean every(PathfinderMob mob, int period) {
        // Staggers checks per mob by adding m_19879_ to the halved f_19797_ counter. The test
        // holds on two consecutive ticks in every period. For period 20 the modulus is 10, so 2 of
        // every 20 ticks pass; period 5 gives modulus 2, so half the ticks pass; period 1 always
        // passes.
        return (((mob.f_19797_ >> 1) + mob.m_19879_()) % Math.max(1, period / 2)) == 0;
    }

    /** 水平平方距离，加上封顶 4 的竖直平方差。 */
    static double horiz(net.minecraft.world.phys.Vec3 a, net.minecraft.world.phys.Vec3 b) {
        double dx = a.f_82479_ - b.f_82479_, dz = a.f_82481_ - b.f_82481_, dy = a.f_82480_ - b.f_82480_;
        return dx * dx + dz * dz + Math.min(dy * dy, 4.0);
    }

    /** 区块已加载、有未满的洞穴 BE，且洞穴未定物种或物种相符。 */
    static boolean denUsable(ServerLevel sl, PathfinderMob mob, BlockPos pos) {
        // FleeGoal checks this before fleeing home, and DenGoal before reusing home. A den with a
        // null species is open to any species.
        return sl.m_46749_(pos)
                && sl.m_7702_(pos) instanceof EcoDenBlockEntity beT
                && !beT.full()
                && (beT.species() == null || beT.species().equals(EcoLife.id(mob)));
    }

    /** 该物种是否住洞穴（在 {@link EcoDens#DEN_SPECIES} 里）。 */
    static boolean denDweller(PathfinderMob mob) {
        String id = EcoLife.id(mob);
        // This is DenGoal's species gate; a linear scan over DEN_SPECIES.
        for (EcoDens.Den d : EcoDens.DEN_SPECIES) if (d.id().equals(id)) return true;
        return false;
    }

    /** 按 gait[1] × 体型缩放朝 dir 直接挪一步（不走导航）。 */
    static void stepInto(PathfinderMob mob, Direction dir) {
        // Species missing from DEN_GAIT are never moved.
        double[] gait = EcoLife.DEN_GAIT.get(EcoLife.id(mob));
        if (gait == null) return;
        double step = gait[1] * mob.m_6134_();
        // Moves only along x and z by the gait step, then zeroes velocity so no leftover motion
        // carries the mob on. For example, gait[1] 0.1 at scale 1 facing east adds 0.1 to x.
        mob.m_6034_(mob.m_20185_() + dir.m_122429_() * step, mob.m_20186_(), mob.m_20189_() + dir.m_122431_() * step);
        mob.m_20256_(Vec3.f_82478_);
    }

    /** 出洞总位移 = gait[0] × gait[1] × 缩放；无 DEN_GAIT 或无 EXIT_DEN clip ⇒ 0。 */
    public static double exitLength(PathfinderMob mob) {
        double[] gait = EcoLife.DEN_GAIT.get(EcoLife.id(mob));
        boolean listed = gait != null && EcoLife.clip(mob, EcoAct.EXIT_DEN) != null;
        // gait[0] is a step count and gait[1] a per-step length. For gait {12, 0.1} at scale 1 the
        // length is 1.2 blocks, the distance stepInto covers in 12 steps.
        return listed ? gait[0] * gait[1] * mob.m_6134_() : 0.0;
    }

    /** 出洞目标：ecoMind().exiting 计数期间关碰撞与重力，沿 exitDir 匀速钻出。 */
    public static final class ExitDenGoal extends Goal {
        final PathfinderMob mob;
        final EcoLife life;

        ExitDenGoal(PathfinderMob mob, EcoLife life) {
            this.mob = mob;
            this.life = life;
            // Unlike the other goals, it also claims JUMP.
            this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK, Goal.Flag.JUMP));
        }

        @Override
        public boolean m_8036_() {
            // Driven solely by the exiting counter. There is no off, busy or throttle check, so
            // name flags cannot halt an exit midway.
            return life.ecoMind().exiting > 0;
        }

        @Override
        public boolean m_8045_() {
            return life.ecoMind().exiting > 0;
        }

        @Override
        public void m_8056_() {
            mob.m_21573_().m_26573_();
            mob.f_19794_ = true;
            mob.m_20242_(true);
            life.ecoSetAct(EcoAct.EXIT_DEN);
        }

        @Override
        public boolean m_183429_() {
            return true;
        }

        @Override
        public void m_8037_() {
            EcoMind m = life.ecoMind();
            // Body and head yaw are copied from this yaw, so the whole model turns with the exit
            // direction.
            mob.m_146922_(m.exitDir.m_122435_()); // 面出洞方向（动画与移动一致）
            mob.m_5618_(mob.m_146908_());
            mob.m_5616_(mob.m_146908_());
            stepInto(mob, m.exitDir);
            // One step per tick, so the total distance is the starting exiting value times the
            // step length.
            m.exiting--;
        }

        @Override
        public void m_8041_() {
            mob.f_19794_ = false;
            mob.m_20242_(false);
            // Zeroing the counter stops an interrupted exit from resuming on a later tick.
            life.ecoMind().exiting = 0;
            life.ecoSetAct(EcoAct.NONE);
        }
    }

    /**
     * 返洞目标：住洞物种在睡眠时段找巢（优先 home，不可用则在 16 格内 {@link EcoDens#findDen}），
     * 走到洞口后朝洞内钻入。
     */
    public static final class DenGoal extends Goal {
        final PathfinderMob mob;
        final EcoLife life;
        @Nullable
        BlockPos den;
        /**
         * Budget of 400 ticks to reach and enter the den. Running out makes stop discard the
         * stored home.
         */
        int time;
        /**
         * -1 means still walking to the mouth. A value of 0 or more is the number of entry steps
         * left.
         */
        int entering;

        DenGoal(PathfinderMob mob, EcoLife life) {
            this.mob = mob;
            this.life = life;
            this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
        }

        @Override
        public boolean m_8036_() {
            if (off(mob) || life.ecoBusy() || !every(mob, 20)) return false;
            // Only server levels and species listed as den dwellers are considered.
            if (!(mob.m_9236_() instanceof ServerLevel sl) || !denDweller(mob)) return false;
            if (awake(mob, EcoLife.behavior(mob)) || DevNames.has(mob, "noden")) return false;
            BlockPos pick = life.ecoMind().home;
            // When home is missing or unusable, the result of a 16-block search replaces it, even
            // if that result is null.
            if (pick == null || !denUsable(sl, mob, pick)) {
                pick = EcoDens.findDen(sl, mob, 16);
                life.ecoMind().home = pick;
            }
            den = pick;
            return pick != null;
        }

        @Override
        public boolean m_8045_() {
            return den != null && time > 0 && !life.ecoBusy();
        }

        @Override
        public void m_8056_() {
            time = 400;
            entering = -1;
            Vec3 m = EcoDenBlock.mouth(den, mob.m_9236_().m_8055_(den));
            mob.m_21573_().m_26519_(m.f_82479_, m.f_82480_, m.f_82481_, 0.9);
        }

        @Override
        public boolean m_183429_() {
            return true;
        }

        @Override
        public void m_8037_() {
            time--;
            BlockState sb = mob.m_9236_().m_8055_(den);
            // If the den block has been replaced, both the goal target and home are dropped. The
            // null den then fails the continue check.
            if (!sb.m_60713_(EcoBlocks.DEN.get())) { life.ecoMind().home = null; den = null; return; }
            if (entering >= 0) { // 入洞动画推进中：朝洞内匀速迈步
                mob.m_21573_().m_26573_();
                // Faces and steps along the m_122424_ direction of the den's FACING, matching the
                // snap done on arrival.
                mob.m_146922_(sb.m_61143_(EcoDenBlock.FACING).m_122424_().m_122435_());
                mob.m_5618_(mob.m_146908_());
                stepInto(mob, sb.m_61143_(EcoDenBlock.FACING).m_122424_());
                // The check runs after each step. With g[0]=3 the mob takes four steps and then
                // tries EcoDens.enter.
                if (entering-- == 0) { // 走完后进洞；进不去 → 放弃此巢
                    if (!EcoDens.enter(mob, den)) { life.ecoMind().home = null; den = null; }
                }
                return;
            }
            Vec3 m = EcoDenBlock.mouth(den, sb);
            double d2 = horiz(mob.m_20182_(), m);
            if (d2 < 1.1 * 1.1) {
                double[] g = EcoLife.DEN_GAIT.get(EcoLife.id(mob));
                boolean listed = g != null && EcoLife.clip(mob, EcoAct.ENTER_DEN) != null;
                // Without a clip, entering becomes 0. The next tick still takes the entering
                // branch, so the mob tries to enter at once.
                entering = listed ? (int) g[0] : 0; // 入洞动画帧；0 ⇒ 无 clip，直接入洞
                if (entering > 0) {
                    life.ecoSetAct(EcoAct.ENTER_DEN);
                    // Snaps onto the mouth's x and z, keeping its own y, before the collision and
                    // gravity flags are set for the walk in.
                    mob.m_7678_(m.f_82479_, mob.m_20186_(), m.f_82481_, sb.m_61143_(EcoDenBlock.FACING).m_122424_().m_122435_(), 0.0f);
                    mob.f_19794_ = true;
                    mob.m_20242_(true);
                }
            } else if (horiz(mob.m_20182_(), m) < 3.0 * 3.0) {
                mob.m_21573_().m_26573_();
                mob.m_21566_().m_6849_(m.f_82479_, m.f_82480_, m.f_82481_, 0.9);
            } else if (mob.m_21573_().m_26571_() && !mob.m_21573_().m_26519_(m.f_82479_, m.f_82480_, m.f_82481_, 0.9)) {
                time = 0; // 够不着 → 下轮再找
            }
        }

        @Override
        public void m_8041_() {
            // The flags are cleared unconditionally, including when entry never started.
            mob.f_19794_ = false;
            mob.m_20242_(false);
            life.ecoSetAct(EcoAct.NONE);
            // Only a timed-out attempt discards home. A den lost through the missing-block or
            // failed-enter paths was already cleared.
            if (time <= 0 && den != null) { // 超时未进洞：作废已存巢点
                life.ecoMind().home = null;
            }
            den = null;
        }
    }

    /** 结蛹：若虫满 {@link #GROW_TICKS} 且饱腹 ≥ 0.5 时，在附近叶块下的空格变成 COCOON 方块。 */
    public static final class PupateGoal extends Goal {
        final PathfinderMob mob;
        final EcoLife life;
        @Nullable
        BlockPos at;
        int time;

        PupateGoal(PathfinderMob mob, EcoLife life) {
            this.mob = mob;
            this.life = life;
            this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
        }

        @Override
        public boolean m_8036_() {
            if (off(mob) || life.ecoBusy() || !every(mob, 100)) return false;
            long n = now(mob.m_9236_());
            var m = life.ecoMind();
            // born holding Long.MIN_VALUE is set to the current time, so age counts from the first
            // check that finds the sentinel.
            if (m.born == Long.MIN_VALUE) m.born = n;
            if (n - m.born < GROW_TICKS) return false;
            // Reads fullness straight from ecoMind, so the "ecohungry" flag does not block
            // pupation.
            if (m.fullness(n, EcoLife.behavior(mob), mob.m_217043_()) < 0.5) return false;
            at = cocoonSpot(mob);
            return at != null;
        }

        @Override
        public boolean m_8045_() {
            return at != null && time > 0;
        }

        @Override
        public void m_8056_() {
            mob.m_21573_().m_26573_();
            boolean anim = EcoLife.clip(mob, EcoAct.COCOON) != null;
            // With a COCOON clip the animation lasts 36 ticks; without one, the block is placed on
            // the first tick.
            time = anim ? 36 : 1;
            if (anim) {
                BlockPos p = at;
                // Hangs the mob 0.32 below the top of the cell. For a cell at y 64, it sits at
                // 64.68.
                mob.m_7678_(p.m_123341_() + 0.5, p.m_123342_() + 1.0 - 0.02 * 16.0, p.m_123343_() + 0.5, mob.m_146908_(), 0.0f);
                mob.m_20242_(true);
                mob.f_19794_ = true;
                mob.m_20256_(Vec3.f_82478_);
                life.ecoSetAct(EcoAct.COCOON);
            }
        }

        @Override
        public boolean m_183429_() {
            return true;
        }

        @Override
        public void m_8037_() {
            // Pre-decrement means the block is placed on the tick time reaches 0: the 36th tick,
            // or the first when time is 1.
            if (--time > 0) return;
            BlockPos p = at;
            at = null;
            // Re-checks that the cell is still air and the tagged block is still above it. If not,
            // nothing is placed and the goal simply ends.
            if (mob.m_9236_().m_8055_(p).m_60795_() && mob.m_9236_().m_8055_(p.m_7494_()).m_204336_(BlockTags.f_13035_)) {
                mob.m_9236_().m_7731_(p, EcoBlocks.COCOON.get().m_49966_(), 3);
                mob.m_146870_();
            }
        }

        @Override
        public void m_8041_() {
            life.ecoSetAct(EcoAct.NONE);
            // Restores the flags and act whether or not a cocoon was placed.
            mob.m_20242_(false);
            mob.f_19794_ = false;
        }
    }

    /** 蛹落点：叶块正下方、再下一格也是空气的位置中离自身最近的一个。 */
    @Nullable
    public static BlockPos cocoonSpot(PathfinderMob mob) {
        Level level = mob.m_9236_();
        BlockPos c = mob.m_20183_();
        BlockPos best = null;
        double bestD = Double.MAX_VALUE;
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        // Scans 9×9 columns from 3 below to 1 above the mob, 405 cells in all.
        for (int dx = -4; dx <= 4; dx++) {
            for (int dz = -4; dz <= 4; dz++) {
                for (int dy = -3; dy <= 1; dy++) {
                    m.m_122178_(c.m_123341_() + dx, c.m_123342_() + dy, c.m_123343_() + dz);
                    if (!level.m_8055_(m).m_204336_(BlockTags.f_13035_)) continue;
                    BlockPos above = m.m_7495_();
                    // The cell stored in above is the one beneath the tagged block; it and the
                    // cell below it must both be air.
                    if (!level.m_8055_(above).m_60795_() || !level.m_8055_(above.m_7495_()).m_60795_()) continue;
                    double d = above.m_123331_(c);
                    // The nearest position by squared distance to the mob's block wins; ties keep
                    // the first found.
                    if (d < bestD) { bestD = d; best = above.m_7949_(); }
                }
            }
        }
        return best;
    }

    /**
     * 防御目标：defends 的物种追击已锁定的玩家，或 nestRange 内靠近巢的玩家，近身 melee；
     * 目标离锚点 16 格外即放弃。
     */
    public static final class DefendGoal extends Goal {
        final PathfinderMob mob;
        final EcoLife life;
        /**
         * Chase budget of 400 ticks from start.
         */
        int time;
        /**
         * Ticks until the next hit. It starts at 0, so the first hit in reach lands at once.
         */
        int cooldown;
        @Nullable
        net.minecraft.world.phys.Vec3 anchor; // 巢点或起始位置（追击范围中心）

        DefendGoal(PathfinderMob mob, EcoLife life) {
            this.mob = mob;
            this.life = life;
            this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
        }

        static boolean validTarget(@Nullable LivingEntity e) {
            // Only live players count, with the same m_7500_ and m_5833_ exclusions as threat.
            return e instanceof Player p && p.m_6084_() && !p.m_7500_() && !p.m_5833_();
        }

        @Override
        public boolean m_8036_() {
            if (off(mob) || life.ecoBusy()) return false;
            EcoBehavior b = EcoLife.behavior(mob);
            if (!b.defends) return false;
            // An existing target bypasses the every throttle. Only the nest scan is limited to
            // every 10-tick period.
            if (validTarget(mob.m_5448_())) return true; // 被盯上：追
            BlockPos home = life.ecoMind().home;
            if (b.nestRange <= 0.0 || home == null || !every(mob, 10)) return false;
            // 巢旁有玩家：锁定
            Player found = mob.m_9236_().m_45924_(home.m_123341_() + 0.5, home.m_123342_(), home.m_123343_() + 0.5,
                    b.nestRange, false);
            if (!validTarget(found)) return false;
            // Setting the target here is what the continue check and tick later read.
            mob.m_6710_(found);
            return true;
        }

        @Override
        public boolean m_8045_() {
            LivingEntity t = mob.m_5448_();
            // 256 is 16 squared, so the chase ends once the target is more than 16 blocks from the
            // anchor.
            return validTarget(t) && time > 0 && anchor != null
                    && t.m_20182_().m_82557_(anchor) < 256.0;
        }

        @Override
        public void m_8056_() {
            time = 400;
            cooldown = 0;
            BlockPos home = life.ecoMind().home;
            // Without a home, the mob's position at start becomes the centre of the leash.
            anchor = home != null ? net.minecraft.world.phys.Vec3.m_82512_(home)
                    : mob.m_20182_();
            life.ecoSetAct(EcoAct.NONE);
        }

        @Override
        public boolean m_183429_() {
            return true;
        }

        @Override
        public void m_8037_() {
            time--;
            LivingEntity t = mob.m_5448_();
            if (t == null) return;
            mob.m_21563_().m_24960_(t, 30.0F, 30.0F);
            // Reach uses 0.9 rather than HuntGoal's 0.8. Two 0.6-wide bodies give 1.5, or 2.25
            // squared.
            double reach = mob.m_20205_() * 0.5 + t.m_20205_() * 0.5 + 0.9;
            if (mob.m_20280_(t) <= reach * reach) {
                mob.m_21573_().m_26573_();
                if (cooldown-- <= 0) {
                    cooldown = 20; // 1s 一击
                    mob.m_6674_(InteractionHand.MAIN_HAND);
                    mob.m_7327_(t);
                }
            } else if ((time & 7) == 0 || mob.m_21573_().m_26571_()) {
                mob.m_21573_().m_5624_(t, 1.0);
            }
        }

        @Override
        public void m_8041_() {
            // Clearing the target means a new chase needs a fresh lock, either from a new target
            // or from the nest scan.
            mob.m_6710_(null);
            anchor = null;
        }
    }
}
