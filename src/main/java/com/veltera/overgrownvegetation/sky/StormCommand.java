/*
 * Registers the /ov storm command tree and answers its three forms by reading the cloud simulation
 * through CloudSky and CloudField, always with partial tick 1f. The find methods turn the source
 * position into field coordinates, ask CloudSky for storms in a square around it, map each storm
 * back to world coordinates with the time-dependent offset, keep those within RANGE and sort them
 * by distance. list reports up to five of them, tp picks the nearest and searches for a viewing
 * spot with clear, and here reports values at the current position. Each command reads game time
 * and coverage afresh, so nothing is kept between calls.
 */
package com.veltera.overgrownvegetation.sky;

import com.mojang.brigadier.context.CommandContext;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * {@code /ov storm} — 近くの入道雲を見つけて覗きに行く。
 *
 * <ul>
 *   <li>{@code /ov storm} — 近くの入道雲の方角・距離・雲頂・育ち具合を報告する。</li>
 *   <li>{@code /ov storm tp} — 一番近い入道雲の塔と向き合う位置へ、高さ 520 で送る。
 *   サバイバルなら落下低速を付ける。</li>
 *   <li>{@code /ov storm here} — この場所の雲と天気の見立てを報告する。</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class StormCommand {

    /**
     * The class holds only static members and is never instantiated.
     */
    private StormCommand() {
    }

    /** 捜索範囲。これより遠い雲は見つからない扱いにする。 */
    static final double RANGE = 8000.0;

    /** テレポート先の高さ。 */
    static final double VIEW_Y = 520.0;

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // The requires check sits on the storm node, so the tp and here children are unreachable
        // without it as well.
        event.getDispatcher().register(Commands.m_82127_("ov")
                .then(Commands.m_82127_("storm")
                        .requires(s -> s.m_6761_(2))
                        .executes(StormCommand::list)
                        .then(Commands.m_82127_("tp").executes(StormCommand::tp))
                        .then(Commands.m_82127_("here").executes(StormCommand::here))));
    }

    /** 見つけた入道雲。ワールド座標と距離つき。 */
    private record Found(CloudField.Storm storm, double x, double z, double dist) {
    }

    /** 範囲内の kind 0 の雲を近い順に。 */
    private static List<Found> find(ServerLevel level, Vec3 player) {
        // Only kind 0 storms are kept, so list and tp choose their targets from these alone.
        return find(level, player, false);
    }

    /** {@code includeAll} が真なら kind を問わずすべて含める。 */
    private static List<Found> find(ServerLevel level, Vec3 player,
                                    boolean includeAll) {
        // The search box is a square of half-width RANGE around the player in field space, and the
        // hypot check below trims it to a circle; a storm in a box corner, about 11314 away (8000
        // times root 2), is dropped.
        long t = level.m_46467_();
        float coverage = CloudSky.coverage(level, 1f);
        double cx = CloudField.fieldX(player.f_82479_, t, 1f);
        double cz = CloudField.fieldZ(player.f_82481_, t, 1f);

        List<Found> found = new ArrayList<>();
        for (CloudField.Storm storm : CloudSky.storms(level, coverage,
                cx - RANGE, cz - RANGE, cx + RANGE, cz + RANGE)) {
            if (!includeAll && storm.kind() != 0) {
                continue;
            }
            /* world座標に直して距離を取る。 */
            double wx = storm.x() + CloudField.offsetX(t);
            // Storm x and z are in field space, and adding the offset for time t gives world
            // coordinates comparable with the player position.
            double wz = storm.z() + CloudField.offsetZ(t);
            double dist = Math.hypot(wx - player.f_82479_, wz - player.f_82481_);
            if (dist <= RANGE) {
                found.add(new Found(storm, wx, wz, dist));
            }
        }
        // Ascending order makes index 0 the nearest storm; List.sort is stable, so ties keep the
        // order CloudSky returned.
        found.sort(Comparator.comparingDouble(Found::dist));
        return found;
    }

    /**
     * The command result is the number of storms found, not the number shown, and it is 0 when
     * none are in range.
     */
    private static int list(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerLevel level = src.m_81372_();
        Vec3 player = src.m_81371_();
        List<Found> found = find(level, player);

        float coverage = CloudSky.coverage(level, 1f);
        float storms = CloudSky.stormChance(coverage);
        // On an empty list the failure message carries the range and a reason, followed by a hint
        // line.
        if (found.isEmpty()) {
            src.m_81352_(Component.m_237110_(
                            "commands.overgrown_vegetation.storm.none", (int) RANGE)
                    .m_130946_(" ").m_7220_(reason(level, coverage, storms)));
            src.m_81352_(Component.m_237115_(
                    "commands.overgrown_vegetation.storm.hint"));
            return 0;
        }

        src.m_288197_(() -> Component.m_237110_(
                        "commands.overgrown_vegetation.storm.header",
                        found.size(), String.format("%.2f", coverage),
                        String.format("%.2f", storms), CloudSky.style()), false);
        // At most five entries are printed; with 12 storms found, the header still says 12, five
        // lines appear and the command returns 12.
        int shown = Math.min(5, found.size());
        for (int i = 0; i < shown; i++) {
            // Maturity is shown as a rounded percentage, so 0.734 prints as 73.
            Found f = found.get(i);
            /* 方角は 16 方位で示す。 */
            MutableComponent line = Component.m_237110_(
                    "commands.overgrown_vegetation.storm.entry", i + 1,
                    Component.m_237115_("commands.overgrown_vegetation.storm.dir."
                            + direction(f.x - player.f_82479_, f.z - player.f_82481_)),
                    Math.round(f.dist), f.storm.topY(),
                    Math.round(f.storm.maturity() * 100),
                    Math.round(f.x), Math.round(f.z));
            if (f.storm.giant()) {
                line.m_7220_(Component.m_237115_(
                        "commands.overgrown_vegetation.storm.giant"));
            }
            src.m_288197_(() -> line, false);
        }

        /* クリックで /ov storm tp を実行できる案内。 */
        src.m_288197_(() -> Component.m_237115_(
                        "commands.overgrown_vegetation.storm.tp_hint")
                .m_130938_(st -> st.m_131140_(ChatFormatting.AQUA).m_131162_(true)
                        .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                                "/ov storm tp"))
                        .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_,
                                Component.m_237113_("/ov storm tp")))),
                false);
        return found.size();
    }

    /** この場所の雲と天気の見立てを報告する。 */
    private static int here(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerLevel level = src.m_81372_();
        Vec3 p = src.m_81371_();

        // floor and tower are null when there is nothing at this column, otherwise two-element
        // arrays printed as a lower-to-upper y range.
        int[] floor = CloudSky.floorAt(level, p.f_82479_, p.f_82481_, 1f);
        int[] tower = CloudSky.stormSpan(level, p.f_82479_, p.f_82481_, 1f);
        CloudField.Storm s = CloudSky.stormAt(level, p.f_82479_, p.f_82481_, 1f, true);

        String report = String.format(
                "雲の量 %.2f / 雲の床 %s / 積乱雲の塊 %s / 塊の中 %s / 積乱雲の下 %s / 雲の中 %s%s",
                CloudSky.coverage(level, 1f),
                floor == null ? "なし" : "y " + floor[0] + "〜" + floor[1],
                tower == null ? "なし" : "y " + tower[0] + "〜" + tower[1],
                CloudSky.insideStorm(level, p.f_82479_, p.f_82480_, p.f_82481_, 1f) ? "はい" : "いいえ",
                CloudSky.underStorm(level, p.f_82479_, p.f_82480_, p.f_82481_, 1f) ? "はい" : "いいえ",
                CloudSky.insideCloud(level, p.f_82479_, p.f_82480_, p.f_82481_, 1f) ? "はい" : "いいえ",
                s == null ? "" : String.format(" / 真上の雲: 天辺 y %d・育ち %d%%%s%s",
                        s.topY(), Math.round(s.maturity() * 100),
                        s.giant() ? "・巨大" : "",
                        s.congestus() ? "・入道雲" : ""));
        src.m_288197_(() -> Component.m_237113_(report), false);

        /* 天気側の見立て。 */
        src.m_288197_(() -> Component.m_237113_(CloudWeather.describe(level)), false);
        // here always reports and always returns 1, even when every value is empty.
        return 1;
    }

    /** 入道雲が見つからなかった理由を言う。 */
    private static Component reason(ServerLevel level, float coverage, float storms) {
        // The checks run in order: storms disabled in the current shape settings, then zero chance
        // at this coverage, and only otherwise bad luck within range.
        if (CloudShape.current().storms() <= 0f) {
            return Component.m_237115_("commands.overgrown_vegetation.storm.reason.off");
        }
        if (storms <= 0f) {
            return Component.m_237110_("commands.overgrown_vegetation.storm.reason.clear",
                    String.format("%.2f", coverage));
        }
        /* 湧く確率はあるが、範囲内に出るかは運次第。 */
        return Component.m_237110_("commands.overgrown_vegetation.storm.reason.luck",
                String.format("%.2f", storms));
    }

    private static int tp(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerLevel level = src.m_81372_();
        Vec3 player = src.m_81371_();
        List<Found> found = find(level, player);

        if (found.isEmpty()) {
            float coverage = CloudSky.coverage(level, 1f);
            src.m_81352_(Component.m_237110_(
                            "commands.overgrown_vegetation.storm.none", (int) RANGE)
                    .m_130946_(" ").m_7220_(reason(level, coverage, CloudSky.stormChance(coverage))));
            return 0;
        }
        // The target is the nearest kind 0 storm, but the occlusion checks below use storms of
        // every kind.
        Found target = found.get(0);

        /* 塔から reach + 800〜1200 離れた、ほかの雲に埋もれない場所を、
         * プレイヤー側の方角から左右交互に広げて探す。 */
        List<Found> all = find(level, player, true);
        long t = level.m_46467_();
        // base is the angle from the target toward the player, so the first candidate spot lies on
        // the player's side of the tower.
        double base = Math.atan2(player.f_82481_ - target.z, player.f_82479_ - target.x);
        double[] spot = null;
        // lead starts at reach plus 1000 and is replaced by the actual distance once a clear spot
        // is found.
        double lead = target.storm.reach() + 1000.0;       /* フォールバック */
        outer:
        for (double dist = 800; dist <= 1200; dist += 200) {
            for (int i = 0; i < 16; i++) {
                // Integer division gives the offsets 0, -1, +1, -2, +2 … +7, -8 in steps of pi/8,
                // so i=0 is base itself, i=1 is base minus pi/8 and i=15 is the point directly
                // opposite base, covering all 16 directions.
                double a = base + (i % 2 == 0 ? 1 : -1) * ((i + 1) / 2) * Math.PI / 8.0;
                double d = target.storm.reach() + dist;
                double cx = target.x + Math.cos(a) * d;
                double cz = target.z + Math.sin(a) * d;
                if (clear(all, target, cx, cz, t)) {
                    spot = new double[]{cx, cz};
                    lead = d;
                    break outer;
                }
            }
        }
        if (spot == null) {
            // If no candidate passes, the spot falls back to reach plus 1000 straight along base.
            spot = new double[]{target.x + Math.cos(base) * lead, target.z + Math.sin(base) * lead};
        }
        double ox = spot[0];
        double oz = spot[1];

        /* 顔は塔へ向け、見上げる角は塔の中ほど (300 と雲頂の中間) を 0.6 倍に抑えて狙う。 */
        float yaw = (float) Math.toDegrees(Math.atan2(-(target.x - ox), target.z - oz));
        // For example, topY 900 puts the aim height at 600, 80 above VIEW_Y; with lead 1500, atan2
        // gives about 3.05 degrees, which becomes about -1.83 after negation and the 0.6 factor,
        // and the teleport call below clamps the result to plus or minus 60.
        float pitch = (float) -Math.toDegrees(Math.atan2((target.storm.topY() + 300) * 0.5 - VIEW_Y, lead)) * 0.6f;

        // This entity check comes after the spot search, so a source without an entity still runs
        // the search before failing with 0.
        if (src.m_81373_() == null) {
            src.m_81352_(Component.m_237115_(
                    "commands.overgrown_vegetation.storm.need_entity"));
            return 0;
        }
        src.m_81373_().m_264318_(level, ox, VIEW_Y, oz,
                Set.of(),
                yaw, Mth.m_14036_(pitch, -60f, 60f));

        /* サバイバルのプレイヤーには 1200 tick (60 秒) の落下低速を付ける。 */
        boolean slow = false;
        if (src.m_81373_() instanceof ServerPlayer sp
                && !sp.m_7500_() && !sp.m_5833_()) {
            // Amplifier 0 is the lowest level, and 1200 ticks is the 60 seconds named above.
            sp.m_7292_(new MobEffectInstance(MobEffects.f_19591_, 1200, 0));
            slow = true;
        }

        // slow and lead are reassigned above, so they are copied into finals that the message
        // supplier can capture.
        final boolean applied = slow;
        final double landDist = lead;
        src.m_288197_(() -> {
            MutableComponent done = Component.m_237110_(
                    "commands.overgrown_vegetation.storm.teleported",
                    Math.round(landDist), target.storm.topY(),
                    Math.round(ox), Math.round(VIEW_Y), Math.round(oz));
            if (applied) {
                done.m_7220_(Component.m_237115_(
                        "commands.overgrown_vegetation.storm.slow_fall"));
            }
            return done;
        }, false);
        return 1;
    }

    /**
     * 着地点 (cx, cz) の高さ VIEW_Y のまわりと、そこから塔へ向かう視線が
     * 近くの雲に埋もれていないか。
     */
    private static boolean clear(List<Found> all, Found target, double cx, double cz, long t) {
        double offX = CloudField.offsetX(t);
        double offZ = CloudField.offsetZ(t);
        // vy is the same aim height that tp uses for pitch, halfway between 300 and the tower top.
        double vy = (target.storm.topY() + 300) * 0.5;
        List<CloudField.Storm> sx = new ArrayList<>();
        for (Found f : all) {
            sx.add(f.storm);
        }
        /* style 2 以上の塔では、着地点の雲の地形が VIEW_Y に迫っていれば使わない。 */
        if (target.storm.style() >= 2
                && VIEW_Y < 300.0f + CloudField.landscape(cx - offX, cz - offZ, sx, 1f) + 30.0) {
            return false;
        }
        /* 着地点のまわり 16 方向 (半径 80 / 160 を交互) を 3 つの高さで調べる。 */
        for (int i = 0; i < 16; i++) {
            double a = i * Math.PI / 8.0;
            double r = i % 2 == 0 ? 80.0 : 160.0;
            for (int dy = -60; dy <= 60; dy += 60) {
                double px = cx + Math.cos(a) * r;
                double pz = cz + Math.sin(a) * r;
                for (Found f : all) {
                    // The square of half-width reach plus 40 is a cheap prefilter that skips
                    // storms too far away before the puff test runs.
                    double dom = f.storm.reach() + 40.0;
                    if (Math.abs(px - f.x) > dom || Math.abs(pz - f.z) > dom) {
                        continue;
                    }
                    // Sample points go back into field space by subtracting the offset; y is
                    // passed unchanged.
                    if (CloudField.inside(CloudField.puffs(f.storm), px - offX, VIEW_Y + dy, pz - offZ)) {
                        return false;
                    }
                }
            }
        }
        /* 塔の中ほどへ向かう視線を 31 点で調べる。 */
        for (int i = 0; i <= 30; i++) {
            // With u from 0 to 0.7, sample 30 sits 70 percent of the way to the tower centre and
            // at 70 percent of the height change toward vy.
            double u = i / 30.0 * 0.7;                     /* 塔の手前まで見る */
            double px = Mth.m_14139_(u, cx, target.x);
            double py = Mth.m_14139_(u, VIEW_Y, vy);
            double pz = Mth.m_14139_(u, cz, target.z);
            // all includes the target itself, so its own puffs can also block the line of sight.
            for (Found f : all) {
                double dom = f.storm.reach() + 40.0;
                if (Math.abs(px - f.x) > dom || Math.abs(pz - f.z) > dom) {
                    continue;
                }
                if (CloudField.inside(CloudField.puffs(f.storm), px - offX, py, pz - offZ)) {
                    return false;
                }
            }
        }
        // The result is true only when no ring or line-of-sight sample fell inside any storm's
        // puffs.
        return true;
    }

    /** 向きを 16 方位に。 */
    private static String direction(double dx, double dz) {
        /* 北は -z なので -dz を北に取る。 */
        double deg = Math.toDegrees(Math.atan2(dx, -dz));
        // The names run clockwise from north in 22.5-degree steps.
        String[] dirs = {"n", "nne", "ne", "ene", "e", "ese", "se", "sse",
                "s", "ssw", "sw", "wsw", "w", "wnw", "nw", "nnw"};
        // atan2 keeps deg within plus or minus 180, so slot ranges from -8 to 8 and floorMod maps
        // both ends to "s"; dx -1 with dz 0 gives -90 degrees, slot -4, index 12, "w".
        int slot = (int) Math.round(deg / 22.5);
        return dirs[Math.floorMod(slot, 16)];
    }
}
