package com.veltera.overgrownvegetation.client.sky;

import net.minecraft.client.multiplayer.ClientLevel;

import org.joml.Matrix4f;

/**
 * 云渲染的一个实现。
 */
public interface CloudRenderer {

    /** 现在画不画。 */
    boolean active();

    /**
     * 画云，返回画没画。
     */
    boolean render(ClientLevel level, float partialTick, Matrix4f projection, Matrix4f modelView, double camX, double camY, double camZ);
}
