/*
 * Holds the wire network's connection rules and keeps no state of its own. A node is a pylon block
 * entity or any block exposing an energy capability, and links are stored only on pylon ends
 * through addLink. check runs its validations in a fixed order and returns the first failure, and
 * connect then writes the link into each pylon end. anchor and clearPath work out where a wire
 * attaches and whether its straight line avoids collision shapes. Limits are read from the
 * spore-field design data on each use.
 */
package com.veltera.overgrownvegetation.ley;

import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.LeySpec;
import com.veltera.overgrownvegetation.port.capabilities.Capabilities;
import com.veltera.overgrownvegetation.port.capabilities.OvCaps;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.energy.IEnergyStorage;

/** 能量导线网络的无状态规则：节点判定、限制校验、连接、几何。连接存于导管方块实体。 */
public final class LeyWires {
    /** 导管上导线锚点相对方块底面的高度。 */
    public static final double PYLON_ANCHOR_Y = 13.0 / 16.0;

    private LeyWires() {}

    /**
     * Fetched on every call rather than cached.
     */
    private static LeySpec spec() {
        return DesignData.sporeField().ley();
    }

    public enum Fail {
        SAME, NOT_NODE, NO_PYLON, TOO_LONG, FULL, ALREADY, BLOCKED
    }

    /** 判断该位置是否为导管方块实体。 */
    public static boolean isPylon(Level level, BlockPos position) {
        return level.m_7702_(position) instanceof LeyPylonBlockEntity;
    }

    /** 依次查指定面、无方向、再逐面查找能量能力。 */
    public static IEnergyStorage energyAt(Level level, BlockPos position, Direction side) {
        // Tries the requested side, then the side-less query, then each direction in
        // Direction.values() order; null means no energy capability was found.
        var storage = OvCaps.getCapability(level, Capabilities.EnergyStorage.BLOCK, position, side);
        if (storage != null) return storage;
        storage = OvCaps.getCapability(level, Capabilities.EnergyStorage.BLOCK, position, null);
        if (storage != null) return storage;
        for (Direction d : Direction.values()) {
            storage = OvCaps.getCapability(level, Capabilities.EnergyStorage.BLOCK, position, d);
            if (storage != null) return storage;
        }
        return null;
    }

    public static boolean isNode(Level level, BlockPos position) {
        // isNode passes a null side, so the first two lookups in energyAt are the same query.
        return isPylon(level, position) || energyAt(level, position, null) != null;
    }

    public static double length(BlockPos a, BlockPos b) {
        // Straight-line distance from the squared block distance; e.g. (0,0,0) to (3,0,4) gives
        // 5.0.
        return Math.sqrt(a.m_123331_(b));
    }

    /** 校验 from→to 是否可连：null 表示合法，否则返回失败原因。 */
    public static Fail check(Level level, BlockPos from, BlockPos to) {
        // The first failing rule is the one reported, so a self-link is SAME before node checks
        // and a too-long wire is reported before ALREADY or FULL.
        if (from.equals(to)) return Fail.SAME;
        if (!isNode(level, from) || !isNode(level, to)) return Fail.NOT_NODE;
        boolean fromPylon = isPylon(level, from);
        boolean toPylon = isPylon(level, to);
        // At least one end must be a pylon, because only pylons store links.
        if (!fromPylon && !toPylon) return Fail.NO_PYLON;
        LeySpec ley = spec();
        // The epsilon absorbs sqrt rounding so a wire of exactly the maximum length passes.
        if (length(from, to) > ley.wireMaxLength() + 1.0e-6) return Fail.TOO_LONG;
        LeyPylonBlockEntity fromBe = fromPylon ? (LeyPylonBlockEntity) level.m_7702_(from) : null;
        LeyPylonBlockEntity toBe = toPylon ? (LeyPylonBlockEntity) level.m_7702_(to) : null;
        // Both ends are checked, so a link recorded on either pylon counts as existing.
        if ((fromBe != null && fromBe.hasLink(to)) || (toBe != null && toBe.hasLink(from))) return Fail.ALREADY;
        // Either pylon at wireMaxPerPylon links fails; a plain energy block end has no limit.
        if ((fromBe != null && fromBe.links().size() >= ley.wireMaxPerPylon())
                || (toBe != null && toBe.links().size() >= ley.wireMaxPerPylon())) return Fail.FULL;
        // The path trace runs last and only when the design data requires it.
        if (ley.wireNeedsClearPath() && !clearPath(level, from, to)) return Fail.BLOCKED;
        return null;
    }

    public static void connect(Level level, BlockPos from, BlockPos to) {
        // Only pylon ends record the link, and nothing is re-validated here, so check must pass
        // first.
        if (level.m_7702_(from) instanceof LeyPylonBlockEntity be) be.addLink(to);
        if (level.m_7702_(to) instanceof LeyPylonBlockEntity be) be.addLink(from);
    }

    /** 锚点：导管取固定高度的中心点；其他方块取朝另一端方向与方块边界的交点。 */
    public static Vec3 anchor(Level level, BlockPos from, BlockPos other) {
        if (isPylon(level, from)) {
            // Pylons use the block centre at PYLON_ANCHOR_Y (13/16) above the bottom.
            return new Vec3(from.m_123341_() + 0.5, from.m_123342_() + PYLON_ANCHOR_Y, from.m_123343_() + 0.5);
        }
        Vec3 center = Vec3.m_82512_(from);
        Vec3 delta = Vec3.m_82512_(other).m_82546_(center);
        double ax = Math.abs(delta.f_82479_);
        double ay = Math.abs(delta.f_82480_);
        double az = Math.abs(delta.f_82481_);
        double max = Math.max(ax, Math.max(ay, az));
        // Coincident centres would divide by zero, so the centre is returned.
        if (max < 1.0e-6) return center;
        // Scaling so the largest component is 0.5 puts the point on the block's face; e.g. delta
        // (4,1,0) → scale 0.125 → offset (0.5, 0.125, 0) on the +x face.
        return center.m_82549_(delta.m_82490_(0.5 / max));
    }

    /** 沿两锚点连线按约 1/4 方块步长采样，任一采样点落入（两端点外）方块的碰撞形状即视为阻挡。 */
    public static boolean clearPath(Level level, BlockPos from, BlockPos to) {
        Vec3 start = anchor(level, from, to);
        Vec3 end = anchor(level, to, from);
        // About four samples per block, at least 2 steps; e.g. length 3.2 → ceil(12.8) = 13 steps,
        // testing i = 1..12 so both anchors are skipped.
        int steps = Math.max(2, (int) Math.ceil(start.m_82554_(end) * 4.0));
        for (int i = 1; i < steps; i++) {
            Vec3 point = start.m_165921_(end, (double) i / steps);
            BlockPos cell = BlockPos.m_274446_(point);
            // The end blocks' own cells are ignored so they do not block their wire.
            if (cell.equals(from) || cell.equals(to)) continue;
            VoxelShape shape = level.m_8055_(cell).m_60812_(level, cell);
            if (shape.m_83281_()) continue;
            // Collision boxes are block-local, so the point is shifted into the cell first.
            Vec3 local = point.m_82492_(cell.m_123341_(), cell.m_123342_(), cell.m_123343_());
            for (AABB box : shape.m_83299_()) {
                // Each box is grown by 0.01 so points grazing an edge count as blocked.
                if (box.m_82400_(0.01).m_82390_(local)) return false;
            }
        }
        return true;
    }
}
