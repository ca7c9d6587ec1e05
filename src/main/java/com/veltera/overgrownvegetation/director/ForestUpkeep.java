package com.veltera.overgrownvegetation.director;

import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.entity.AbstractParasitizedMonster;
import com.veltera.overgrownvegetation.entity.DevelopedParasitized;
import com.veltera.overgrownvegetation.front.FrontDirector;
import com.veltera.overgrownvegetation.horde.VirtualHordes;
import com.veltera.overgrownvegetation.phase.MobClassTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

/**
 * The upkeep of the forest's army: every fielded unit's price, split by whether it stands in the
 * forest or outside, turned into a per-second cost by the upkeep table:
 *
 * <pre>   perSecond = upkeepPerSecond(priceInForest, priceOutside)</pre>
 *
 * <p>The split is recomputed from the registered feeds (loaded mobs, virtual hordes, and any
 * added with {@link #addFeed}) at most once every {@link #SAMPLE_TICKS} game ticks.
 */
public final class ForestUpkeep {
    private ForestUpkeep() {
    }

    // --- test seams ---
    @Nullable
    private static Double overridePerSecond;

    /** How many game ticks a sample stays fresh. */
    public static final int SAMPLE_TICKS = 100;

    /** Where the fielded units stood at the last sample: summed prices in and outside the forest,
     *  and how many units were counted. */
    private static double priceIn;
    private static double priceOut;
    private static int heads;

    /** Game time the sample above was taken; MIN_VALUE means none yet. */
    private static long sampledAt = Long.MIN_VALUE;

    /** True while a test has pinned the sample (see {@link #setSampleForTests}). */
    private static boolean frozen;

    /** Pin the per-second upkeep for tests, or clear with null. */
    public static void setForTests(@Nullable Double perSecond) {
        overridePerSecond = perSecond;
    }

    /** Pin the sample (priceIn, priceOut) for tests; a null inForestSum clears the pin, a null
     *  outsideSum counts as 0. */
    public static void setSampleForTests(@Nullable Double inForestSum, @Nullable Double outsideSum) {
        frozen = inForestSum != null;
        priceIn = inForestSum != null ? inForestSum : 0.0;
        priceOut = outsideSum != null ? outsideSum : 0.0;
        // A pinned sample reports zero heads.
        heads = 0;
        if (!frozen) {
            invalidate();
        }
    }

    /** Drop the cached sample so the next read recomputes. */
    public static void invalidate() {
        sampledAt = Long.MIN_VALUE;
    }

    /** Upkeep per second right now (override, or the sampled split at the upkeep table's rates). */
    public static double perSecond(ServerLevel overworld) {
        Double o = overridePerSecond;
        // The override applies only when no sample is pinned.
        if (o != null && !frozen) {
            return o;
        }
        refresh(overworld);
        return ForestEconomy.table().upkeepPerSecond(priceIn, priceOut);
    }

    /** {@link #perSecond} per in-world day, for the human-facing breakdown. */
    public static double perDay(ServerLevel overworld) {
        // 1200 seconds per day, which is 24000 ticks at 20 ticks per second. For example, 0.05 per
        // second gives 60 per day.
        return perSecond(overworld) * 1200.0;
    }

    public static int heads(ServerLevel overworld) {
        refresh(overworld);
        return heads;
    }

    public static double priceInForest(ServerLevel overworld) {
        refresh(overworld);
        return priceIn;
    }

    public static double priceOutside(ServerLevel overworld) {
        refresh(overworld);
        return priceOut;
    }

    /** One unit's upkeep per second, in or outside the forest. */
    public static double unitPerSecond(double fieldedPrice, boolean inForest) {
        return ForestEconomy.table().upkeepPerSecond(inForest ? fieldedPrice : 0.0, inForest ? 0.0 : fieldedPrice);
    }

    /** Fold one unit into the current sums; prices of zero or less are ignored. */
    public static void noteFielded(double fieldedPrice, boolean inForest) {
        // Units priced zero or below are ignored and add no head. The next refresh overwrites
        // these sums.
        if (fieldedPrice <= 0.0) {
            return;
        }
        if (inForest) {
            priceIn += fieldedPrice;
        } else {
            priceOut += fieldedPrice;
        }
        heads++;
    }

    // --- sample recompute ---

    /** Re-walk the feeds when the cache has aged out (or time ran backwards), measured in the
     *  server's overworld time. */
    private static void refresh(ServerLevel overworld) {
        if (frozen) {
            return;
        }
        ServerLevel world = overworld.m_7654_() != null ? overworld.m_7654_().m_129783_() : overworld;
        long now = world.m_46467_();
        long gap = now - sampledAt;
        // A negative gap, meaning time went backwards, forces a recompute. For example, a sample
        // taken at 1000 stays fresh up to 1099 and is recomputed at 1100.
        if (sampledAt != Long.MIN_VALUE && gap < SAMPLE_TICKS && gap >= 0) {
            return;
        }
        // The time is stamped before the feeds run, so a feed that reads these values inside
        // sample gets the old sums rather than a recursive refresh.
        sampledAt = now;
        // These arrays are holders the lambda can change: index 0 is in the forest, 1 is outside.
        // The fields change only after every feed has run.
        double[] newIn = new double[2];
        int[] newHeads = new int[1];
        Sink sink = (price, inForest) -> {
            // Like noteFielded, the sink drops non-positive prices and counts no head for them.
            if (price <= 0.0) {
                return;
            }
            newIn[inForest ? 0 : 1] += price;
            newHeads[0]++;
        };
        // copy under the lock so addFeed may run meanwhile
        List<Feed> feeds;
        synchronized (ForestUpkeep.class) {
            // Feeds run on the copy, outside the lock.
            feeds = new ArrayList<>(FEEDS);
        }
        for (Feed feed : feeds) {
            feed.sample(world, sink);
        }
        priceIn = newIn[0];
        priceOut = newIn[1];
        heads = newHeads[0];
    }

