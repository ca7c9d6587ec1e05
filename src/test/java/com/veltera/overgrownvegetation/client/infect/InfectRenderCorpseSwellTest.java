/*
 * Checks how InfectRender swells a corpse while it is drawn. widthWhileDrawn wraps one draw in
 * begin and end on a new PoseStack and reads the x scale of the top pose between the two calls.
 * The test compares that width at the burst tick with the width at tick 1.
 */
package com.veltera.overgrownvegetation.client.infect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.PoseStack;
import com.veltera.overgrownvegetation.TestServer;
import com.veltera.overgrownvegetation.registry.ModEntities;
import com.veltera.overgrownvegetation.spore.PlantSideRules;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

/** The entity render's wrapper swells a bursting corpse at its burst tick, and leaves one just dead at its size. */
class InfectRenderCorpseSwellTest {

    /**
     * A new PoseStack starts at identity, so the x scale read between begin and end is the factor
     * that begin applied. With no swell it reads 1. begin and end are called as a pair on the same
     * stack.
     */
    private static float widthWhileDrawn(LivingEntity corpse) {
        PoseStack poses = new PoseStack();
        InfectRender.begin(corpse, 4, 0, 4, 0f, poses, null);
        float width = poses.last().pose().getScale(new Vector3f()).x;
        InfectRender.end(corpse, poses, 0);
        return width;
    }

    @Test
    void aCorpseAtItsBurstTickIsDrawnSwollen() throws Exception {
        ServerLevel level = TestServer.overworld();
        LivingEntity corpse = ModEntities.PARASITIZED_ZOMBIE.get().create(level);
        // Sets f_20919_ to the tick that PlantSideRules.burstTick returns for this corpse. At that
        // tick the width must be greater than 1.3.
        corpse.f_20919_ = PlantSideRules.burstTick(corpse);
        float swollen = widthWhileDrawn(corpse);
        assertTrue(swollen > 1.3f, "width at the burst tick: " + swollen);
        // With f_20919_ at 1, the corpse must be drawn at its own size, within 0.001 of 1.
        corpse.f_20919_ = 1;
        assertEquals(1f, widthWhileDrawn(corpse), 1e-3f, "width just after death");
    }
}
