package com.veltera.overgrownvegetation.difficulty;

import com.veltera.overgrownvegetation.data.RaidScaleTable;
import com.veltera.overgrownvegetation.director.RaidScales;
import com.veltera.overgrownvegetation.director.RaidScales.RaidScale;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Copies the raid settings of {@link WorldDifficultyData} into {@link RaidScales.Knobs}.
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RaidSettings {

    private RaidSettings() {
    }

    /** The world's raid settings are pushed when a server starts and reset when it stops. */
    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        // push reads the world's book, so it runs only once the server has started.
        push(event.getServer());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // The knobs are static, so resetting them keeps a stopped world's values from carrying
        // into the next server.
        RaidScales.Knobs.reset();
    }

    /** Writes the world's current raid settings to {@link RaidScales.Knobs}. */
    public static void push(MinecraftServer server) {
        WorldDifficultyData wd = WorldDifficultyData.get(server);
        // On/off settings count as on at 0.5 or above.
        RaidScales.Knobs.raidsEnabled = wd.value(DifficultySetting.RAIDS) >= 0.5;
        // The frequency setting becomes an interval factor: higher frequency, shorter interval.
        RaidScales.Knobs.intervalFactor = 1.0 / Math.max(0.01, wd.value(DifficultySetting.RAID_FREQUENCY));
        // Count factors are copied as they are, with no floor or rounding.
        RaidScales.Knobs.countFactor[RaidScale.SMALL.ordinal()] = wd.value(DifficultySetting.RAID_COUNT_SMALL);
        RaidScales.Knobs.countFactor[RaidScale.MEDIUM.ordinal()] = wd.value(DifficultySetting.RAID_COUNT_MEDIUM);
        RaidScales.Knobs.countFactor[RaidScale.LARGE.ordinal()] = wd.value(DifficultySetting.RAID_COUNT_LARGE);
        // Only medium raids take a max-alive setting here.
        RaidScales.Knobs.maxAlive[RaidScale.MEDIUM.ordinal()] =
                (int) Math.round(wd.value(DifficultySetting.RAID_MAX_ALIVE_MEDIUM));
        // Total per scale (0 or less = not capped here).
        RaidScales.Knobs.maxTotal[RaidScale.SMALL.ordinal()] = total(wd.value(DifficultySetting.RAID_MAX_TOTAL_SMALL));
        RaidScales.Knobs.maxTotal[RaidScale.MEDIUM.ordinal()] = total(wd.value(DifficultySetting.RAID_MAX_TOTAL_MEDIUM));
        RaidScales.Knobs.maxTotal[RaidScale.LARGE.ordinal()] = total(wd.value(DifficultySetting.RAID_MAX_TOTAL_LARGE));
    }

    /** Setting value → {@code maxTotal}: ≤ 0 becomes -1 (not capped here), anything else is
     * rounded and limited to {@code Integer.MAX_VALUE / 4}. */
    private static int total(double v) {
        // Math.round of a double gives a long, so huge values cannot overflow before the cap.
        // Example: 0.4 rounds to 0 and gives -1, while 3e12 gives 536870911.
        long lv = Math.round(v);
        return lv <= 0 ? -1 : (int) Math.min(Integer.MAX_VALUE / 4, lv);
    }

    /** The design table's {@code maxAlive} for the scale, or {@code fallback} when the table has
     * no tier or its value is 0 or less. */
    public static int designMaxAlive(RaidScale scale, int fallback) {
        RaidScaleTable.Tier tier = RaidScales.tier(scale);
        // A table value of 0 or less counts as unset.
        return tier == null || tier.maxAlive() <= 0 ? fallback : tier.maxAlive();
    }
}
