package com.veltera.overgrownvegetation.mixin;

import com.veltera.overgrownvegetation.perf.SpreadSave;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.util.function.BooleanSupplier;

import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Saves dirty chunks a few at a time after each {@code tick(BooleanSupplier)}, so the writes are spread
 * over many ticks. At most {@link #SAVES} chunks are saved and at most {@link #SCAN} holders are looked
 * at per tick; the scan resumes where the previous tick stopped.
 */
@Mixin(ChunkMap.class)
public abstract class ChunkMapSpreadSaveMixin {

    /** Dirty chunks saved per tick. */
    @Unique
    private static final int SAVES = 1;

    /** Chunk holders examined per tick while looking for ones to save. */
    @Unique
    private static final int SCAN = 64;

    @Shadow private volatile Long2ObjectLinkedOpenHashMap<ChunkHolder> f_140130_;
    @Shadow @Final ServerLevel f_140133_;
    @Shadow protected abstract boolean m_198874_(ChunkHolder holder);

    // Scan resume state: the map the cursor walks and the cursor itself, kept across ticks.
    @Unique private Long2ObjectLinkedOpenHashMap<ChunkHolder> overgrown_vegetation$cursorMap;
    /**
     * The cursor is only valid for cursorMap. The identity check below rebuilds it whenever the
     * field holds a different map object.
     */
    @Unique private ObjectIterator<ChunkHolder> overgrown_vegetation$cursor;

    /**
     * With require = 0 the mixin still applies if this target is missing, and then no spread
     * saving happens.
     */
    @Inject(method = "tick(Ljava/util/function/BooleanSupplier;)V", at = @At("TAIL"), require = 0)
    private void overgrown_vegetation$spreadSave(BooleanSupplier haveTime, CallbackInfo ci) {
        if (f_140133_.m_7441_() || !haveTime.getAsBoolean()) return; // saving disabled for the level, or no time left this tick
        Long2ObjectLinkedOpenHashMap<ChunkHolder> map = this.f_140130_;
        // Compared by reference, not equals. A new map with the same contents still restarts the
        // walk from its first holder.
        if (map != overgrown_vegetation$cursorMap || overgrown_vegetation$cursor == null) { // map was replaced: restart the walk
            overgrown_vegetation$cursorMap = map;
            overgrown_vegetation$cursor = map.values().iterator();
        }
        // Only ticks that get past the early return are counted.
        SpreadSave.ticks++;
        int saved = 0;
        // Reaching the end of the map starts a new pass on the next tick.
        for (int scanned = 0; scanned < SCAN && saved < SAVES; scanned++) {
            // The budget reads as follows: with SAVES 1 and SCAN 64, a pass over 640 clean holders
            // takes at least 10 ticks. At the end of the map the loop stops even with budget left,
            // so one tick never revisits holders it just scanned.
            if (!overgrown_vegetation$cursor.hasNext()) {
                overgrown_vegetation$cursor = map.values().iterator();
                break;
            }
            // True when the holder's chunk was actually saved.
            if (m_198874_(overgrown_vegetation$cursor.next())) saved++;
        }
        SpreadSave.saved += saved;
    }
}
