/*
 * Decorates cave air in chunks whose underground counts as corrupted, using mycelium pillars,
 * blister lumps and rope roots. On each server tick of one dimension, onLevelTick checks the
 * config, the switch, the players and TickBudget. On interval ticks it calls sweep, and on every
 * tick it drains FissureLook's queue until a placeMillis deadline. sweep picks random chunks near
 * random players and skips any that are already recorded in Data, whose 3x3 neighbourhood is not
 * loaded, or that are not corrupted. It hands the rest to decorateChunk, which finds vertical air
 * runs, builds cell lists with the shape builders, drops cells near the surface and enqueues them.
 * Each decorated chunk key is persisted in Data, and last holds the latest Result summary.
 */
package com.veltera.overgrownvegetation.corruption.cave;

import com.veltera.overgrownvegetation.corruption.CorruptionSwitch;
import com.veltera.overgrownvegetation.corruption.OvergrownLayerData;
import com.veltera.overgrownvegetation.corruption.fissure.FissureData;
import com.veltera.overgrownvegetation.corruption.fissure.FissureLook;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.perf.PerfJob;
import com.veltera.overgrownvegetation.perf.TickBudget;
import com.veltera.overgrownvegetation.port.event.tick.LevelTickEvent;
import com.veltera.overgrownvegetation.port.saved.OvSavedData;
import com.veltera.overgrownvegetation.spore.field.CaveMouths;
import com.veltera.overgrownvegetation.spore.field.MyceliumSeep;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * オーバーワールドの汚染済み地下チャンクの洞窟を根で飾る。一定間隔でプレイヤー付近のチャンクを
 * 走査し、空気の縦の連続域(`Run`)から、きのこの柱・水ぶくれの根の塊・縄根を組み立てて
 * `FissureLook` のキューへ渡す。実際の配置は毎ティック placeMillis の時間予算内で drain される。
 * 飾り終えたチャンクは `Data`(永続)に記録して二度と拾わない。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CaveDecor {
  private CaveDecor() {}

  @SubscribeEvent
  public static void onLevelTick(LevelTickEvent.Post event) {
    // Any other level type or dimension key returns before config is read.
    if (!(event.getLevel() instanceof ServerLevel level) || level.m_46472_() != Level.f_46428_)
      return;
    CaveTable cfg = DesignData.cave();
    if (!cfg.enabled || CorruptionSwitch.isOff()) return;
    // sweep draws a player index from the player list size, so an empty list must never reach it.
    if (level.m_6907_().isEmpty()) return;
    // TickBudget が許さなければ今ティックはスキップ。
    if (!TickBudget.mayStart(PerfJob.CAVE_DECOR)) return;
    // The sweep count and drain's return are summed into placedHint, and the finally block reports
    // to TickBudget.end even if sweep or drain throws.
    long startNs = TickBudget.begin();
    int placedHint = 0;
    try {
      // At intervalTicks=0 run every tick; the placeMillis budget below still bounds real work.
      if (level.m_46467_() % Math.max(1, cfg.intervalTicks) == 0) {
        placedHint += sweep(level, cfg, level.m_213780_());
      }
      // Keep draining even on off-intervals (placeMillis is the real perf cap).
      placedHint += FissureLook.drain(System.nanoTime() + (long) (cfg.placeMillis * 1e6));
    } finally {
      TickBudget.end(PerfJob.CAVE_DECOR, startNs, placedHint);
    }
  }

  /** 最後に飾ったチャンクの要約。 */
  static volatile String last = "";

  /**
   * 1回ぶんの走査: プレイヤー付近のランダムなチャンクを最大 chunksPerPass 個まで拾い、
   * 未処理・周囲がロード済み・地下が汚染済みのものを `decorateChunk` に委ねる。
   */
  static int sweep(ServerLevel level, CaveTable cfg, RandomSource rand) {
    Data data = Data.get(level);
    int done = 0;
    // A negative radius is clamped to 0, and then nextInt(1) - 0 always yields the player's own
    // chunk.
    int r = Math.max(0, cfg.radiusChunks);
    // Attempts are capped at six per wanted chunk: chunksPerPass = 2 gives 12 tries and stops
    // after 2 successes. With chunksPerPass <= 0 the loop condition fails at once.
    int tries = Math.max(1, cfg.chunksPerPass) * 6;
    for (int t = 0; t < tries && done < cfg.chunksPerPass; t++) {
      ServerPlayer p = level.m_6907_().get(rand.m_188503_(level.m_6907_().size()));
      // Players this test rejects still use up one try.
      if (p.m_5833_()) continue;
      ChunkPos base = p.m_146902_();
      // The offset is uniform over [-r, r]: with r = 3, nextInt(7) gives 0..6, minus 3.
      int cx = base.f_45578_ + rand.m_188503_(2 * r + 1) - r;
      int cz = base.f_45579_ + rand.m_188503_(2 * r + 1) - r;
      long key = ChunkPos.m_45589_(cx, cz);
      // The cheap persisted lookup comes before the loading probe and the corruption checks.
      if (data.done(key)) continue;
      if (!ready(level, cx, cz)) continue;
      LevelChunk chunk = level.m_7726_().m_7131_(cx, cz);
      // The chunk is not marked here, so a later sweep can pick it again once corruption has
      // spread.
      if (!undergroundCorrupted(level, chunk)) continue; // 地下がまだ汚染されていない -> 後日
      // The chunk is marked only after decorateChunk returns, and that happens even when it
      // produced zero cells. A chunk with no runs is therefore never retried.
      last = decorateChunk(level, chunk, rand, Options.of(cfg)).describe(chunk.m_7697_());
      data.mark(key);
      done++;
    }
    return done;
  }

  /** 周囲 3x3 チャンクがすべてロード済みか(装飾は隣のチャンクへはみ出しうる)。 */
  static boolean ready(ServerLevel level, int cx, int cz) {
    // Returns false as soon as any of the nine chunks (centre included) is absent, because shapes
    // can reach past the chunk border.
    for (int dx = -1; dx <= 1; dx++)
      for (int dz = -1; dz <= 1; dz++)
        if (level.m_7726_().m_7131_(cx + dx, cz + dz) == null) return false;
    return true;
  }

  /**
   * 地下が汚染済みか: `MyceliumSeep` の進行が満了(1,000,000 ppm)しているか、
   * 裂け目の台帳でこのチャンクの applied が 256 以上なら汚染済みとみなす。
   */
  static boolean undergroundCorrupted(ServerLevel level, LevelChunk chunk) {
    // Either condition alone suffices. The ledger is keyed by the chunk's long key, and a missing
    // cell means not corrupted.
    if (MyceliumSeep.progressPpm(chunk) >= 1000000) return true;
    FissureData.Cell cell = FissureData.get(level).ledger().get(chunk.m_7697_().m_45588_());
    return cell != null && cell.applied >= 256;
  }

  // ===== 設定の実体化(1回の装飾に渡す量) =====

  /**
   * 1回の装飾に渡す量。値は設計データ `DesignData.cave` から取る。
   */
  public record Options(double pillar, double blister, int ropes) {
    /**
     * Copies the chances and rope count so that callers of decorateChunk can pass other values.
     */
    static Options of(CaveTable cfg) {
      return new Options(cfg.pillarChance, cfg.blisterChance, cfg.ropesPerChunk);
    }
  }

  // ===== 装飾本体 =====

  public static final class Result {
    /**
     * pillars, blisters and ropes count placed shapes. cells is the count left after the surface
     * filter. nanos covers only building and filtering, not the real placement done later by
     * drain.
     */
    public int pillars;
    public int blisters;
    public int ropes;
    public int cells;
    public long nanos;
    /**
     * A null position means no shape of that kind. shaftAt and hangAt record only the first rope
     * of each kind.
     */
    public BlockPos pillarAt, blisterAt, shaftAt, hangAt;

    String describe(ChunkPos pos) {
      // Locale.ROOT keeps the millisecond figure formatted with a dot whatever the server locale.
      return String.format(Locale.ROOT,
          "チャンク %d, %d: 柱 %d・水ぶくれ %d・縄 %d(%d マス・%.1f ms)"
              + "・柱 %s・水ぶくれ %s・竪穴の縄 %s・宙の縄 %s",
          pos.f_45578_, pos.f_45579_, pillars, blisters, ropes, cells, nanos / 1e6,
          orDash(pillarAt), orDash(blisterAt), orDash(shaftAt), orDash(hangAt));
    }

    private static String orDash(BlockPos at) {
      return at == null ? "-" : at.m_123344_();
    }
  }

  /**
   * 空気の垂直連続域(床から天井まで)。床と天井それぞれが汚染済みかを持つ。
   */
  record Run(int x, int z, int y0, int h, boolean floorCorrupted, boolean ceilCorrupted) {}

  /**
   * チャンクを1枚ぶん飾る。各装飾の実行可否は `Options` の確率と地形で決まり、
   * 組み立てたセルは `FissureLook` のキューへ渡す。
   */
  public static Result decorateChunk(ServerLevel level, LevelChunk chunk, RandomSource rand, Options opt) {
    // Config is read again here for heights and distances. opt supplies only the two chances and
    // the rope cap.
    CaveTable cfg = DesignData.cave();
    Result result = new Result();
    long t0 = System.nanoTime();

    List<Run> runs = runs(level, chunk, cfg);
    // With no runs, the Result keeps all counts zero and nothing is enqueued.
    if (runs.isEmpty()) {
      result.nanos = System.nanoTime() - t0;
      return result;
    }
    // Core positions are collected once per chunk and reused by every clear check below.
    List<BlockPos> cores = cores(level);
    List<FissureLook.Cell> out = new ArrayList<>();

    // 1. きのこの柱(稀): 広い域の床に。
    if (rand.m_188500_() < opt.pillar()) {
      List<Run> cands = new ArrayList<>();
      for (Run r : runs)
        if (r.floorCorrupted() && r.h() >= cfg.pillarMinHeight
            && r.h() <= cfg.pillarMaxHeight && roomy(level, r) && clear(cores, r, cfg)) cands.add(r);
      if (!cands.isEmpty()) {
        Run r = cands.get(rand.m_188503_(cands.size()));
        pillar(out, r);
        result.pillars++;
        result.pillarAt = new BlockPos(r.x(), r.y0(), r.z());
      }
    }
    // 2. 水ぶくれの根の塊(稀): 天井から垂れるか床に盛る。
    if (rand.m_188500_() < opt.blister()) {
      List<Run> cands = new ArrayList<>();
      for (Run r : runs)
        if ((r.floorCorrupted() || r.ceilCorrupted()) && r.h() >= 4 && clear(cores, r, cfg)) cands.add(r);
      if (!cands.isEmpty()) {
        Run r = cands.get(rand.m_188503_(cands.size()));
        // The blob hangs only from a corrupted ceiling of at least blisterCeilingMinHeight. If the
        // floor is corrupted too, a coin flip decides. If only the ceiling is corrupted but the
        // run is too short, it becomes a floor lump.
        boolean hang = r.ceilCorrupted()
            && r.h() >= cfg.blisterCeilingMinHeight && (!r.floorCorrupted() || rand.m_188499_());
        blister(out, r, hang, rand.m_188502_());
        result.blisters++;
        // The recorded position is the top air cell when hanging and the bottom air cell
        // otherwise.
        result.blisterAt = new BlockPos(r.x(), hang ? r.y0() + r.h() - 1 : r.y0(), r.z());
      }
    }
    // 3. 縄根(ropesPerChunk 本まで・域をシャッフルして散らす): 竪穴の壁の縄 / 天井の張り出しから垂れる縄。
    int ropesDone = 0;
    List<Run> shuffled = new ArrayList<>(runs);
    // A copy is shuffled, so runs keeps its scan order. The java.util.Random is seeded from rand,
    // so the order follows rand's sequence.
    Collections.shuffle(shuffled, new Random(rand.m_188505_()));
    for (Run r : shuffled) {
      // With ropes <= 0 the loop exits on its first pass and no ropes are made.
      if (ropesDone >= opt.ropes()) break;
      if ((r.ceilCorrupted() || r.floorCorrupted()) && clear(cores, r, cfg)) {
        // 竪穴の壁を優先し、無ければ天井の張り出しから垂らす。
        Direction wall = r.h() >= cfg.shaftMinHeight ? wallSide(level, r) : null;
        if (wall != null) {
          shaftRope(out, r, wall, rand.m_188502_());
          ropesDone++;
          if (result.shaftAt == null) result.shaftAt = new BlockPos(r.x(), r.y0(), r.z());
        } else {
          Direction ridge = r.h() >= cfg.hangMinHeight ? overhangEdge(level, r) : null;
          if (ridge != null) {
            hangingRope(out, r, ridge, rand.m_188500_() < cfg.partialRopeChance, rand.m_188502_());
            ropesDone++;
            if (result.hangAt == null) result.hangAt = new BlockPos(r.x(), r.y0(), r.z());
          }
        }
      }
    }
    result.ropes = ropesDone;

    // 4. 地表から surfaceKeep 以内に入るセルは落とす(地表の高さは列ごとにキャッシュ)。
    Long2IntOpenHashMap groundCache = new Long2IntOpenHashMap();
    List<FissureLook.Cell> kept = new ArrayList<>();
    for (FissureLook.Cell cell : out) {
      int x = cell.pos().m_123341_(), z = cell.pos().m_123343_();
      // Cells can land in neighbouring chunks. A cell whose chunk is absent is dropped.
      LevelChunk sc = level.m_7726_().m_7131_(x >> 4, z >> 4);
      if (sc == null) continue;
      int ground = groundCache.computeIfAbsent(ChunkPos.m_45589_(x, z), col -> CaveMouths.groundTop(sc, x,
          sc.m_5885_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x & 0xf, z & 0xf), z, level.m_141937_()));
      // A cell is kept only at or below ground - surfaceKeep: with ground 70 and surfaceKeep 8, y
      // up to 62 survives.
      if (cell.pos().m_123342_() <= ground - cfg.surfaceKeep) kept.add(cell);
    }
    out = kept;
    result.cells = out.size();
    result.nanos = System.nanoTime() - t0;
    // 実際の配置は FissureLook のキューで、tick ごとの drain が時間予算内で進める。
    FissureLook.enqueue(level, out, null);
    return result;
  }

  // ===== 検出 =====

  static List<Run> runs(ServerLevel level, LevelChunk chunk, CaveTable cfg) {
    List<Run> runs = new ArrayList<>();
    // Starting two above the minimum height keeps the floor probe at y - 1 at least one above the
    // bottom.
    int ymin = level.m_141937_() + 2;
    BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
    int ox = chunk.m_7697_().m_45604_(), oz = chunk.m_7697_().m_45605_();
    // 2 マスおきに列を調べる。床か天井のどちらかが汚染済みの域を拾う。
    for (int lx = 1; lx < 16; lx += 2) for (int lz = 1; lz < 16; lz += 2) {
      int x = ox + lx, z = oz + lz;
      // The scan ceiling is the ground top minus surfaceKeep, the same limit the surface filter
      // later applies.
      int surf = CaveMouths.groundTop(chunk, x,
          chunk.m_5885_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, lx, lz), z, level.m_141937_())
          - cfg.surfaceKeep;
      // Integer.MIN_VALUE marks that no run is open in this column.
      int runBase = Integer.MIN_VALUE;
      for (int y = ymin; y <= surf; y++) {
        BlockState st = chunk.m_8055_(pos.m_122178_(x, y, z));
        if (st.m_60795_()) {
          if (runBase == Integer.MIN_VALUE) {
            BlockState below = chunk.m_8055_(pos.m_122178_(x, y - 1, z));
            // A run opens only on air whose block below is non-air, holds no fluid and passes the
            // solidity test.
            if (!below.m_60795_() && below.m_60819_().m_76178_() && below.m_280555_())
              runBase = y;
          }
        } else if (runBase != Integer.MIN_VALUE) {
          // A fluid-bearing block at the top discards the whole run.
          if (!st.m_60819_().m_76178_()) { runBase = Integer.MIN_VALUE; continue; } // 液体で途切れた域は捨てる
          // The floor is the block under the first air cell, and the ceiling is the block that
          // closed the run.
          BlockPos floorPos = new BlockPos(x, runBase - 1, z), ceilPos = new BlockPos(x, y, z);
          boolean floorC = OvergrownLayerData.isCorruptedCell(level, floorPos, level.m_8055_(floorPos));
          boolean ceilC = OvergrownLayerData.isCorruptedCell(level, ceilPos, st);
          // With runBase 20 and a ceiling at 26, h = 6 and the air spans y 20..25.
          int h = y - runBase;
          // A run still open when y passes surf has no ceiling and is never added.
          if (h >= 4 && (floorC || ceilC)) runs.add(new Run(x, z, runBase, h, floorC, ceilC));
          runBase = Integer.MIN_VALUE;
        }
      }
    }
    return runs;
  }

  /** 裂け目の芯と各 BORER の芯の座標を集める(`clear` でその近くを避けるため)。 */
  static List<BlockPos> cores(ServerLevel level) {
    List<BlockPos> c = new ArrayList<>();
    for (FissureData.Fissure f : FissureData.get(level).fissures()) {
      // Null cores are skipped, so a fissure can contribute only its borers.
      if (f.core != null) c.add(f.core);
      for (FissureData.Borer b : f.borers) if (b.core != null) c.add(b.core);
    }
    return c;
  }

  /**
   * Rejects a run if any core lies within sqrt(coreClear² + h²/4) of the run's midpoint. With
   * coreClear 8 and h 6 the squared limit is 64 + 9 = 73, about 8.5 blocks. An empty core list
   * always passes.
   */
  static boolean clear(List<BlockPos> cores, Run r, CaveTable cfg) {
    double min2 = (double) cfg.coreClear * cfg.coreClear;
    for (BlockPos c : cores) {
      double dx = c.m_123341_() - r.x(), dy = c.m_123342_() - (r.y0() + r.h() / 2.0), dz = c.m_123343_() - r.z();
      if (dx * dx + dz * dz + dy * dy < min2 + r.h() * r.h() / 4.0) return false;
    }
    return true;
  }

  /** 域の中腹は 5x5、底と上端は 3x3 がすべてロード済みの空気か(狭い亀裂に柱を置かない)。 */
  static boolean roomy(ServerLevel level, Run r) {
    // The three heights are bottom, middle and top: for h = 6 these are y0, y0+3 and y0+5. The
    // middle layer checks a full 5x5, while the others skip the outer ring and check 3x3. Any
    // absent chunk or non-air block fails.
    for (int y : new int[] {r.y0(), r.y0() + r.h() / 2, r.y0() + r.h() - 1})
      for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++)
        if (y != r.y0() + r.h() / 2 && (Math.abs(dx) == 2 || Math.abs(dz) == 2)) continue;
        else {
          BlockPos p = new BlockPos(r.x() + dx, y, r.z() + dz);
          if (level.m_7726_().m_7131_(p.m_123341_() >> 4, p.m_123343_() >> 4) == null
              || !level.m_8055_(p).m_60795_()) return false;
        }
    return true;
  }

  // ===== きのこの柱 =====

  /** 床から天井までの 3 本の螺旋に編んだ菌糸の柱 + 芯の菌糸 + 側面の水ぶくれ。 */
  static void pillar(List<FissureLook.Cell> out, Run r) {
    int h = r.h();
    int strands = 3;
    for (int s = 0; s < strands; s++)
      for (int y = 0; y < h; y++) {
        // The three strands start 2π/3 apart, and each layer turns them 0.72 rad further.
        double ang = s * Math.PI * 2 / strands + y * 0.72;
        double rad = y == 0 || y == h - 1 ? 2.0 : 1.15; // 上端と下端は開く
        int bx = r.x() + (int) Math.round(Math.cos(ang) * rad);
        int bz = r.z() + (int) Math.round(Math.sin(ang) * rad);
        out.add(new FissureLook.Cell(new BlockPos(bx, r.y0() + y, bz), FissureLook.Part.BRAID, FissureLook.Mode.PUT));
        if (y > 0) { // 前の段と斜めにしか接しないときは隙間を繋ぐ
          double ang2 = ang - 0.72;
          double rad2 = y - 1 == 0 || y - 1 == h - 1 ? 2.0 : 1.15;
          int bx2 = r.x() + (int) Math.round(Math.cos(ang2) * rad2);
          int bz2 = r.z() + (int) Math.round(Math.sin(ang2) * rad2);
          // When the previous layer's cell differs in both x and z, the strands touch only
          // diagonally. An extra cell at (bx, y-1, bz2) joins them edge to edge.
          if (bx2 != bx && bz2 != bz)
            out.add(new FissureLook.Cell(new BlockPos(bx, r.y0() + y - 1, bz2), FissureLook.Part.BRAID, FissureLook.Mode.PUT));
        }
      }
    // 芯: 3 マスおきに中心へ菌糸を足す
    for (int y = 1; y < h - 1; y += 3) {
      out.add(new FissureLook.Cell(new BlockPos(r.x(), r.y0() + y, r.z()), FissureLook.Part.BRAID, FissureLook.Mode.PUT));
    }
    // 柱の側面に水ぶくれを散らす(高さは域の高さに比例)
    for (int[] m : new int[][] {{2, 2, 0}, {0, 4, 2}, {0, 3, 2}, {2, 6, 1}, {1, 7, 2}, {-2, 5, 1}}) {
      // Offsets scale with height and are clamped to [1, h-2]. With h = 9 and m[1] = 6,
      // round(48/8) = 6. With h = 4 and m[1] = 7, round(2.625) = 3 is clamped to 2.
      int dy = (int) Math.round(m[1] * (h - 1) / 8.0);
      BlockPos at = new BlockPos(r.x() + m[0], r.y0() + Math.max(1, Math.min(h - 2, dy)), r.z() + m[2]);
      out.add(new FissureLook.Cell(at, FissureLook.Part.BLISTER, FissureLook.Mode.PUT));
    }
  }

  // ===== 水ぶくれの根の塊 =====

  /**
   * 水ぶくれの根の塊。hanging なら天井から垂れる釣鐘状の塊、そうでなければ床の椀形のこぶ。
   * 根元には菌糸の円盤を埋め込み、塊の先端かつ外周のマスは BLISTER_HANG / BLISTER_LUMP、
   * 残りは BLISTER にする。
   */
  static void blister(List<FissureLook.Cell> out, Run r, boolean hanging, int salt) {
    int cx = r.x(), cz = r.z();
    double bell = 0.80 + (FissureLook.hs(cx, cz, salt) % 1000) / 1000.0 * 0.45; // 0.80-1.25
    // The set removes overlapping cells and keeps insertion order for the emit loop below.
    Set<BlockPos> fleshy = new LinkedHashSet<>();
    if (hanging) {
      // top is the ceiling block's y, so the disk is embedded in the ceiling and the first layer
      // sits just under it.
      int top = r.y0() + r.h(); // 天井ブロックの高さに円盤、その下へ塊を垂らす
      disk(out, cx, top, cz, 3.4 * bell, salt);
      double[] ring = {1.7, 1.7, 1.3, 0.8, 0.5}; // 段ごとの半径(下ほど細る)
      // len = max(3, round(5 × bell)): bell 1.0 gives 5 layers and bell 1.25 gives 6. In the
      // second case d = 5 maps to ring index min(4, 4) = 4.
      int len = Math.max(3, (int) Math.round(ring.length * bell));
      for (int d = 0; d < len; d++) {
        double rr = ring[Math.min(ring.length - 1, (int) (d / bell))] * bell;
        // Offsets are capped at ±3, and the +0.3 slack rounds out small rings.
        for (int dx = -3; dx <= 3; dx++) for (int dz = -3; dz <= 3; dz++)
          if (dx * dx + dz * dz <= rr * rr + 0.3) fleshy.add(new BlockPos(cx + dx, top - 1 - d, cz + dz));
      }
    } else {
      // 床: 床面の円盤 + 低く潰れた椀 + 縁の根こぶ
      int baseY = r.y0();
      disk(out, cx, baseY - 1, cz, 4.2 * bell, salt); // 座: 床面の円盤
      double sx = 2.4 * bell, sy = 2.3 * bell;        // 内部: 低く潰れた椀
      // This is the upper half of an ellipsoid, dy 0..4. With bell 1 the horizontal semi-axis is
      // 2.4 and the vertical one is 2.3.
      for (int dx = -4; dx <= 4; dx++) for (int dy = 0; dy <= 4; dy++) for (int dz = -4; dz <= 4; dz++)
        if ((dx * dx) / (sx * sx) + (dy * dy) / (sy * sy) + (dz * dz) / (sx * sx) <= 1.0)
          fleshy.add(new BlockPos(cx + dx, baseY + dy, cz + dz));
      int nLumps = 2 + FissureLook.hs(cx, cz, salt + 1) % 3; // 縁の根こぶ 2-4
      for (int i = 0; i < nLumps; i++) {
        // The lumps are evenly spaced around the ring, and each gets a hashed shift of less than
        // one slot. With bell 1 the ring radius is round(2.4) + 1 = 3.
        double ang = 2 * Math.PI * (i + FissureLook.hs(i, cz, salt + 2) % 100 / 100.0) / nLumps;
        int rr = (int) Math.round(sx) + 1;
        out.add(new FissureLook.Cell(new BlockPos(cx + (int) Math.round(Math.cos(ang) * rr),
            baseY, cz + (int) Math.round(Math.sin(ang) * rr)),
            FissureLook.Part.BLISTER_LUMP, FissureLook.Mode.PUT));
      }
    }
    // 先端(垂れる向きの先が塊の外)かつ外周(横に塊の外がある)のマスだけ HANG/LUMP にする。
    for (BlockPos p : fleshy) {
      // For a hanging blob the tip is where the cell below is outside the set; for a floor lump it
      // is where the cell above is outside.
      boolean headEnd = !fleshy.contains(hanging ? p.m_7495_() : p.m_7494_());
      boolean edge = false;
      for (Direction d : Direction.Plane.HORIZONTAL) if (!fleshy.contains(p.m_121945_(d))) edge = true;
      FissureLook.Part part;
      if (!headEnd || !edge) part = FissureLook.Part.BLISTER;
      else part = hanging ? FissureLook.Part.BLISTER_HANG : FissureLook.Part.BLISTER_LUMP;
      out.add(new FissureLook.Cell(p, part, FissureLook.Mode.PUT));
    }
  }

  /** 菌糸の円盤(EMBED)。縁を hs で揺らして綺麗な円にしない。 */
  static void disk(List<FissureLook.Cell> out, int cx, int y, int cz, double r, int salt) {
    // Bounds are padded by one because jitter can accept cells up to r + 0.7 away.
    for (int x = (int) (cx - r) - 1; x <= cx + r + 1; x++)
      for (int z = (int) (cz - r) - 1; z <= cz + r + 1; z++) {
        double d = Math.sqrt((x - cx) * (x - cx) + (z - cz) * (z - cz));
        // The hashed jitter lies in [-0.7, 0.7) and is added to the distance, so the rim wobbles
        // both inward and outward.
        double jit = (FissureLook.hs(x, z, salt) % 1000 / 1000.0 - 0.5) * 1.4;
        if (d + jit <= r) out.add(new FissureLook.Cell(new BlockPos(x, y, z), FissureLook.Part.HYPHA, FissureLook.Mode.EMBED));
      }
  }

  // ===== 縄根 =====

  /** 竪穴の壁沿いに域の高さぶん垂れる 2 本の縄。横に揺れ(振幅約 1)、下の方ほど 2 本が段状に開く。
      下 15% は 1 本だけ。 */
  static void shaftRope(List<FissureLook.Cell> out, Run r, Direction wall, int salt) {
    Direction lat = wall.m_122427_();
    for (int k = 0; k < r.h(); k++) {
      // k counts down from the top air cell, so k = 0 is just under the ceiling.
      int y = r.y0() + r.h() - 1 - k;
      // The sway rounds sin × 1.3 to -1, 0 or 1. salt & 7 picks one of eight phases.
      int sway = (int) Math.round(Math.sin(k * 0.33 + (salt & 7)) * 1.3);
      // Spreading starts after 55% of the height. With h = 20 the threshold is 11, so k = 12 gives
      // step 0, k = 14 gives 1 and k = 19 gives 2. The gap between the ropes is 1 + 2 × step.
      int step = k > r.h() * 0.55 ? (k - (int) (r.h() * 0.55) + 2) / 4 : 0;
      BlockPos p = new BlockPos(r.x(), y, r.z()).m_5484_(lat, sway - step);
      out.add(new FissureLook.Cell(p, FissureLook.Part.ROOT, FissureLook.Mode.PUT));
      // The second rope stops at 85% of the height: with h = 20 only k < 17 gets it.
      if (k < r.h() * 0.85)
        out.add(new FissureLook.Cell(new BlockPos(r.x(), y, r.z()).m_5484_(lat, sway + 1 + step),
            FissureLook.Part.ROOT, FissureLook.Mode.PUT));
    }
  }

  /**
   * 天井から垂れる縄。partial なら域の高さの下 45% を残して途中で切れ、そうでなければ床まで
   * 届き、足元の edge 側に 3 マスの根を広げる。
   */
  static void hangingRope(List<FissureLook.Cell> out, Run r, Direction edge, boolean partial, int salt) {
    int top = r.y0() + r.h() - 1;
    // A partial rope stops at y0 + (int)(0.45h): with h = 10 it covers the top down to y0 + 4.
    int bottom = partial ? r.y0() + (int) (r.h() * 0.45) : r.y0();
    for (int y = top; y >= bottom; y--)
      out.add(new FissureLook.Cell(new BlockPos(r.x(), y, r.z()), FissureLook.Part.ROOT, FissureLook.Mode.PUT));
    if (!partial) {
      // 足元の 3 マスへ根を広げる
      Direction lat = edge.m_122427_();
      // The feet sit at the run's floor air level: one cell toward edge, and two cells that step
      // toward edge and then sideways on either side.
      BlockPos anchor = new BlockPos(r.x(), r.y0(), r.z());
      out.add(new FissureLook.Cell(anchor.m_121945_(edge), FissureLook.Part.ROOT, FissureLook.Mode.PUT));
      out.add(new FissureLook.Cell(anchor.m_121945_(edge).m_121945_(lat), FissureLook.Part.ROOT, FissureLook.Mode.PUT));
      out.add(new FissureLook.Cell(anchor.m_121945_(lat.m_122424_()).m_121945_(edge), FissureLook.Part.ROOT, FissureLook.Mode.PUT));
    }
  }

  // ===== 幾何のプローブ =====

  /** 天井の高さで横隣とその上下がすべて空気になっている向き(天井の張り出しの縁)。 */
  static Direction overhangEdge(ServerLevel level, Run r) {
    // top is the ceiling block's y. A direction qualifies when the block beside the ceiling and
    // the blocks above and below it are all air. Absent chunks are skipped, and the first match in
    // the horizontal order wins.
    int top = r.y0() + r.h();
    for (Direction d : Direction.Plane.HORIZONTAL) {
      BlockPos outer = new BlockPos(r.x() + d.m_122429_(), top, r.z() + d.m_122431_());
      if (level.m_7726_().m_7131_(outer.m_123341_() >> 4, outer.m_123343_() >> 4) == null) continue;
      if (level.m_8055_(outer).m_60795_() && level.m_8055_(outer.m_7494_()).m_60795_()
          && level.m_8055_(outer.m_7495_()).m_60795_()) return d;
    }
    return null;
  }

  /** 高さの 70% 以上に固体が立つ側面(縄を貼る壁)。 */
  static Direction wallSide(ServerLevel level, Run r) {
    for (Direction d : Direction.Plane.HORIZONTAL) {
      int solid = 0;
      for (int k = 0; k < r.h(); k++) {
        BlockPos p = new BlockPos(r.x() + d.m_122429_(), r.y0() + k, r.z() + d.m_122431_());
        // An absent neighbour chunk aborts the whole probe instead of just that direction.
        if (level.m_7726_().m_7131_(p.m_123341_() >> 4, p.m_123343_() >> 4) == null) return null;
        BlockState st = level.m_8055_(p);
        if (!st.m_60795_() && st.m_280555_()) solid++;
      }
      // Solid cells must cover at least 70% of the height: with h = 10 that means 7 cells.
      if (solid >= r.h() * 0.7) return d;
    }
    return null;
  }

  // ===== 永続マーカー =====

  /** チャンク単位の処置済み記録(完了チャンクを二度と拾わない)。 */
  public static final class Data extends OvSavedData {
    static final String ID = "overgrown_vegetation_cave_decor";
    /**
     * Holds chunk long keys and is filled by load and mark.
     */
    private final LongOpenHashSet done = new LongOpenHashSet();

    /**
     * The loader ignores the registry argument and reads only the tag.
     */
    static final Factory<Data> FACTORY = new Factory<>(Data::new, (t, r) -> load(t), null);

    public static Data get(ServerLevel level) {
      // Looks up or creates the level's instance stored under ID, so every caller shares one set.
      return level.m_8895_().m_164861_(FACTORY.load(), FACTORY.constructor(), ID);
    }

    boolean done(long chunk) { return done.contains(chunk); }

    /**
     * The data is marked dirty only when the key is new, so repeat marks cause no extra save.
     */
    void mark(long chunk) { if (done.add(chunk)) m_77762_(); }

    /**
     * Removing a key lets sweep decorate that chunk again.
     */
    public void clear(long chunk) { if (done.remove(chunk)) m_77762_(); }

    public int size() { return done.size(); }

    static Data load(CompoundTag tag) {
      Data d = new Data();
      // The keys are read from the long array stored under Done, the same name save writes.
      for (long c : tag.m_128467_("Done")) d.done.add(c);
      return d;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
      tag.m_128388_("Done", done.toLongArray());
      return tag;
    }
  }
}
