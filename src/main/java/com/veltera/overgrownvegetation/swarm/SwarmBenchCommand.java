/*
 * Benchmarks server tick cost under a large ground horde: the command picks loaded, dry ground 48
 * to 96 blocks from the calling player, spawns BENCH-origin swarms there through SwarmSpawner, and
 * stores a single static Session. The server-tick handler then skips WARMUP_TICKS ticks and adds
 * one tick-time sample per tick until MEASURE_TICKS samples exist. finish then logs and messages
 * the report and discards the BENCH mobs found in all levels. While no session is open, onJoin
 * queues any BENCH mob that joins a level into STRAYS, and the next server tick discards it; level
 * unload and server stop clear this shared state.
 */
package com.veltera.overgrownvegetation.swarm;

import com.veltera.overgrownvegetation.port.attachment.OvAttach;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.registry.ModAttachments;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import com.veltera.overgrownvegetation.port.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * 群れ(G4)の性能計測コマンド。
 *
 * <ul>
 *   <li>{@code /ov bench horde <count>} — プレイヤーの {@value #MIN_DISTANCE}〜
 *       {@value #MAX_DISTANCE} ブロック先の地面に swarm.json の地上編成から
 *       計 count 体を {@link SwarmSpawner} で湧かせ、MSPT を測る</li>
 * </ul>
 *
 * <p>湧かせてから {@value #WARMUP_TICKS} tick おいて {@value #MEASURE_TICKS} tick 測り、
 * 終わったら BENCH 所属の Mob を片付ける。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SwarmBenchCommand {
    /** 計測幅(tick) */
    static final int MEASURE_TICKS = 400;
    /** 計測開始までの助走(tick) */
    static final int WARMUP_TICKS = 20;

    /**
     * Spawn ring around the player; pickCenter draws a uniform distance in this range at a random
     * angle.
     */
    private static final double MIN_DISTANCE = 48.0;
    private static final double MAX_DISTANCE = 96.0;
    /**
     * Upper bound of the count argument, which also sets the largest attempt cap of the spawn
     * loop: 1000 * 2 + 8 = 2008.
     */
    private static final int MAX_COUNT = 1000;
    /** 中心候補を探す試行回数 */
    private static final int CENTER_TRIES = 16;
    /** 50 ms(ここを超えた tick は重いと見なす) */
    private static final long TICK_BUDGET_NANOS = 50_000_000L;

    /** 計測中のセッション。null なら待機 */
    @Nullable private static Session session;

    /** 計測外に入ってきた BENCH Mob(次の tick で片付ける) */
    private static final List<Mob> STRAYS = new ArrayList<>();

    /**
     * State of one run, created by horde and read by the tick handler; spawning, warmup and the
     * sample totals change as ticks pass, and the final fields only feed the report.
     */
    private static final class Session {
        final ResourceKey<Level> dimension;
        final UUID player;
        final String playerName;
        final int requested;
        final long baselineNanos;
        /** true の間(湧かせ中)は計測しない */
        boolean spawning = true;
        /** 実際に湧いた数 */
        int spawned;
        /**
         * Number of swarms that SwarmSpawner reported as spawned.
         */
        int swarms;
        /**
         * Ticks still to skip before sampling, counted down once per server tick after spawning
         * ends.
         */
        int warmup = WARMUP_TICKS;
        int samples;
        /**
         * Sum of sampled tick times in nanoseconds, divided by samples in finish; e.g.
         * 8,000,000,000 over 400 samples gives 20.00 ms.
         */
        long sumNanos;
        long worstNanos;
        /**
         * Samples above TICK_BUDGET_NANOS.
         */
        int overBudget;

        Session(ResourceKey<Level> dimension, ServerPlayer player, int requested, long baselineNanos) {
            this.dimension = dimension;
            this.player = player.getUUID();
            // The name is kept for the report and the UUID for finding the player again in finish,
            // since the player may have left by then.
            this.playerName = player.getGameProfile().getName();
            this.requested = requested;
            this.baselineNanos = baselineNanos;
        }
    }

    private SwarmBenchCommand() {}

    @SubscribeEvent
    public static void onRegisterCommands(final RegisterCommandsEvent event) {
        // Only gamemaster-level sources see bench, and Brigadier rejects counts outside 1 to
        // MAX_COUNT before horde runs.
        event.getDispatcher().register(Commands.literal("ov")
                .then(Commands.literal("bench")
                        .requires(stack -> stack.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .then(Commands.literal("horde")
                                .then(Commands.argument("count", IntegerArgumentType.integer(1, MAX_COUNT))
                                        .executes(SwarmBenchCommand::horde)))));
    }

    /**
     * Returns the number of mobs actually spawned as the command result, or 0 on each refusal, and
     * leaves session set only when at least one mob was spawned.
     */
    private static int horde(final CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        if (!(source.getEntity() instanceof ServerPlayer player)) {
            source.sendFailure(Component.literal("プレイヤーから実行してください(群れの標的にします)"));
            return 0;
        }
        MinecraftServer server = source.getServer();
        if (session != null) {
            // The quoted maximum is WARMUP_TICKS + MEASURE_TICKS = 420 ticks, which is 21 seconds
            // at 20 ticks per second.
            source.sendFailure(Component.literal("計測中です。終わるまで(最長 21 秒)待ってください"));
            return 0;
        }
        // Leftover BENCH mobs would add to the new run's load and be swept by its finish, so a run
        // only starts once no live one remains.
        int stale = countBenchMobs(server);
        if (stale > 0) {
            source.sendFailure(Component.literal("計測用(BENCH)の Mob がまだ " + stale
                    + " 体います。次の tick に片付くので、少し待ってから打ち直してください"));
            return 0;
        }
        SwarmTable table = DesignData.swarm();
        SwarmTable.Template template = table.template(Integer.MAX_VALUE, Swarm.Kind.GROUND);
        if (template == null) {
            source.sendFailure(Component.literal("swarm.json に地上の編成(templates.ground)がありません"));
            return 0;
        }
        int count = IntegerArgumentType.getInteger(context, "count");
        ServerLevel level = player.serverLevel();
        // The server's average tick time is captured before spawning and shown next to the
        // measured average as the baseline.
        Session bench = new Session(level.dimension(), player, count, server.getAverageTickTimeNanos());
        // session is published before spawning so onJoin sees it non-null and leaves the newly
        // spawned BENCH mobs alone instead of queuing them for removal.
        session = bench;
        try {
            spawnHorde(level, player, count, template, table, bench);
        } finally {
            // Cleared in finally so the tick handler starts its warmup even if spawning throws
            // part way.
            bench.spawning = false;
        }
        if (bench.spawned == 0) {
            // 1 体も立たなかった(未ロード帯ばかり引いた 等)
            session = null;
            source.sendFailure(Component.literal(
                    "湧かせる場所がありません(48〜96 ブロック先の、読み込まれて動いている乾いた地面が要ります)"));
            return 0;
        }
        String note = player.isCreative() || player.isSpectator()
                ? "(クリエイティブ・観戦なので標的になりません。群れは暇な動きのまま測ります)"
                : "";
        // Warmup is printed with one decimal, 20 / 20.0 = 1.0 seconds, and the measuring window as
        // whole seconds, 400 / 20 = 20.
        source.sendSuccess(() -> Component.literal(String.format(Locale.ROOT,
                "G4 を %d 体(%d 群れ)湧かせました%s。%.1f 秒おいてから %d 秒の MSPT を測ります%s",
                bench.spawned, bench.swarms,
                bench.spawned < count ? "(" + count + " 体の予定)" : "",
                WARMUP_TICKS / 20.0, MEASURE_TICKS / 20, note)), true);
        return bench.spawned;
    }

    /** swarm.json の地上編成を count 体ぶん詰め込む(1 群れの最大は maxSize) */
    private static void spawnHorde(
            ServerLevel level,
            ServerPlayer player,
            int count,
            SwarmTable.Template template,
            SwarmTable table,
            Session session
    ) {
        RandomSource random = level.random;
        // Each roll is capped at the ground kind's maximum swarm size and at what is still missing
        // from count.
        int maxSize = table.maxSize(Swarm.Kind.GROUND);
        int guard = 0;
        // 中心の取れない回(未ロード帯など)で無限に引かないよう、試行は count * 2 + 8 回まで
        while (session.spawned < count && guard < count * 2 + 8) {
            guard++;
            // A null center uses up one attempt without spawning, so a player surrounded by
            // unloaded chunks ends the loop at the cap.
            BlockPos pos = pickCenter(level, player, random);
            if (pos == null) {
                continue;
            }
            int remaining = count - session.spawned;
            var members = new ArrayList<>(template.roll(random, remaining, maxSize));
            // roll can return more than asked; e.g. with 3 left and 5 rolled, only the first 3 are
            // passed to SwarmSpawner.
            if (members.size() > remaining) {
                members = new ArrayList<>(members.subList(0, remaining));
            }
            if (members.isEmpty()) {
                break; // 編成が 1 体も出さない — 延々回さない
            }
            SwarmSpawner.Result result = SwarmSpawner.spawn(
                    level, pos, members, SwarmOrigin.BENCH, "", player);
            // Only a successful spawn is counted, and by the members SwarmSpawner returns rather
            // than by the list passed in.
            if (result.spawned()) {
                session.spawned += result.members().size();
                session.swarms++;
            }
        }
    }

    /** 中心候補。プレイヤーから 48〜96 ブロック先の、読み込まれて動いている流体でない地面の上 */
    @Nullable
    private static BlockPos pickCenter(ServerLevel level, ServerPlayer player, RandomSource random) {
        // Each attempt draws a fresh angle and distance; after CENTER_TRIES misses the caller gets
        // null.
        for (int i = 0; i < CENTER_TRIES; i++) {
            double angle = random.nextDouble() * Math.PI * 2.0;
            double distance = MIN_DISTANCE + random.nextDouble() * (MAX_DISTANCE - MIN_DISTANCE);
            int x = Mth.floor(player.getX() + Math.cos(angle) * distance);
            int z = Mth.floor(player.getZ() + Math.sin(angle) * distance);
            // Shifting and masking split a block coordinate into chunk and local parts, e.g. x =
            // -5 gives chunk -1 and local 11; getChunkNow returns null instead of loading the
            // chunk.
            LevelChunk chunk = level.getChunkSource().getChunkNow(x >> 4, z >> 4);
            if (chunk == null) {
                continue; // 未ロード帯にはスポーンしない
            }
            // Leaves are ignored by this heightmap, so a tree canopy does not lift the chosen
            // height.
            int y = chunk.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x & 15, z & 15);
            BlockPos ground = new BlockPos(x, y, z);
            BlockPos head = ground.above();
            // The spawn cell must be in an entity-ticking area so the mobs actually move, and the
            // cell below it must hold no fluid.
            if (level.isPositionEntityTicking(head) && level.getFluidState(ground).isEmpty()) {
                return head;
            }
        }
        return null;
    }

    /**
     * Strays are removed first on every tick, whether or not a session is running.
     */
    @SubscribeEvent
    public static void onServerTick(final ServerTickEvent.Post event) {
        // まず計測外に入ってきた BENCH Mob を片付ける
        if (!STRAYS.isEmpty()) {
            // The queue is copied and cleared before discarding, so mobs queued while this loop
            // runs wait for the next tick instead of changing the list being walked.
            List<Mob> strays = List.copyOf(STRAYS);
            STRAYS.clear();
            for (Mob mob : strays) {
                if (!mob.isRemoved()) {
                    mob.discard();
                }
            }
        }
        Session bench = session;
        // Nothing is sampled while no run is open or while horde is still spawning.
        if (bench == null || bench.spawning) {
            return;
        }
        if (bench.warmup > 0) {
            bench.warmup--;
            return;
        }
        MinecraftServer server = event.getServer();
        // Reads the slot for the current tick count in the server's 100-entry tick-time array,
        // e.g. tick 12345 reads index 45.
        int index = (int) (server.getTickCount() % 100L);
        long nanos = server.getTickTimesNanos()[index];
        bench.sumNanos += nanos;
        bench.worstNanos = Math.max(bench.worstNanos, nanos);
        if (nanos > TICK_BUDGET_NANOS) {
            bench.overBudget++;
        }
        bench.samples++;
        // After MEASURE_TICKS samples, that is 400 ticks, the run is closed.
        if (bench.samples >= MEASURE_TICKS) {
            finish(server, bench);
        }
    }

    private static void finish(MinecraftServer server, Session bench) {
        // session を先に閉じてから片付ける
        session = null;
        // With session null, onJoin now queues any BENCH mob that joins after this sweep, so it is
        // discarded on a later tick.
        int discarded = discardBenchMobs(server);
        // The samples check only guards against division by zero; nanoseconds become milliseconds
        // by dividing by 1,000,000.
        double avgMs = bench.samples > 0 ? (bench.sumNanos / (double) bench.samples) / 1_000_000.0 : 0.0;
        String report = String.format(Locale.ROOT,
                "[ov bench horde] G4 %d 体(%d 群れ、%s の %s を狙う)/ %d 秒: 平均 %.2f ms/tick、最悪 %.2f ms、50 ms 超え %d tick(打つ前の 100 tick の平均 %.2f ms)。計測用の Mob %d 体を片付けました",
                bench.spawned, bench.swarms, bench.dimension.location(), bench.playerName,
                bench.samples / 20, avgMs, bench.worstNanos / 1_000_000.0,
                bench.overBudget, bench.baselineNanos / 1_000_000.0, discarded);
        OvergrownVegetation.LOGGER.info(report);
        // The player is looked up by UUID and only messaged if still online; the log line is
        // written either way.
        ServerPlayer player = server.getPlayerList().getPlayer(bench.player);
        if (player != null) {
            player.sendSystemMessage(Component.literal(report));
        }
    }

    /**
     * A mob counts only if its SWARM attachment already exists, is not a none membership and has
     * BENCH origin; anything else, including non-mobs, gives false.
     */
    private static boolean isBench(Entity entity) {
        return entity instanceof Mob mob
                && OvAttach.getExistingData(mob, ModAttachments.SWARM)
                .map(membership -> !membership.isNone()
                        && membership.origin() == SwarmOrigin.BENCH)
                .orElse(false);
    }

    private static int countBenchMobs(MinecraftServer server) {
        int count = 0;
        for (ServerLevel level : server.getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                // Already removed entities are skipped, so only live BENCH mobs block a new run.
                if (isBench(entity) && !entity.isRemoved()) {
                    count++;
                }
            }
        }
        return count;
    }

    /** @return 片付けた Mob 数 */
    private static int discardBenchMobs(MinecraftServer server) {
        int discarded = 0;
        for (ServerLevel level : server.getAllLevels()) {
            // Targets are gathered first and discarded afterwards, so the entity list is not
            // changed while it is walked.
            List<Mob> targets = new ArrayList<>();
            for (Entity entity : level.getAllEntities()) {
                if (isBench(entity)) {
                    targets.add((Mob) entity);
                }
            }
            for (Mob mob : targets) {
                // The count covers only mobs discarded here, not ones that were already removed.
                if (!mob.isRemoved()) {
                    mob.discard();
                    discarded++;
                }
            }
        }
        return discarded;
    }

    /** 計測外に入ってきた BENCH Mob を拾い、次の tick で片付ける */
    @SubscribeEvent
    public static void onJoin(final EntityJoinLevelEvent event) {
        // Client levels are ignored, and during a run the BENCH mobs are the ones being measured,
        // so they are only queued when no session is open.
        if (event.getLevel().isClientSide() || session != null) {
            return;
        }
        if (isBench(event.getEntity())) {
            STRAYS.add((Mob) event.getEntity());
        }
    }

    /** ディメンションが落ちたら、そこの Mob を追跡から外す */
    @SubscribeEvent
    public static void onLevelUnload(final LevelEvent.Unload event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        // Queued mobs of an unloading level are dropped so the next tick does not discard mobs of
        // a level that is gone.
        STRAYS.removeIf(mob -> mob.level() == level);
    }

    /** サーバー停止時に状態を持ち越さない */
    @SubscribeEvent
    public static void onServerStopped(final ServerStoppedEvent event) {
        session = null;
        STRAYS.clear();
    }
}