    public interface Sink {
        void add(double fieldedPrice, boolean inForest);
    }

    /** A source of fielded units, reported into a {@link Sink}. */
    @FunctionalInterface
    public interface Feed {
        void sample(ServerLevel overworld, Sink sink);
    }

    /** Register another feed; adding the same feed twice has no effect. */
    public static synchronized void addFeed(Feed feed) {
        // Duplicates are judged by equals.
        if (!FEEDS.contains(feed)) {
            FEEDS.add(feed);
        }
    }

    /**
     * The static block below needs this initializer first, and textual order guarantees that.
     */
    private static final List<Feed> FEEDS = new ArrayList<>();

    static {
        FEEDS.add(ForestUpkeep::sampleLoaded);
        FEEDS.add(ForestUpkeep::sampleVirtualHordes);
    }

    /* ------------------------------ the feeds ------------------------------ */

    /** Feed: every living loaded mob in the overworld, except front outposts and watchers. */
    static void sampleLoaded(ServerLevel overworld, Sink sink) {
        if (overworld.m_46472_() != Level.f_46428_) {
            return;
        }
        for (Entity entity : overworld.m_8583_()) {
            // Dead mobs are skipped, and so are mobs tagged in persistent data as front outposts
            // or watchers.
            if (!(entity instanceof Mob mob) || !mob.m_6084_()
                    || mob.getPersistentData().m_128441_("ov_front_outpost")
                    || mob.getPersistentData().m_128441_("ov_front_watcher")) {
                continue;
            }
            double price = unitPrice(mob);
            if (price <= 0.0) {
                continue;   // critters cost nothing
            }
            sink.add(price, ForestEconomy.inForest(overworld, mob.m_20185_(), mob.m_20189_()));
        }
    }

    /** Does {@code type} belong to the army at all? Anything classed, except critters. */
    public static boolean army(EntityType<?> type) {
        MobClassTable.Entry entry = DesignData.mobClass().get(type);
        return entry != null && entry.lineage() != MobClassTable.Lineage.CRITTER;
    }

    /** The price a unit of {@code type} is fielded at. With {@code isLargeHorde} it is the large
     *  raid's stage-zero cost times the price factor; otherwise the spawn cost for army types and
     *  0 for the rest. */
    public static double unitPrice(EntityType<?> type, boolean isLargeHorde) {
        if (isLargeHorde) {
            // A large-horde unit's price ignores its type.
            return DesignData.director().largeRaid.costStageZero * ForestEconomy.priceFactor();
        }
        return army(type) ? ForestDirector.spawnCost(type) : 0.0;
    }

    /** What one loaded entity is worth fielded; parasitized monsters that have not developed
     *  are priced like large-horde units. */
    public static double unitPrice(Entity entity) {
        // An undeveloped parasitized monster gets the large-horde price whatever its type.
        boolean isLargeHorde = entity instanceof AbstractParasitizedMonster
                && !(entity instanceof DevelopedParasitized);
        return unitPrice(entity.m_6095_(), isLargeHorde);
    }

    /** Feed: the virtual horde swarms, priced per entity type and multiplied by their counts. */
    static void sampleVirtualHordes(ServerLevel overworld, Sink sink) {
        if (overworld.m_46472_() != Level.f_46428_ || overworld.m_7654_() == null) {
            return;
        }
        // one price lookup per entity type per sample
        Map<ResourceLocation, Double> prices = new HashMap<>();
        for (VirtualHordes.Swarm swarm : VirtualHordes.get(overworld.m_7654_()).swarms()) {
            boolean inForest = ForestEconomy.inForest(overworld, swarm.x(), swarm.z());
            for (Map.Entry<ResourceLocation, Integer> entry : swarm.counts().entrySet()) {
                double price = prices.computeIfAbsent(entry.getKey(), id -> {
                    EntityType<?> type = BuiltInRegistries.f_256780_.m_7745_(id);
                    return unitPrice(type, FrontDirector.isG1(type));
                });
                // One add carries price times count, so a whole entry counts as a single head. For
                // example, 3 units at price 4 add 12 and one head.
                if (price > 0.0 && entry.getValue() > 0) {
                    sink.add(price * entry.getValue(), inForest);
                }
            }
        }
    }

    public static String describe(ServerLevel overworld) {
        double perSecond = perSecond(overworld);
        return String.format(Locale.ROOT,
                "維持費: %d 体(値段の合計 森の中 %.0f・外 %.0f)→ 毎秒 %.2f(1 日 %.0f)",
                heads(overworld), priceIn, priceOut, perSecond, perSecond * 1200.0);
    }

}
