// Stand-in for Minecraft 1.20.1's net.minecraft.client.Camera (plain host stand-in, not the real class).
package net.minecraft.client;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class Camera {
    private Vec3 position = Vec3.ZERO;
    private float xRot;
    private float yRot;
    private final Quaternionf rotation = new Quaternionf();
    private final Vector3f forwards = new Vector3f(0.0F, 0.0F, 1.0F);
    private final Vector3f up = new Vector3f(0.0F, 1.0F, 0.0F);
    private final Vector3f left = new Vector3f(1.0F, 0.0F, 0.0F);
    private Entity entity;
    private FogType fluidInCamera;

    /** Places the camera at the entity's eyes (or behind it when detached), looking where the entity looks. */
    public void setup(BlockGetter level, Entity entity, boolean detached, boolean mirrored, float partialTick) {
        this.entity = entity;
        if (entity == null) return;
        setRotation(entity.getYRot(), entity.getXRot());
        setPosition(entity.getX(), entity.getEyeY(), entity.getZ());
        if (detached) {
            if (mirrored) setRotation(yRot + 180.0F, -xRot);
            move(-4.0F, 0.0F, 0.0F);
        }
    }

    /** Turns the camera: yaw and pitch in degrees; the look, up and left vectors follow. */
    protected void setRotation(float yRot, float xRot) {
        this.xRot = xRot;
        this.yRot = yRot;
        this.rotation.rotationYXZ((float) Math.PI - yRot * ((float) Math.PI / 180F), -xRot * ((float) Math.PI / 180F), 0.0F);
        this.forwards.set(0.0F, 0.0F, 1.0F).rotate(rotation);
        this.up.set(0.0F, 1.0F, 0.0F).rotate(rotation);
        this.left.set(1.0F, 0.0F, 0.0F).rotate(rotation);
    }

    protected void setPosition(double x, double y, double z) { this.position = new Vec3(x, y, z); }

    /** Moves the camera along its own axes: forward, up and left. */
    protected void move(float forward, float upward, float leftward) {
        Vector3f offset = new Vector3f(leftward, upward, -forward).rotate(rotation);
        setPosition(position.x + offset.x(), position.y + offset.y(), position.z + offset.z());
    }

    public Vec3 m_90583_() { return position; }
    public Vec3 getPosition() { return m_90583_(); }

    public BlockPos m_90588_() { return BlockPos.containing(position); }

    public float m_90589_() { return xRot; }
    public float getXRot() { return m_90589_(); }
    public float m_90590_() { return yRot; }
    public float getYRot() { return m_90590_(); }

    public Quaternionf m_253121_() { return rotation; }
    public Quaternionf rotation() { return m_253121_(); }

    public Vector3f m_253058_() { return forwards; }
    public Vector3f m_253028_() { return up; }
    public Vector3f getUpVector() { return m_253028_(); }
    public Vector3f m_252775_() { return left; }
    public Vector3f getLeftVector() { return m_252775_(); }

    public Entity m_90592_() { return entity; }
    public Entity getEntity() { return m_90592_(); }

    /**
     * Nothing sets fluidInCamera, so this always gives null; Minecraft works out the fog type from
     * what is at the camera.
     */
    public FogType m_167685_() { return fluidInCamera; }
    public FogType getFluidInCamera() { return m_167685_(); }
}
