/*
 * Drives base observation from the server tick. Every sampleTicks ticks, sample records each
 * eligible overworld player's chunk presence, weighted up inside a room, along with the count of
 * base-structure blocks around them. It then updates base memory, re-measures stale weak sectors
 * and ticks the mood, large-raid, watcher, organ and fissure planners. After that it sends scouts
 * and ordinary raids where their gates allow. Scouts are picked from idle parasitized monsters
 * near a base, or else spawned toward the forest out of players' sight and paid for from the
 * forest budget. Death events close a scout run: a player kill reports back, and any other death
 * cancels it.
 */
package com.veltera.overgrownvegetation.director;

import com.veltera.overgrownvegetation.ModTags;
import com.veltera.overgrownvegetation.corpse.G1Species;
import com.veltera.overgrownvegetation.corruption.fissure.FissurePlanner;
import com.veltera.overgrownvegetation.data.BaseMemoryTable;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.entity.AbstractParasitizedMonster;
import com.veltera.overgrownvegetation.organ.OrganPlanner;
import com.veltera.overgrownvegetation.port.event.tick.ServerTickEvent;
import com.veltera.overgrownvegetation.spawn.DirectorHooks;
import com.veltera.overgrownvegetation.survival.room.RoomCache;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 拠点の観測駆動。
 * サンプル間隔（{@link BaseMemoryTable}）ごとにプレイヤーを走査してチャンクごとの滞在（部屋内は加点）と
 * 建造物ブロック数を記録し、拠点記録の更新、弱点セクタの再計測、斥候・襲撃の発注を行う。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class BaseWatch {
    private BaseWatch() {}

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        var t = DesignData.director().base;
        if (!DesignData.director().enabled || !t.enabled) return;
        // sample runs only when the server counter is a multiple of sampleTicks, so all per-sample
        // work below is spread out by that period.
        if (server.m_129921_() % t.sampleTicks != 0) return;
        sample(server);
    }

    /** 1サンプル周期の本体 */
    public static void sample(MinecraftServer server) {
        var t = DesignData.director().base;
        ServerLevel overworld = server.m_129783_();
        BaseMemory memory = BaseMemory.get(server);
        double dayTime = BaseMemory.today(server);
        // Each sample adds sampleTicks/1000 of presence; for example, sampleTicks 200 adds 0.2 per
        // observed player per sample.
        double interval = t.sampleTicks / 1000.0;
        for (ServerPlayer player : overworld.m_6907_()) {
            // Spectators, and players excluded by the other two flags, leave no presence.
            if (player.m_5833_() || player.m_7500_() || !player.m_6084_()) continue;
            observe(overworld, memory, player.m_20183_(), interval, dayTime);
        }
        // 拠点記録の更新
        memory.update(dayTime, DirectorGates.open(overworld, DirectorGates.Gate.RECOGNIZE), BaseMemory.timeOfDay(server));
        // 弱点セクタの再計測
        for (var base : memory.bases()) {
            // Each base keeps its defense array, weakest index and measurement day. It is
            // re-measured only once that day is at least weakRefreshDays old.
            if (dayTime - base.defenseAt() < t.weakRefreshDays) continue;
            double[] defense = BaseDefense.measure(overworld, base, dayTime);
            base.setDefense(defense, BaseDefense.weakest(defense), dayTime);
        }
        // 温存拠点の再計算
        RaidScales.refreshSaving(overworld, memory, dayTime);
        // 森の機嫌の再評価
        ForestMoods.tick(overworld, dayTime, t.sampleTicks);
        LargeRaids.tick(overworld, dayTime, t.sampleTicks);
        Watchers.tick(overworld, memory, dayTime);
        OrganPlanner.tick(overworld, dayTime);
        FissurePlanner.tick(overworld, dayTime);
        // The mood is read after ForestMoods.tick, so the quiet decision uses this sample's
        // re-evaluated mood.
        ForestDirector.Mood mood = ForestDirector.get(overworld).mood();
        // 大襲撃の予兆・溜め込み中・大襲撃モード・ピースフルでは通常襲撃を出さない
        boolean quiet = DirectorGates.largeRaidOmen(overworld) || ForestDirector.hoarding()
                || mood == ForestDirector.Mood.LARGE || DirectorGates.peaceful(overworld);
        // Scouting is gated separately from quiet, so scouts can still go out during an omen,
        // hoarding or a LARGE mood, though never in peaceful.
        if (DirectorGates.open(overworld, DirectorGates.Gate.SCOUT) && !DirectorGates.peaceful(overworld)) {
            // 斥候の発進
            dispatchScouts(overworld, memory, dayTime);
            // 残滓探索
            ScoutSearch.get(server).tick(overworld, dayTime, BaseMemory.timeOfDay(server));
        }
        // 通常襲撃の発注
        if (!quiet && DirectorGates.open(overworld, DirectorGates.Gate.RAID)) {
            BaseRaids.dispatch(overworld, memory, dayTime);
        }
    }

    /** 位置の観測を記録する。森から見えない位置なら記録せず false */
    public static boolean observe(ServerLevel overworld, BaseMemory memory, BlockPos pos, double interval, double dayTime) {
        // An unseen position leaves both presence and structure records untouched.
        if (!ForestVision.sees(overworld, pos)) return false;
        var t = DesignData.director().base;
        // The chunk key comes from block x and z shifted right by 4, the 16-block chunk width.
        long chunk = ChunkPos.m_45589_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
        // 部屋の中に居れば滞在を加点
        double weight = interval * (RoomCache.roomAt(overworld, pos) != null ? t.roomFactor : 1.0);
        memory.addPresence(chunk, weight, dayTime);
        // The structure count covers the player's chunk within ±scanHalfHeight of the player's Y.
        memory.setStructures(chunk, countStructures(overworld, pos, t.scanHalfHeight), dayTime);
        return true;
    }

    /** 斥候を求めている拠点へ斥候を発進させる */
    static void dispatchScouts(ServerLevel level, BaseMemory memory, double dayTime) {
        var t = DesignData.director().base;
        for (var base : List.copyOf(memory.bases())) {
            if (!BaseMemory.wantsScout(base, dayTime)) continue;
            // 近くの既存個体から選ぶ
            var pick = pickScout(level, base, t, level.m_213780_());
            // 近くに居なければ森の方角から新しく湧かせる
            if (pick == null) pick = spawnScoutFromForest(level, base, t, level.m_213780_());
            // A base with no existing or spawnable candidate is reported to memory and skipped;
            // nothing else happens for it.
            if (pick == null) { memory.scoutNotFound(base, dayTime); continue; }
            // The run starts on the monster first, then memory records the send. The last flag is
            // true when the RECOGNIZE gate is closed.
            pick.fate().scout().begin(base);
            memory.scoutSent(base, dayTime, level.m_213780_(), !DirectorGates.open(level, DirectorGates.Gate.RECOGNIZE));
            ForestDirector.get(level).note(String.format(Locale.ROOT,
                    "%s → 偵察(拠点 #%d へ)", pick.species().key(), base.id()));
        }
    }

    @Nullable
    static AbstractParasitizedMonster pickScout(ServerLevel level, BaseMemory.Base base,
                                                 BaseMemoryTable t, RandomSource rnd) {
        double r = t.scoutSearchBlocks;
        // The box is square and spans the full world height; the circular radius and
        // minimum-distance limits are applied per monster below.
        AABB bounds = new AABB(base.centerX() - r, level.m_141937_(), base.centerZ() - r,
                base.centerX() + r, level.m_151558_(), base.centerZ() + r);
        List<AbstractParasitizedMonster> pool = new ArrayList<>();
        for (var m : level.m_45976_(AbstractParasitizedMonster.class, bounds)) {
            if (!canScout(m)) continue;
            double dx = m.m_20185_() - base.centerX(), dz = m.m_20189_() - base.centerZ();
            double d2 = dx * dx + dz * dz;
            if (d2 > r * r || d2 < t.scoutFromMinBlocks * t.scoutFromMinBlocks) continue; // 探索半径の外と拠点に近すぎる個体は除く
            if (!level.m_143340_(m.m_20183_())) continue;
            pool.add(m);
        }
        // Every candidate that passed the filters is equally likely to be picked.
        return pool.isEmpty() ? null : pool.get(rnd.m_188503_(pool.size()));
    }

    /**
     * 近場に斥候候補が居ないとき、拠点から森の方角（{@link ForestEdge} 基準）に扇幅の揺らぎを足した位置へ G1 を1体湧かせて偵察に出す。
     * 距離は [{@code scoutSpawnMinBlocks}, {@code scoutSpawnMaxBlocks}] の範囲を、森端までの距離で内側にクランプする。
     * プレイヤーに見られる位置には湧かせず、予算が足りなければ断念する。
     */
    @Nullable
    static AbstractParasitizedMonster spawnScoutFromForest(ServerLevel level, BaseMemory.Base base,
                                                            BaseMemoryTable t, RandomSource rnd) {
        if (!t.scoutSpawnEnabled) return null;
        var center = new Vec3(base.centerX(), 64, base.centerZ());
        var edge = ForestEdge.of(level);
        var toForest = edge.away(center);
        if (toForest == null) return null;
        double edgeDist = edge.distance(center);
        double centerAngle = Math.atan2(-toForest.f_82481_, -toForest.f_82479_); // away の逆向き＝拠点から森への方角
        for (int tries = 0; tries < t.scoutSpawnTries; tries++) {
            // The jitter is uniform within ±scoutSpawnSpreadDeg around the direction toward the
            // forest.
            double jitter = Math.toRadians((rnd.m_188500_() * 2 - 1) * t.scoutSpawnSpreadDeg);
            double ang = centerAngle + jitter;
            double radius = t.scoutSpawnMinBlocks + rnd.m_188500_() * (t.scoutSpawnMaxBlocks - t.scoutSpawnMinBlocks);
            // Example: min 24, max 64, rolled radius 50, edge 30 and scoutFromMinBlocks 16 give
            // min(50, max(16, 30)) = 30; an edge distance of 10 gives 16. A zero or non-finite
            // edge distance leaves the rolled radius as it is.
            if (edgeDist > 0 && Double.isFinite(edgeDist)) radius = Math.min(radius, Math.max(t.scoutFromMinBlocks, edgeDist)); // 森端までの距離で内側へクランプ
            int x = Mth.m_14107_(base.centerX() + Math.cos(ang) * radius);
            int z = Mth.m_14107_(base.centerZ() + Math.sin(ang) * radius);
            // The column is checked before reading the heightmap, so a failed check just moves on
            // to the next try.
            if (!level.m_143340_(new BlockPos(x, 0, z))) continue;
            int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            var pos = new BlockPos(x, y, z);
            if (!level.m_8055_(pos.m_7495_()).m_60783_(level, pos.m_7495_(), Direction.UP)) continue; // 足場の上面が頑丈であること
            if (!level.m_6425_(pos).m_76178_() || !level.m_6425_(pos.m_7495_()).m_76178_()) continue; // 液体の中には湧かせない
            if (seenByPlayer(level, pos, t.scoutSpawnPlayerMinBlocks)) continue; // プレイヤーの近くや視線の通る所には湧かせない
            G1Species species = DirectorHooks.pickG1(rnd);
            // The cast relies on every species returned by pickG1 creating an
            // AbstractParasitizedMonster.
            var entity = (AbstractParasitizedMonster) species.entityType().m_20615_(level);
            if (entity == null) continue;
            entity.m_7678_(x + 0.5, y, z + 0.5, rnd.m_188501_() * 360.0F, 0.0F);
            // If the placement check fails, the entity is discarded before it is ever added, and
            // the next try begins.
            if (!level.m_45786_(entity)) { entity.m_146870_(); continue; }
            // Payment comes only after every placement check, so budget is spent only on an entity
            // about to be added. A refusal ends the search at once instead of trying other
            // positions.
            if (!ForestDirector.get(level).tryPay(level, t.scoutSpawnCost)) { entity.m_146870_(); return null; } // 予算が足りなければ出さない
            level.m_7967_(entity);
            ForestDirector.get(level).note(String.format(Locale.ROOT,
                    "%s を森の方角(%d, %d, %d)から湧かせた(偵察。予算 %.0f)", species.key(), x, y, z, t.scoutSpawnCost));
            return entity;
        }
        return null;
    }

    /** 非スペクテイターのプレイヤーが {@code nearDistance} 未満に居るか、スポーン位置の頭・足もとのいずれかへ視線が通るなら true */
    static boolean seenByPlayer(ServerLevel level, BlockPos pos, double nearDistance) {
        // The two targets sit 1.6 and 0.3 blocks above the spawn point, standing for the mob's
        // head and feet.
        var eye = Vec3.m_82539_(pos).m_82520_(0, 1.6D, 0);
        var footAt = Vec3.m_82539_(pos).m_82520_(0, 0.3D, 0);
        for (var player : level.m_6907_()) {
            if (player.m_5833_()) continue;
            // Squared distances are compared, so nearDistance is in blocks.
            if (player.m_20238_(eye) < nearDistance * nearDistance) return true;
            // 近くない→視線
            var playerEye = player.m_146892_();
            // Beyond 256 blocks the ray tests are skipped. The distance check above has already
            // run for this player, so the skip only affects line of sight.
            if (playerEye.m_82557_(eye) > 256.0D * 256.0D) continue; // 十分遠ければ視線判定は省く
            // スポーン位置（頭／足もと）のいずれかへ、ブロックに遮られずに視線が通るか
            var ctxHead = new ClipContext(playerEye, eye,
                    ClipContext.Block.VISUAL,
                    ClipContext.Fluid.NONE, player);
            // A MISS means the ray reached the point without hitting a block.
            if (level.m_45547_(ctxHead).m_6662_() == HitResult.Type.MISS) return true;
            var ctxFoot = new ClipContext(playerEye, footAt,
                    ClipContext.Block.VISUAL,
                    ClipContext.Fluid.NONE, player);
            if (level.m_45547_(ctxFoot).m_6662_() == HitResult.Type.MISS) return true;
        }
        return false;
    }

    public static boolean canScout(AbstractParasitizedMonster m) {
        G1Fate fate = m.fate();
        // A scout must be alive and have a fate. It must have no route and no active scout run,
        // must not be rising, must carry no omen, must fail the m_20159_ check and must not be in
        // combat.
        return m.m_6084_() && fate != null
                && fate.route() == ForestDirector.Route.NONE && !fate.scout().active()
                && !m.isRising()
                && m.omen() == 0
                && !m.m_20159_() && !G1Fate.inCombat(m);
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof AbstractParasitizedMonster m)) return;
        if (!(m.m_9236_() instanceof ServerLevel sl)) return;
        G1Fate fate = m.fate();
        // Only deaths of monsters on an active scout run matter here; other deaths are left to
        // other handlers.
        if (fate == null || !fate.scout().active()) return;
        // プレイヤーに倒された斥候
        if (event.getSource().m_7639_() instanceof Player) {
            fate.scout().onKilledByPlayer(sl);
        } else {
            // それ以外の死では探索中の残滓を忘れて斥候を取り消す
            if (fate.scout().exploring())
                ScoutSearch.get(sl.m_7654_()).forgetBody(m.m_20148_());
            fate.scout().cancel();
        }
    }

    /**
     * pos のチャンクで、pos の高さ ±halfHeight 内にある拠点構造タグのブロック数。
     * ベッドは頭側を数えない。チャンクが読み込まれていなければ 0。
     */
    public static int countStructures(ServerLevel level, BlockPos pos, int halfHeight) {
        LevelChunk chunk = level.m_7726_().m_7131_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
        // An unloaded chunk counts as 0, matching the description above.
        if (chunk == null) return 0;
        int minY = Math.max(level.m_141937_(), pos.m_123342_() - halfHeight);
        // The range is clamped to the world's build limits so the section indices below stay
        // meaningful.
        int maxY = Math.min(level.m_151558_() - 1, pos.m_123342_() + halfHeight);
        int count = 0;
        LevelChunkSection[] sections = chunk.m_7103_();
        int first = chunk.m_151564_(minY), last = chunk.m_151564_(maxY);
        for (int si = first; si <= last; si++) {
            if (si < 0 || si >= sections.length) continue;
            LevelChunkSection section = sections[si];
            // Null sections, and sections failing either check, are skipped before the 16×16×16
            // scan.
            if (section == null || section.m_188008_() || !section.m_63002_(state -> state.m_204336_(ModTags.BASE_STRUCTURE))) continue;
            int sectionMinY = chunk.m_151568_(si) << 4;
            // Example: minY 60 and maxY 80 scan local y 12..15 in the section starting at 48, and
            // 0..15 in the section starting at 64.
            int yFrom = Math.max(0, minY - sectionMinY), yTo = Math.min(15, maxY - sectionMinY);
            for (int y = yFrom; y <= yTo; y++)
                for (int z = 0; z < 16; z++)
                    for (int x = 0; x < 16; x++) {
                        BlockState state = section.m_62982_(x, y, z);
                        // Excluding bed heads means each two-block bed counts once.
                        if (state.m_204336_(ModTags.BASE_STRUCTURE)
                                && (!(state.m_60734_() instanceof BedBlock)
                                || state.m_61143_(BedBlock.f_49440_) != BedPart.HEAD))
                            count++;
                    }
        }
        return count;
    }
}
