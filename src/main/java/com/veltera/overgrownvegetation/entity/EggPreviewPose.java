package com.veltera.overgrownvegetation.entity;

/** Prepares a pose for the spawn-egg preview. */
public interface EggPreviewPose {
    /**
     * Implementations put themselves into the pose used for the spawn-egg preview.
     */
    void prepareEggPreview();
}
