package com.veltera.overgrownvegetation.spore.field;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The spore field: what is put into the air spreads to the neighbours and thins out; corrupted chunks emit. */
class SporeFieldTest {

    private static final SporeField.Conditions CALM_DAY = new SporeField.Conditions(6000L, false, false, false);

    @Test
    void sporesInTheAirSpreadToTheNeighboursAndThinOut() {
        SporeField field = new SporeField(7L, new SporeField.Params());
        field.emitPoint(5, 5, 8.0);
        assertEquals(8.0, field.air(5, 5), 1e-6);
        field.step(CALM_DAY, null);
        assertTrue(field.air(6, 5) > 0.0 && field.air(5, 6) > 0.0, "the neighbours got some");
        assertTrue(field.air(5, 5) < 8.0, "the source cell lost some");
        double total = 0.0;
        for (int x = 0; x <= 10; x++) for (int z = 0; z <= 10; z++) total += field.air(x, z);
        assertTrue(total < 8.0, "nothing is made from nothing: " + total);
    }

    @Test
    void aCorruptedChunkEmitsSporesOnItsOwn() {
        SporeField field = new SporeField(7L, new SporeField.Params());
        field.setCorrupted(40, -3, 0L);
        assertTrue(field.isCorrupted(40, -3));
        field.step(CALM_DAY, null);
        assertTrue(field.air(40, -3) > 0.0, "the corrupted chunk put spores into the air");
        assertEquals(0.0, field.air(200, 200), 0.0);
    }
}
