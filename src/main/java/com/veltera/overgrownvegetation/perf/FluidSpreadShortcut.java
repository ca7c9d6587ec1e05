/*
 * Holds the switches and counters for a fluid-spread shortcut. Callers report each sideways
 * neighbour through count and each cross-check through verified. Server start resets all counters,
 * turns the shortcut on, and turns checking on only for a GameTest server. Server stop logs a
 * summary when any check ran and turns checking off.
 */
package com.veltera.overgrownvegetation.perf;

import com.veltera.overgrownvegetation.OvergrownVegetation;

import net.minecraft.gametest.framework.GameTestServer;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 流体が横へ広がる時に隣のマスを省く近道の切り替えと計数。
 * checking の間は、省いたマスに本当は流れ込めなかったかを検算する。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class FluidSpreadShortcut {

    private static volatile boolean enabled = true;
    private static volatile boolean checking;

    /**
     * skipped never exceeds neighbours and mismatches never exceeds checked, since each is only
     * incremented together with its partner.
     */
    private static long neighbours, skipped, checked, mismatches;

    public static boolean enabled() { return enabled; }
    public static void setEnabled(boolean enabled) { FluidSpreadShortcut.enabled = enabled; }

    public static boolean checking() { return checking; }
    public static void setChecking(boolean checking) { FluidSpreadShortcut.checking = checking; }

    /** 横のマスを一つ見るたびに呼ぶ。省けたなら shortcut を立てる */
    public static void count(boolean shortcut) {
        neighbours++;
        if (shortcut) skipped++;
    }

    /** 検算の結果。食い違えばエラーを残す */
    public static void verified(boolean matched) {
        checked++;
        if (!matched) {
            mismatches++;
            // Logs at error level on every mismatch with the running check count and the mismatch
            // index, so a second mismatch found at check 57 logs 57 and 2.
            OvergrownVegetation.LOGGER.error("[FluidSpreadShortcut] 省いたマスに本当は流れ込めた(近道の条件の誤り)。検算 {} 件中 {} 件目", checked, mismatches);
        }
    }

    public static long neighbours() { return neighbours; }
    public static long skipped() { return skipped; }
    public static long checked() { return checked; }
    public static long mismatches() { return mismatches; }

    /**
     * The chained assignment zeros all four counters in one statement.
     */
    public static void resetCounts() { neighbours = skipped = checked = mismatches = 0; }

    /** 起動時に計数を戻して近道を有効にし、GameTest では検算を立てる */
    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        resetCounts();
        // Forces the shortcut back on at each start, overriding any setEnabled(false) from the
        // previous session.
        enabled = true;
        checking  = event.getServer() instanceof GameTestServer;
    }

    /** 検算していれば結果を残し、検算を止める */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Nothing is logged when no check ran, which is the case outside GameTest unless
        // setChecking(true) was called.
        if (checked > 0) {
            OvergrownVegetation.LOGGER.info("[FluidSpreadShortcut] 検算 {} 件、食い違い {} 件(横のマス {} 件中 省けた {} 件)", checked, mismatches, neighbours, skipped);
        }
        // enabled is left unchanged here; only the next server start resets it.
        checking = false;
    }

    private FluidSpreadShortcut() {}
}
