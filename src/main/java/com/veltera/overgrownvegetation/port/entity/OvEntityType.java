package com.veltera.overgrownvegetation.port.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityEvent;

/**
 * A {@link EntityType.Builder} wrapper that adds a per-type <em>eye height</em> and a spawn-dimension
 * scale. The eye height is applied through Forge's {@link EntityEvent.Size}; everything else is the
 * vanilla builder surface, delegated back unchanged.
 */
public final class OvEntityType {
    private OvEntityType() {}

    /** {@code eyeHeight} is the standing eye height for a body of {@code baseHeight}. */
    private record Eye(float eyeHeight, float baseHeight) {}

    /**
     * Filled only by Builder.build and keyed by the returned type. Types made any other way never
     * get an eye override or a spawn scale.
     */
    private static final Map<EntityType<?>, Eye> EYE = new ConcurrentHashMap<>();
    private static final Map<EntityType<?>, Float> SPAWN_SCALE = new ConcurrentHashMap<>();

    public static void init() {
        // Force the per-type standing eye height, re-derived as eyeHeight * (height / baseHeight) so it
        // stays proportional to the live size. No-op for every type not in EYE.
        MinecraftForge.EVENT_BUS.addListener(OvEntityType::onSize);
    }

    private static void onSize(final EntityEvent.Size event) {
        Eye eye = EYE.get(event.getEntity().m_6095_());
        // Types without an eye height keep the default. A base height of zero or below would
        // divide by zero or flip the sign, so it is skipped.
        if (eye == null || eye.baseHeight() <= 0) return;
        // For example, with eyeHeight 1.62 and baseHeight 1.8, a live height of 0.9 gives 1.62 *
        // (0.9 / 1.8) = 0.81.
        event.setNewEyeHeight(eye.eyeHeight() * (event.getNewSize().f_20378_ / eye.baseHeight()));
    }

    /** The spawn-dimension scale for {@code type}, 1.0 when none was set. */
    public static float spawnScale(final EntityType<?> type) {
        return SPAWN_SCALE.getOrDefault(type, 1.0f);
    }

    public static final class Builder<T extends Entity> {
        private final EntityType.Builder<T> inner;
        /**
         * Used as the eye base height when sized is never called.
         */
        private float height = 1.8f;
        /**
         * Null means no eye height was requested, so build puts nothing in EYE.
         */
        private Float eyeHeight;
        /**
         * 1.0 means unscaled. build stores only other values, and spawnScale falls back to 1.0
         * anyway.
         */
        private float spawnScale = 1.0f;

        private Builder(final EntityType.Builder<T> inner) {
            this.inner = inner;
        }

        public static <T extends Entity> Builder<T> of(final EntityType.EntityFactory<T> factory, final MobCategory category) {
            return new Builder<>(EntityType.Builder.m_20704_(factory, category));
        }

        public static <T extends Entity> Builder<T> createNothing(final MobCategory category) {
            return new Builder<>(EntityType.Builder.m_20710_(category));
        }

        public Builder<T> sized(final float width, final float height) {
            this.inner.m_20699_(width, height);
            // Kept as the base that the eye height scales from. build reads it, so the order of
            // sized and eyeHeight does not matter.
            this.height = height;
            return this;
        }

        /** Standing eye height. */
        public Builder<T> eyeHeight(final float eyeHeight) {
            this.eyeHeight = eyeHeight;
            return this;
        }

        /** Scales the spawned entity's size. */
        public Builder<T> spawnDimensionsScale(final float scale) {
            this.spawnScale = scale;
            return this;
        }

        public Builder<T> clientTrackingRange(final int range) {
            this.inner.m_20702_(range);
            return this;
        }

        public Builder<T> updateInterval(final int interval) {
            this.inner.m_20717_(interval);
            return this;
        }

        public Builder<T> fireImmune() {
            this.inner.m_20719_();
            return this;
        }

        public Builder<T> noSummon() {
            this.inner.m_20698_();
            return this;
        }

        public Builder<T> noSave() {
            this.inner.m_20716_();
            return this;
        }

        public Builder<T> canSpawnFarFromPlayer() {
            this.inner.m_20720_();
            return this;
        }

        public Builder<T> immuneTo(final Block... blocks) {
            this.inner.m_20714_(blocks);
            return this;
        }

        public Builder<T> setShouldReceiveVelocityUpdates(final boolean value) {
            this.inner.setShouldReceiveVelocityUpdates(value);
            return this;
        }

        /**
         * The side tables are written only after the inner builder returns, keyed by that exact
         * instance.
         */
        public EntityType<T> build(final String id) {
            EntityType<T> type = this.inner.m_20712_(id);
            if (this.eyeHeight != null) {
                EYE.put(type, new Eye(this.eyeHeight, this.height));
            }
            if (this.spawnScale != 1.0f) {
                SPAWN_SCALE.put(type, this.spawnScale);
            }
            return type;
        }
    }
}
