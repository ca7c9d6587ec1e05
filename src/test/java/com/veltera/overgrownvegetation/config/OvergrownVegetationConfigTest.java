/*
 * Round-trips the COMMON config through a TOML file in a temp folder. SPEC.load writes the file
 * with its defaults, set edits lines in that text, and a second load reads the edits back. The
 * values are then checked through the config entry and through CannonBallistics.speedForCharge.
 * The spec holds global state, so every test ends by loading a fresh file to return to the
 * defaults.
 */
package com.veltera.overgrownvegetation.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veltera.overgrownvegetation.siege.CannonBallistics;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The COMMON config: the file the loader writes round-trips, and its values reach the siege cannon. */
class OvergrownVegetationConfigTest {

    @TempDir
    Path dir;

    @AfterEach
    void backToDefaults() throws Exception {
        // defaults.toml does not exist in the temp folder, so this load gives default values, as
        // the main test does with its own new file. Later tests then start from the defaults.
        OvergrownVegetationConfig.SPEC.load(dir.resolve("defaults.toml"));
    }

    /**
     * Replaces each line that starts with the key followed by " = ". The (?m) flag makes ^ and $
     * match at every line, so the rest of the file stays the same. Example: "cannonMaxCharge = 4"
     * becomes "cannonMaxCharge = 9". The key goes into the regex as written.
     */
    private static String set(String toml, String key, String value) {
        return toml.replaceAll("(?m)^" + key + " = .*$", key + " = " + value);
    }

    @Test
    void editedValuesReachTheCannonAndBadOnesFallBackToTheDefault() throws Exception {
        Path file = dir.resolve("overgrown_vegetation-common.toml");
        OvergrownVegetationConfig.SPEC.load(file);
        String written = Files.readString(file);
        assertTrue(written.contains("cannonMaxCharge = 4"), "the loader writes every entry with its default");
        // Charge 1 of 4 fires at half the muzzle velocity.
        assertEquals(2.0, CannonBallistics.speedForCharge(1), 1e-9);

        // Both edits are applied to one text before it is written back. After loading, charge 1
        // gives 1.0. Charge 20, which is above the new maximum of 9, still gives the full muzzle
        // velocity of 3.0.
        Files.writeString(file, set(set(written, "cannonMaxCharge", "9"), "cannonMuzzleVelocity", "3.0"));
        OvergrownVegetationConfig.SPEC.load(file);
        assertEquals(9, OvergrownVegetationConfig.COMMON.cannonMaxCharge.get());
        assertEquals(1.0, CannonBallistics.speedForCharge(1), 1e-9);
        assertEquals(3.0, CannonBallistics.speedForCharge(20), 1e-9);
        // The loader writes the file back when it loads, and the edited 9 must survive that write
        // instead of being reset to the default.
        assertTrue(Files.readString(file).contains("cannonMaxCharge = 9"), "a loaded value survives the write-back");

        // 99 is outside cannonMaxCharge's range (1..16), so the default comes back.
        Files.writeString(file, set(Files.readString(file), "cannonMaxCharge", "99"));
        OvergrownVegetationConfig.SPEC.load(file);
        assertEquals(4, OvergrownVegetationConfig.COMMON.cannonMaxCharge.get());
    }
}
