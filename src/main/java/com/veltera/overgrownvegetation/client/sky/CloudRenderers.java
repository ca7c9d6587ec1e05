/*
 * Always hands out the VoxelClouds singleton as the cloud renderer.
 */
package com.veltera.overgrownvegetation.client.sky;

/** 选出当前使用的云渲染实现。 */
public final class CloudRenderers {

    public static CloudRenderer current() {
        return VoxelClouds.INSTANCE;
    }

    private CloudRenderers() {
    }
}
