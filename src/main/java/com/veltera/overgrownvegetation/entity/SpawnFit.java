package com.veltera.overgrownvegetation.entity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;

/**
 * Room-aware spawning for the mod's mobs: spawn-space checks, and moving a mob that joins the
 * level stuck inside blocks to the nearest free spot.
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SpawnFit {

    /** How far up a repair may move a mob. */
    private static final int MAX_UP = 3;

    /** How far down a repair may move a mob. */
    private static final int MAX_DOWN = 1;

    /** How far sideways a repair may move a mob. */
    private static final int MAX_SIDE = 2;

    /** The floor must be this close under a repaired position for it to count as standing on. */
    private static final double GROUND_SEARCH = 2.5D;

    /** Every repair candidate, cheapest first, built once. */
    private static final List<int[]> OFFSETS = buildOffsets();

    /**
     * 5 x 5 sideways times 5 vertical (-1..3) is 125 offsets; dropping the origin leaves 124.
     */
    private static List<int[]> buildOffsets() {
        List<int[]> offsets = new ArrayList<>();
        for (int dx = -MAX_SIDE; dx <= MAX_SIDE; dx++) {
            for (int dz = -MAX_SIDE; dz <= MAX_SIDE; dz++) {
                for (int dy = -MAX_DOWN; dy <= MAX_UP; dy++) {
                    if (dx != 0 || dy != 0 || dz != 0) {
                        offsets.add(new int[] {dx, dy, dz});
                    }
                }
            }
        }
        // Nearest candidates first, see score.
        offsets.sort(Comparator.comparingDouble(SpawnFit::score));
        return List.copyOf(offsets);
    }

    /** Squared distance of an offset, with downward steps weighted 1.5x. */
    private static double score(int[] offset) {
        double dx = offset[0];
        double dy = offset[1];
        double dz = offset[2];
        // One step down scores 1.5, so a side or up step (1.0) is tried first. A diagonal down
        // step such as (1,-1,0) scores 2.5.
        return dx * dx + dz * dz + dy * dy * (dy < 0 ? 1.5D : 1.0D);
    }

    private SpawnFit() {
    }

    /** Whether the spawn box of {@code type} centered on {@code pos} is free of collisions. */
    public static boolean fits(Level level, EntityType<?> type, BlockPos pos) {
        // Centered on the block horizontally, with the box resting on the block's bottom face.
        return fitsAt(level, type, pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D);
    }

    /** {@link #fits} for call sites that have coordinates, not a block. */
    public static boolean fitsAt(Level level, EntityType<?> type, double x, double y, double z) {
        return level.noCollision(type.getSpawnAABB(x, y, z));
    }

    /**
     * Moves a mob whose body collides with the world to the first free nearby position (with
     * ground below it, for mobs that need ground).
     *
     * @return {@code true} if the mob was moved
     */
    public static boolean unbury(Mob mob) {
        Level level = mob.level();
        Vec3 at = mob.position();
        // A mob that is not stuck is never moved.
        if (free(level, mob, at)) {
            return false;
        }
        boolean grounded = needsGround(mob);
        for (int[] offset : OFFSETS) {
            // Offsets are added to the exact position, not snapped to the block grid.
            Vec3 candidate = new Vec3(at.x + offset[0], at.y + offset[1], at.z + offset[2]);
            if (free(level, mob, candidate) && (!grounded || supported(level, mob, candidate))) {
                // Rotation is kept; only the position changes.
                mob.moveTo(candidate.x, candidate.y, candidate.z, mob.getYRot(), mob.getXRot());
                return true;
            }
        }
        // If no candidate fits, the mob stays where it is.
        return false;
    }

    private static boolean free(Level level, Mob mob, Vec3 at) {
        return level.noCollision(mob, bodyAt(mob, at));
    }

    /** The mob's own bounding box for its current pose, placed at {@code at}. */
    private static AABB bodyAt(Mob mob, Vec3 at) {
        return mob.getDimensions(mob.getPose()).makeBoundingBox(at);
    }

    /** Whether a mob must stand on something: not aquatic, not a flyer, and affected by gravity. */
    private static boolean needsGround(Mob mob) {
        return !(mob instanceof AquaticOvergrownMob)
                && !(mob instanceof OvergrownFlyerEntity)
                && !mob.isNoGravity();
    }

    /** Ground within reach directly below a candidate position. */
    private static boolean supported(Level level, Mob mob, Vec3 at) {
        AABB body = bodyAt(mob, at);
        // Probes from 2.5 below the feet up to 0.0001 under them, so the body's own box is not
        // counted as ground.
        return !level.noCollision(new AABB(
                body.minX, body.minY - GROUND_SEARCH, body.minZ,
                body.maxX, body.minY - 0.0001D, body.maxZ));
    }

    /**
     * Lowest priority, so handlers running earlier can change the mob's position before it is
     * tested.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        // Mobs loaded with their chunk keep their saved position.
        if (event.getLevel().isClientSide() || event.loadedFromDisk()) {
            return;
        }
        if (!(event.getEntity() instanceof PathfinderMob mob)) {
            return;
        }
        // Only this mod's own mobs.
        if (!EntityType.getKey(mob.getType()).getNamespace().equals("overgrown_vegetation")) {
            return;
        }
        // Rooted mobs stay where they were placed.
        if (isRooted(mob)) {
            return;
        }
        // NoAI mobs and passengers keep their placement.
        if (mob.isNoAi() || mob.isPassenger()) {
            return;
        }
        unbury(mob);
    }

    /** Mobs that are fixed in place and must never be moved. */
    private static boolean isRooted(PathfinderMob mob) {
        return mob instanceof BlightFernEntity
                || mob instanceof HiveNodeEntity
                || mob instanceof HiveVineEntity
                || mob instanceof OvergrownNexusEntity
                || mob instanceof VoramnesEntity
                || mob instanceof FodimnesEntity;
    }
}
