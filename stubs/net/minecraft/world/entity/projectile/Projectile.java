// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.projectile.Projectile (plain host stand-in, not the real class).
package net.minecraft.world.entity.projectile;

import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class Projectile extends Entity {
    private UUID ownerUUID;
    private Entity cachedOwner;

    protected Projectile(EntityType<? extends Projectile> type, Level level) { super(type, level); }

    public void setOwner(Entity owner) { this.cachedOwner = owner; this.ownerUUID = owner == null ? null : owner.getUUID(); }
    public void m_5602_(Entity owner) { setOwner(owner); }
    /**
     * Unlike Minecraft, which finds a missing owner again by its saved UUID, this stub returns
     * only the cached owner, so the owner is null after loading.
     */
    public Entity getOwner() { return m_19749_(); }
    public Entity m_19749_() { return cachedOwner; }
    /** Whether the projectile may change blocks at pos: a player owner must be allowed to build there. */
    public boolean m_142265_(Level level, net.minecraft.core.BlockPos pos) {
        Entity owner = getOwner();
        // Minecraft lets a non-player owner change blocks only when the mobGriefing rule is on;
        // this stub returns true for every non-player owner.
        return owner instanceof net.minecraft.world.entity.player.Player p ? p.mayBuild() : true;
    }
    protected boolean m_5603_(Entity target) { return !target.isSpectator() && target.isAlive() && target != cachedOwner; }
    protected void onHit(HitResult hit) { m_6532_(hit); }
    protected void m_6532_(HitResult hit) {
        if (hit.getType() == HitResult.Type.ENTITY) onHitEntity((EntityHitResult) hit);
        else if (hit.getType() == HitResult.Type.BLOCK) onHitBlock((BlockHitResult) hit);
    }
    protected void onHitEntity(EntityHitResult hit) { m_5790_(hit); }
    protected void m_5790_(EntityHitResult hit) { }
    protected void onHitBlock(BlockHitResult hit) { m_8060_(hit); }
    protected void m_8060_(BlockHitResult hit) { }
    /** Sets the motion along a direction with the given speed and spread. */
    public void shoot(double x, double y, double z, float speed, float inaccuracy) {
        Vec3 v = new Vec3(x, y, z).normalize().add(random.nextGaussian() * 0.0075 * inaccuracy, random.nextGaussian() * 0.0075 * inaccuracy,
            random.nextGaussian() * 0.0075 * inaccuracy).scale(speed);
        setDeltaMovement(v);
        double h = Math.sqrt(v.x * v.x + v.z * v.z);
        setYRot((float) (Math.atan2(v.x, v.z) * (180.0 / Math.PI)));
        setXRot((float) (Math.atan2(v.y, h) * (180.0 / Math.PI)));
    }
    public void m_6686_(double x, double y, double z, float speed, float inaccuracy) { shoot(x, y, z, speed, inaccuracy); }
    /** Shoots along the shooter's view (pitch, yaw, a pitch offset), adding the shooter's own motion. */
    public void m_37251_(Entity shooter, float xRot, float yRot, float pitchOffset, float speed, float inaccuracy) {
        float rx = (xRot + pitchOffset) * ((float) Math.PI / 180F);
        float ry = yRot * ((float) Math.PI / 180F);
        shoot(-Math.sin(ry) * Math.cos(rx), -Math.sin(rx), Math.cos(ry) * Math.cos(rx), speed, inaccuracy);
        Vec3 m = shooter.getDeltaMovement();
        setDeltaMovement(getDeltaMovement().add(m.x, shooter.onGround() ? 0.0 : m.y, m.z));
    }

    @Override protected void addAdditionalSaveData(CompoundTag tag) { if (ownerUUID != null) tag.putUUID("Owner", ownerUUID); super.addAdditionalSaveData(tag); }
    @Override protected void readAdditionalSaveData(CompoundTag tag) { if (tag.hasUUID("Owner")) ownerUUID = tag.getUUID("Owner"); super.readAdditionalSaveData(tag); }
}
