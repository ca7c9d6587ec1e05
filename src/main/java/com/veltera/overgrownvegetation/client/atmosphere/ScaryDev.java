/*
 * Parses a developer command string, forwards it to the passing-shadow, fog-figure and
 * far-presence-sound test hooks, and returns their text as the reply.
 */
package com.veltera.overgrownvegetation.client.atmosphere;

import com.veltera.overgrownvegetation.client.atmosphere.sound.FarPresenceSound;

/** 怖い演出を試すための開発用コマンド。 */
public final class ScaryDev {

    private ScaryDev() {
    }

    public static String run(String arg) {
        // A null argument gives no parts and a blank one splits into a single empty word; both
        // reach the default branch, which joins every describe summary.
        String[] parts = arg == null ? new String[0] : arg.trim().split("\\s+");
        String sub = parts.length > 0 ? parts[0] : "info";
        try {
            return switch (sub) {
                case "shadow" -> {
                    // The distance defaults to 150 when no second word is given.
                    double blocks = parts.length > 1 ? Double.parseDouble(parts[1]) : 150.0;
                    yield PassingShadow.force(blocks);
                }
                case "figure" -> {
                    if (parts.length > 1 && parts[1].equals("clear")) {
                        FogFigures.clear();
                        yield FogFigures.describe();
                    }
                    // Both a missing id and the word any pass an empty id; the optional third word
                    // is parsed as a number, defaulting to 0.
                    String id = parts.length > 1 && !parts[1].equals("any") ? parts[1] : "";
                    yield FogFigures.force(id, parts.length > 2 ? Double.parseDouble(parts[2]) : 0.0);
                }
                case "always" -> {
                    // Any word other than on, or no word at all, turns the flag off.
                    FogFigures.devAlways = parts.length > 1 && parts[1].equals("on");
                    yield "霧の影: 条件を見ない = " + FogFigures.devAlways;
                }
                case "sound" -> FarPresenceSound.force(parts.length > 1 ? parts[1] : "");
                default -> PassingShadow.describe() + " / "
                        + FogFigures.describe() + " / "
                        + FarPresenceSound.describe() + " / "
                        + DenseFog.describe();
            };
        } catch (RuntimeException e) {
            // A malformed number throws NumberFormatException, which is caught here with any other
            // runtime failure and returned as text instead of propagating.
            return "失敗: " + e;
        }
    }
}
