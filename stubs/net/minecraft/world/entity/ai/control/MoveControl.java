// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.control.MoveControl (plain host stand-in, not the real class).
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;

/** Walks the mob towards a wanted position at its movement speed times a modifier. */
public class MoveControl implements Control {
    protected final Mob mob;
    protected final Mob f_24974_;
    protected double wantedX, wantedY, wantedZ;
    protected double speedModifier;
    protected Operation operation = Operation.WAIT;

    public MoveControl(Mob mob) { this.mob = mob; this.f_24974_ = mob; }

    public boolean hasWanted() { return operation == Operation.MOVE_TO; }
    public boolean m_24995_() { return hasWanted(); }
    public double getSpeedModifier() { return speedModifier; }
    public void setWantedPosition(double x, double y, double z, double speed) {
        wantedX = x; wantedY = y; wantedZ = z; speedModifier = speed;
        if (operation != Operation.JUMPING) operation = Operation.MOVE_TO;
    }
    public void m_6849_(double x, double y, double z, double speed) { setWantedPosition(x, y, z, speed); }
    public double getWantedX() { return wantedX; }
    public double m_25000_() { return getWantedX(); }
    public double getWantedY() { return wantedY; }
    public double m_25001_() { return getWantedY(); }
    public double getWantedZ() { return wantedZ; }
    public double m_25002_() { return getWantedZ(); }

    protected float strafeForwards, strafeRight;
    public void strafe(float forward, float right) { m_24988_(forward, right); }
    public void m_24988_(float forward, float right) { operation = Operation.STRAFE; strafeForwards = forward; strafeRight = right; speedModifier = 0.25; }

    public void tick() { m_8126_(); }
    public void m_8126_() {
        if (operation == Operation.MOVE_TO) {
            operation = Operation.WAIT;
            double dx = wantedX - mob.getX(), dz = wantedZ - mob.getZ(), dy = wantedY - mob.getY();
            if (dx * dx + dy * dy + dz * dz < 2.5E-7) { mob.setZza(0.0F); return; }
            float yaw = (float) (Math.atan2(dz, dx) * (180.0 / Math.PI)) - 90.0F;
            mob.setYRot(rotlerp(mob.getYRot(), yaw, 90.0F));
            mob.setSpeed((float) (speedModifier * mob.getAttributeValue(Attributes.MOVEMENT_SPEED)));
            // Minecraft jumps when the block ahead has a collision shape above the mob's feet that
            // is not a door or fence. This stub jumps on any horizontal collision while the mob is
            // on the ground.
            if ((dy > mob.maxUpStep() && dx * dx + dz * dz < Math.max(1.0F, mob.getBbWidth())) || (mob.horizontalCollision && mob.onGround())) {
                mob.getJumpControl().jump();
                operation = Operation.JUMPING;
            }
        } else if (operation == Operation.STRAFE) {
            float speed = (float) (speedModifier * mob.getAttributeValue(Attributes.MOVEMENT_SPEED));
            float norm = (float) Math.sqrt(strafeForwards * strafeForwards + strafeRight * strafeRight);
            if (norm < 1.0F) norm = 1.0F;
            mob.setSpeed(speed);
            // Minecraft first rotates the strafe by the mob's yaw and switches to straight forward
            // when that spot is not walkable. This stub skips that check.
            mob.setZza(strafeForwards * speed / norm);
            mob.setXxa(strafeRight * speed / norm);
            operation = Operation.WAIT;
        } else if (operation == Operation.JUMPING) {
            mob.setSpeed((float) (speedModifier * mob.getAttributeValue(Attributes.MOVEMENT_SPEED)));
            if (mob.onGround()) operation = Operation.WAIT;
        } else {
            mob.setZza(0.0F);
        }
    }

    protected float rotlerp(float from, float to, float max) {
        float d = to - from;
        while (d < -180.0F) d += 360.0F;
        while (d >= 180.0F) d -= 360.0F;
        d = Math.max(-max, Math.min(max, d));
        // Minecraft wraps the result into 0 to 360. This stub wraps it into -180 up to 180, so a
        // sum of 190 comes back as -170.
        float r = from + d;
        while (r < -180.0F) r += 360.0F;
        while (r >= 180.0F) r -= 360.0F;
        return r;
    }

    public enum Operation { WAIT, MOVE_TO, STRAFE, JUMPING }
}
