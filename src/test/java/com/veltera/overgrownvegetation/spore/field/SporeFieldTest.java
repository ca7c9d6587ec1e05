/*
 * Tests SporeField on its own, with no world: a point emission spreading in one step, a corrupted
 * chunk emitting, and SporeFieldStore writing a tile at the next save after its first write
 * failed. Each test builds a new field with seed 7 and default Params, and every call to step
 * passes CALM_DAY.
 */
package com.veltera.overgrownvegetation.spore.field;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.locks.ReentrantLock;

import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.Test;

/** The spore field: what is put into the air spreads to the neighbours and thins out; corrupted chunks emit; a tile the store could not write is written at the next save. */
class SporeFieldTest {

    /**
     * Time 6000 with all three flags false, shared by every call to step in this class.
     */
    private static final SporeField.Conditions CALM_DAY = new SporeField.Conditions(6000L, false, false, false);

    @Test
    void sporesInTheAirSpreadToTheNeighboursAndThinOut() {
        SporeField field = new SporeField(7L, new SporeField.Params());
        field.emitPoint(5, 5, 8.0);
        // Before any step, the whole 8.0 sits in cell (5, 5).
        assertEquals(8.0, field.air(5, 5), 1e-6);
        field.step(CALM_DAY, null);
        assertTrue(field.air(6, 5) > 0.0 && field.air(5, 6) > 0.0, "the neighbours got some");
        assertTrue(field.air(5, 5) < 8.0, "the source cell lost some");
        double total = 0.0;
        // Sums the 121 cells from 0 to 10 on both axes around the source. A total below 8.0 means
        // the step lost spores rather than making any.
        for (int x = 0; x <= 10; x++) for (int z = 0; z <= 10; z++) total += field.air(x, z);
        assertTrue(total < 8.0, "nothing is made from nothing: " + total);
    }

    @Test
    void aCorruptedChunkEmitsSporesOnItsOwn() {
        SporeField field = new SporeField(7L, new SporeField.Params());
        // Marks chunk (40, -3) corrupted with 0 as its third argument. The field holds no emitted
        // spores at this point.
        field.setCorrupted(40, -3, 0L);
        assertTrue(field.isCorrupted(40, -3));
        field.step(CALM_DAY, null);
        assertTrue(field.air(40, -3) > 0.0, "the corrupted chunk put spores into the air");
        // A cell far from the corrupted chunk must stay at exactly zero after the step.
        assertEquals(0.0, field.air(200, 200), 0.0);
    }

    @Test
    void aTileThatCouldNotBeWrittenIsWrittenAtTheNextSave() throws Exception {
        MinecraftServer server = new MinecraftServer(Files.createTempDirectory("ov-run").resolve("world"));
        SporeField field = new SporeField(7L, new SporeField.Params());
        field.emitPoint(5, 5, 8.0);
        Path tile = SporeFieldStore.dir(server, "store_test").resolve("t.0.0.dat");
        Files.createDirectories(tile.resolve("in_the_way")); // a full folder where the tile goes: the write fails
        ReentrantLock lock = new ReentrantLock();
        // The first save runs while the directory blocks the tile's path, so this write fails.
        SporeFieldStore.saveOffThread(server, lock, field, () -> 0L, "store_test", false, true);
        // The inner folder is deleted first because Files.delete throws on a directory that is not
        // empty. Only then can the tile's path be removed.
        Files.delete(tile.resolve("in_the_way"));
        Files.delete(tile);
        // The second save, with the same arguments, must now write the tile that the first save
        // could not.
        SporeFieldStore.saveOffThread(server, lock, field, () -> 0L, "store_test", false, true);
        assertTrue(Files.isRegularFile(tile));
    }
}
