package com.veltera.overgrownvegetation.block;

import com.veltera.overgrownvegetation.config.OvergrownVegetationConfig;
import com.veltera.overgrownvegetation.mixin.LevelChunkTickerInvoker;
import com.veltera.overgrownvegetation.perf.ChunkEdgeGuard;
import com.veltera.overgrownvegetation.registry.ModBlockEntities;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * Block entity of a liana. Stores the source and target positions with the sag of
 * the curve between them, an optional baked swag (exact start and end points), an
 * optional climb path, links to related lianas (primary, secondaries, parents,
 * children), and droops hanging off the curve, each of which may be lit by a
 * light block recorded in {@code lightBlockPositions}.
 *
 * <p>{@link #setEndpoints}, {@link #setSwagEndpoints}, {@link #setClimb} and
 * {@link #setDroops} call {@link #syncToClient}; the other setters only mark the
 * entity changed.
 *
 * <p>The server ticker backfills segment blocks for climb lianas that lack them,
 * ripens droops on lianas without a primary, and detaches itself from lianas that
 * have a primary.
 */
public class CorruptedLianaBlockEntity extends BlockEntity {
    @Nullable
    private BlockPos sourcePos;
    @Nullable
    private BlockPos targetPos;
    private float sag;
    @Nullable
    private Vec3 swagStart;
    @Nullable
    private Vec3 swagEnd;
    @Nullable
    private BlockPos primaryPos;
    private List<BlockPos> secondaryPositions = List.of();
    private List<BlockPos> parentPositions = List.of();
    private List<BlockPos> childPositions = List.of();
    private int[] droopIndices = new int[0];
    private float[] droopLengths = new float[0];
    private boolean[] droopIsLight = new boolean[0];
    private List<BlockPos> lightBlockPositions = List.of();
    // Climb trail: CLIMB_STRIDE floats per sample, the first three being x/y/z
    // offsets from this block. climbBridgeStart/climbBridgeEnd are -1 when unset.
    // climbHangTop >= 0 marks a hanging climb. climbFlags is a CLIMB_* bitmask;
    // -1 (old saves) means it is inferred from scale and hang.
    private float[] climbPath = new float[0];
    private int climbBridgeStart = -1;
    private int climbBridgeEnd = -1;
    private float climbScale = 1.0f;
    private float climbHangTop = -1f;
    private int climbFlags = -1;
    public static final int CLIMB_MAIN = 1;
    public static final int CLIMB_CANOPY = 2;
    public static final int CLIMB_STRIDE = 5;
    @Nullable
    private AABB renderBoxCache;
    @Nullable
    private VoxelShape shapeCache;
    // Number of curve segments that droop indices are measured in.
    private static final int DROOP_SEGMENTS = 24;
    // Set when the ticker was removed from the chunk; not saved.
    private boolean tickerDetached;
    // Segment retrofits are spread across this many ticks by position hash.
    private static final int SEGMENT_RETROFIT_SPREAD = 20;
    // Whether segment blocks have been placed along the climb path; saved as "Segs".
    private boolean segmentsPlaced;

    public CorruptedLianaBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.OVERGROWN_LIANA.get(), pos, state);
    }

    @Nullable
    public BlockPos getSourcePos() {
        return sourcePos;
    }

    @Nullable
    public BlockPos getTargetPos() {
        return targetPos;
    }

    public float getSag() {
        return sag;
    }

    public boolean hasSwag() {
        return swagStart != null && swagEnd != null;
    }

    @Nullable
    public Vec3 getSwagStart() {
        return swagStart;
    }

    @Nullable
    public Vec3 getSwagEnd() {
        return swagEnd;
    }

    /** Sets block endpoints and sag, dropping any baked swag and the cached render box. */
    public void setEndpoints(BlockPos sourcePos, BlockPos targetPos, float sag) {
        this.sourcePos = sourcePos;
        this.targetPos = targetPos;
        this.sag = sag;
        // A baked swag would otherwise override the new endpoints.
        this.swagStart = null;
        this.swagEnd = null;
        this.renderBoxCache = null;
        syncToClient();
    }

    public void setShapeCache(@Nullable VoxelShape shapeCache) {
        this.shapeCache = shapeCache;
    }

    @Nullable
    public VoxelShape getShapeCache() {
        return shapeCache;
    }

    @Nullable
    public AABB getRenderBoxCache() {
        return renderBoxCache;
    }

    public void setRenderBoxCache(@Nullable AABB renderBoxCache) {
        this.renderBoxCache = renderBoxCache;
    }

    /** Sets exact swag endpoints and sag; the block endpoints are derived from them. */
    public void setSwagEndpoints(Vec3 swagStart, Vec3 swagEnd, float sag) {
        this.sourcePos = BlockPos.m_274446_(swagStart);
        this.targetPos = BlockPos.m_274446_(swagEnd);
        this.sag = sag;
        this.swagStart = swagStart;
        this.swagEnd = swagEnd;
        this.renderBoxCache = null;
        syncToClient();
    }

    /** True when a climb trail is on file (see climbPath). */
    public boolean hasClimb() {
        return climbPath.length >= 10; // at least 2 samples (10 floats)
    }

    /** The climb path samples (or empty). */
    public float[] getClimbPath() {
        return climbPath;
    }

    /** Bridge start index, -1 when unset. */
    public int getClimbBridgeStart() {
        return climbBridgeStart;
    }

    /** Bridge end index, -1 when unset. */
    public int getClimbBridgeEnd() {
        return climbBridgeEnd;
    }

    /** Climb scale; 1.0 by default. */
    public float getClimbScale() {
        return climbScale;
    }

    /** The local y a hanging climb runs down to, or -1f. */
    public float getClimbHangTop() {
        return climbHangTop;
    }

    /** Raw CLIMB_* bitmask, -1 when not stored. */
    public int getClimbFlags() {
        return climbFlags;
    }

    /** Main climb: the explicit bit when flags are stored, else inferred from scale and hang. */
    public boolean isClimbMain() {
        // Without stored flags, scale 0.6 counts as main unless the climb hangs, while scale 0.5
        // never does.
        return climbFlags >= 0 ? (climbFlags & CLIMB_MAIN) != 0 : climbScale >= 0.6f && climbHangTop < 0f;
    }

    /** Canopy climb: only when flags are stored and the canopy bit is set. */
    public boolean isClimbCanopy() {
        return climbFlags >= 0 && (climbFlags & CLIMB_CANOPY) != 0;
    }

    /** True when the climb hangs down to climbHangTop. */
    public boolean isClimbHanging() {
        return climbHangTop >= 0f;
    }

    public void setClimbStyle(float climbScale, float climbHangTop, int climbFlags) {
        this.climbScale = climbScale;
        this.climbHangTop = climbHangTop;
        this.climbFlags = climbFlags;
    }

    /** Stores a copy of the climb path with its endpoints, clearing sag, swag and caches. */
    public void setClimb(float[] path, int bridgeStart, int bridgeEnd, BlockPos sourcePos, BlockPos targetPos) {
        // The path is cloned on the way in. getClimbPath returns the stored array itself, so
        // callers must not modify it.
        this.climbPath = path.clone();
        this.climbBridgeStart = bridgeStart;
        this.climbBridgeEnd = bridgeEnd;
        this.sourcePos = sourcePos;
        this.targetPos = targetPos;
        this.sag = 0f;
        this.swagStart = null;
        this.swagEnd = null;
        this.renderBoxCache = null;
        this.shapeCache = null;
        syncToClient();
    }

    @Nullable
    public BlockPos getPrimaryPos() {
        return primaryPos;
    }

    public void setPrimaryPos(BlockPos primaryPos) {
        this.primaryPos = primaryPos;
        m_6596_();
    }

    public List<BlockPos> getSecondaryPositions() {
        return secondaryPositions;
    }

    public void setSecondaryPositions(List<BlockPos> secondaryPositions) {
        this.secondaryPositions = List.copyOf(secondaryPositions);
        m_6596_();
    }

    public List<BlockPos> getParentPositions() {
        return parentPositions;
    }

    public void setParentPositions(List<BlockPos> parentPositions) {
        this.parentPositions = List.copyOf(parentPositions);
        m_6596_();
    }

    public List<BlockPos> getChildPositions() {
        return childPositions;
    }

    /**
     * Duplicates are kept; unlike addLightBlockPosition, there is no contains check.
     */
    public void addChildPosition(BlockPos childPos) {
        List<BlockPos> children = new ArrayList<>(childPositions);
        children.add(childPos);
        childPositions = List.copyOf(children);
        m_6596_();
    }

    public int[] getDroopIndices() {
        return droopIndices;
    }

    public float[] getDroopLengths() {
        return droopLengths;
    }

    public boolean[] getDroopIsLight() {
        return droopIsLight;
    }

    /** Sets the droop data and syncs it to clients. */
    public void setDroops(int[] indices, float[] lengths, boolean[] isLight) {
        // The arrays are kept, not copied, and ripenRandomDroop and harvestDroop write
        // droopIsLight in place. All three are indexed per droop, but only droopIsLight is
        // length-checked when read.
        this.droopIndices = indices;
        this.droopLengths = lengths;
        this.droopIsLight = isLight;
        syncToClient();
    }

    public List<BlockPos> getLightBlockPositions() {
        return lightBlockPositions;
    }

    public void setLightBlockPositions(List<BlockPos> positions) {
        this.lightBlockPositions = List.copyOf(positions);
        m_6596_();
    }

    /** Backfills missing segments, ripens droops on lianas without a primary, and
     *  detaches the ticker from lianas that have one. */
    public static void serverTick(Level level, BlockPos pos, BlockState state, CorruptedLianaBlockEntity be) {
        // Segment backfill for climb lianas, spread over ticks by position hash.
        if (be.primaryPos == null && !be.segmentsPlaced && be.climbPath.length > 0
                && level instanceof ServerLevel serverLevel
                && Math.floorMod(level.m_46467_() + pos.hashCode(), SEGMENT_RETROFIT_SPREAD) == 0) {
            // floorMod keeps the remainder non-negative for negative hashes, so each liana tries
            // the backfill on one tick in every 20 until segmentsPlaced is set. A liana with a
            // primary never backfills.
            be.retrofitSegments(serverLevel);
        }
        // A liana with a primary never ripens, so its ticker is removed and it stops being called.
        // A liana without a primary and without droops only returns here and keeps its ticker.
        if (be.primaryPos != null || be.droopIndices.length == 0) {
            if (be.primaryPos != null) {
                be.detachTicker(level);
            }
            return;
        }
        int interval = OvergrownVegetationConfig.COMMON.vineFruitRipenIntervalTicks.get();
        // A non-positive interval disables ripening. It also guards the floorMod below, which
        // would throw for an interval of zero.
        if (interval <= 0) {
            return;
        }
        // Each liana checks once per interval, phased by its position hash.
        long offset = Math.floorMod((long) pos.hashCode(), interval);
        // offset lies in [0, interval) even for a negative hash, so each liana passes this check
        // once per interval. With interval 100 and a hash of -7, the offset is 93 and the check
        // passes at ticks 93, 193, 293 and so on.
        if (level.m_46467_() % interval != offset) {
            return;
        }
        double chance = OvergrownVegetationConfig.COMMON.vineFruitRipenChance.get();
        // A chance of zero or less disables ripening without drawing from the RNG.
        if (chance > 0.0 && level.m_213780_().m_188500_() < chance) {
            if (level instanceof ServerLevel serverLevel) {
                be.ripenRandomDroop(serverLevel, level.m_213780_());
            }
        }
    }

    public void markSegmentsPlaced() {
        this.segmentsPlaced = true;
        m_6596_();
    }

    /** Places segment blocks along the climb path and records them as secondaries. */
    private void retrofitSegments(ServerLevel level) {
        List<double[]> anchors = new ArrayList<>(climbPath.length / CLIMB_STRIDE);
        // t + 2 < length reads only the x/y/z of each sample, so a trailing partial sample with
        // fewer than three floats is skipped. Offsets are added to this block's coordinates to get
        // world anchors.
        for (int t = 0; t + 2 < climbPath.length; t += CLIMB_STRIDE) {
            anchors.add(new double[]{
                m_58899_().m_123341_() + climbPath[t],
                m_58899_().m_123342_() + climbPath[t + 1],
                m_58899_().m_123343_() + climbPath[t + 2]});
        }
        List<BlockPos> planted = LianaSegmentBlock.placeAlong(
                level, m_58899_(), anchors, climbScale * 0.25f + 0.04, 2);
        if (!planted.isEmpty()) {
            List<BlockPos> merged = new ArrayList<>(secondaryPositions);
            merged.addAll(planted);
            secondaryPositions = List.copyOf(merged);
        }
        // This is set even when nothing was planted, so the backfill runs at most once per liana
        // and is never retried.
        segmentsPlaced = true;
        m_6596_();
    }

    /** Removes this block entity's ticker from its chunk, if the chunk is loaded. */
    private void detachTicker(Level level) {
        LevelChunk chunk = level.m_7726_().m_7131_(
                SectionPos.m_123171_(m_58899_().m_123341_()),
                SectionPos.m_123171_(m_58899_().m_123343_()));
        // While the chunk is not loaded the ticker stays attached, and serverTick tries again on a
        // later tick.
        if (chunk != null) {
            ((LevelChunkTickerInvoker) chunk).overgrown_vegetation$removeBlockEntityTicker(m_58899_());
            tickerDetached = true;
        }
    }

    /** Lights one random unlit droop and, if configured, places a light block below it. */
    private void ripenRandomDroop(ServerLevel level, RandomSource random) {
        int unlit = 0;
        for (boolean lit : droopIsLight) {
            if (!lit) {
                unlit++;
            }
        }
        if (unlit == 0) {
            return;
        }
        // This picks uniformly among the unlit droops, because pick counts down only on unlit
        // entries. With unlit droops at 0, 2 and 5 and pick 1, index 2 is chosen.
        int pick = random.m_188503_(unlit);
        int i = -1;
        for (int k = 0; k < droopIsLight.length; k++) {
            if (!droopIsLight[k] && pick-- == 0) {
                i = k;
                break;
            }
        }
        if (i < 0) {
            return;
        }
        // The droop counts as lit even when no light block gets placed: light level 0, no curve
        // endpoints, an unloaded chunk or an occupied block.
        droopIsLight[i] = true;
        int blockLight = OvergrownVegetationConfig.COMMON.vineDroopLightLevel.get();
        BlockPos lightPos = this.droopLightPos(i);
        if (blockLight > 0 && lightPos != null && ChunkEdgeGuard.isLoaded(level, lightPos)) {
            BlockState cur = level.m_8055_(lightPos);
            // Only air or replaceable blocks are turned into a light block.
            if (cur.m_60795_() || cur.m_247087_()) {
                // Flag 3 notifies neighbours and sends the change to clients.
                level.m_7731_(lightPos, Blocks.f_152480_.m_49966_()
                        .m_61124_(LightBlock.f_153657_, blockLight), 3);
                this.addLightBlockPosition(lightPos);
            }
        }
        // This is sent even when no block was placed, since droopIsLight has changed.
        this.syncToClient();
    }

    /** Index of the closest lit droop to {@code point} within {@code reach}, or -1. */
    public int findNearestRipeDroop(Vec3 point, double reach) {
        Vec3 source = this.droopCurveSource();
        Vec3 target = this.droopCurveTarget();
        if (source == null || target == null) {
            return -1;
        }
        int best = -1;
        // Distances are compared squared. The strict < excludes a droop at exactly reach distance
        // and keeps the lower index on ties.
        double bestDist2 = reach * reach;
        for (int i = 0; i < droopIndices.length; i++) {
            // Entries of droopIsLight beyond its length count as unlit; the arrays are not
            // length-matched on set or load.
            if (i >= droopIsLight.length || !droopIsLight[i]) {
                continue;
            }
            double dist2 = droopMidpoint(source, target, i).m_82557_(point);
            if (dist2 < bestDist2) {
                bestDist2 = dist2;
                best = i;
            }
        }
        return best;
    }

    /** Unlights droop i, removes its light block when no other lit droop uses it,
     *  and returns the droop's midpoint (or the block center without endpoints). */
    public Vec3 harvestDroop(ServerLevel level, int i) {
        Vec3 source = this.droopCurveSource();
        Vec3 target = this.droopCurveTarget();
        Vec3 pivot = source != null && target != null
                && i >= 0 && i < droopIndices.length && i < droopLengths.length
                ? droopMidpoint(source, target, i) : Vec3.m_82512_(m_58899_());
        // The pivot is returned whether or not droop i was lit and harvested.
        if (i < 0 || i >= droopIsLight.length || !droopIsLight[i]) {
            return pivot;
        }
        droopIsLight[i] = false;
        BlockPos lightPos = this.droopLightPos(i);
        // Keep the light block while another lit droop shares it.
        if (lightPos != null && !anyLitDroopUsesLightPos(lightPos, i)) {
            // Only a light block is removed; whatever has since replaced it stays. The position is
            // forgotten either way.
            if (level.m_8055_(lightPos).m_60713_(Blocks.f_152480_)) {
                level.m_7471_(lightPos, false);
            }
            removeLightBlockPosition(lightPos);
        }
        syncToClient();
        return pivot;
    }

    /** Point on the curve at droop i, lowered by half its length (at most 0.5). */
    private Vec3 droopMidpoint(Vec3 source, Vec3 target, int i) {
        // w = index / 24, so index 12 is mid-curve at w = 0.5, where the sag lowering is largest.
        float w = droopIndices[i] / (float) DROOP_SEGMENTS;
        Vec3 c = curvePoint(source, target, getSag(), w);
        // Lengths of 1 or more all give 0.5. A length of 0.6 gives 0.3.
        double half = Math.min(0.5, droopLengths[i] * 0.5);
        return new Vec3(c.f_82479_, c.f_82480_ - half, c.f_82481_);
    }

    /** Block at the bottom end of droop i, or null without curve endpoints. */
    @Nullable
    private BlockPos droopLightPos(int i) {
        Vec3 source = this.droopCurveSource();
        Vec3 target = this.droopCurveTarget();
        if (source == null || target == null) {
            return null;
        }
        float w = droopIndices[i] / (float) DROOP_SEGMENTS;
        Vec3 c = curvePoint(source, target, getSag(), w);
        // The light block sits the full droop length below the curve, while droopMidpoint lowers
        // by at most half a block. Two droops can land in the same block, which harvestDroop
        // checks before removing it.
        return BlockPos.m_274561_(c.f_82479_, c.f_82480_ - droopLengths[i], c.f_82481_);
    }

    /** True when another lit droop has its light block at {@code pos}. */
    private boolean anyLitDroopUsesLightPos(BlockPos pos, int except) {
        for (int j = 0; j < droopIndices.length; j++) {
            // droopIsLight may be shorter than droopIndices, because the arrays are set and loaded
            // independently. Missing entries count as unlit.
            if (j != except && j < droopIsLight.length && droopIsLight[j] && pos.equals(droopLightPos(j))) {
                return true;
            }
        }
        return false;
    }

    /** Curve source: the swag start when present, else the source block center. */
    @Nullable
    private Vec3 droopCurveSource() {
        return swagStart != null ? swagStart : sourcePos == null ? null : Vec3.m_82512_(sourcePos);
    }

    @Nullable
    private Vec3 droopCurveTarget() {
        return swagEnd != null ? swagEnd : targetPos == null ? null : Vec3.m_82512_(targetPos);
    }

    /** Linear interpolation from source to target, lowered by sag*4*w*(1-w). */
    private static Vec3 curvePoint(Vec3 source, Vec3 target, float sag, float w) {
        // Parabolic sag: 4*w*(1-w) is 0 at both ends and 1 at w = 0.5. With both ends at y = 10
        // and sag 2, w = 0.5 gives y = 8 and w = 0.25 gives 10 - 1.5 = 8.5. A negative sag raises
        // the curve instead.
        double x = source.f_82479_ + (target.f_82479_ - source.f_82479_) * w;
        double z = source.f_82481_ + (target.f_82481_ - source.f_82481_) * w;
        double y = source.f_82480_ + (target.f_82480_ - source.f_82480_) * w
                - 4.0 * sag * w * (1.0 - w);
        return new Vec3(x, y, z);
    }

    /** Records a light block position (no-op when already recorded). */
    private void addLightBlockPosition(BlockPos pos) {
        if (lightBlockPositions.contains(pos)) {
            return;
        }
        List<BlockPos> positions = new ArrayList<>(lightBlockPositions);
        positions.add(pos);
        lightBlockPositions = List.copyOf(positions);
        m_6596_();
    }

    private void removeLightBlockPosition(BlockPos pos) {
        if (!lightBlockPositions.contains(pos)) {
            return;
        }
        List<BlockPos> positions = new ArrayList<>(lightBlockPositions);
        positions.remove(pos);
        lightBlockPositions = List.copyOf(positions);
        m_6596_();
    }

    private void syncToClient() {
        m_6596_();
        // Passing the same state as both old and new asks the level to resend this block to
        // clients without changing it. On the client, only the changed mark is set.
        if (this.f_58857_ != null && !this.f_58857_.m_5776_()) { // server side: send a block update
            this.f_58857_.m_7260_(this.f_58858_, this.m_58900_(), this.m_58900_(), 3);
        }
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        if (this.sourcePos != null) {
            tag.m_128365_("Source", NbtUtils.m_129224_(this.sourcePos));
        }
        if (this.targetPos != null) {
            tag.m_128365_("Target", NbtUtils.m_129224_(this.targetPos));
        }
        tag.m_128350_("Sag", this.sag);
        if (this.swagStart != null && this.swagEnd != null) {
            tag.m_128347_("SwagStartX", this.swagStart.f_82479_);
            tag.m_128347_("SwagStartY", this.swagStart.f_82480_);
            tag.m_128347_("SwagStartZ", this.swagStart.f_82481_);
            tag.m_128347_("SwagEndX", this.swagEnd.f_82479_);
            tag.m_128347_("SwagEndY", this.swagEnd.f_82480_);
            tag.m_128347_("SwagEndZ", this.swagEnd.f_82481_);
        }
        if (this.primaryPos != null) {
            tag.m_128365_("Primary", NbtUtils.m_129224_(this.primaryPos));
        }
        if (!this.secondaryPositions.isEmpty()) {
            long[] secondaries = new long[this.secondaryPositions.size()];
            for (int i = 0; i < secondaries.length; i++) {
                secondaries[i] = this.secondaryPositions.get(i).m_121878_();
            }
            tag.m_128388_("Secondaries", secondaries);
        }
        if (!this.parentPositions.isEmpty()) {
            long[] parents = new long[this.parentPositions.size()];
            for (int i = 0; i < parents.length; i++) {
                parents[i] = this.parentPositions.get(i).m_121878_();
            }
            tag.m_128388_("Parents", parents);
        }
        if (!this.childPositions.isEmpty()) {
            long[] children = new long[this.childPositions.size()];
            for (int i = 0; i < children.length; i++) {
                children[i] = this.childPositions.get(i).m_121878_();
            }
            tag.m_128388_("Children", children);
        }
        // The three droop arrays are written only together, and only when droopIndices is
        // non-empty. Lengths are stored as raw float bits so a reload restores them exactly.
        if (this.droopIndices.length > 0) {
            tag.m_128385_("DroopIndices", this.droopIndices);
            int[] lenBits = new int[this.droopLengths.length];
            for (int i = 0; i < lenBits.length; i++) {
                lenBits[i] = Float.floatToIntBits(this.droopLengths[i]);
            }
            tag.m_128385_("DroopLengths", lenBits);
            byte[] lit = new byte[this.droopIsLight.length];
            for (int i = 0; i < lit.length; i++) {
                lit[i] = (byte) (this.droopIsLight[i] ? 1 : 0);
            }
            tag.m_128382_("DroopIsLight", lit);
        }
        if (!this.lightBlockPositions.isEmpty()) {
            long[] lights = new long[this.lightBlockPositions.size()];
            for (int i = 0; i < lights.length; i++) {
                lights[i] = this.lightBlockPositions.get(i).m_121878_();
            }
            tag.m_128388_("LightBlocks", lights);
        }
        // Climb style fields are written only along with a path. Without one they reload as their
        // defaults: -1, 1.0, -1 and -1.
        if (this.climbPath.length > 0) {
            int[] climbBits = new int[this.climbPath.length];
            for (int i = 0; i < climbBits.length; i++) {
                climbBits[i] = Float.floatToIntBits(this.climbPath[i]);
            }
            tag.m_128385_("ClimbPath", climbBits);
            tag.m_128405_("ClimbBridgeStart", this.climbBridgeStart);
            tag.m_128405_("ClimbBridgeEnd", this.climbBridgeEnd);
            tag.m_128350_("ClimbScale", this.climbScale);
            tag.m_128350_("ClimbHang", this.climbHangTop);
            tag.m_128405_("ClimbFlags", this.climbFlags);
            // The segment flag is only saved along with a climb path.
            if (this.segmentsPlaced) {
                tag.m_128379_("Segs", true);
            }
        }
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        this.renderBoxCache = null;
        this.shapeCache = null;
        this.sourcePos = tag.m_128425_("Source", 10) ? Optional.of(NbtUtils.m_129239_(tag.m_128469_("Source"))).orElse(null) : null;
        this.targetPos = tag.m_128425_("Target", 10) ? Optional.of(NbtUtils.m_129239_(tag.m_128469_("Target"))).orElse(null) : null;
        this.sag = tag.m_128457_("Sag");
        // Swag presence is judged by SwagStartX alone; the save writes all six keys together.
        if (tag.m_128441_("SwagStartX")) {
            this.swagStart = new Vec3(tag.m_128459_("SwagStartX"), tag.m_128459_("SwagStartY"), tag.m_128459_("SwagStartZ"));
            this.swagEnd = new Vec3(tag.m_128459_("SwagEndX"), tag.m_128459_("SwagEndY"), tag.m_128459_("SwagEndZ"));
        } else {
            this.swagStart = null;
            this.swagEnd = null;
        }
        this.primaryPos = tag.m_128425_("Primary", 10) ? Optional.of(NbtUtils.m_129239_(tag.m_128469_("Primary"))).orElse(null) : null;
        this.secondaryPositions = readPositionList(tag, "Secondaries");
        this.parentPositions = readPositionList(tag, "Parents");
        this.childPositions = readPositionList(tag, "Children");
        // The save omits empty droop, position and climb arrays, so a missing key must read as an
        // empty array here.
        this.droopIndices = tag.m_128465_("DroopIndices");
        int[] lenBits = tag.m_128465_("DroopLengths");
        this.droopLengths = new float[lenBits.length];
        for (int i = 0; i < lenBits.length; i++) {
            this.droopLengths[i] = Float.intBitsToFloat(lenBits[i]);
        }
        byte[] lit = tag.m_128463_("DroopIsLight");
        this.droopIsLight = new boolean[lit.length];
        for (int i = 0; i < lit.length; i++) {
            this.droopIsLight[i] = lit[i] != 0;
        }
        this.lightBlockPositions = readPositionList(tag, "LightBlocks");
        int[] climbBits = tag.m_128465_("ClimbPath");
        this.climbPath = new float[climbBits.length];
        for (int i = 0; i < climbBits.length; i++) {
            this.climbPath[i] = Float.intBitsToFloat(climbBits[i]);
        }
        this.climbBridgeStart = tag.m_128441_("ClimbBridgeStart") ? tag.m_128451_("ClimbBridgeStart") : -1;
        this.climbBridgeEnd = tag.m_128441_("ClimbBridgeEnd") ? tag.m_128451_("ClimbBridgeEnd") : -1;
        this.climbScale = tag.m_128441_("ClimbScale") ? tag.m_128457_("ClimbScale") : 1.0f;
        this.climbHangTop = tag.m_128441_("ClimbHang") ? tag.m_128457_("ClimbHang") : -1f;
        // Tags without ClimbFlags load as -1, so isClimbMain falls back to inferring from scale
        // and hang.
        this.climbFlags = tag.m_128441_("ClimbFlags") ? tag.m_128451_("ClimbFlags") : -1;
        this.segmentsPlaced = tag.m_128471_("Segs");
        // Re-register a detached ticker once this liana no longer has a primary.
        if (this.tickerDetached && this.primaryPos == null && this.f_58857_ instanceof ServerLevel serverLevel
                && !m_58901_()) {
            // tickerDetached is not saved, so this only happens when a tag is loaded into the same
            // instance that detached its own ticker.
            LevelChunk chunk = serverLevel.m_7726_().m_7131_(
                    SectionPos.m_123171_(this.f_58858_.m_123341_()),
                    SectionPos.m_123171_(this.f_58858_.m_123343_()));
            if (chunk != null) {
                ((LevelChunkTickerInvoker) chunk).overgrown_vegetation$updateBlockEntityTicker(this);
                this.tickerDetached = false;
            }
        }
    }

    private static List<BlockPos> readPositionList(CompoundTag tag, String key) {
        long[] values = tag.m_128467_(key);
        List<BlockPos> positions = new ArrayList<>(values.length);
        for (long value : values) {
            positions.add(BlockPos.m_122022_(value));
        }
        return positions;
    }

    @Override
    public CompoundTag m_5995_() {
        // The client copy drops the link and light block lists. Because load reads missing keys as
        // empty, client-side instances hold empty lists for them.
        CompoundTag tag = super.m_187482_();
        tag.m_128473_("Secondaries");
        tag.m_128473_("Parents");
        tag.m_128473_("Children");
        tag.m_128473_("LightBlocks");
        return tag;
    }

    @Nullable
    @Override
    public Packet<ClientGamePacketListener> m_58483_() {
        // The packet is built from the update tag above, so the stripped lists never reach
        // clients.
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }
}
