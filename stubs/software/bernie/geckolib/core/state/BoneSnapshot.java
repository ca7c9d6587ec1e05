// Stand-in for GeckoLib 4's software.bernie.geckolib.core.state.BoneSnapshot (plain host stand-in, not the real class).
package software.bernie.geckolib.core.state;

import software.bernie.geckolib.cache.object.GeoBone;

/** A copy of a bone's transform taken at one moment. */
public class BoneSnapshot {
    private final GeoBone bone;
    private float scaleX;
    private float scaleY;
    private float scaleZ;
    private float offsetX;
    private float offsetY;
    private float offsetZ;
    private float rotX;
    private float rotY;
    private float rotZ;

    /**
     * This stub has no setters, so the values read here never change; GeckoLib's snapshot can also
     * be updated after it is taken.
     */
    public BoneSnapshot(GeoBone bone) {
        this.bone = bone;
        this.rotX = bone.getRotX();
        this.rotY = bone.getRotY();
        this.rotZ = bone.getRotZ();
        this.offsetX = bone.getPosX();
        this.offsetY = bone.getPosY();
        this.offsetZ = bone.getPosZ();
        this.scaleX = bone.getScaleX();
        this.scaleY = bone.getScaleY();
        this.scaleZ = bone.getScaleZ();
    }

    public GeoBone getBone() { return bone; }
    public float getScaleX() { return scaleX; }
    public float getScaleY() { return scaleY; }
    public float getScaleZ() { return scaleZ; }
    public float getOffsetX() { return offsetX; }
    public float getOffsetY() { return offsetY; }
    public float getOffsetZ() { return offsetZ; }
    public float getRotX() { return rotX; }
    public float getRotY() { return rotY; }
    public float getRotZ() { return rotZ; }
}
