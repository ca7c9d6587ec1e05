/*
 * Wires the event schedule into the server. Each server tick reads the difficulty, the
 * experimental override and the dormancy check, then advances the persisted WorldEventSchedule
 * with the current table and a live Env, and pushes a WorldEventPayload to players. Players in the
 * overworld get the current event; everyone else gets NONE, and login or a dimension change
 * resends it. The /ov event commands mutate the same schedule, then call m_77762_ and sendAll in
 * that order, so clients see the change without waiting for the periodic resend.
 */
package com.veltera.overgrownvegetation.worldevent;

import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.difficulty.DifficultySetting;
import com.veltera.overgrownvegetation.difficulty.ExperimentalFeatures;
import com.veltera.overgrownvegetation.difficulty.WorldDifficultyData;
import com.veltera.overgrownvegetation.network.WorldEventPayload;
import com.veltera.overgrownvegetation.phase.PhaseData;
import com.veltera.overgrownvegetation.port.event.tick.ServerTickEvent;
import com.veltera.overgrownvegetation.port.network.PacketDistributor;
import com.veltera.overgrownvegetation.spore.field.PrevailingWind;
import com.veltera.overgrownvegetation.spore.field.WindWeatherData;

import java.util.Arrays;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * 世界イベント層の結線。毎tickの進行、クライアントへの同期、管理コマンド群。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class WorldEvents {

    /**
     * Ticks between unconditional resends, which is every 5 seconds at 20 ticks per second, so
     * clients are refreshed even when nothing changed.
     */
    static final int SEND_EVERY = 100;

    private WorldEvents() {
    }

    public static long seed(MinecraftServer server) {
        // XOR with a fixed nonzero constant keeps the event seed tied to the wind seed, yet never
        // equal to it.
        return WindWeatherData.windSeed(server) ^ 0x57E7E7E5L;
    }

    /** スケジューラが読む環境(フェーズ・雨・霧)。 */
    public static WorldEventSchedule.Env env(ServerLevel overworld) {
        MinecraftServer server = overworld.m_7654_();
        // A fresh Env is made per call; phase and rain are read live on every query.
        return new WorldEventSchedule.Env() {
            private PrevailingWind.Weather weather;

            @Override
            public int phase() {
                return PhaseData.get(overworld).getPhase();
            }

            @Override
            public boolean raining() {
                return overworld.m_46471_();
            }

            @Override
            public double fog(long dayTime) {
                // Weather is fetched once per Env and reused for later fog queries, so all fog
                // samples taken through one Env share it.
                if (weather == null) {
                    weather = WindWeatherData.get(server).weather();
                }
                return PrevailingWind.fogLevel(WindWeatherData.windSeed(server), dayTime, weather, null);
            }
        };
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        ServerLevel overworld = server.m_129783_();
        WorldEventData data = WorldEventData.get(server);
        WorldEventSchedule sch = data.schedule();
        // Frequency is copied from the difficulty setting on every tick before step runs, so a
        // setting change takes effect on the next tick.
        sch.frequency = WorldDifficultyData.of(server, DifficultySetting.EVENT_FREQUENCY);

        // 休眠中は進めない(実験機能が有効なら休眠を見ずに進める)
        boolean due = (ExperimentalFeatures.enabled(server, ExperimentalFeatures.Feature.WORLD_EVENTS)
                || !sch.dormant(overworld.m_46468_(), PhaseData.get(overworld).getPhase()))
                && sch.step(overworld.m_46468_(), seed(server), DesignData.worldEvents(), env(overworld));
        // Marked on every tick, including dormant ticks where step is never called because the &&
        // short-circuits.
        data.m_77762_();
        // Sends on ticks where step returned true, plus every SEND_EVERY ticks; e.g. at tick count
        // 300 a resend happens even if nothing was due.
        if (due || server.m_129921_() % SEND_EVERY == 0) {
            sendAll(server);
        }
    }

    /** 進行中のイベント。 */
    @Nullable
    public static WorldEventKind active(MinecraftServer server) {
        // Null when no event runs; the persisted schedule is read on each call.
        return WorldEventData.get(server).schedule().active();
    }

    /** 潮だまり中の主世界では、ポンプの性能に倍率がかかる。 */
    public static double pumpMultiplier(@Nullable Level level) {
        // Returns 1.0 for null or non-server levels, for any dimension other than the overworld,
        // and for every event except LEY_TIDE; e.g. with the default table, an overworld pump
        // during LEY_TIDE gets 1.25.
        return level instanceof ServerLevel lvl && lvl.m_46472_() == Level.f_46428_
                && active(lvl.m_7654_()) == WorldEventKind.LEY_TIDE
                ? DesignData.worldEvents().leyTidePumpMultiplier : 1.0;
    }

    /** 合図を素通りして今すぐイベントを始める。 */
    public static void startNow(MinecraftServer server, WorldEventKind kind, double progress) {
        // The length comes from the current table's spec for the kind.
        startNow(server, kind, progress, DesignData.worldEvents().spec(kind).length());
    }

    /** 長さ(tick)も指定して始める形。 */
    public static void startNow(MinecraftServer server, WorldEventKind kind, double progress, int length) {
        WorldEventData data = WorldEventData.get(server);
        // Starts at the overworld's current day time, with no omen or waiting state; the data is
        // then saved and broadcast at once.
        data.schedule().forceStart(kind, server.m_129783_().m_46468_(), progress, length);
        data.m_77762_();
        sendAll(server);
    }

    public static WorldEventPayload payload(MinecraftServer server) {
        WorldEventSchedule sch = WorldEventData.get(server).schedule();
        WorldEventKind kind = sch.active();
        if (kind == null) {
            return WorldEventPayload.NONE;
        }
        // The kind is sent as its enum ordinal in one byte, so reordering WorldEventKind changes
        // the number sent for each kind; the current day time is sent along with start and end.
        return new WorldEventPayload((byte) kind.ordinal(), sch.activeStart(), sch.activeEnd(),
                server.m_129783_().m_46468_());
    }

    static void sendAll(MinecraftServer server) {
        // Returns before building a payload when the player list reports zero.
        if (server.m_6846_().m_11309_() == 0) {
            return;
        }
        // Built once and shared by every overworld player in this pass.
        WorldEventPayload p = payload(server);
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            // 主世界にいない人へはNONEを送る
            PacketDistributor.sendToPlayer(player,
                    player.m_9236_().m_46472_() == Level.f_46428_ ? p : WorldEventPayload.NONE);
        }
    }

    /**
     * Called on login and on every dimension change, so leaving the overworld replaces the
     * client's event with NONE and returning restores it.
     */
    static void sendTo(ServerPlayer player) {
        // 主世界以外はNONEの1パケットで終わる
        PacketDistributor.sendToPlayer(player,
                player.m_9236_().m_46472_() == Level.f_46428_
                        ? payload(player.m_20194_()) : WorldEventPayload.NONE);
    }

    @SubscribeEvent
    public static void onLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            sendTo(player);
        }
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            sendTo(player);
        }
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        String[] names = Arrays.stream(WorldEventKind.values())
                .map(k -> k.id).toArray(String[]::new);
        // The event branch needs permission level 2. A bare /ov event runs status, and start takes
        // a kind id with an optional progress in 0..1 that defaults to 0.
        event.getDispatcher().register(Commands.m_82127_("ov")
                .then(Commands.m_82127_("event").requires(s -> s.m_6761_(2))
                        .executes(WorldEvents::status)
                        .then(Commands.m_82127_("status").executes(WorldEvents::status))
                        .then(Commands.m_82127_("start")
                                .then(Commands.m_82129_("name", StringArgumentType.word())
                                        .suggests((ctx, b) -> SharedSuggestionProvider.m_82967_(names, b))
                                        .executes(ctx -> start(ctx, 0.0))
                                        .then(Commands.m_82129_("progress",
                                                        DoubleArgumentType.doubleArg(0, 1))
                                                .executes(ctx -> start(ctx,
                                                        DoubleArgumentType.getDouble(ctx, "progress"))))))
                        .then(Commands.m_82127_("stop").executes(WorldEvents::stop))
                        .then(Commands.m_82127_("next").executes(WorldEvents::next))));
    }

    private static int start(CommandContext<CommandSourceStack> ctx, double progress) {
        String name = StringArgumentType.getString(ctx, "name");
        // Unknown ids return 0 with an error message that lists every valid id.
        WorldEventKind kind = WorldEventKind.byId(name);
        if (kind == null) {
            ctx.getSource().m_81352_(Component.m_237113_("知らないイベント: " + name
                    + "(" + String.join(" / ",
                    Arrays.stream(WorldEventKind.values()).map(k -> k.id).toList()) + ")"));
            return 0;
        }
        startNow(ctx.getSource().m_81377_(), kind, progress);
        // The length is read again from the table for the message; 10500 ticks shows as 8.8
        // minutes, via division by 1200 (20 ticks per second times 60).
        long length = DesignData.worldEvents().spec(kind).length();
        ctx.getSource().m_288197_(() -> Component.m_237113_(java.lang.String.format(
                "%s(%s)を起こした: 進み %.2f から、長さ %d tick(実時間 %.1f 分)。"
                        + "フェーズ・時刻・霧・雨は見ない。終わっても次のくじの日は変えない",
                kind.jaName, kind.id, progress, length, length / 1200.0)), true);
        return 1;
    }

    private static int stop(CommandContext<CommandSourceStack> ctx) {
        MinecraftServer server = ctx.getSource().m_81377_();
        WorldEventData data = WorldEventData.get(server);
        WorldEventSchedule sch = data.schedule();
        // Captured before stop runs, so the reply names the event that was in progress.
        WorldEventKind prev = sch.kind();
        sch.stop(server.m_129783_().m_46468_(), seed(server), DesignData.worldEvents());
        data.m_77762_();
        sendAll(server);
        ctx.getSource().m_288197_(() -> Component.m_237113_(
                (prev != null ? prev.jaName + " を止めた" : "何も起きていない") + "。次のくじは "
                        + sch.nextDueDay() + " 日目"), true);
        return 1;
    }

    /** 待ちを飛ばして今すぐくじを引く。 */
    private static int next(CommandContext<CommandSourceStack> ctx) {
        MinecraftServer server = ctx.getSource().m_81377_();
        ServerLevel overworld = server.m_129783_();
        WorldEventData data = WorldEventData.get(server);
        WorldEventSchedule sch = data.schedule();
        // Skips the remaining wait and draws at once; null means no kind was eligible, and the
        // reply says so.
        WorldEventKind drawn = sch.drawNow(overworld.m_46468_(), seed(server),
                DesignData.worldEvents(), env(overworld));
        data.m_77762_();
        sendAll(server);
        ctx.getSource().m_288197_(() -> Component.m_237113_(drawn == null
                ? "起きてよいイベントが無い(フェーズを見る)。明日もう一度引く"
                : "くじを引いた: " + drawn.jaName + "(" + drawn.id + ")。" + describe(sch, overworld.m_46468_())),
                true);
        return 1;
    }

    private static int status(CommandContext<CommandSourceStack> ctx) {
        MinecraftServer server = ctx.getSource().m_81377_();
        ServerLevel overworld = server.m_129783_();
        long now = overworld.m_46468_();
        WorldEventSchedule sch = WorldEventData.get(server).schedule();
        // Day, clock and raw day time all come from the same now, so they agree within one
        // message.
        String msg = java.lang.String.format("今は %d 日目 %s(dayTime %d)。フェーズ F%d%n%s",
                WorldEventSchedule.day(now), clock(now), now,
                PhaseData.get(overworld).getPhase(), describe(sch, now));
        ctx.getSource().m_288197_(() -> Component.m_237113_(msg), false);
        return 1;
    }

    static String describe(WorldEventSchedule sch, long now) {
        // The omen line appears only when the schedule lists omens. It shows progress while an
        // omen runs, the start day and clock when a start is set, and otherwise nothing after the
        // names. Long.MIN_VALUE marks an unset start here and in describeLottery.
        String omen = sch.omens().isEmpty() ? ""
                : "\nフェーズの合図: " + java.lang.String.join(" → ",
                        sch.omens().stream().map(o -> o.jaName).toList())
                        + (sch.omenActive() ? java.lang.String.format("(起きている: 進み %.2f)", sch.progress(now))
                        : (sch.omenStart() != Long.MIN_VALUE
                        ? "(" + WorldEventSchedule.day(sch.omenStart()) + " 日目 "
                        + clock(sch.omenStart()) + " から)" : ""));
        return describeLottery(sch, now) + omen;
    }

    static String describeLottery(WorldEventSchedule sch, long now) {
        return switch (sch.state()) {
            // Days left are nextDueDay minus today; e.g. due day 12 on day 9 prints 3.
            case IDLE -> "休み。次のくじは " + sch.nextDueDay() + " 日目(あと "
                    + (sch.nextDueDay() - WorldEventSchedule.day(now)) + " 日)";
            // Once start is set, ticks left are start minus now, shown with the carry count and
            // the give-up day.
            case WAITING -> sch.start() == Long.MIN_VALUE
                    // 開始時刻がまだ決まっていない
                    ? sch.kind().jaName + " を待っている(霞・霧の朝か夕。" + sch.giveUpDay() + " 日目を過ぎたら引き直す)"
                    : java.lang.String.format("%s を待っている: %d 日目 %s に始まり %s まで"
                            + "(あと %d tick。持ち越し %d 回。%d 日目を過ぎたら引き直す)",
                    sch.kind().jaName, WorldEventSchedule.day(sch.start()),
                    clock(sch.start()), clock(sch.end()), sch.start() - now, sch.carry(), sch.giveUpDay());
            // Ticks left are end minus now; forced starts get an extra marker appended.
            case ACTIVE -> java.lang.String.format("%s が起きている: 進み %.2f(%s〜%s、あと %d tick)%s",
                    sch.kind().jaName, sch.progress(now),
                    clock(sch.start()), clock(sch.end()), sch.end() - now, sch.forced() ? "・確かめ用" : "");
        };
    }

    /** 24000 tickの dayTime を時刻表記に(dayTime 0 が 6:00)。 */
    static String clock(long dayTime) {
        // Adding 6000 before wrapping makes 18000 print 0:00 and 12500 print 18:30; minutes are
        // truncated, so t = 1999 gives 1:59.
        long t = Math.floorMod(dayTime + 6000, 24000L);
        return java.lang.String.format("%d:%02d", t / 1000, (t % 1000) * 60 / 1000);
    }
}
