package com.veltera.overgrownvegetation.client;

import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.util.RandomSource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import com.veltera.overgrownvegetation.port.event.tick.ClientTickEvent;
import net.minecraftforge.event.level.LevelEvent;

@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class ParticleThrottle {
    /// past this distance only one spore in FAR_KEEP_ONE_IN is kept
    private static final double FAR_DISTANCE = 24;
    /**
     * Squared so the check can compare against distanceToSqr without a square root: 24² = 576.
     */
    private static final double FAR_DISTANCE_SQR = FAR_DISTANCE * FAR_DISTANCE;
    private static final int FAR_KEEP_ONE_IN = 3; /// ~a third left at distance
    /// hard ceiling: spores past this distance are never spawned
    private static final double VANILLA_CUTOFF = 32;
    /**
     * 32² = 1024. This is checked before the far thinning, so anything past it never reaches the
     * coin.
     */
    private static final double VANILLA_CUTOFF_SQR = VANILLA_CUTOFF * VANILLA_CUTOFF;

    /// a tick-rolling emission budget shared by every caller of allowFineSpore. Between the soft
    /// mark and the ceiling lives a ramp: no cliff where everything shuts off at once, just a
    /// thinning density toward the ceiling
    private static final int FINE_SPORE_BUDGET = 800;
    /**
     * Worked example of the ramp: at recent = 600, nextInt(400) < 200 rejects about half. At 799
     * it rejects 399 of 400.
     */
    private static final int FINE_SPORE_SOFT = 400;
    private static final int WINDOW = 35; /// 35 ticks ~= 1.75s
    /**
     * Ring of per-tick counts. recent must always equal the sum of CREATED, so every write to one
     * has to update the other.
     */
    private static final int[] CREATED = new int[WINDOW];
    private static int slot;
    private static int recent;

    /// Gate one fine-spore emission: the global budget first, then the particle option and the
    /// camera distance; denied ones cost nothing. Each accepted emission lands in the ring so the
    /// budget counts over the last WINDOW ticks rather than per frame.
    public static boolean allowFineSpore(double x, double y, double z, RandomSource random) {
        /// the hard ceiling sits first: an exhausted budget costs no RNG and no camera lookup
        if (recent >= FINE_SPORE_BUDGET) return false;
        /// past the soft mark the budget thins probabilistically instead of cutting off: the
        /// closer to the ceiling the rarer an emission. The coin is thrown only once past the mark,
        /// so nothing below it sees the difference
        if (recent > FINE_SPORE_SOFT && random.nextInt(FINE_SPORE_BUDGET - FINE_SPORE_SOFT) < recent - FINE_SPORE_SOFT) return false;

        final Minecraft minecraft = Minecraft.getInstance();
        // Checked after the budget coins, so a denial here can still have used random draws.
        if (minecraft.options.particles().get() == ParticleStatus.MINIMAL) return false; /// no fine spores at the minimal particle setting
        /// without a game renderer there is no camera to measure the distance from
        if (minecraft.gameRenderer != null) {
            final double distanceSqr = minecraft.gameRenderer.getMainCamera().getPosition().distanceToSqr(x, y, z);
            if (distanceSqr > VANILLA_CUTOFF_SQR) return false;
            /// past the far distance only one in FAR_KEEP_ONE_IN is allowed through
            if (distanceSqr > FAR_DISTANCE_SQR && random.nextInt(FAR_KEEP_ONE_IN) != 0) return false;
        }
        // Also reached with no game renderer. Those emissions pass with only the budget and the
        // particle option checked.
        CREATED[slot]++;
        recent++;
        return true;
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        // With recent at 0 every slot is already zero, so skipping the advance changes nothing.
        // While paused the slot stays put, so counts do not age.
        if (recent == 0 || Minecraft.getInstance().isPaused()) return; /// hold the count while the game is paused
        // Advance first, then subtract the count that slot held WINDOW ticks ago before zeroing
        // it. Zeroing first would leave recent unable to drain.
        slot = (slot + 1) % WINDOW;
        recent -= CREATED[slot];
        CREATED[slot] = 0;
    }

    /// the level that owned the window is gone: drop its remainder so it cannot lock the next
    /// world out of its budget for up to 1.75s
    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        if (event.getLevel().isClientSide()) clear();
    }

    /// leaving the server drops the counters as well
    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    /**
     * Resets the ring and the total together so recent stays the sum of CREATED.
     */
    public static void clear() {
        Arrays.fill(CREATED, 0);
        slot = 0;
        recent = 0;
    }

    private ParticleThrottle() {
    }
}
