/*
 * Runs DesignData.reload against td.json in the design folder under the config folder. A missing
 * file is written from the bundled copy and read with the default values. An edited value is read
 * on the next reload. A file that does not parse falls back to the TdTable.DEFAULT value. The
 * user.dir property points at a temp folder during each test and is restored afterwards.
 */
package com.veltera.overgrownvegetation.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veltera.overgrownvegetation.td.TdTable;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraftforge.fml.loading.FMLPaths;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The design tables: seeded from the bundled copy, edited values win, a broken file falls back to the default. */
class DesignDataTest {

    @TempDir
    Path game;
    private String userDir;

    /**
     * user.dir is shared by the whole JVM, so its old value is kept for restore. Without that,
     * later tests would still see this test's temp folder.
     */
    @BeforeEach
    void gameFolder() {
        userDir = System.getProperty("user.dir");
        System.setProperty("user.dir", game.toString());
    }

    @AfterEach
    void restore() {
        System.setProperty("user.dir", userDir);
    }

    /**
     * The td.json path inside the design folder named by DIR_NAME, under the config folder.
     */
    private Path td() {
        return FMLPaths.CONFIGDIR.get().resolve(DesignData.DIR_NAME).resolve("td.json");
    }

    @Test
    void aMissingFileIsSeededFromTheBundledTableAndEditsAreRead() throws Exception {
        DesignData.reload();
        assertTrue(Files.exists(td()), "td.json was written out from the bundled copy");
        assertEquals(TdTable.DEFAULT.warningTicks(), DesignData.td().warningTicks());

        // Edits the file as text. This only works if the file written from the bundled copy
        // contains exactly "warningTicks": 1200; otherwise the replace changes nothing and the
        // assertion for 600 fails.
        Files.writeString(td(), Files.readString(td()).replace("\"warningTicks\": 1200", "\"warningTicks\": 600"));
        DesignData.reload();
        assertEquals(600, DesignData.td().warningTicks());
    }

    @Test
    void aBrokenFileFallsBackToTheDefault() throws Exception {
        Files.createDirectories(td().getParent());
        // Writes an unfinished object that still names warningTicks as 600. The reload must ignore
        // that 600 and give the default.
        Files.writeString(td(), "{ \"warningTicks\": 600, ");
        DesignData.reload();
        assertEquals(TdTable.DEFAULT.warningTicks(), DesignData.td().warningTicks());
    }
}
