/*
 * Registers a thorn hedge block, places rings of it around active organs and lets single hedge
 * blocks spread sideways. tend limits how often each organ is handled, keyed by organ id in NEXT,
 * and checks that a non-spectator player is close. It then hands the organ's centre, radius,
 * segment count and seed to placeRing. placeRing turns plan's list of block columns into surface
 * positions and filters them through canPlace. It pays the forest director once per block, stops
 * at the per-check cap or when payment fails, and records its work in LAST_RING and placedPaid.
 * grow extends from one position only where canPlace holds, the area is not crowded and the spot
 * lies near an active organ's ring.
 */
package com.veltera.overgrownvegetation.director;

import com.veltera.overgrownvegetation.purify.BurntLand;
import com.veltera.overgrownvegetation.corruption.pushback.RingWards;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.HedgeTable;
import com.veltera.overgrownvegetation.organ.ForestOrgans;
import com.veltera.overgrownvegetation.organ.OrganRoles;
import com.veltera.overgrownvegetation.port.registries.DeferredBlock;
import com.veltera.overgrownvegetation.port.registries.DeferredRegister;

import it.unimi.dsi.fastutil.ints.Int2LongOpenHashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraftforge.eventbus.api.IEventBus;

/**
 * 器官のまわりに棘の生垣を輪にして置き、切り口から育てる。
 */
public final class ThornHedges {
    private ThornHedges() {}

    /**
     * Block register for the mod; register must hand it the event bus before THORN_HEDGE can be
     * resolved with get.
     */
    public static final DeferredRegister.Blocks BLOCKS =
            DeferredRegister.createBlocks("overgrown_vegetation");

