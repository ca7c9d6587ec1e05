package com.veltera.overgrownvegetation.spawn;

import com.veltera.overgrownvegetation.phase.PhaseData;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.ChunkPos;

/**
 * The one way the forest's own spawners (fronts, hordes, raids, dens, fog) make an enemy: the
 * mob is created, stood at the centre of the block with a random heading and given its spawn setup,
 * but not added to the level; the caller tags it and adds it.
 */
public final class EnemySpawns {

    /** A ready mob of that type at {@code pos}, or null when the type makes no mob. */
    @Nullable
    public static Mob create(ServerLevel level, @Nullable EntityType<?> type, BlockPos pos, MobSpawnType reason,
                             RandomSource random) {
        if (type == null) return null;
        Entity e = type.m_20615_(level);
        if (!(e instanceof Mob mob)) {
            if (e != null) e.m_146870_();
            return null;
        }
        mob.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, random.m_188501_() * 360.0F, 0.0F);
        mob.m_6518_(level, level.m_6436_(pos), reason, null, null);
        return mob;
    }

    /**
     * Whether an overgrown chunk lies on the forest's edge: one of its four side neighbours is not
     * overgrown. A chunk that is not overgrown is no edge chunk.
     */
    public static boolean isEdgeChunk(PhaseData data, int cx, int cz) {
        if (!data.isOvergrownKey(ChunkPos.m_45589_(cx, cz))) return false;
        return !data.isOvergrownKey(ChunkPos.m_45589_(cx + 1, cz))
                || !data.isOvergrownKey(ChunkPos.m_45589_(cx - 1, cz))
                || !data.isOvergrownKey(ChunkPos.m_45589_(cx, cz + 1))
                || !data.isOvergrownKey(ChunkPos.m_45589_(cx, cz - 1));
    }

    private EnemySpawns() {
    }
}
