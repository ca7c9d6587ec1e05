/*
 * Lays out up to MAX_MEMBERS horde members as offsets on a seeded spiral around a virtual leader,
 * then turns those offsets into world positions. slots builds the list once from the spawn counts.
 * x, z, yaw and airY are applied per slot each time, using the leader's current heading and base
 * point. The same seed and counts always yield the same slots, because the random source is seeded
 * and drawn in a fixed order.
 */
package com.veltera.overgrownvegetation.td;

import com.veltera.overgrownvegetation.network.TdHordePayload;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;

public final class HordeFormation {

    public static final int MAX_MEMBERS = 128;
    /** 空中编队相对最低高度额外抬升的距离。 */
    public static final float AIR_CLEARANCE = 6.0F;

    /**
     * forward and side are offsets in the leader's frame before rotation; phase, lift, scale and
     * yawJitter are per-member variation drawn in slots.
     */
    public record Slot(
            EntityType<?> type,
            float forward,
            float side,
            float phase,
            float lift,
            float scale,
            float yawJitter
    ) {
    }

    private static final float GOLDEN_ANGLE = 2.3999631F;

    public static List<Slot> slots(int seed, List<TdHordePayload.Count> counts) {
        List<EntityType<?>> picked = new ArrayList<>();
        for (TdHordePayload.Count c : counts) {
            // Counts are expanded in list order, so once MAX_MEMBERS is reached every later entry
            // is dropped, before any sorting.
            for (int i = 0; i < c.count() && picked.size() < MAX_MEMBERS; i++) {
                picked.add(c.type());
            }
        }
        // Largest footprints come first and take the smallest radii; List.sort is stable, so equal
        // footprints keep their count order.
        picked.sort(Comparator.comparingDouble(t -> -footprint(t)));
        RandomSource rng = RandomSource.create(seed * -7046029254386353131L);
        float orientation = rng.nextFloat() * Mth.TWO_PI;
        List<Slot> out = new ArrayList<>(picked.size());
        double areaSum = 0.0;
        for (int i = 0; i < picked.size(); i++) {
            EntityType<?> type = picked.get(i);
            double area = footprint(type);
            // Radius grows with the square root of the area already placed, keeping density
            // roughly even; a first member with footprint 1.2 gets 0.55·√(1.44·0.5) ≈ 0.47.
            float r = (float) (0.55 * Math.sqrt(areaSum + area * area * 0.5));
            areaSum += area * area;
            float angle = orientation + i * GOLDEN_ANGLE;
            float forward = r * Mth.cos(angle) * 1.3F;
            float side = r * Mth.sin(angle) * 0.85F;
            // Draws must stay in this order (scale, phase, lift, yawJitter) or every layout for a
            // seed changes; scale varies by ±8%, lift by ±2, yaw jitter by ±12.
            float scale = baseScale(type) * (0.92F + rng.nextFloat() * 0.16F);
            out.add(new Slot(type, forward, side, rng.nextFloat() * Mth.TWO_PI,
                    (rng.nextFloat() - 0.5F) * 4.0F, scale, (rng.nextFloat() - 0.5F) * 24.0F));
        }
        return out;
    }

    /**
     * 编队相对“虚拟主体”的前向、侧向偏移，按主体朝向旋转后叠到基准点上。
     */
    public static double x(double baseX, float yawCos, float yawSin, Slot slot) {
        // Rotates (forward, side) by the heading given as cosine and sine; z must get the same
        // pair.
        return baseX + yawCos * slot.forward() - yawSin * slot.side();
    }

    public static double z(double baseZ, float yawCos, float yawSin, Slot slot) {
        return baseZ + yawSin * slot.forward() + yawCos * slot.side();
    }

    /** 由水平方向向量求出朝向角（度）。 */
    public static float yaw(float dx, float dz) {
        // atan2(-dx, dz) matches Minecraft's yaw convention, where 0 degrees faces +Z.
        return (float) Math.toDegrees(Math.atan2(-dx, dz));
    }

    public static double airY(double baseY, double minY, Slot slot) {
        return Math.max(baseY, minY + AIR_CLEARANCE) + slot.lift();
    }

    public static double footprint(EntityType<?> type) {
        double scale = baseScale(type);
        // Width is floored at 1 and the result at 1.2; width 0.6 at scale 1 gives 1.3, width 1.4
        // gives 1.82.
        return Math.max(1.2, Math.max(1.0, type.getWidth()) * scale * 1.3);
    }

    public static float baseScale(EntityType<?> type) {
        try {
            @SuppressWarnings("unchecked")
            AttributeSupplier s = DefaultAttributes.getSupplier((EntityType<? extends LivingEntity>) type);
            return s.hasAttribute(Attributes.SCALE)
                    ? (float) s.getBaseValue(Attributes.SCALE)
                    : 1.0F;
        } catch (RuntimeException e) {
            return 1.0F;
        }
    }

    private HordeFormation() {
    }
}
