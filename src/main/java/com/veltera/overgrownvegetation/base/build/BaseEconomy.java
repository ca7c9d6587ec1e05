package com.veltera.overgrownvegetation.base.build;

import com.veltera.overgrownvegetation.base.road.BaseRoads;
import com.veltera.overgrownvegetation.data.DefenseTable;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.phase.PhaseData;
import com.veltera.overgrownvegetation.port.event.tick.ServerTickEvent;
import com.veltera.overgrownvegetation.spore.SporeDeviceData;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.List;
import java.util.function.LongPredicate;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The allied bases' daily economy. Once a day each standing base is supplied (its level's start
 * supply, growing with the base's age, raised by linked bases and cut by the forest around it) and,
 * while the forest surrounds more than half of it, loses a decline drawn between declineMin and
 * declineMax. A base overrun for fallStreakDays days in a row, or drained to nothing while overrun,
 * falls: its purifier job stops and its devices are emptied chunk by chunk.
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class BaseEconomy {
    /** Share of the surround band that counts as overrun. */
    static final double OVERRUN_RATIO = 0.5;
    /** Days of supply caught up at most after a long absence. */
    private static final int MAX_CATCH_UP_DAYS = 7;

    /** Test hooks: when set, they replace the ledger and spore-device lookups. */
    @Nullable public static volatile LongPredicate ledgerForTests;
    @Nullable public static volatile LongPredicate guardedForTests;

    /** The day number (overworld day time / 24000). */
    public static long today(MinecraftServer server) {
        return Math.floorDiv(server.overworld().getDayTime(), 24000L);
    }

    /**
     * Whether a player is at the base: within presenceMargin blocks of the box around its footprint
     * chunks, in the base's dimension.
     */
    public static boolean present(MinecraftServer server, BaseSite site) {
        ServerLevel level = server.getLevel(site.dimension);
        if (level == null) return false;
        int[] box = footprintBox(site);
        int m = DesignData.defense().basePresenceMargin();
        for (ServerPlayer p : level.players()) {
            int x = p.getBlockX(), z = p.getBlockZ();
            if (x >= (box[0] << 4) - m && x <= (box[2] << 4) + 15 + m
                    && z >= (box[1] << 4) - m && z <= (box[3] << 4) + 15 + m) return true;
        }
        return false;
    }

    /** Chunk box {minX, minZ, maxX, maxZ} of the base's footprint at its current level. */
    private static int[] footprintBox(BaseSite site) {
        List<ChunkPos> chunks = BaseConstruction.chunks(site, site.level());
        int cx = site.center.getX() >> 4, cz = site.center.getZ() >> 4;
        int[] box = {cx, cz, cx, cz};
        for (ChunkPos c : chunks) {
            box[0] = Math.min(box[0], c.x);
            box[1] = Math.min(box[1], c.z);
            box[2] = Math.max(box[2], c.x);
            box[3] = Math.max(box[3], c.z);
        }
        return box;
    }

    /**
     * Share of the chunks around the base that are overgrown. RING takes the band of
     * surroundChunks chunks around the footprint's box; CIRCLE every chunk within surroundChunks of
     * the centre. Chunks a spore device guards are left out when surroundSkipGuarded is set.
     * Bases outside the overworld have no forest around them.
     */
    public static double surroundRatio(MinecraftServer server, BaseSite site) {
        if (!site.dimension.equals(Level.OVERWORLD)) return 0.0;
        ServerLevel level = server.overworld();
        DefenseTable t = DesignData.defense();
        int n = t.baseSurroundChunks();
        LongPredicate ledger = ledgerForTests;
        if (ledger == null) ledger = PhaseData.get(level)::isOvergrownKey;
        LongPredicate guarded = guardedForTests;
        if (guarded == null) {
            guarded = key -> SporeDeviceData.guardsChunkFromLedger(level, ChunkPos.getX(key), ChunkPos.getZ(key));
        }
        boolean skipGuarded = t.baseSurroundSkipGuarded();
        int counted = 0, overgrown = 0;
        if (t.baseSurroundShape() == DefenseTable.SurroundShape.CIRCLE) {
            int cx = site.center.getX() >> 4, cz = site.center.getZ() >> 4;
            for (int dx = -n; dx <= n; dx++) {
                for (int dz = -n; dz <= n; dz++) {
                    if (dx * dx + dz * dz > n * n) continue;
                    long key = ChunkPos.asLong(cx + dx, cz + dz);
                    if (skipGuarded && guarded.test(key)) continue;
                    counted++;
                    if (ledger.test(key)) overgrown++;
                }
            }
        } else {
            LongOpenHashSet foot = new LongOpenHashSet();
            for (ChunkPos c : BaseConstruction.chunks(site, site.level())) foot.add(c.toLong());
            int[] box = footprintBox(site);
            for (int x = box[0] - n; x <= box[2] + n; x++) {
                for (int z = box[1] - n; z <= box[3] + n; z++) {
                    long key = ChunkPos.asLong(x, z);
                    if (foot.contains(key)) continue;
                    if (skipGuarded && guarded.test(key)) continue;
                    counted++;
                    if (ledger.test(key)) overgrown++;
                }
            }
        }
        return counted == 0 ? 0.0 : (double) overgrown / counted;
    }

    /** Whether the forest holds more than half of the base's surroundings. */
    public static boolean overrun(BaseSite site, double ratio) {
        return !site.fallen && ratio > OVERRUN_RATIO;
    }

    /** A base generated already surrounded falls at once, with nothing in stock. */
    public static void fallAtBirth(MinecraftServer server, BaseSites sites, BaseSite site) {
        site.stock = 0;
        site.foundedDay = today(server);
        site.lastDay = site.foundedDay;
        fall(server, sites, site);
    }

    private static void fall(MinecraftServer server, BaseSites sites, BaseSite site) {
        site.fallen = true;
        site.streak = 0;
        BaseChunkJobs.cancel(sites, site, BaseChunkJobs.Job.PURIFY);
        BaseChunkJobs.start(server.getLevel(site.dimension), sites, site, BaseChunkJobs.Job.EMPTY);
        sites.changed();
    }

    /**
     * Pays up to {@code bill} from the stock without going below {@code floor}; returns what was
     * paid.
     */
    public static int spend(BaseSites sites, BaseSite site, int bill, int floor) {
        if (bill <= 0 || site.fallen || site.stock < 0) return 0;
        int spent = Math.max(0, Math.min(bill, site.stock - Math.max(0, floor)));
        if (spent > 0) {
            site.stock -= spent;
            sites.changed();
        }
        return spent;
    }

    /** A fallen base's chunk is given up: every container block in it is emptied. */
    public static void emptyDevices(ServerLevel level, BaseSite site, LevelChunk chunk) {
        for (BlockEntity be : List.copyOf(chunk.getBlockEntities().values())) {
            if (be instanceof Container c && !c.isEmpty()) {
                c.clearContent();
                be.setChanged();
            }
        }
    }

    /** The economy line for the terminal and chat. */
    public static Component describe(MinecraftServer server, BaseSite site) {
        DefenseTable t = DesignData.defense();
        if (site.fallen) {
            return Component.translatable("message.overgrown_vegetation.base.economy_fallen", site.id);
        }
        int cap = t.baseStockCap(site.level());
        return Component.translatable("message.overgrown_vegetation.base.economy",
                Math.max(0, site.stock), cap, Math.round(site.lastRatio * 100.0f),
                site.lastRecovery, site.lastDecline, site.streak, t.baseFallStreakDays(),
                site.lastPresent ? 1 : 0);
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        if (server.getTickCount() % 20 != 0) return;
        BaseSites sites = BaseSites.get(server);
        if (sites.all().isEmpty()) return;
        long today = today(server);
        for (BaseSite site : List.copyOf(sites.all())) {
            if (site.fallen) continue;
            if (site.stock < 0) {
                // A new base starts with its share of the cap and counts its age from today.
                site.stock = (int) Math.round(DesignData.defense().baseStockCap(site.level())
                        * DesignData.defense().baseStartStockFraction());
                site.foundedDay = today;
                site.lastDay = today;
                sites.changed();
                continue;
            }
            if (today <= site.lastDay) continue;
            int days = (int) Math.min(MAX_CATCH_UP_DAYS, today - site.lastDay);
            settle(server, sites, site, today, days);
        }
    }

    /** One daily settlement covering {@code days} days. */
    static void settle(MinecraftServer server, BaseSites sites, BaseSite site, long today, int days) {
        DefenseTable t = DesignData.defense();
        double ratio = surroundRatio(server, site);
        boolean present = present(server, site);
        int cap = t.baseStockCap(site.level());
        double age = Math.max(0, today - site.foundedDay);
        double bonus = BaseRoads.bonus(server, site);
        int recovery = (int) Math.round(t.baseSupplyStart(site.level()) * (1.0 + t.baseSupplyGrowthPerDay() * age)
                * (1.0 + bonus) * (1.0 - ratio) * days);
        int decline = 0;
        boolean over = overrun(site, ratio);
        if (over) {
            java.util.Random r = new java.util.Random(site.seed ^ today * 0x9E3779B97F4A7C15L);
            int span = t.baseDeclineMax() - t.baseDeclineMin();
            decline = (t.baseDeclineMin() + (span > 0 ? r.nextInt(span + 1) : 0)) * days;
            site.streak += days;
        } else {
            site.streak = 0;
        }
        site.stock = Math.max(0, Math.min(cap, site.stock + recovery - decline));
        site.lastRecovery = recovery;
        site.lastDecline = decline;
        site.lastRatio = (float) ratio;
        site.lastPresent = present;
        site.lastDay = today;
        sites.changed();
        if (over && (site.streak >= t.baseFallStreakDays() || site.stock <= 0)) {
            fall(server, sites, site);
        }
        if (!present) BaseGarrison.replenishAway(server, sites, site);
    }

    private BaseEconomy() {
    }
}
