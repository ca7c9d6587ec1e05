package com.veltera.overgrownvegetation.item;

import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.spore.SporeConcentration;
import com.veltera.overgrownvegetation.spore.SporeExposureTracker;
import com.veltera.overgrownvegetation.spore.field.PrevailingWind;
import com.veltera.overgrownvegetation.spore.field.SporeFieldServer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * The spore meter. Right-click for a full read (spore concentration, deposit,
 * exposure, wind direction, any growth stage underfoot, and exposure dose);
 * while held it shows the gauge line in the action bar once a second.
 */
public class SporeMeterItem extends Item {

    public SporeMeterItem(Properties props) {
        super(props);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (level instanceof ServerLevel sl) {
            fieldReading(sl, player);
            sl.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    SoundEvents.f_144243_, SoundSource.PLAYERS, 0.7F, 1.4F);
        }
        // The second argument is passed as is; the reading itself is only taken server-side.
        return InteractionResultHolder.m_19092_(stack, level.m_5776_());
    }

    /** Selected or in the offhand: tick the gauge in the action bar, once a second. */
    @Override
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        // The gate uses the player's tick counter, so every meter a player holds fires on the same
        // tick, once per 20 ticks.
        if (!(level instanceof ServerLevel sl) || !(entity instanceof Player player)
                || player.f_19797_ % 20 != 0) return;
        // The offhand check compares identity, so only that exact stack counts, not an equal copy.
        if (selected || player.m_21206_() == stack)
            player.m_5661_(heldLine(sl, player), true);
    }

    /** The held-gauge line: concentration, deposit and the player's exposure,
     *  each as a {@link #needle} with its value. Concentration colours the
     *  whole line. */
    public static Component heldLine(ServerLevel sl, Player player) {
        double[] r = readings(sl, player.m_20183_());
        double density = r[0], depDensity = r[1];
        // fraction is scaled to percent, e.g. 0.37 becomes 37.
        double exposure = SporeExposureTracker.fraction(player) * 100;
        ChatFormatting color = colorFor(density);
        return Component.m_237110_(
                "item.overgrown_vegetation.spore_meter.needles",
                needle(density), shown(density),
                needle(depDensity), shown(depDensity),
                needle(exposure), String.format("%.0f", exposure)
        ).m_130940_(color);
    }

    /**
     * The two readings at a position, in percent: {ambient concentration,
     * deposit relative to the germination threshold}. Both are zero when the
     * spore field isn't in use.
     */
    public static double[] readings(ServerLevel sl, net.minecraft.core.BlockPos pos) {
        // A fresh array is returned each call, so callers may change it.
        if (!SporeConcentration.useField(sl)) return new double[]{0, 0};
        double density = SporeConcentration.percentAt(sl, pos);
        // With the dimension Level.f_46428_ and the m_46470_ check true, the reading becomes at
        // least 999, which shows as "100+" and colours LIGHT_PURPLE.
        if (sl.m_46472_() == Level.f_46428_ && sl.m_46470_())
            density = Math.max(density, 999); // forced to at least 999 here
        // Shifting by 4 maps block coordinates to 16-block cells and floors negatives: x = 37
        // gives cell 2, x = -1 gives cell -1.
        SporeFieldServer.Cell cell = SporeFieldServer.cell(sl, pos.m_123341_() >> 4, pos.m_123343_() >> 4);
        double germ = DesignData.sporeField().field().germThreshold;
        // Deposit as a percent of the germination threshold, e.g. dep 3 with germThreshold 12
        // reads 25.
        double depDensity = cell == null ? 0 : cell.dep() / germ * 100;
        return new double[]{density, depDensity};
    }

    /** Percent as text; 100 and above shows as "100+". */
    private static String shown(double percent) {
        // Rounding happens before the cutoff is applied, so 99.6 prints "100" while 100.0 prints
        // "100+".
        return percent >= 100 ? "100+" : String.format("%.0f", percent);
    }

    /**
     * Lower bounds are inclusive: 15 is yellow, 50 red, 100 light purple.
     */
    private static ChatFormatting colorFor(double density) {
        return density >= 100 ? ChatFormatting.LIGHT_PURPLE
             : density >= 50 ? ChatFormatting.RED
             : density >= 15 ? ChatFormatting.YELLOW
             : ChatFormatting.GREEN;
    }

    private static void fieldReading(ServerLevel sl, Player player) {
        BlockPos pos = player.m_20183_();
        // The held-gauge line goes to the action bar; wind, growth stage and
        // exposure dose follow in chat. Wind and stage need the spore field.
        player.m_5661_(heldLine(sl, player), true);

        // Wind is only read in the dimension Level.f_46428_ and only while the spore field is in
        // use.
        PrevailingWind.Sample wind = sl.m_46472_() == Level.f_46428_
                && SporeConcentration.useField(sl) ? SporeFieldServer.windNow(sl) : null;
        if (wind != null) {
            String[] dirs = {"east", "southeast", "south", "southwest", "west", "northwest", "north", "northeast"};
            // The angle is rounded to the nearest 45° and masked into 0..7, which also wraps
            // negatives: 350° gives 8, then 0 (east); -45° gives -1, then 7 (northeast).
            int oct = (int) Math.round(wind.angleDeg() / 45.0) & 7;
            MutableComponent dir = Component.m_237115_(
                    "item.overgrown_vegetation.spore_meter.dir." + dirs[oct]);
            player.m_5661_(Component.m_237110_(
                    "item.overgrown_vegetation.spore_meter.wind", dir,
                    String.format("%.1f", wind.strength)).m_130940_(ChatFormatting.AQUA), false);
        }

        // No cell, or stage 0, adds no stage line at all.
        SporeFieldServer.Cell cell = SporeConcentration.useField(sl)
                ? SporeFieldServer.cell(sl, pos.m_123341_() >> 4, pos.m_123343_() >> 4) : null;
        if (cell != null && cell.stage() > 0) {
            int band = Math.min(2, cell.stage()); // beyond band 2 still reads as band 2 here
            player.m_5661_(Component.m_237110_(
                    "item.overgrown_vegetation.spore_meter.stage",
                    Component.m_237115_("item.overgrown_vegetation.spore_meter.stage." + band),
                    cell.count()).m_130940_(ChatFormatting.DARK_GREEN), false);
        }

        // Exposure as dose against the infection threshold, and as a percentage of it.
        double dose = SporeExposureTracker.dose(player);
        double threshold = DesignData.sporeField().infectDose();
        // Dose as a percent of the infection threshold, e.g. dose 30 against 120 reads 25.
        player.m_5661_(Component.m_237110_(
                "item.overgrown_vegetation.spore_meter.exposure",
                String.format("%.0f", dose), String.format("%.0f", threshold),
                String.format("%.0f", dose / threshold * 100))
                .m_130940_(ChatFormatting.GRAY), false);
    }

    /** A crude needle gauge — ten cells, filled to the reading, capped at 100%. */
    private static String needle(double v) {
        // Each cell is 10%, rounded: 37 fills 4 cells, 999 fills all 10, and negative readings
        // fill none.
        int filled = (int) Math.max(0, Math.min(10, Math.round(v / 10)));
        return "▮".repeat(filled) + "▯".repeat(10 - filled);
    }
}
