// Stand-in for GeckoLib 4's software.bernie.geckolib.cache.object.GeoBone (plain host stand-in, not the real class).
package software.bernie.geckolib.cache.object;

import java.util.ArrayList;
import java.util.List;
import org.joml.Matrix4f;
import org.joml.Vector3d;
import org.joml.Vector4f;
import software.bernie.geckolib.core.state.BoneSnapshot;

/** One bone of a baked model: its cubes, child bones, and the transform animations put on it. */
public class GeoBone {
    private final GeoBone parent;
    private final String name;
    private final List<GeoBone> children = new ArrayList<>();
    private final List<GeoCube> cubes = new ArrayList<>();
    private final Boolean mirror;
    private final Double inflate;
    private final boolean dontRender;
    private final boolean reset;

    private BoneSnapshot initialSnapshot;
    private boolean hidden;
    private boolean childrenHidden;
    private boolean trackMatrices;

    private float scaleX = 1;
    private float scaleY = 1;
    private float scaleZ = 1;
    private float positionX;
    private float positionY;
    private float positionZ;
    private float pivotX;
    private float pivotY;
    private float pivotZ;
    private float rotX;
    private float rotY;
    private float rotZ;

    private final Matrix4f modelSpaceMatrix = new Matrix4f();
    private final Matrix4f localSpaceMatrix = new Matrix4f();
    private final Matrix4f worldSpaceMatrix = new Matrix4f();

    public GeoBone(GeoBone parent, String name, Boolean mirror, Double inflate, Boolean dontRender, Boolean reset) {
        this.parent = parent;
        this.name = name;
        this.mirror = mirror;
        this.inflate = inflate;
        this.dontRender = dontRender != null && dontRender;
        this.reset = reset != null && reset;
        this.hidden = this.dontRender;
    }

    public String getName() { return name; }
    public GeoBone getParent() { return parent; }
    public List<GeoBone> getChildBones() { return children; }
    public List<GeoCube> getCubes() { return cubes; }

    public float getRotX() { return rotX; }
    public float getRotY() { return rotY; }
    public float getRotZ() { return rotZ; }
    public float getPosX() { return positionX; }
    public float getPosY() { return positionY; }
    public float getPosZ() { return positionZ; }
    public float getScaleX() { return scaleX; }
    public float getScaleY() { return scaleY; }
    public float getScaleZ() { return scaleZ; }
    public float getPivotX() { return pivotX; }
    public float getPivotY() { return pivotY; }
    public float getPivotZ() { return pivotZ; }

    /**
     * These setters and the update methods only store values. GeckoLib's also mark rotation,
     * position or scale as changed, which this bone does not track.
     */
    public void setRotX(float rotX) { this.rotX = rotX; }
    public void setRotY(float rotY) { this.rotY = rotY; }
    public void setRotZ(float rotZ) { this.rotZ = rotZ; }
    public void setPosX(float posX) { this.positionX = posX; }
    public void setPosY(float posY) { this.positionY = posY; }
    public void setPosZ(float posZ) { this.positionZ = posZ; }
    public void setScaleX(float scaleX) { this.scaleX = scaleX; }
    public void setScaleY(float scaleY) { this.scaleY = scaleY; }
    public void setScaleZ(float scaleZ) { this.scaleZ = scaleZ; }

    public void updateRotation(float xRot, float yRot, float zRot) {
        this.rotX = xRot;
        this.rotY = yRot;
        this.rotZ = zRot;
    }

    public void updatePosition(float posX, float posY, float posZ) {
        this.positionX = posX;
        this.positionY = posY;
        this.positionZ = posZ;
    }

    public void updateScale(float scaleX, float scaleY, float scaleZ) {
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        this.scaleZ = scaleZ;
    }

    public void updatePivot(float x, float y, float z) {
        this.pivotX = x;
        this.pivotY = y;
        this.pivotZ = z;
    }

    public boolean isHidden() { return hidden; }
    public void setHidden(boolean hidden) {
        this.hidden = hidden;
        this.childrenHidden = hidden;
    }
    public boolean isHidingChildren() { return childrenHidden; }

    public boolean isTrackingMatrices() { return trackMatrices; }
    public void setTrackingMatrices(boolean trackingMatrices) { this.trackMatrices = trackingMatrices; }

    public Matrix4f getModelSpaceMatrix() { return modelSpaceMatrix; }
    public void setModelSpaceMatrix(Matrix4f matrix) { this.modelSpaceMatrix.set(matrix); }
    public void setLocalSpaceMatrix(Matrix4f matrix) { this.localSpaceMatrix.set(matrix); }
    public Matrix4f getWorldSpaceMatrix() { return worldSpaceMatrix; }
    public void setWorldSpaceMatrix(Matrix4f matrix) { this.worldSpaceMatrix.set(matrix); }

    /** The bone's pivot carried into world space by its world-space matrix. */
    public Vector3d getWorldPosition() {
        Vector4f p = worldSpaceMatrix.transform(new Vector4f(0, 0, 0, 1));
        return new Vector3d(p.x(), p.y(), p.z());
    }

    public BoneSnapshot getInitialSnapshot() { return initialSnapshot; }

    public void saveInitialSnapshot() {
        if (initialSnapshot == null) initialSnapshot = new BoneSnapshot(this);
    }

    /** Puts the bone back to its initial transform. */
    public void resetStateChanges() {
        // Restores the rotation, offset and scale from the snapshot, and does nothing before
        // saveInitialSnapshot has run. In GeckoLib this method only clears the changed flags and
        // leaves the transform as it is.
        if (initialSnapshot == null) return;
        rotX = initialSnapshot.getRotX();
        rotY = initialSnapshot.getRotY();
        rotZ = initialSnapshot.getRotZ();
        positionX = initialSnapshot.getOffsetX();
        positionY = initialSnapshot.getOffsetY();
        positionZ = initialSnapshot.getOffsetZ();
        scaleX = initialSnapshot.getScaleX();
        scaleY = initialSnapshot.getScaleY();
        scaleZ = initialSnapshot.getScaleZ();
    }
}
