package com.veltera.overgrownvegetation.director;

import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.HoardTable;
import com.veltera.overgrownvegetation.entity.AbstractParasitizedMonster;
import com.veltera.overgrownvegetation.phase.PhaseStage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The forest "moods". Besides NORMAL, the forest can HOARD: it quietly saves its budget for a
 * while, then spends it in one burst of evolutions ({@link #spend}).
 */
public final class ForestMoods {
    private ForestMoods() {
    }

    /**
     * Pure start gate for HOARD: needs evolution open, a stage past INTRO, no large-raid omen,
     * the cooldown over, and a budget of at least {@code minBudgetFraction} of the cap.
     */
    public static boolean canStartHoard(boolean evolveOpen, PhaseStage evolveStage,
            boolean largeOmen, double now, double cooldownUntil,
            double budget, double cap, HoardTable hoard) {
        return evolveOpen
                && evolveStage != PhaseStage.INTRO
                && !largeOmen
                && now >= cooldownUntil
                && budget + 1e-9 >= cap * hoard.minBudgetFraction;
    }

    /** Periodic entry from the tick loop: start hoards when ripe, and spend one whose time ran out. */
    static void tick(ServerLevel overworld, double sinceDawn, int intervalTicks) {
        ForestDirector director = ForestDirector.get(overworld);
        // This runs before every early return, so it happens even in peaceful mode and during
        // large raids.
        director.syncFlag();
        if (DirectorGates.peaceful(overworld)) {
            return;
        }
        // A large raid or its omen blocks both starting and spending a hoard. A hoard cannot be
        // running then, because the director holds a single mood.
        if (director.mood() == ForestDirector.Mood.LARGE_OMEN
                || director.mood() == ForestDirector.Mood.LARGE) {
            return;   // a large raid is under way
        }
        HoardTable hoard = DesignData.director().hoard;
        RandomSource random = overworld.m_213780_();
        boolean largeOmen = DirectorGates.largeRaidOmen(overworld);

        if (director.mood() == ForestDirector.Mood.HOARD) {
            // Cancelling sets no cooldown, unlike a spend, so a new hoard may start as soon as the
            // omen is gone.
            if (largeOmen) {
                // stop hoarding, but keep the saved budget
                director.setMood(ForestDirector.Mood.NORMAL, sinceDawn, sinceDawn);
                director.note("大きな襲撃の前触れに入ったので、貯めるのをやめた(貯めた予算は残す)");
            } else if (sinceDawn >= director.moodUntil()) {
                spend(overworld, sinceDawn, random, null);
            }
            return;
        }

        // No hoarding while raids are open and a base stands to be raided.
        if (DirectorGates.open(overworld, DirectorGates.Gate.RAID)
                && LargeRaids.strongestBase(overworld) != null) {
            return;
        }
        // A daily chance spread over calls, with 24000 ticks in a day. For example, chancePerDay
        // 0.5 and intervalTicks 100 give about 0.00208 per call, which averages 0.5 starts over
        // the 240 calls in a day.
        double perTick = hoard.chancePerDay * intervalTicks / 24000.0;
        // No hoarding until the first raid on a recognized base has landed.
        if (firstRaidOutstanding(overworld)) {
            return;
        }
        // The random draw comes after the && on the gate, so it is only consumed when the gate
        // passes.
        if (canStartHoard(DirectorGates.open(overworld, DirectorGates.Gate.EVOLVE),
                DirectorGates.stage(overworld), largeOmen,
                sinceDawn, director.hoardCooldownUntil(), director.available(overworld),
                ForestDirector.cap(overworld), hoard)
                && random.m_188500_() < perTick) {
            // The length is spread between minDays and maxDays. For example, minDays 1, maxDays 3
            // and a draw of 0.25 give 1.5 days.
            double days = hoard.minDays + random.m_188500_() * (hoard.maxDays - hoard.minDays);
            startHoard(overworld, sinceDawn, days);
        }
    }

    /** True while any recognized base is still waiting for its first raid. */
    public static boolean firstRaidOutstanding(ServerLevel overworld) {
        for (BaseMemory.Base base : BaseMemory.get(overworld.m_7654_()).bases()) {
            if (base.stage() == BaseMemory.Stage.RECOGNIZED
                    && BaseMemory.firstRaidPending(base)) {
                return true;
            }
        }
        return false;
    }

    /** Admin/test stop: cancel the hoard, exactly as the large-raid omen does. */
    public static void stopHoard(ServerLevel overworld, double now) {
        // This leaves the hoard cooldown untouched, so hoarding may resume at once.
        ForestDirector.get(overworld).setMood(ForestDirector.Mood.NORMAL, now, now);
    }

    /** Start a hoard that lasts the given number of days. */
    public static void startHoard(ServerLevel overworld, double now, double days) {
        ForestDirector director = ForestDirector.get(overworld);
        // moodUntil is now plus days, so sinceDawn and the cooldowns are counted in days.
        director.setMood(ForestDirector.Mood.HOARD, now, now + days);
        director.note(String.format(Locale.ROOT,
                "森が貯め始めた(%.2f 日。予算 %.1f / 上限 %.1f)",
                days, director.available(overworld), ForestDirector.cap(overworld)));
    }

    /**
     * Spend the budget NOW on up to burstMax G1 monsters near the given point(s) (or, with null
     * points, near seen players and recognized bases): each one paid for starts evolving and
     * flanks the nearest recognized base. Ends the hoard with a cooldown. Returns how many
     * monsters were paid for.
     */
    public static int spend(ServerLevel overworld, double now, RandomSource random,
            @Nullable List<Vec3> points) {
        ForestDirector director = ForestDirector.get(overworld);
        HoardTable hoard = DesignData.director().hoard;

        // Without explicit points, a raidable recognized base ends the hoard without a burst;
        // the budget stays for the raids.
        if (points == null && DirectorGates.open(overworld, DirectorGates.Gate.RAID)) {
            BaseMemory memory = BaseMemory.get(overworld.m_7654_());
            boolean baseExists = false;
            for (BaseMemory.Base base : memory.bases()) {
                // Here only bases whose first raid has already landed count, the reverse of the
                // tick's first-raid check.
                if (base.stage() == BaseMemory.Stage.RECOGNIZED
                        && !BaseMemory.firstRaidPending(base)) {
                    baseExists = true;
                }
            }
            if (baseExists) {
                director.setMood(ForestDirector.Mood.NORMAL, now, now);
                director.setHoardCooldownUntil(now + hoard.cooldownDays);
                director.note(String.format(Locale.ROOT,
                        "森が貯め終えた(拠点への襲撃は前線から。残りの予算 %.1f)",
                        director.available(overworld)));
                return 0;
            }
        }

        List<Vec3> centers = points != null ? points : centers(overworld);
        // The set drops monsters found again from overlapping centers and keeps the order they
        // were found in, so the seeded shuffle alone decides the order.
        Set<AbstractParasitizedMonster> candidates = new LinkedHashSet<>();
        double search = hoard.burstSearchBlocks;
        for (Vec3 center : centers) {
            for (AbstractParasitizedMonster monster : overworld.m_45976_(
                    AbstractParasitizedMonster.class,
                    new AABB(center.f_82479_ - search, overworld.m_141937_(), center.f_82481_ - search,
                            center.f_82479_ + search, overworld.m_151558_(), center.f_82481_ + search))) {
                if (BaseWatch.canScout(monster)
                        && G1Fate.developedOf(monster) != null
                        && overworld.m_143340_(monster.m_20183_())) {
                    candidates.add(monster);
                }
            }
        }
        List<AbstractParasitizedMonster> pick = new ArrayList<>(candidates);
        // Seeding java.util.Random from the level's source keeps the shuffle tied to that source.
        Collections.shuffle(pick, new Random(random.m_188505_()));

        // One price for the whole burst. Every monster costs the same, taken at the EVOLVE
        // strength when the spend starts.
        double price = ForestDirector.stagePrice(DesignData.director().costEvolve,
                DirectorGates.strength(overworld, DirectorGates.Gate.EVOLVE));
        int spent = 0;
        boolean evolveOpen = DirectorGates.open(overworld, DirectorGates.Gate.EVOLVE);
        for (AbstractParasitizedMonster monster : pick) {
            // With evolution closed nothing is paid, yet the hoard still ends with a cooldown and
            // the budget stays.
            if (!evolveOpen || spent >= hoard.burstMax) {
                break;
            }
            // The first failed payment stops the burst; later candidates are not tried.
            if (!director.tryPay(overworld, price)) {
                break;   // the budget ran out
            }
            monster.fate().beginEvolve();
            monster.fate().markPaid(price);
            // march on the nearest recognized base, if there is one
            BaseMemory.Base flankTo = ForestDirector.nearestRecognized(
                    overworld, monster.m_20185_(), monster.m_20189_());
            if (flankTo != null) {
                // Flank strength is flankShare times the current RAID strength.
                monster.march().beginFlank(flankTo,
                        DesignData.director().base.flankShare
                                * DirectorGates.strength(overworld, DirectorGates.Gate.RAID), random);
            }
            spent++;
        }
        // The cooldown applies even when nothing was paid for.
        director.setMood(ForestDirector.Mood.NORMAL, now, now);
        director.setHoardCooldownUntil(now + hoard.cooldownDays);
        director.note(String.format(Locale.ROOT,
                "森が一気に使った: 一斉に進化 %d(残りの予算 %.1f)", spent, director.available(overworld)));
        return spent;
    }

    /** The points a spend gathers around, given none: players the forest sees + recognized bases. */
    private static List<Vec3> centers(ServerLevel overworld) {
        List<Vec3> out = new ArrayList<>();
        for (ServerPlayer player : overworld.m_6907_()) {
            if (!player.m_5833_() && !player.m_7500_()
                    && ForestVision.sees(overworld, player.m_20183_())) {
                out.add(player.m_20182_());
            }
        }
        for (BaseMemory.Base base : BaseMemory.get(overworld.m_7654_()).bases()) {
            if (base.stage() == BaseMemory.Stage.RECOGNIZED) {
                // Bases get a fixed height of 64. The search box ignores height, so the value does
                // not change which monsters are found.
                out.add(new Vec3(base.centerX(), 64.0, base.centerZ()));
            }
        }
        return out;
    }

}
