/*
 * Contract for drawing the creeping walls, called once per frame with the client level, camera,
 * live views and fractional game time.
 */
package com.veltera.overgrownvegetation.client.wall;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraftforge.client.event.RenderLevelStageEvent;

/** 匍匐墙视觉效果的可插拔接口。 */
public interface CreepingWallRenderer {
    void render(RenderLevelStageEvent event, ClientLevel level, Camera camera,
                Iterable<ClientCreepingWall.View> views, float gameTime);
}
