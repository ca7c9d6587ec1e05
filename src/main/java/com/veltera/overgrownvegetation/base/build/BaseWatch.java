/*
 * Finds the nearest standing base, in the same dimension and within a configured radius, of a
 * swarm's seed position. It then broadcasts a yellow chat message to every player naming that
 * base, where the swarm is coming from and its rounded biomass. report drives the flow: spotter
 * picks the base, message builds the text from roundSize, and the same rounded figure is written
 * to the log.
 */
package com.veltera.overgrownvegetation.base.build;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.td.TdDirection;
import com.veltera.overgrownvegetation.td.TdTicker;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/**
 * 拠点の「見張り台」による TD 群れ接近報告。
 *
 * <p>報告は全プレイヤーへ system メッセージで流す。規模はバイオマスで、
 * 100 未満はそのまま、以上は上 2 桁に丸めて言う。
 */
public final class BaseWatch {
    private BaseWatch() {}

    /**
     * {@code pos} に水平距離で最も近い、陥落していない同次元の拠点。
     * 半径 {@code radius} の外にしか無ければ null。
     */
    @Nullable
    public static BaseSite spotter(BaseSites sites, ResourceKey<Level> dimension, BlockPos pos, double radius) {
        // Written as a negated comparison so that NaN, as well as zero and negative radii, returns
        // null.
        if (!(radius > 0)) {
            return null;
        }
        BaseSite best = null;
        // Compares squared horizontal distances, so height is ignored and no square root is
        // needed. With <= a site exactly on the radius qualifies, and among sites at equal
        // distance the later one wins.
        double bestDist = radius * radius;
        for (var site : sites.all()) {
            if (site.fallen() || !site.dimension.equals(dimension)) {
                continue;
            }
            double dx = site.center.getX() - pos.getX();
            double dz = site.center.getZ() - pos.getZ();
            double d = dx * dx + dz * dz;
            if (d <= bestDist) {
                bestDist = d;
                best = site;
            }
        }
        return best;
    }

    /**
     * 規模を言いやすく丸める。100 未満はそのまま、以上なら上 2 桁に四捨五入する。負値は 0。
     */
    public static long roundSize(double biomass) {
        // Rounds to a whole number first, then clamps negatives to 0.
        long value = Math.max(0, Math.round(biomass));
        if (value < 100) {
            return value;
        }
        long magnitude = 1;
        // Grows magnitude until fewer than three digits remain. For 12345 it stops at 1000, and
        // round(12.345) × 1000 gives 12000; 995 stops at 10 and rounds up to 1000.
        while (value / magnitude >= 100) {
            magnitude *= 10;
        }
        return Math.round((double) value / magnitude) * magnitude;
    }

    /** 報告文。全方位からならその旨を、そうでなければ来る方角を添える。 */
    public static Component message(BaseSite site, TdDirection direction, double biomass) {
        long size = roundSize(biomass);
        String area = TdTicker.biomassText(size);
        // When the swarm comes from all around, the message uses a key without a direction
        // argument.
        return (direction.around()
                ? Component.translatable("message.overgrown_vegetation.base.watch_td_around", site.id, area)
                : Component.translatable("message.overgrown_vegetation.base.watch_td_from", site.id, direction.label(), area))
                .withStyle(ChatFormatting.YELLOW);
    }

    /**
     * 近くの拠点があれば報告を流す。報告したかを返す。
     */
    public static boolean report(ServerLevel level, BlockPos seed, TdDirection direction, double biomass) {
        MinecraftServer server = level.getServer();
        // The search radius comes from design data; a radius of zero or less turns off all
        // reports.
        var best = spotter(BaseSites.get(server), level.dimension(), seed, DesignData.defense().baseWatchRadius());
        if (best == null) {
            return false;
        }
        // The false flag sends the message to chat rather than the action bar.
        server.getPlayerList().broadcastSystemMessage(message(best, direction, biomass), false);
        OvergrownVegetation.LOGGER.info("基地 #{} の見張り台: TD の群れは{}、規模はバイオマス約 {}",
                best.id, direction.around() ? "全方位から" : direction.japanese() + "から", roundSize(biomass));
        return true;
    }
}
