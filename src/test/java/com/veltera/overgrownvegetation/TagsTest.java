package com.veltera.overgrownvegetation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veltera.overgrownvegetation.difficulty.Peaceful;
import com.veltera.overgrownvegetation.nest.NestGrowthQueue;
import com.veltera.overgrownvegetation.phase.MobGroup;
import com.veltera.overgrownvegetation.registry.ModBlocks;
import com.veltera.overgrownvegetation.registry.ModCrawlers;
import com.veltera.overgrownvegetation.registry.ModG1;
import com.veltera.overgrownvegetation.registry.ModRunners;

import org.junit.jupiter.api.Test;

/** The start binds the tags of the mod's data files (data/overgrown_vegetation/tags/...) to the registries. */
class TagsTest {

    @Test
    void theModsTagsAnswerThroughItsCode() throws Exception {
        TestServer.overworld();
        assertEquals(MobGroup.GROUP_1, MobGroup.of(ModG1.PARASITIZED_ZOMBIE.get()));
        assertEquals(MobGroup.GROUP_3, MobGroup.of(ModRunners.CLIPEIMNES.get()));
        assertTrue(NestGrowthQueue.isDiggable(ModBlocks.OVERGROWN_DIRT.get().defaultBlockState()));
    }

    @Test
    void aTagNamedInsideAnotherIsResolved() throws Exception {
        TestServer.overworld();
        // peaceful_allowed holds #overgrown_vegetation:group_2, which holds the protophasma.
        assertTrue(Peaceful.isEnemy(ModG1.PARASITIZED_ZOMBIE.get()));
        assertFalse(Peaceful.isEnemy(ModCrawlers.PROTOPHASMA.get()));
    }
}
