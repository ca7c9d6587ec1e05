package com.veltera.overgrownvegetation.corruption;

import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Cancels item and experience-orb spawns that come from block drops while a corruption
 * process runs on the current thread, so corruption does not scatter loot.
 *
 * Two flags mark that state:
 *  - {@link #DEPTH} counts nested draws bracketed by {@link #enter()}/{@link #exit()} or {@link #run}.
 *  - {@link #IN_JOB} is set for the duration of a periodic job.
 *
 * The event is only acted on for server-side levels.
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CorruptionDropSuppressor {

    /** Per-thread nesting depth of draws. */
    private static final ThreadLocal<int[]> DEPTH = ThreadLocal.withInitial(() -> new int[1]);

    /** Opens one draw; pair with {@link #exit()}, as {@link #run} does. */
    public static void enter() {
        // The int[] holder lets the count change in place without calling set() on the
        // ThreadLocal.
        DEPTH.get()[0]++;
    }

    /**
     * The count never drops below zero, so an unmatched exit() is ignored.
     */
    public static void exit() {
        int[] depth = DEPTH.get();
        if (depth[0] > 0) depth[0]--;
    }

    /**
     * The finally block keeps the depth balanced when op throws. Otherwise later spawns on this
     * thread would stay suppressed.
     */
    public static void run(Runnable op) {
        enter();
        try {
            op.run();
        } finally {
            exit();
        }
    }

    /** Set while this thread runs a periodic job. */
    private static final ThreadLocal<boolean[]> IN_JOB = ThreadLocal.withInitial(() -> new boolean[1]);

    /**
     * This is a flag, not a count, so false ends the job state even if an outer job on this thread
     * is still running.
     */
    public static void setInPeriodicJob(boolean inJob) {
        IN_JOB.get()[0] = inJob;
    }

    /** True while this thread is inside a draw or a periodic job. */
    public static boolean isActive() {
        return DEPTH.get()[0] > 0 || IN_JOB.get()[0];
    }

    @SubscribeEvent
    public static void onBlockDrops(EntityJoinLevelEvent event) {
        // This per-thread check comes first so the stack walk runs only while corruption is
        // active.
        if (!isActive()) return;
        if (event.loadedFromDisk() || event.getLevel().m_5776_()) return;
        if (!(event.getEntity() instanceof ItemEntity) && !(event.getEntity() instanceof ExperienceOrb)) return;
        if (fromBlockDrop()) event.setCanceled(true);
    }

    /**
     * Looks at the top 64 stack frames for a call made from {@link Block}, which marks the
     * spawn as coming from a block's drop code.
     */
    private static final StackWalker WALKER = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);

    private static boolean fromBlockDrop() {
        // Only methods declared in Block itself match; frames from overrides in subclasses carry
        // the subclass. Calls deeper than 64 frames are not seen.
        return WALKER.walk(frames -> frames.limit(64).anyMatch(f -> f.getDeclaringClass() == Block.class));
    }

    private CorruptionDropSuppressor() {}
}
