/*
 * Applies a developer fog command to static dev switches and values in the silhouette, ley, spore
 * column, march and forest fog classes, then replies with one status line. That line shows the
 * vanilla fog start and end, MistFog.describe() and whether MistMarch will draw. "stat" and
 * unknown keys return their own line early.
 */
package com.veltera.overgrownvegetation.client.atmosphere;

import com.mojang.blaze3d.systems.RenderSystem;

/**
 * 開発用の霧コマンドの中身。霧まわりの値を手で動かして見るための道具。
 * 値は範囲に縛らない。
 */
public final class MistDev {

    private MistDev() {
    }

    /** コマンド文字列の解釈。返すのがそのまま一行の答えになる。 */
    public static String command(String arg) {
        // Splits on runs of spaces after trimming, so "ley  level 0.5" gives
        // ["ley","level","0.5"], and an empty argument gives [""], which falls into the status
        // case.
        String[] parts = arg.trim().split(" +");
        switch (parts[0]) {
            case "status", "" -> {
                // 現在値を出すだけ
            }
            case "silhouette" -> {
                // Any silhouette command rewrites both flags, so "silhouette stretch 2" also turns
                // off and old back off.
                GiantSilhouettes.devOff = parts.length > 1 && parts[1].equalsIgnoreCase("off");
                GiantSilhouettes.devHazeOld = parts.length > 1 && parts[1].equalsIgnoreCase("old");
                if (parts.length > 2 && parts[1].equalsIgnoreCase("stretch")) {
                    // A non-numeric value throws NumberFormatException out of this method before
                    // anything else changes.
                    GiantSilhouettes.devForestStretch = Float.parseFloat(parts[2]);
                }
            }
            case "ley" -> {
                if (parts.length > 2 && parts[1].equalsIgnoreCase("level")) {
                    LeyPulses.devLey = Float.parseFloat(parts[2]);
                } else if (parts.length > 2 && parts[1].equalsIgnoreCase("night")) {
                    LeyPulses.devNight = Float.parseFloat(parts[2]);
                } else {
                    // Any other ley word, or none, rewrites devOff, so "ley on" switches pulses
                    // back on.
                    LeyPulses.devOff = parts.length > 1 && parts[1].equalsIgnoreCase("off");
                }
            }
            case "columns" -> {
                if (parts.length > 2 && parts[1].equalsIgnoreCase("strength")) {
                    SporeColumns.devStrength = Float.parseFloat(parts[2]);
                } else {
                    // Off and add exclude each other, and a bare "columns" clears both.
                    SporeColumns.devOff = parts.length > 1 && parts[1].equalsIgnoreCase("off");
                    SporeColumns.devAdd = parts.length > 1 && parts[1].equalsIgnoreCase("add");
                }
            }
            case "march" -> MistMarch.devOff = parts.length > 1 && parts[1].equalsIgnoreCase("off");
            case "forest" -> {
                if (parts.length > 2 && parts[1].equalsIgnoreCase("haze")) {
                    MistFog.devForestDensity = Float.parseFloat(parts[2]);
                } else {
                    MistFog.devForestOff = parts.length > 1 && parts[1].equalsIgnoreCase("off");
                }
            }
            // Only "on" enables timing; any other word or none disables it.
            case "time" -> MistMarch.timing = parts.length > 1 && parts[1].equalsIgnoreCase("on");
            case "stat" -> {
                return "FOG 細部 " + MistMarch.takeStat();
            }
            default -> {
                return "FOG 知らない項目 " + parts[0];
            }
        }
        return "FOG バニラの霧 " + RenderSystem.getShaderFogStart() + "〜"
                + RenderSystem.getShaderFogEnd() + " " + MistFog.describe()
                + " 細部 " + (MistMarch.willDraw() ? "描く" : "描かない") + (MistMarch.devOff ? "(止めた)" : "");
    }
}
