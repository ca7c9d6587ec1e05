/*
 * Registers the /ov perf command tree on the Forge event bus and runs each subcommand as a static
 * handler. The handlers read or toggle static state held elsewhere: TickBudget,
 * FluidSpreadShortcut, HordeMeter, ChunkEdgeGuard, PerfRecorder and the spore exposure tracker.
 * Each handler formats the numbers into chat lines through send or straight through the source.
 * The toggling subcommands end by calling the matching report handler, so the caller sees the new
 * state in the same reply. The class keeps no state of its own, but edge clears ChunkEdgeGuard's
 * counters each time it reports them.
 */
package com.veltera.overgrownvegetation.perf;

import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.config.OvergrownVegetationConfig;
import com.veltera.overgrownvegetation.corruption.LedgerSpread;
import com.veltera.overgrownvegetation.corruption.LedgerSpreadData;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.SporeFieldTable;
import com.veltera.overgrownvegetation.phase.PhaseData;
import com.veltera.overgrownvegetation.port.attachment.OvAttach;
import com.veltera.overgrownvegetation.registry.ModAttachments;
import com.veltera.overgrownvegetation.spore.SporeConcentration;
import com.veltera.overgrownvegetation.spore.SporeExposureTracker;
import com.veltera.overgrownvegetation.spore.field.SporeFieldServer;
import com.veltera.overgrownvegetation.worldgen.GiantTreeFeature;