    /**
     * Strength 0.8, and push reaction DESTROY means a piston breaks the hedge rather than moving
     * it.
     */
    public static final DeferredBlock<Block> THORN_HEDGE = BLOCKS.registerBlock(
            "thorn_hedge", ThornHedgeBlock::new,
            BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283748_)
                    .m_60910_()
                    .m_60955_()
                    .m_60978_(0.8f)
                    .m_60918_(SoundType.f_56757_)
                    .m_278166_(PushReaction.DESTROY)
                    .m_60977_());

    public static void register(IEventBus bus) {
        BLOCKS.register(bus);
    }

    public static HedgeTable table() {
        return DesignData.director().hedge;
    }

    /**
     * Maps each organ id to the game tick before which tend skips that organ; a missing id reads
     * as Long.MIN_VALUE, so the first call for an organ always proceeds.
     */
    private static final Int2LongOpenHashMap NEXT = new Int2LongOpenHashMap();

    /** これまで払って置いた総数。 */
    static long placedPaid;

    /** 器官の大きさに応じた輪の半径。 */
    public static double radius(ForestOrgans.Organ o) {
        return o.small ? table().radiusSmall : table().radiusBig;
    }

    /**
     * 中心 (cx, cz)、半径 r の円の上に節を並べ、各節を接線方向に len マス伸ばした
     * {@code {x, z}} の列を返す。入口の向きから gapDeg 以内の節は飛ばす。
     */
    public static List<int[]> plan(double cx, double cz, double r, int segments,
            int len, long seed, double entranceFace, double gapDeg) {
        List<int[]> out = new ArrayList<>();
        // The generator is built from the seed, so the same seed, segment count and length give
        // the same ring every time.
        RandomSource rng = RandomSource.m_216335_(seed);
        double gap = Math.toRadians(gapDeg);

        for (int i = 0; i < segments; i++) {
            // Each node is jittered inside its own slice of the circle, 0.3 to 0.7 of the way
            // across it; with 8 segments a slice is 45 degrees, so node 0 falls between 13.5 and
            // 31.5 degrees and nodes never swap order.
            double a = (i + 0.3 + 0.4 * rng.m_188500_()) * Math.PI * 2.0 / segments;

            // 入口側の節だけ飛ばす。
            if (!Double.isNaN(entranceFace)) {
                // A NaN entrance disables the gap; otherwise the difference is wrapped into
                // -180..180 degrees, so a node at 350 and an entrance at 10 count as 20 apart.
                double diff = Mth.m_14175_(Math.toDegrees(a - entranceFace));
                // gap is converted to radians and back, so the test compares against gapDeg on
                // either side of the entrance.
                if (Math.abs(diff) < Math.toDegrees(gap)) {
                    continue;
                }
            }

            double x = cx + Math.cos(a) * r;
            double z = cz + Math.sin(a) * r;

            // 接線方向に並べる。
            double px = -Math.sin(a);
            double pz = Math.cos(a);
            // Each node adds len cells centred on it along the tangent; len 3 gives offsets -1, 0,
            // 1 and len 4 gives -1.5, -0.5, 0.5, 1.5. Flooring can put two cells in one column, so
            // the list may hold repeats.
            for (int c = 0; c < len; c++) {
                double along = c - (len - 1) / 2.0;
                out.add(new int[]{Mth.m_14107_(x + px * along), Mth.m_14107_(z + pz * along)});
            }
        }
        return out;
    }

    /**
     * Checks in order: the spot is air, or replaceable and not already a hedge; it holds no fluid;
     * the block below has a sturdy top face and is in neither excluded tag nor a class from a
     * package ending in .organ; and the spot is not pushed back.
     */
    public static boolean canPlace(ServerLevel level, BlockPos pos) {
        BlockState self = level.m_8055_(pos);
        // 空気か置き換えられるものだけ。生垣自身は置き換えない。
        if (!self.m_60795_() && (!self.m_247087_()
                || self.m_60734_() instanceof ThornHedgeBlock)) {
            return false;
        }
        if (!level.m_6425_(pos).m_76178_()) {
            return false;
        }
        BlockPos below = pos.m_7495_();
        if (!level.m_8055_(below).m_60783_(level, below, Direction.UP)) {
            return false;
        }
        // 丸太、葉、器官の上には置かない。
        BlockState onto = level.m_8055_(below);
        if (onto.m_204336_(BlockTags.f_13106_)
                || onto.m_204336_(BlockTags.f_13035_)
                || onto.m_60734_().getClass().getPackageName().endsWith(".organ")) {
            return false;
        }
        return !pushedBack(level, pos);
    }

    /** 御守りの輪の内側か、焼け野か。 */
    public static boolean pushedBack(ServerLevel level, BlockPos pos) {
        // True when the position is inside a ward ring or on burnt land; either one alone is
        // enough.
        return RingWards.guarded(level, pos) || BurntLand.isBurnt(level, pos);
    }

    public static boolean isHedge(BlockState state) {
        return state.m_60713_(THORN_HEDGE.get());
    }

    /**
     * 間隔ごとに、近くにプレイヤーがいれば器官のまわりに輪を置く。
     */
    public static void tend(ServerLevel level, ForestOrgans.Organ o, long gameTime) {
        HedgeTable t = table();
        // Returns early when hedges are disabled in the table, the organ is inactive, or the gates
        // report the level as peaceful.
        if (!t.enabled || !o.active() || DirectorGates.peaceful(level)) {
            return;
        }
        long next = NEXT.getOrDefault(o.id, Long.MIN_VALUE);
        // Waits only while the stored time is ahead and at most one interval away; a stored time
        // further ahead can only arise if gameTime went down, and is then ignored. With
        // intervalSeconds 30 the window is 600 ticks.
        if (gameTime < next && next - gameTime <= t.intervalSeconds * 20L) {
            return;
        }
        // The next time is set before the player check, so an organ with nobody near still waits a
        // full interval.
        NEXT.put(o.id, gameTime + t.intervalSeconds * 20L);

        BlockPos a = o.anchor();
        if (!playerNear(level, a, t.playerBlocks)) {
            return;
        }
        double entrance = OrganRoles.entranceAngle(o);
        // The centre is the middle of the anchor block, and the seed mixes the organ's seed with
        // its id so organs sharing a seed get different rings.
        int placed = placeRing(level, a.m_123341_() + 0.5, a.m_123343_() + 0.5, radius(o),
                o.small ? t.segmentsSmall : t.segmentsBig, o.seed * 31L + o.id,
                entrance, t.placePerCheck);
        if (placed > 0) {
            ForestDirector.get(level).note(String.format(java.util.Locale.ROOT,
                    "器官 #%d のまわりに棘の生垣を %d マス置いた(予算 %.0f)",
                    o.id, placed, placed * t.cost));
        }
    }

    /**
     * 輪を置き、置いた数を返す。置くたびに予算を払い、払えなければ止める。
     */
    public static int placeRing(ServerLevel level, double cx, double cz, double r,
            int segments, long seed, double entranceFace, int max) {
        // Cleared even when nothing gets placed, so it always reflects only the latest call.
        LAST_RING.clear();
        HedgeTable t = table();
        int n = 0;
        ForestDirector dir = ForestDirector.get(level);
        for (int[] p : plan(cx, cz, r, segments, t.segmentLength,
                seed, entranceFace, t.entranceGapDeg)) {
            if (n >= max) {
                break;
            }
            // Columns whose chunk is not returned are skipped at no cost; shifting by 4 gives the
            // chunk coordinate, so x -17 lands in chunk -2.
            LevelChunk chunk = level.m_7726_().m_7131_(p[0] >> 4, p[1] >> 4);
            if (chunk == null) {
                continue;
            }
            // The local column is the low four bits (x -17 gives 15), and y is one block above the
            // heightmap top for that column.
            int y = chunk.m_5885_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    p[0] & 15, p[1] & 15) + 1;
            BlockPos at = new BlockPos(p[0], y, p[1]);
            // すでに置いてある場所は飛ばす(支払わない)。
            if (isHedge(level.m_8055_(at))) {
                continue;
            }
            if (!canPlace(level, at)) {
                continue;
            }
            // Payment comes after every check, so rejected spots cost nothing; a failed payment
            // ends the ring rather than trying later spots.
            if (!dir.tryPay(level, t.cost)) {
                break;
            }
            // Flag 3 both updates neighbouring blocks and sends the change to clients.
            level.m_7731_(at, THORN_HEDGE.get().m_49966_(), 3);
            n++;
            LAST_RING.add(at);
            placedPaid++;
        }
        return n;
    }

    /**
     * The target uses the player's own y, so only horizontal distance counts; spectators are
     * ignored, and the squared distance is compared with blocks squared.
     */
    private static boolean playerNear(ServerLevel level, BlockPos pos, double blocks) {
        for (ServerPlayer player : level.m_6907_()) {
            if (!player.m_5833_()
                    && player.m_20275_(pos.m_123341_() + 0.5, player.m_20186_(), pos.m_123343_() + 0.5)
                            <= blocks * blocks) {
                return true;
            }
        }
        return false;
    }

    /** 直近の placeRing で置いた場所。 */
    public static final List<BlockPos> LAST_RING = new ArrayList<>();

    /** 隣のマスへ一つ伸ばす。混み合っておらず、器官の輪の近くのときだけ。 */
    public static boolean grow(ServerLevel level, BlockPos cut, RandomSource rng) {
        HedgeTable t = table();
        // Picks one random horizontal neighbour of cut, then tries it at the same height, one up
        // and one down, in that order.
        BlockPos out = cut.m_121945_(Direction.Plane.HORIZONTAL.m_235690_(rng));

        BlockPos target = null;
        for (int dy : new int[]{0, 1, -1}) {
            BlockPos c = out.m_6630_(dy);
            // An unloaded position stops the search for this neighbour altogether instead of
            // moving on to the next height.
            if (!level.m_46749_(c)) {
                break;
            }
            if (canPlace(level, c)) {
                target = c;
                break;
            }
        }
        // Crowding and ring nearness are checked only for the chosen target, not for the other
        // heights tried.
        if (target == null || crowded(level, target, t) || !nearOrganRing(level, target, t)) {
            return false;
        }
        level.m_7731_(target, THORN_HEDGE.get().m_49966_(), 3);
        return true;
    }

    /**
     * Counts hedges in a box reaching growNearRadius out horizontally and one block up and down,
     * including at itself, and stops as soon as the count reaches growMaxNear; radius 2 covers 5
     * by 3 by 5, 75 positions.
     */
    public static boolean crowded(ServerLevel level, BlockPos at, HedgeTable t) {
        int n = 0;
        int r = t.growNearRadius;
        for (BlockPos p : BlockPos.m_121940_(at.m_7918_(-r, -1, -r), at.m_7918_(r, 1, r))) {
            if (isHedge(level.m_8055_(p))) {
                if (++n >= t.growMaxNear) {
                    return true;
                }
            }
        }
        return false;
    }

    /** どれかの器官の輪に沿っているか。 */
    public static boolean nearOrganRing(ServerLevel level, BlockPos at, HedgeTable t) {
        // With organs disabled in the design data no spot counts as near a ring, so grow always
        // fails.
        if (!DesignData.organs().enabled) {
            return false;
        }
        for (ForestOrgans.Organ o : ForestOrgans.get(level).organs()) {
            if (!o.active()) {
                continue;
            }
            // Uses the horizontal distance between block centres. A spot qualifies if it is within
            // growOrganPad of the ring radius, inside or outside; with radius 8 and pad 1.5,
            // distances 6.5 to 9.5 pass.
            double d = Math.hypot(o.x + 0.5 - (at.m_123341_() + 0.5), o.z + 0.5 - (at.m_123343_() + 0.5));
            if (Math.abs(d - radius(o)) <= t.growOrganPad) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reports the running total kept by placeRing; grow does not add to it.
     */
    public static String describe() {
        return String.format(java.util.Locale.ROOT, "棘の生垣: これまで払って置いた %d マス", placedPaid);
    }

    /**
     * Clears only the throttle map; placedPaid and LAST_RING keep their values.
     */
    public static void resetForTests() {
        NEXT.clear();
    }
}
