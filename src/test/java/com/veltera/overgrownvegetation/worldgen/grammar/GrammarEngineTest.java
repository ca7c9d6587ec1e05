package com.veltera.overgrownvegetation.worldgen.grammar;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;

/** The grammar engine's turtle, run headless on flat terrain. */
class GrammarEngineTest {

    @Test
    void growingHalfWayTowardTheOppositeDirectionKeepsAHeading() {
        // The turtle starts heading up; half way toward down it must still point somewhere,
        // so the move of 4 draws a line of 5 cells rather than one cell at the start.
        GrammarEngine.Result r = GrammarEngine.run(JsonParser.parseString(
                "{\"format\":\"structure_grammar\",\"version\":1,\"palette\":{\"s\":{\"block\":\"stone\"}},"
                        + "\"axiom\":[{\"op\":\"grow_toward\",\"target\":\"down\"},"
                        + "{\"op\":\"move\",\"dist\":4,\"block\":\"s\"}]}").getAsJsonObject(),
                1L, GrammarTerrain.FLAT, null);
        assertEquals(5, r.blockCount);
    }
}
