/*
 * Swaps the entity types inside a spawner's data while the spawner is covered and puts them back
 * once it is uncovered. onCovered saves the spawner's SpawnData and SpawnPotentials tags into the
 * SPAWNER_ORIGINAL attachment. It then rewrites every nested entity id through targetFor and
 * reloads the block entity. onUncovered writes those keys back from the saved copy and removes the
 * attachment. The attachment is the state shared between the two calls: a second cover keeps the
 * first saved copy, and an uncover without one does nothing.
 */
package com.veltera.overgrownvegetation.corruption;

import com.veltera.overgrownvegetation.port.attachment.OvAttach;
import com.veltera.overgrownvegetation.registry.ModAttachments;
import com.veltera.overgrownvegetation.registry.ModEntities;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.SpawnerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public final class SpawnerCorruption {
    private static final String[] SPAWNER_KEYS = { "SpawnData", "SpawnPotentials" };

    private SpawnerCorruption() {
    }

    public static boolean isSpawner(BlockState state) {
        return state.m_60713_(Blocks.f_50085_);
    }

    /**
     * Acts only on a spawner block whose block entity is a SpawnerBlockEntity and has no saved
     * original yet. The snapshot is taken before rewrite runs, because rewrite edits the tags
     * inside tag in place.
     */
    static void onCovered(ServerLevel level, BlockPos pos) {
        if (!isSpawner(level.m_8055_(pos))) return;
        BlockEntity be = level.m_7702_(pos);
        String[] keys = keysFor(be);
        if (keys == null) return;
        if (OvAttach.hasData(be, ModAttachments.SPAWNER_ORIGINAL)) return;

        CompoundTag tag = be.m_187482_();
        CompoundTag original = new CompoundTag();
        for (String key : keys) {
            Tag value = tag.m_128423_(key);
            if (value != null) original.m_128365_(key, value.m_6426_());
        }

        // One memo serves both keys, so each id is resolved once per call. A null result is not
        // stored by computeIfAbsent, so unknown ids are looked up again.
        Map<String, String> memo = new HashMap<>();
        boolean changed = false;
        for (String key : keys) {
            Tag value = tag.m_128423_(key);
            if (value != null) changed |= rewrite(value, level, memo);
        }
        // The block entity is reloaded only if an id changed, but the attachment below is set
        // either way, so a later cover skips this spawner.
        if (changed) {
            load(level, pos, be, tag);
        }
        OvAttach.setData(be, ModAttachments.SPAWNER_ORIGINAL, original);
        be.m_6596_();
    }

    /**
     * Keys in the saved copy are written back, and keys absent from it are removed, so keys added
     * while covered are dropped. If the block entity is no longer a spawner, the attachment is
     * still removed and only m_6596_ runs.
     */
    static void onUncovered(ServerLevel level, BlockPos pos) {
        BlockEntity be = level.m_7702_(pos);
        if (be == null) return;
        if (!OvAttach.hasData(be, ModAttachments.SPAWNER_ORIGINAL)) return;
        CompoundTag original = OvAttach.getData(be, ModAttachments.SPAWNER_ORIGINAL);
        OvAttach.removeData(be, ModAttachments.SPAWNER_ORIGINAL);
        String[] keys = keysFor(be);
        if (keys != null) {
            CompoundTag tag = be.m_187482_();
            for (String key : keys) {
                Tag value = original.m_128423_(key);
                if (value != null) tag.m_128365_(key, value.m_6426_());
                else tag.m_128473_(key);
            }
            load(level, pos, be, tag);
        }
        be.m_6596_();
    }

    @Nullable
    private static String[] keysFor(@Nullable BlockEntity be) {
        if (be instanceof SpawnerBlockEntity) return SPAWNER_KEYS;
        return null;
    }

    /**
     * Removes "ForgeCaps" before feeding the tag back, then sends a block update with flags 3,
     * passing the unchanged state as both the old and the new state.
     */
    private static void load(ServerLevel level, BlockPos pos, BlockEntity be, CompoundTag tag) {
        tag.m_128473_("ForgeCaps");
        be.m_142466_(tag);
        BlockState state = level.m_8055_(pos);
        level.m_7260_(pos, state, state, 3);
    }

    // Replaces every nested "entity" id with its corrupted counterpart, caching lookups per id.
    private static boolean rewrite(Tag tag, ServerLevel level, Map<String, String> memo) {
        boolean changed = false;
        if (tag instanceof CompoundTag compound) {
            // Type 10 means the "entity" value must be a compound and type 8 means its "id" must
            // be a string; other shapes are left alone.
            if (compound.m_128425_("entity", 10)) {
                CompoundTag entity = compound.m_128469_("entity");
                if (entity.m_128425_("id", 8)) {
                    String id = entity.m_128461_("id");
                    String target = memo.computeIfAbsent(id, key -> targetId(level, key));
                    if (target != null && !target.equals(id)) {
                        // The replacement holds only the id, so any other fields of the old entity
                        // compound are discarded. For example, {id:"minecraft:zombie",
                        // HandItems:[…]} becomes {id:<BLIGHT_FERN id>}.
                        CompoundTag replaced = new CompoundTag();
                        replaced.m_128359_("id", target);
                        compound.m_128365_("entity", replaced);
                        changed = true;
                    }
                }
            }
            for (String key : compound.m_128431_()) {
                // The "entity" value itself is not descended into, whether or not it was replaced.
                if (key.equals("entity")) continue;
                changed |= rewrite(compound.m_128423_(key), level, memo);
            }
        } else if (tag instanceof ListTag list) {
            for (Tag element : list) {
                changed |= rewrite(element, level, memo);
            }
        }
        return changed;
    }

    /**
     * Returns null for an id with no registered entity type; otherwise returns the registry id of
     * the target type as a string.
     */
    @Nullable
    private static String targetId(ServerLevel level, String id) {
        EntityType<?> type = EntityType.m_20632_(id).orElse(null);
        type = type == null ? null : targetFor(level, type);
        return type == null ? null : BuiltInRegistries.f_256780_.m_7981_(type).toString();
    }

    @Nullable
    public static EntityType<?> targetFor(ServerLevel level, EntityType<?> type) {
        if ("overgrown_vegetation".equals(BuiltInRegistries.f_256780_.m_7981_(type).m_135827_())) return type;
        return ModEntities.BLIGHT_FERN.get();
    }
}
