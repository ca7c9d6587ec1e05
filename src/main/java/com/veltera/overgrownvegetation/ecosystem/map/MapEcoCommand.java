/*
 * Adds the /ov perf eco map operator command, requiring permission level 2 at the perf node. The
 * bare command prints ledger totals, a 3×3 grid of cells around the caller and a detail line for
 * the caller's own cell. The infect, sync and reset subcommands pass the caller's cell to
 * MapEcology, MapSync and MapLedger, all acting on the server's overworld level. Each handler
 * returns a count or 1 as the command result.
 */
package com.veltera.overgrownvegetation.ecosystem.map;

import com.mojang.brigadier.arguments.IntegerArgumentType;

import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * {@code /ov perf eco map} — 地図の上の生態系の台帳と周りの升を見る。
 * infect / sync / reset も同じ下に置く。どれも権限 2 が要る。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class MapEcoCommand {

    private MapEcoCommand() {
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // The limits cap infect at 500 for size and 86400 for seconds; values outside them are
        // rejected before the handler runs.
        event.getDispatcher().register(Commands.m_82127_("ov")
                .then(Commands.m_82127_("perf").requires(src -> src.m_6761_(2))
                        .then(Commands.m_82127_("eco")
                                .then(Commands.m_82127_("map")
                                        .executes(c -> show(c.getSource()))
                                        .then(Commands.m_82127_("infect")
                                                .then(Commands.m_82129_("size",
                                                        IntegerArgumentType.integer(1, 500))
                                                        .then(Commands.m_82129_("seconds",
                                                                IntegerArgumentType.integer(1, 86400))
                                                                .executes(c -> infect(c.getSource(),
                                                                        IntegerArgumentType.getInteger(c, "size"),
                                                                        IntegerArgumentType.getInteger(c, "seconds"))))))
                                        .then(Commands.m_82127_("sync")
                                                .executes(c -> sync(c.getSource())))
                                        .then(Commands.m_82127_("reset")
                                                .executes(c -> reset(c.getSource())))))));
    }

    private static long here(CommandSourceStack src) {
        Vec3 p = src.m_81371_();
        // Floors before shifting, so negative positions map correctly: x = -0.5 gives block -1 and
        // chunk -1.
        return MapEcology.cellOf((int) Math.floor(p.f_82479_) >> 4, (int) Math.floor(p.f_82481_) >> 4);
    }

    private static int show(CommandSourceStack src) {
        ServerLevel level = src.m_81377_().m_129783_();
        long center = here(src);
        MapLedger ledger = MapLedger.get(src.m_81377_());
        say(src, String.format(Locale.ROOT,
                "地図の上の生態系: %s・台帳の升 %d・胞子の場へ渡した升 %d・これまでの感染 地図 %d・実物 %d・照らし合わせで消した %d・過繁茂にした升 %d",
                MapEcology.active(level) ? "動いている" : "止まっている",
                ledger.size(), MapEcology.publishedCells(),
                ledger.infectedMap(), ledger.infectedReal(),
                MapSync.reconciled, ledger.overgrownCells()));
        // 3×3 の升(森 = 過繁茂 / (n) = 生き物の少ない升 / 健康/満員 感染%)。
        int ccx = ChunkPos.m_45592_(center), ccz = ChunkPos.m_45602_(center);
        // Rows step along z from -1 to +1, so the top line of output is the north side of the
        // grid.
        for (int dz = -1; dz <= 1; dz++) {
            StringBuilder row = new StringBuilder();
            for (int dx = -1; dx <= 1; dx++) {
                long id = ChunkPos.m_45589_(ccx + dx, ccz + dz);
                var v = MapEcology.view(level, id);
                // Brackets mark the caller's own cell; every other cell is padded with spaces to
                // keep the columns aligned.
                row.append(dx == 0 && dz == 0 ? "[" : " ")
                        .append(cell(v))
                        .append(dx == 0 && dz == 0 ? "]" : " ");
            }
            say(src, row.toString());
        }
        MapEcology.CellView v = MapEcology.view(level, center);
        say(src, String.format(Locale.ROOT,
                "今いる升 (%d, %d): 満員 %d(動物 %d・村人 %d)・健康 %.1f・感染 %.2f(%.0f%%)・発芽のしきい値 ×%.2f・%s%s・バイオーム %s",
                ccx, ccz, v.full(), v.animals(), v.villagers(),
                v.healthy(), v.infected(), v.ratio() * 100.0, v.germMul(),
                v.barren() ? "生き物の少ない升(胞子だけ)" : "生き物のいる升",
                v.overgrown() ? "・過繁茂" : "",
                MapCapacity.biomeAt(level, center, MapEcology.shift())
                        .m_203543_().map(k -> k.m_135782_().toString()).orElse("?")));
        return 1;
    }

    /**
     * Returns a fixed-width label of about six characters. Example: healthy 3, full 8, ratio 0.25
     * gives " 3/8   25%".
     */
    private static String cell(MapEcology.CellView v) {
        if (v.overgrown()) {
            return "  森  ";
        }
        if (v.barren()) {
            return String.format(Locale.ROOT, " (%2d) ", v.full());
        }
        return String.format(Locale.ROOT, "%2.0f/%-2d%3.0f%%",
                v.healthy(), v.full(), v.ratio() * 100.0);
    }

    private static int infect(CommandSourceStack src, int size, int seconds) {
        ServerLevel level = src.m_81377_().m_129783_();
        // Seconds become game ticks at 20 per second, so 30 seconds is passed on as 600.
        MapEcology.InfectResult r = MapEcology.infect(level, here(src), size, seconds * 20L);
        StringBuilder types = new StringBuilder();
        for (var e : r.byType().entrySet()) {
            types.append(' ').append(MapCapacity.id(e.getKey())).append('×').append(e.getValue());
        }
        say(src, String.format(Locale.ROOT,
                "%d 体 × %d 秒: 感染 %d(%s )・稼ぎ %.0f%s",
                size, seconds, r.infected(), types, r.income(),
                r.becameOvergrown() ? "・過繁茂になった" : ""));
        // The infected count becomes the command result, so 0 infections reports as unsuccessful.
        return r.infected();
    }

    private static int sync(CommandSourceStack src) {
        // Reconciles around the caller's cell, with 1000 passed as the limit.
        int n = MapSync.reconcile(src.m_81377_().m_129783_(), here(src), 1000);
        say(src, "実物を " + n + " 体消した(部隊に連れて行かれた)");
        return n;
    }

    private static int reset(CommandSourceStack src) {
        MapLedger.get(src.m_81377_()).reset();
        // Clears the MapEcology caches along with the ledger, so no cached view outlives the
        // emptied ledger.
        MapEcology.clearCachesForTests();
        say(src, "地図の上の生態系の台帳を空にした");
        return 1;
    }

    private static void say(CommandSourceStack src, String line) {
        // The false flag keeps the feedback to the caller and does not echo it to other operators.
        src.m_288197_(() -> Component.m_237113_(line), false);
    }
}
