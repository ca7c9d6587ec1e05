/*
 * Builds an overworld weather snapshot from the stored wind and weather data and sends it to every
 * player every SEND_EVERY ticks, and to one player on login and on dimension change. Players
 * outside the overworld get WeatherPayload.NONE. Lightning bolts newly spawned in the overworld go
 * to strike, which releases spores only over overgrown chunks and notifies players within
 * STRIKE_RANGE. The developer commands write static override fields (forcedPre and forcedAfter
 * here, the forced values on PrevailingWind) that compute reads; clearForced resets all of them,
 * and it also runs on server stop.
 */
package com.veltera.overgrownvegetation.sky;

import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.veltera.overgrownvegetation.network.CloudStrikePayload;
import com.veltera.overgrownvegetation.network.ForestLightningPayload;
import com.veltera.overgrownvegetation.network.WeatherPayload;
import com.veltera.overgrownvegetation.perf.ChunkEdgeGuard;
import com.veltera.overgrownvegetation.phase.PhaseData;
import com.veltera.overgrownvegetation.port.event.tick.ServerTickEvent;
import com.veltera.overgrownvegetation.port.network.PacketDistributor;
import com.veltera.overgrownvegetation.spore.field.PrevailingWind;
import com.veltera.overgrownvegetation.spore.field.SporeFieldServer;
import com.veltera.overgrownvegetation.spore.field.WindWeatherData;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * オーバーワールドの天気ペイロードを作ってプレイヤーへ送り、植生相への落雷を胞子へ渡す。
 * 開発者用の /ov weather と /ov strike もここで登録する。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class WorldWeather {

    /** 送り直す間隔(tick) */
    static final int SEND_EVERY = 100;

    /** 雷が鳴り止んでから「雷雨の後」が1→0へ下がりきるまでの長さ(tick)。5分 */
    public static final int STORM_AFTER_TICKS = 6_000;

    /** 雷鳴の開始がここまで迫ると preStorm を0→1へ滑らかに上げる(tick) */
    public static final int PRE_STORM_TICKS = 1_200;

    /** 植生相への落雷で出す胞子の量と持ち上げ(forestPower 倍) */
    public static final double STRIKE_EMIT = 0.5;
    public static final double STRIKE_LIFT = 0.5;

    /** 森の落雷を知らせる距離 */
    static final double STRIKE_RANGE = 256.0;

    /** 雷鳴の始まりが近いほど1へ近づく前触れ。雷鳴中は1、強制された嵐は数えない */
    static float preStorm(Level level, long day, boolean thundering) {
        // Thunder already sounding counts as the full warning, before the schedule is even
        // consulted.
        if (thundering) return 1;
        if (!CloudWeather.scheduleActive(level)) return 0;
        CloudWeather.Rain forced = CloudWeather.forcedStorm();
        float best = 0;
        // Checks both the rain covering the current time and the next scheduled rain, because the
        // coming thunder may belong to either.
        for (CloudWeather.Rain r : new CloudWeather.Rain[] {
                CloudWeather.rainAt(day), CloudWeather.nextRain(day)}) {
            // Skips a missing rain, the forced storm (compared by identity), and any rain whose
            // thunder window is empty.
            if (r == null || r == forced || r.thunderTo() <= r.thunderFrom()) continue;
            // Thunder that has already started is handled by the thundering flag, so only future
            // onsets count.
            if (r.thunderFrom() <= day) continue;
            long d = r.thunderFrom() - day;
            if (d >= PRE_STORM_TICKS) continue;
            // Applies a smoothstep to the linear ramp. For example, d = 600 gives t = 0.5 and a
            // result of 0.5, while d = 300 gives t = 0.75 and a result of 0.84375.
            float t = 1 - d / (float) PRE_STORM_TICKS;
            // The larger warning of the two candidates wins.
            best = Math.max(best, t * t * (3 - 2 * t));
        }
        return best;
    }

    private WorldWeather() {}

    /** ワールドの現在の天気ペイロード(同期とコマンドの両方がこれを使う) */
    public static WeatherPayload compute(ServerLevel level) {
        MinecraftServer server = level.m_7654_();
        WindWeatherData data = WindWeatherData.get(server);
        PrevailingWind.Weather weather = data.weather();
        long seed = WindWeatherData.windSeed(server);
        long day = level.m_46468_();
        // Fills the shared SAMPLE in place, so the calm and gale values below, and what status
        // reads afterwards, come from this most recent call.
        PrevailingWind.sample(seed, day, weather, SAMPLE);
        // A one-element output array that fogLevel fills with the fog kind, which is sent as
        // kind[0].
        int[] kind = new int[1];
        double fog = PrevailingWind.fogLevel(seed, day, weather, kind);
        boolean thundering = weather.raining() && weather.thundering();

        // 雷が鳴り止んでから STORM_AFTER_TICKS の間、雷雨の後を1→0へ下げる
        double stormAfter = 0;
        long end = data.lastThunderEnd();
        // Long.MIN_VALUE means no thunder end has been recorded. Example: end = 1000 and day =
        // 4000 give 1 - 3000/6000 = 0.5. Once 6000 ticks have passed, the value stays 0.
        if (!thundering && end != Long.MIN_VALUE && day >= end && day - end < STORM_AFTER_TICKS) {
            stormAfter = 1.0 - (day - end) / (double) STORM_AFTER_TICKS;
        }

        // Storm strength is non-zero only while it is actually thundering.
        float storm = thundering ? (float) PrevailingWind.stormScale : 0;

        // 霧が晴れるまでの残り tick を先読みする
        int fogFor = 0;
        if (fog > 0) {
            // Probes the fog in steps of 100 ticks, up to 8100 ticks ahead. If the fog never
            // clears in that span, fogFor stays 0. A null kind is passed because only the level
            // matters here.
            for (int t = SEND_EVERY; t <= 4000 + SEND_EVERY * 40; t += SEND_EVERY) {
                if (PrevailingWind.fogLevel(seed, day + t, weather, null) <= 0) { fogFor = t; break; }
            }
        }
        // 凪の間は時刻 14000 までを残りとする
        double calm = SAMPLE.calm;
        // Applies only to natural calm. A forced calm leaves the remaining count to the fog probe.
        if (calm > 0 && PrevailingWind.forcedCalm < 0) {
            long tod = Math.floorMod(day, 24_000L);
            // Folds 23000 to 23999 into negative values so that a calm starting just before the
            // day wrap counts through to 14000. For example, 23500 becomes -500, giving 14500
            // ticks left. Times after 14000 clamp to 0.
            if (tod >= 23_000) tod -= 24_000;
            fogFor = Math.max(fogFor, (int) Math.max(0, 14_000 - tod));
        }
        // A non-negative forced value overrides the computed warning, and likewise for the
        // after-storm value below.
        float pre = forcedPre >= 0 ? (float) forcedPre : preStorm(level, day, thundering);
        if (forcedAfter >= 0) stormAfter = forcedAfter;
        return new WeatherPayload((float) fog, (byte) kind[0], (float) SAMPLE.calm, (float) SAMPLE.gale,
                (float) stormAfter, storm, pre, fogFor, day);
    }

    /** 開発者コマンドで強制した前触れ/雷雨の後。負なら強制なし */
    static volatile double forcedPre = -1, forcedAfter = -1;

    /** 全員へ直送する。オーバーワールド以外には空の天気を送る */
    static void sendAll(MinecraftServer server) {
        // With nobody online, it returns without computing anything.
        if (server.m_6846_().m_11309_() == 0) return;
        // Computed once, always against the overworld, whatever dimension each player is in.
        WeatherPayload p = compute(server.m_129783_());
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            PacketDistributor.sendToPlayer(player,
                    player.m_9236_().m_46472_() == Level.f_46428_ ? p : WeatherPayload.NONE);
        }
    }

    /** 一人へ直送する(接続時・ディメンション移動時) */
    static void sendTo(ServerPlayer player) {
        // Computes only for a player currently in the overworld.
        PacketDistributor.sendToPlayer(player,
                player.m_9236_().m_46472_() == Level.f_46428_
                        ? compute(player.m_20194_().m_129783_())
                        : WeatherPayload.NONE);
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // Runs on one tick out of every SEND_EVERY.
        if (server.m_129921_() % SEND_EVERY != 0) return;
        if (server.m_6846_().m_11309_() == 0) return;

        WeatherPayload p = compute(server.m_129783_());

        // オーバーワールド以外のプレイヤーへは空の天気を送る
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            PacketDistributor.sendToPlayer(player,
                    player.m_9236_().m_46472_() == Level.f_46428_ ? p : WeatherPayload.NONE);
        }
    }

    @SubscribeEvent
    public static void onLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        // Only server-side players are sent a payload.
        if (event.getEntity() instanceof ServerPlayer p) sendTo(p);
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) sendTo(p);
    }

    /** オーバーワールドに新しく出現した落雷を捉え、strike へ渡す */
    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        // Bolts reloaded from saved chunks are ignored so that they do not trigger a second spore
        // burst.
        if (event.loadedFromDisk()) return;
        if (!(event.getEntity() instanceof LightningBolt bolt)) return;
        if (!(event.getLevel() instanceof ServerLevel level)
                || level.m_46472_() != Level.f_46428_) return;
        // Uses the bolt's block position as the impact point.
        strike(level, bolt.m_20183_());
    }

    /** 落雷地点が植生相なら胞子を出し、近くのプレイヤーへ森の落雷を知らせる。植生相でなければ false */
    public static boolean strike(ServerLevel level, BlockPos struck) {
        float power = forestPower(level, struck);
        // Outside overgrown chunks, no spores are released and no packet is sent.
        if (power <= 0) return false;
        // Both amounts scale linearly with power. At power 1, emit is 0.5 and lift is 0.5.
        double emit = STRIKE_EMIT * power;
        double lift = STRIKE_LIFT * power;
        SporeFieldServer.lightningBurst(struck, emit, lift);

        // This is the height of the tallest non-leaf motion-blocking block in the struck column,
        // and it is carried in the payload.
        int topY = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                struck.m_123341_(), struck.m_123343_());
        ForestLightningPayload strikePayload = new ForestLightningPayload(struck, topY, power);
        // Compares squared distances to avoid a square root. 256 squared is 65536.
        double rangeSq = STRIKE_RANGE * STRIKE_RANGE;
        for (ServerPlayer neighbor : level.m_6907_()) {
            // Distance is measured to the centre of the struck block's column, at the block's own
            // height.
            if (neighbor.m_20275_(struck.m_123341_() + 0.5, struck.m_123342_(), struck.m_123343_() + 0.5)
                    <= rangeSq) {
                PacketDistributor.sendToPlayer(neighbor, strikePayload);
            }
        }
        return true;
    }

    /** 着弾点のチャンクが植生相なら1、そうでなければ0 */
    static float forestPower(ServerLevel level, BlockPos struck) {
        // Power is all-or-nothing, so strike never sees a fractional value.
        return PhaseData.get(level).isOvergrownChunk(new ChunkPos(struck)) ? 1f : 0f;
    }

    /** 開発者コマンド。強制した天気は clear かサーバー停止で消える */
    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // Both subtrees require permission level 2. Each weather option with no argument forces 1,
        // and the level argument is limited to 0 through 1. Bare "weather" shows status, and bare
        // "strike" behaves like "strike ground".
        event.getDispatcher().register(
                Commands.m_82127_("ov")
                .then(Commands.m_82127_("weather")
                .requires(s -> s.m_6761_(2))
                .executes(WorldWeather::status)
                .then(Commands.m_82127_("fog")
                        .executes(c -> force(c, "fog", 1))
                        .then(Commands.m_82129_("level", DoubleArgumentType.doubleArg(0, 1))
                                .executes(c -> force(c, "fog", DoubleArgumentType.getDouble(c, "level")))))
                .then(Commands.m_82127_("calm")
                        .executes(c -> force(c, "calm", 1))
                        .then(Commands.m_82129_("level", DoubleArgumentType.doubleArg(0, 1))
                                .executes(c -> force(c, "calm", DoubleArgumentType.getDouble(c, "level")))))
                .then(Commands.m_82127_("gale")
                        .executes(c -> force(c, "gale", 1))
                        .then(Commands.m_82129_("level", DoubleArgumentType.doubleArg(0, 1))
                                .executes(c -> force(c, "gale", DoubleArgumentType.getDouble(c, "level")))))
                .then(Commands.m_82127_("pre")
                        .executes(c -> force(c, "pre", 1))
                        .then(Commands.m_82129_("level", DoubleArgumentType.doubleArg(0, 1))
                                .executes(c -> force(c, "pre", DoubleArgumentType.getDouble(c, "level")))))
                .then(Commands.m_82127_("after")
                        .executes(c -> force(c, "after", 1))
                        .then(Commands.m_82129_("level", DoubleArgumentType.doubleArg(0, 1))
                                .executes(c -> force(c, "after", DoubleArgumentType.getDouble(c, "level")))))
                .then(Commands.m_82127_("clear").executes(WorldWeather::clear)))
                .then(Commands.m_82127_("strike")
                .requires(s -> s.m_6761_(2))
                .executes(c -> strike(c, false))
                .then(Commands.m_82127_("forest")
                        .executes(c -> strike(c, true)))
                .then(Commands.m_82127_("ground")
                        .executes(c -> strike(c, false)))
                .then(Commands.m_82127_("here")
                        .executes(WorldWeather::strikeHere))));
    }

    private static int force(CommandContext<CommandSourceStack> ctx, String what, double v) {
        // "gale" has no case of its own and reaches the default branch.
        switch (what) {
            case "fog" -> PrevailingWind.forcedFog = v;
            case "calm" -> PrevailingWind.forcedCalm = v;
            case "pre" -> forcedPre = v;
            case "after" -> forcedAfter = v;
            default -> PrevailingWind.forcedGale = v;
        }
        // Resends at once so the forced value shows up without waiting for the next periodic send.
        sendAll(ctx.getSource().m_81377_());
        // The true flag also broadcasts the change to other operators.
        ctx.getSource().m_288197_(() -> Component.m_237113_(
                "天気を強制: " + what + " = " + String.format("%.2f", v)
                        + "(/ov weather clear で戻す。再起動で消える)"), true);
        return 1;
    }

    private static int strike(CommandContext<CommandSourceStack> ctx, boolean forest)
            throws CommandSyntaxException {
        // Requires a player as the command source, hence the throws clause.
        String msg = StormLightning.debugStrike(ctx.getSource().m_81375_(), forest);
        ctx.getSource().m_288197_(() -> Component.m_237113_(msg), false);
        return 1;
    }

    /** 見ている水平方向へ 150 ブロック先に、見た目だけの落雷をこのプレイヤーへ送る */
    private static int strikeHere(CommandContext<CommandSourceStack> ctx)
            throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().m_81375_();
        ServerLevel level = player.m_284548_();

        Vec3 aim = player.m_20154_();
        // The horizontal length is floored at 0.001, so looking straight up or down cannot divide
        // by zero.
        double horizontal = Math.max(0.001,
                Math.sqrt(aim.f_82479_ * aim.f_82479_ + aim.f_82481_ * aim.f_82481_));
        // Normalises the horizontal aim to a 150-block step. For example, aim x = 0.3 and z = 0.4
        // give a horizontal length of 0.5 and an offset of (90, 120).
        double x = player.m_20185_() + aim.f_82479_ / horizontal * 150.0;
        double z = player.m_20189_() + aim.f_82481_ / horizontal * 150.0;
        // Converts to the block column by flooring, so negative coordinates round down.
        int blockX = Mth.m_14107_(x);
        int blockZ = Mth.m_14107_(z);

        // 読み込まれていないチャンクの高さは調べない
        boolean loaded = ChunkEdgeGuard.hasChunk(level, blockX >> 4, blockZ >> 4);
        // Integer.MIN_VALUE marks an unloaded column, and the payload carries it unchanged.
        int hitY = loaded ? level.m_6924_(Heightmap.Types.MOTION_BLOCKING, blockX, blockZ) : Integer.MIN_VALUE;
        int groundY = loaded ? level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, blockX, blockZ)
                : Integer.MIN_VALUE;

        // Sent only to the issuing player, with no entity spawned, so strike and its spores never
        // run.
        PacketDistributor.sendToPlayer(player,
                new CloudStrikePayload(0L, x, z, hitY, groundY, 300, 1.0F, level.f_46441_.m_188505_()));

        ctx.getSource().m_288197_(() -> Component.m_237113_(String.format(
                "落雷(見た目だけ・森): (%d, %d) 当たった高さ %s・地面 %s",
                blockX, blockZ,
                loaded ? String.valueOf(hitY) : "読み込まれていない",
                loaded ? String.valueOf(groundY) : "-")), false);
        return 1;
    }

    private static int clear(CommandContext<CommandSourceStack> ctx) {
        // Clears the overrides first so that sendAll computes the scheduled weather.
        clearForced();
        sendAll(ctx.getSource().m_81377_());
        ctx.getSource().m_288197_(() -> Component.m_237113_("天気の強制を消した(予定どおりに戻る)"), true);
        return 1;
    }

    /** 現在の天気、7日ぶんの日の種類、進行中の強制を表示する */
    private static int status(CommandContext<CommandSourceStack> ctx) {
        MinecraftServer server = ctx.getSource().m_81377_();
        ServerLevel level = server.m_129783_();
        WeatherPayload p = compute(level);
        PrevailingWind.Weather weather = WindWeatherData.get(server).weather();
        long seed = WindWeatherData.windSeed(server);
        // The day index is game time divided by 24000, using floorDiv so that negative times round
        // down.
        long startDay = Math.floorDiv(level.m_46468_(), 24_000L);
        StringBuilder days = new StringBuilder();
        for (long d = startDay; d < startDay + 7; d++) {
            // A strong day takes precedence over a calm one, and "-" marks neither.
            days.append(d == startDay ? "今日" : "+" + (d - startDay)).append(':')
                    .append(PrevailingWind.isStrongDay(seed, d, weather) ? "強風"
                            : PrevailingWind.isCalmDay(seed, d, weather) ? "凪" : "-").append(' ');
        }
        StringBuilder forced = new StringBuilder();
        // Each non-negative value counts as an active override, matching the -1 reset in
        // clearForced.
        if (PrevailingWind.forcedFog >= 0) forced.append(" 濃霧");
        if (PrevailingWind.forcedCalm >= 0) forced.append(" 凪");
        if (PrevailingWind.forcedGale >= 0) forced.append(" 強風");
        if (forcedPre >= 0) forced.append(" 前触れ");
        if (forcedAfter >= 0) forced.append(" 雷雨の後");
        // A fog kind of 1 is shown as after-rain fog, and any other value as morning fog.
        ctx.getSource().m_288197_(() -> Component.m_237113_(String.format(
                "今の天気: 濃霧 %.2f(%s)・凪 %.2f・強風 %.2f・雷雨 %.2f・雷雨の前触れ %.2f・雷雨の後 %.2f・残り %d tick%n"
                        + "地上の風 %.2f・上空の風 %.2f%n%s%n日の種類(雨の印は今のもの): %s%s",
                p.fog(), p.fogKind() == 1 ? "雨上がり" : "朝方", p.calm(), p.gale(), p.thunder(),
                p.preStorm(), p.stormAfter(), p.ticksLeft(),
                SAMPLE.ground(), SAMPLE.strength, StormLightning.describe(), days,
                forced.isEmpty() ? "" : "\n強制中:" + forced)), false);
        return 1;
    }

    /** 天気の強制をすべて解除する */
    public static void clearForced() {
        PrevailingWind.forcedFog = -1;
        PrevailingWind.forcedCalm = -1;
        PrevailingWind.forcedGale = -1;
        // A chained assignment sets both local overrides to -1.
        forcedPre = forcedAfter = -1;
    }

    /** サーバー停止時に強制を捨てる */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // The overrides are static and outlive a single server within the same process, so they
        // are reset here.
        clearForced();
    }

    /**
     * A single scratch sample that every compute call overwrites.
     */
    private static final PrevailingWind.Sample SAMPLE = new PrevailingWind.Sample();
}