import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * /ov perf — 重さの計測コマンド。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class PerfCommand {

  /** 既定の記録秒数。 */
  static final int DEFAULT_RECORD_SECONDS = 30;

  /**
   * Builds the whole tree in one register call under the literal ov. The level-2 requires check
   * sits on the perf node, so every subcommand beneath it, including the nested horde branches, is
   * gated by it. Each executes returns an int as the command result: 1 or a count on success, 0
   * when nothing was done.
   */
  @SubscribeEvent
  public static void onRegisterCommands(RegisterCommandsEvent event) {
    var dispatcher = event.getDispatcher();
    dispatcher.register(Commands.m_82127_("ov")
        .then(Commands.m_82127_("perf")
            .requires(source -> source.m_6761_(2))
            .executes(PerfCommand::status)
            .then(Commands.m_82127_("bench").executes(PerfCommand::bench))
            .then(Commands.m_82127_("spore")
                .executes(PerfCommand::spore)
                .then(Commands.m_82127_("deposit")
                    .then(Commands.m_82129_("percent", DoubleArgumentType.doubleArg(0, 10000))
                        .executes(ctx -> {
                          // The argument is limited to 0..10000 at parse time, so the handler
                          // never sees a negative or larger value.
                          double percent = DoubleArgumentType.getDouble(ctx, "percent");
                          var pos = BlockPos.m_274446_(ctx.getSource().m_81371_());
                          // Shifting right by 4 turns block coordinates into chunk coordinates by
                          // floor division, so negatives round down. For example, x = 37 gives 2
                          // and x = -1 gives -1.
                          SporeFieldServer.setDepositForCommand(ctx.getSource().m_81372_(),
                              pos.m_123341_() >> 4, pos.m_123343_() >> 4, percent);
                          ctx.getSource().m_288197_(
                              () -> Component.m_237113_("降り積もり " + percent + "%(次の場の更新で)"),
                              false);
                          return 1;
                        }))))
            .then(Commands.m_82127_("exposure")
                .executes(PerfCommand::exposure)
                .then(Commands.m_82127_("reset")
                    // 暴露量をゼロに戻す(自分とまわり 32 ブロックの生きものが対象)
                    .executes(ctx -> {
                      // The result is the number of entities reset, so the command returns 0 when
                      // there was no living source and no measured mob nearby. The reset passes 0
                      // as the last argument, while set passes a value read from the source's
                      // level.
                      int n = forExposureTargets(ctx.getSource(),
                          e -> SporeExposureTracker.setDose(e, 0.0, 0));
                      ctx.getSource().m_288197_(() -> Component.m_237113_(
                          "暴露量を 0 に戻した: " + n + " 体(自分とまわり 32 ブロック)"), false);
                      return n;
                    }))
                .then(Commands.m_82127_("set")
                    // 指定の暴露量を自分に与える
                    .then(Commands.m_82129_("dose", DoubleArgumentType.doubleArg(0, 100000))
                        .executes(ctx -> {
                          double dose = DoubleArgumentType.getDouble(ctx, "dose");
                          // Only a living source entity can receive a dose. From the console or a
                          // command block, the source entity is not a LivingEntity, so the handler
                          // reports an error and returns 0.
                          Entity me = ctx.getSource().m_81373_();
                          if (me instanceof LivingEntity living) {
                            SporeExposureTracker.setDose(living, dose,
                                ctx.getSource().m_81372_().m_46467_());
                            // Reuses the exposure report, so the reply shows the new dose next to
                            // the nearby mobs.
                            return exposure(ctx);
                          }
                          ctx.getSource().m_81352_(Component.m_237113_("生き物として実行して"));
                          return 0;
                        }))))
            // 水の広がりの近道
            .then(Commands.m_82127_("fluid")
                .executes(PerfCommand::fluid)
                .then(Commands.m_82127_("on").executes(ctx -> {
                  // The on, off, check and reset branches all change the shortcut's static state
                  // first and then print the same status line as the bare fluid command.
                  FluidSpreadShortcut.setEnabled(true);
                  return fluid(ctx);
                }))
                .then(Commands.m_82127_("off").executes(ctx -> {
                  FluidSpreadShortcut.setEnabled(false);
                  return fluid(ctx);
                }))
                .then(Commands.m_82127_("check").executes(ctx -> {
                  // 検算の入り切り
                  FluidSpreadShortcut.setChecking(!FluidSpreadShortcut.checking());
                  return fluid(ctx);
                }))
                .then(Commands.m_82127_("reset").executes(ctx -> {
                  FluidSpreadShortcut.resetCounts();
                  return fluid(ctx);
                })))
            // 大群の計測
            .then(Commands.m_82127_("horde")
                .executes(ctx -> {
                  // The horde node also hosts the treecheck and edge diagnostics, so their full
                  // paths are /ov perf horde treecheck and /ov perf horde edge.
                  send(ctx.getSource(), "大群の測り: " + HordeMeter.describe(ctx.getSource().m_81377_()));
                  return 1;
                })
                .then(Commands.m_82127_("start").executes(ctx -> {
                  // HordeMeter.start returns null when it could not write its file. In that case
                  // the command reports failure and returns 0.
                  Path file = HordeMeter.start(ctx.getSource().m_81377_());
                  send(ctx.getSource(), file == null
                      ? "書き出せなかった" : "大群の測り: " + file);
                  return file == null ? 0 : 1;
                }))
                // 巨大樹の計画の検査
                .then(Commands.m_82127_("treecheck")
                    .executes(ctx -> treeCheck(ctx.getSource())))
                // チャンク読み込み途中の置き換えの記録
                .then(Commands.m_82127_("edge")
                    .executes(ctx -> edge(ctx.getSource(), null))
                    .then(Commands.m_82127_("on").executes(ctx -> edge(ctx.getSource(), true)))
                    .then(Commands.m_82127_("off").executes(ctx -> edge(ctx.getSource(), false))))
                .then(Commands.m_82127_("stop").executes(ctx -> {
                  HordeMeter.stop();
                  send(ctx.getSource(), "大群の測り: 止めた");
                  return 1;
                }))
                .then(Commands.m_82127_("tag")
                    .then(Commands.m_82129_("name", StringArgumentType.word())
                        .executes(ctx -> {
                          // The tag is a single word as parsed by StringArgumentType.word(), so it
                          // cannot contain spaces.
                          HordeMeter.tag(StringArgumentType.getString(ctx, "name"));
                          send(ctx.getSource(), "大群の測り: "
                              + HordeMeter.describe(ctx.getSource().m_81377_()));
                          return 1;
                        }))))
            .then(Commands.m_82127_("record")
                .executes(ctx -> record(ctx, DEFAULT_RECORD_SECONDS))
                .then(Commands.m_82129_("seconds", IntegerArgumentType.integer(5, 300))
                    .executes(ctx -> record(ctx,
                        IntegerArgumentType.getInteger(ctx, "seconds"))))))
    );
  }

  /** /ov perf horde edge: 読み込み途中の置き換えで前なら待っていた回数を出して数え直す。on/off で置き換えを入り切りする。 */
  private static int edge(CommandSourceStack source, @Nullable Boolean on) {
    // Copies the entries before sorting so that the shared map is not reordered. The sort is by
    // count, highest first. For example, {a=5, b=9} lists b first and a second, with a total of
    // 14.
    var counts = new ArrayList<>(ChunkEdgeGuard.DIVERGED.entrySet());
    counts.sort(Map.Entry.<String, Integer>comparingByValue().reversed());
    int total = counts.stream().mapToInt(Map.Entry::getValue).sum();
    StringBuilder sb = new StringBuilder("読み込み途中の置き換え " + (ChunkEdgeGuard.replaceEnabled ? "入り" : "切り")
        + "・前なら待っていた回数 " + total + "(" + counts.size() + " か所)");
    // Shows at most 12 locations, but the total and the location count in the header cover every
    // entry.
    for (int i = 0; i < Math.min(12, counts.size()); i++) {
      sb.append("\n  ").append(counts.get(i).getValue()).append(" ").append(counts.get(i).getKey());
    }
    // Clears the counters after they have been read, so each call reports only what happened since
    // the previous call. This happens whether or not on/off was given.
    ChunkEdgeGuard.DIVERGED.clear();
    // The header shows the setting as it was before this call. The arrow line is added only when a
    // new value is applied.
    if (on != null) {
      ChunkEdgeGuard.replaceEnabled = on;
      sb.append("\n→ ").append(on ? "入り" : "切り");
    }
    send(source, sb.toString());
    OvergrownVegetation.LOGGER.info("OV_EDGE {}", sb.toString().replace('\n', '|'));
    // The command result is the total count, which is 0 when nothing was recorded.
    return total;
  }

  /** /ov perf horde treecheck: 種 1〜3 で巨大樹の計画を作り、生きた世界と写しで同じ結果になるかと所要時間を出す。 */
  private static int treeCheck(CommandSourceStack source) {
    ServerLevel level = source.m_81372_();
    // Looks up the overgrown_tree_giant configured feature in the level's registry. The handler
    // proceeds only if that feature exists and its config is a GiantTreeFeature.Config.
    ConfiguredFeature<?, ?> cfg = level.m_9598_().m_175515_(Registries.f_256911_)
        .m_7745_(OvergrownVegetation.id("overgrown_tree_giant"));
    if (cfg == null || !(cfg.f_65378_() instanceof GiantTreeFeature.Config treeConfig)) {
      send(source, "overgrown_tree_giant の設定が無い");
      return 0;
    }
    BlockPos around = BlockPos.m_274446_(source.m_81371_());
    int agree = 0;
    // Runs both planning paths for seeds 1, 2 and 3 at the same position. The plans count as the
    // same when element 0 of the two digests matches.
    for (long seed = 1; seed <= 3; seed++) {
      long[] scan = GiantTreeFeature.planDigestForTests(level, around, treeConfig, seed);
      long[] tree = GiantTreeFeature.planDigestSnapshotForTests(level, around, treeConfig, seed);
      boolean same = scan[0] == tree[0];
      if (same) agree++;
      // Reads the digest slots as the format labels them: [2] is the block count of each path,
      // scan[1] is the live-world time, and tree[4] is the snapshot time, all converted from
      // nanoseconds to ms. tree[5] is the chunk count, tree[1] is the planning time and tree[3] is
      // the count of reads outside the snapshot.
      String line = String.format(Locale.ROOT,
          "巨大樹の計画 %s 種 %d: %s ブロック %d/%d・生きた世界 %.0f ms・写し %.1f ms(チャンク %d)"
              + "+ 計画 %.0f ms・写しの外 %d 回",
          around.m_123344_(), seed, same ? "同じ" : "違う",
          scan[2], tree[2], scan[1] / 1e6, tree[4] / 1e6, tree[5], tree[1] / 1e6, tree[3]);
      send(source, line);
      OvergrownVegetation.LOGGER.info("OV_TREE_CHECK {}", line);
    }
    // Returns how many of the three seeds agreed, from 0 to 3.
    return agree;
  }

  /** /ov perf spore: 足元の胞子の場の様子を出す。 */
  private static int spore(CommandContext<CommandSourceStack> ctx) {
    var source = ctx.getSource();
    ServerLevel level = source.m_81372_();
    BlockPos where = BlockPos.m_274446_(source.m_81371_());
    // 胞子の場はオーバーワールドとネザーだけ
    if (level.m_46472_() != Level.f_46428_ && level.m_46472_() != Level.f_46429_) {
      source.m_288197_(() -> Component.m_237113_("胞子の場はオーバーワールドとネザーだけ"), false);
      return 0;
    }
    // SporeFieldServer.describe supplies ready-made lines, and each one is sent as its own chat
    // message.
    for (String line : SporeFieldServer.describe(level, where)) {
      source.m_288197_(() -> Component.m_237113_(line), false);
    }
    return 1;
  }

  /** 暴露の調査対象: 自分 + まわり 32 ブロックの生きもの。 */
  private static int forExposureTargets(CommandSourceStack source,
      Consumer<LivingEntity> action) {
    int count = 0;
    // The source entity counts only when it is living. Nearby entities are filtered by
    // SporeExposureTracker.isMeasuredMob.
    if (source.m_81373_() instanceof LivingEntity me) {
      action.accept(me);
      count++;
    }
    // The box is 64 blocks wide on each axis and centred on the source position, which gives the
    // 32-block reach named in the messages.
    AABB box = AABB.m_165882_(source.m_81371_(), 64, 64, 64);
    for (var e : source.m_81372_().m_6443_(LivingEntity.class, box,
        SporeExposureTracker::isMeasuredMob)) {
      action.accept(e);
      count++;
    }
    return count;
  }

  /** /ov perf exposure: まわりの生きものの感染の量・感染したか・いちばん多い個体を出す。 */
  private static int exposure(CommandContext<CommandSourceStack> ctx) {
    var source = ctx.getSource();
    ServerLevel level = source.m_81372_();
    var table = DesignData.sporeField();
    // いま足下の胞子の濃さ
    double localPercent = SporeConcentration
        .percentAt(level, BlockPos.m_274446_(source.m_81371_()));
    // Prints the infection threshold, the minimum concentration that still adds dose, and the
    // half-life from the spore field table, together with the concentration at the caller's block
    // position.
    source.m_288197_(() -> Component.m_237113_(String.format(
        "暴露量: 感染の量 %.0f %%秒・%.0f%% 未満は積まない・半減期 %.0f 秒(今ここの濃度 %.1f%%)",
        table.infectDose(), table.exposureMinPercent(), table.exposureHalfLifeSeconds(),
        localPercent)), false);
    if (source.m_81373_() instanceof LivingEntity me) {
      source.m_288197_(() -> Component.m_237113_(describeExposure("自分", me, table)), false);
    }
    AABB box = AABB.m_165882_(source.m_81371_(), 64, 64, 64);
    var nearby = level.m_6443_(LivingEntity.class, box,
        SporeExposureTracker::isMeasuredMob);
    int withExposure = 0;
    int infected = 0;
    LivingEntity worst = null;
    // One pass gathers three things: mobs with any dose, mobs whose attachment records at least
    // one time the dose was reached, and the mob with the highest dose. Because the test is
    // strictly greater, the first mob met keeps the top spot on a tie.
    for (var e : nearby) {
      double dose = SporeExposureTracker.dose(e);
      if (dose > 0) withExposure++;
      if (OvAttach.hasData(e, ModAttachments.SPORE_EXPOSURE)
          && OvAttach.getData(e, ModAttachments.SPORE_EXPOSURE)
              .reachedCount > 0) {
        infected++;
      }
      if (worst == null || dose > SporeExposureTracker.dose(worst)) worst = e;
    }
    // The counters are copied into final locals because the message lambdas can only capture
    // effectively final variables.
    int finalInfected = infected;
    int finalWithExposure = withExposure;
    source.m_288197_(() -> Component.m_237113_("まわり 32 ブロックの Mob: " + nearby.size()
        + " 体・暴露あり " + finalWithExposure + "・感染の量に届いたことがある " + finalInfected
        + "(届くたびに防御無視の 20 ダメージ)"), false);
    LivingEntity finalWorst = worst;
    // Reports the top mob only when its dose is above zero, so a crowd with no exposure produces
    // no line.
    if (worst != null && SporeExposureTracker.dose(worst) > 0) {
      source.m_288197_(() -> Component.m_237113_(
          describeExposure("いちばん多い " + finalWorst.m_6095_().m_20676_().getString(),
              finalWorst, table)), false);
    }
    return 1;
  }

  /**
   * The percentage is dose divided by infectDose times 100. For example, a dose of 450 with an
   * infectDose of 900 shows 50%. The reached count falls back to 0 when the entity has no exposure
   * attachment.
   */
  private static String describeExposure(String who, LivingEntity e, SporeFieldTable table) {
    double dose = SporeExposureTracker.dose(e);
    int reached = OvAttach.hasData(e, ModAttachments.SPORE_EXPOSURE)
        ? OvAttach.getData(e, ModAttachments.SPORE_EXPOSURE)
            .reachedCount
        : 0;
    return String.format("%s: %.0f / %.0f %%秒(%.0f%%)・届いた回数 %d", who, dose,
        table.infectDose(), dose / table.infectDose() * 100, reached);
  }

  /** /ov perf — 重さの自己報告。 */
  private static int status(CommandContext<CommandSourceStack> ctx) {
    CommandSourceStack source = ctx.getSource();
    MinecraftServer server = source.m_81377_();
    // 直近 100 tick の 1 tick 全体の実測
    long[] recent = server.f_129748_;
    int have = Math.min(100, Math.max(0, server.m_129921_() - 1));
    long[] window = new long[have];
    for (int i = 0; i < have; i++) {
      window[i] = recent[Math.floorMod(server.m_129921_() - 1 - i, 100)];
    }
    long[] sorted = window.clone();
    Arrays.sort(sorted);
    double meanMs = have == 0 ? 0 : Arrays.stream(window).average().orElse(0) / 1e6;
    // P95 takes the sorted value at index have × 0.95, capped at have − 1. With 100 samples that
    // is index 95; with 1 sample it is index 0.
    double p95Ms = have == 0 ? 0 : sorted[Math.min(have - 1, (int) (have * 0.95))] / 1e6;
    double maxMs = have == 0 ? 0 : sorted[have - 1] / 1e6;
    // TPS is 1000 divided by the mean ms, capped at 20. A mean of 80 ms gives 12.5, while 40 ms
    // would give 25 and shows 20.
    double tps = Math.min(20.0, meanMs <= 0 ? 20.0 : 1000.0 / meanMs);
    send(source, String.format(Locale.ROOT,
        "§a[性能]§r 直近 %d tick の 1 tick: 平均 %.1f ms / P95 %.1f ms / 最大 %.1f ms → TPS %.1f",
        have, meanMs, p95Ms, maxMs, tps));
    // 予算の番人の状態
    var common = OvergrownVegetationConfig.COMMON;
    // Headroom above 500000 ns (0.5 ms) is printed as a number. At or below that, the line
    // explains that only the minimum allowance remains.
    if (TickBudget.active()) {
      send(source, String.format(Locale.ROOT,
          "  予算の番人: 目標 %.0f ms − ほかの処理 %.1f ms = 後回しにできる処理の予算 %s",
          common.tickBudgetTargetMspt.get(), TickBudget.baseNanos() / 1e6,
          TickBudget.headroomNanos() > 500000L
              ? String.format(Locale.ROOT, "%.1f ms", TickBudget.headroomNanos() / 1e6)
              : "§c無し(最小 0.5 ms と、2 秒に 1 回の 1 単位だけ)§r"));
    } else {
      send(source, "  予算の番人: " + (common.tickBudgetEnabled.get()
          ? "GameTest のサーバーでは働かない" : "§7切ってある(tickBudgetEnabled)§r"));
    }
    // mod の周期処理の内訳
    send(source, String.format(Locale.ROOT,
        "  mod の周期処理(1 tick あたり 平均 / 最大、直近 %d tick の仕事の数、番人が止めた回数): 合計 %.2f ms",
        100, TickBudget.averageDeferrableNanos() / 1e6));
    boolean any = false;
    // Skips jobs with no average time and no holds, so only jobs that did something appear. The
    // fallback line below covers the case where all were skipped.
    for (var job : PerfJob.values()) {
      double mean = TickBudget.averageNanos(job);
      int paused = TickBudget.held(job);
      if (mean <= 0 && paused == 0) continue;
      any = true;
      send(source, String.format(Locale.ROOT,
          "    %s  %.2f / %.1f ms  仕事 %,d%s",
          job.label, mean / 1e6, TickBudget.maxNanos(job) / 1e6, TickBudget.units(job),
          paused > 0 ? "  §e止めた " + paused + "§r" : ""));
    }
    if (!any) send(source, "    (直近 5 秒は何も動いていない)");
    // 別スレッドの仕事(前回の計算時間・始めてから当てはめるまでの tick・回数)
    StringBuilder bg = new StringBuilder("  別スレッド(前回の計算時間・始めてから当てはめるまでの tick・回数。サーバーの 1 tick には乗らない):");
    // Only background tasks that have run at least once are appended. The line is sent even when
    // none qualify.
    for (var task : BackgroundTask.all()) {
      if (task.runs() > 0) {
        bg.append(String.format(Locale.ROOT, " %s %.1f ms・%d tick・%d 回 /",
            task.label, task.lastNanos() / 1e6, task.lastWaitTicks(), task.runs()));
      }
    }
    send(source, bg.toString());
    // 水の広がりの近道の状況(1 行)
    fluidLine(source);
    LedgerSpreadData.get(server);
    server.m_129783_();
    // 全次元のエンティティの数
    int total = 0;
    int ourMobs = 0;
    int others = 0;
    int items = 0;
    // Walks every loaded entity in every level. Items are checked first. Mobs are split by the
    // namespace of their entity type id. Other entities, such as players, add only to the total.
    for (ServerLevel level : server.m_129785_()) {
      for (Entity entity : level.m_8583_()) {
        total++;
        if (entity instanceof ItemEntity) {
          items++;
        } else if (entity instanceof Mob) {
          var id = BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_());
          if ("overgrown_vegetation".equals(id.m_135827_())) {
            ourMobs++;
          } else {
            others++;
          }
        }
      }
    }
    // 思考の間引きの状況: どこまで層にしたか・直前の tick に何体の思考を飛ばしたか
    send(source, String.format(Locale.ROOT,
        "  エンティティ %,d(この mod の Mob %,d / ほかの Mob %,d / 落ちているアイテム %,d)"
            + "/ 遠くの Mob の思考の間引き %s(直前の tick に %d 体)",
        total, ourMobs, others, items,
        common.mobThinkThrottleEnabled.get()
            ? String.format(Locale.ROOT, "%.0f〜%.0f ブロックは %d tick・それより遠くは %d tick に 1 回",
                DesignData.perf().nearBlocks, DesignData.perf().midBlocks,
                DesignData.perf().midIntervalTicks, DesignData.perf().farIntervalTicks)
            : "§7切ってある§r",
        MobThinkThrottle.heldLastTick()));
    if (PerfRecorder.recording()) {
      send(source, "  §e記録中(残り " + PerfRecorder.secondsLeft() + " 秒)§r");
    } else {
      send(source, "  §7どの処理が重いかを詳しく見る: /ov perf record [秒]§r");
    }
    return 1;
  }

  /** /ov perf bench — ledger のスナップショットと frontier 算出の時間を測る。 */
  private static int bench(CommandContext<CommandSourceStack> ctx) {
    CommandSourceStack source = ctx.getSource();
    PhaseData data = PhaseData.get(source.m_81377_().m_129783_());
    // Times the ledger snapshot and the frontier computation separately with System.nanoTime. The
    // frontier is computed from the fresh snapshot, so its cost is measured apart from copying.
    long t0 = System.nanoTime();
    Long2LongOpenHashMap snapshot = data.snapshotLedger();
    long snapshotNanos = System.nanoTime() - t0;
    long t1 = System.nanoTime();
    int frontier = LedgerSpread.frontier(snapshot).size();
    long frontierNanos = System.nanoTime() - t1;
    long t2 = System.nanoTime();
    long probeNanos = System.nanoTime() - t2;
    send(source, String.format(Locale.ROOT,
        "§a[性能]§r 台帳 %,d チャンクのスナップショット %.2f ms / 縁 %,d チャンクの算出 %.2f ms",
        snapshot.size(), snapshotNanos / 1e6, frontier, frontierNanos / 1e6));
    return 1;
  }

  /** /ov perf record [秒] — 指定秒数の記録を始める。 */
  private static int record(CommandContext<CommandSourceStack> ctx, int seconds) {
    CommandSourceStack source = ctx.getSource();
    // PerfRecorder.start returns an error message, or null when recording began. On an error the
    // message is shown as a failure and the command returns 0.
    String error = PerfRecorder.start(source, seconds);
    if (error != null) {
      source.m_81352_(Component.m_237113_(error));
      return 0;
    }
    send(source, "§a[性能]§r " + seconds
        + " 秒記録します。重い場面をそのまま続けてください(終わったら集計を出します)。");
    return 1;
  }

  /** /ov perf fluid — 水の広がりの近道(FluidSpreadShortcut)の状況。 */
  private static int fluid(CommandContext<CommandSourceStack> ctx) {
    fluidLine(ctx.getSource());
    return 1;
  }

  private static void fluidLine(CommandSourceStack source) {
    // neighbours is the number of neighbour cells examined. When it is 0 the percentage is shown as 0
    // instead of dividing by zero.
    long neighbours = FluidSpreadShortcut.neighbours();
    // The shortcut percentage is skipped divided by neighbours. For example, 300 skipped out of
    // 1200 shows 25%. The verification counts are appended only after at least one check has run.
    send(source, String.format(Locale.ROOT,
        "  水の広がりの近道: %s%s / 横のマス %,d 中 計算を省いた %,d(%.0f%%)%s",
        FluidSpreadShortcut.enabled() ? "有効" : "§7切ってある§r",
        FluidSpreadShortcut.checking() ? "・検算中" : "",
        neighbours, FluidSpreadShortcut.skipped(),
        neighbours == 0 ? 0.0 : 100.0 * FluidSpreadShortcut.skipped() / neighbours,
        FluidSpreadShortcut.checked() > 0
            ? String.format(Locale.ROOT, " / 検算 %,d 件・食い違い %d",
                FluidSpreadShortcut.checked(), FluidSpreadShortcut.mismatches())
            : ""));
  }

  /**
   * Wraps a plain string in a text component and sends it to the command source, with false as the
   * second argument.
   */
  private static void send(CommandSourceStack source, String message) {
    source.m_288197_(() -> Component.m_237113_(message), false);
  }

  /**
   * The constructor is private because the class only holds static handlers and is never
   * instantiated.
   */
  private PerfCommand() {
  }
}
