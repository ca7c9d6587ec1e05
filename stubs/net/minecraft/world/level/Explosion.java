// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.Explosion (plain host stand-in, not the real class).
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * An explosion at a point: it hurts and pushes the entities within twice its radius (less behind cover is not
 * reckoned) and, when it breaks blocks, breaks those within its radius that resist less than its power.
 */
public class Explosion {
    private final Level level;
    private final Entity source;
    private final DamageSource damageSource;
    private final double x;
    private final double y;
    private final double z;
    private final float radius;
    private final boolean fire;
    private final BlockInteraction blockInteraction;
    private final List<BlockPos> toBlow = new ArrayList<>();

    public Explosion(Level level, Entity source, DamageSource damageSource, double x, double y, double z, float radius, boolean fire, BlockInteraction interaction) {
        this.level = level;
        this.source = source;
        this.damageSource = damageSource != null ? damageSource : level.damageSources().explosion(source, source);
        this.x = x;
        this.y = y;
        this.z = z;
        this.radius = radius;
        this.fire = fire;
        this.blockInteraction = interaction;
    }

    public Vec3 center() { return new Vec3(x, y, z); }
    public Vec3 getPosition() { return center(); }
    public Entity getDirectSourceEntity() { return source; }
    public float radius() { return radius; }
    public boolean interactsWithBlocks() { return blockInteraction != BlockInteraction.KEEP; }
    public boolean m_254884_() { return interactsWithBlocks(); }

    /** Collects the blocks to break, then hurts and pushes the entities near enough. */
    public void explode() {
        if (interactsWithBlocks()) {
            int r = (int) Math.ceil(radius);
            BlockPos c = BlockPos.containing(x, y, z);
            for (int dx = -r; dx <= r; dx++) for (int dy = -r; dy <= r; dy++) for (int dz = -r; dz <= r; dz++) {
                if (dx * dx + dy * dy + dz * dz > radius * radius) continue;
                BlockPos p = c.offset(dx, dy, dz);
                BlockState s = level.getBlockState(p);
                if (s.isAir()) continue;
                float resistance = s.getBlock().getExplosionResistance(s, level, p, this);
                // Blocks come from a plain sphere and this one resistance test. Minecraft casts
                // rays from the centre whose random strength each block's resistance wears down.
                if (resistance >= 0.0F && (resistance + 0.3F) * 0.3F < radius * 1.3F) toBlow.add(p);
            }
        }
        double reach = radius * 2.0D;
        List<Entity> hit = level.getEntities(source, new AABB(x - reach, y - reach, z - reach, x + reach, y + reach, z + reach), e -> true);
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.level.ExplosionEvent.Detonate(level, this, hit, toBlow));
        for (Entity e : hit) {
            double d = Math.sqrt(e.distanceToSqr(x, y, z)) / reach;
            if (d > 1.0D) continue;
            // Exposure stays 1 here, so cover never softens harm or push. Minecraft scales both by
            // how much of the entity the blast sees.
            double exposure = 1.0D;
            double impact = (1.0D - d) * exposure;
            e.hurt(damageSource, (float) ((int) ((impact * impact + impact) / 2.0D * 7.0D * reach + 1.0D)));
            Vec3 push = e.position().subtract(x, y, z);
            if (push.lengthSqr() > 1.0E-6D) {
                Vec3 dir = push.normalize().scale(impact);
                e.setDeltaMovement(e.getDeltaMovement().add(dir));
            }
        }
    }

    /** Breaks the collected blocks (dropping them unless the interaction destroys without drops). */
    public void finalizeExplosion(boolean spawnParticles) {
        // The fire flag is never read here. Minecraft sets fire to some blown spots when it is on.
        for (BlockPos p : toBlow) {
            BlockState s = level.getBlockState(p);
            if (s.isAir()) continue;
            level.destroyBlock(p, blockInteraction == BlockInteraction.DESTROY_WITH_DECAY || blockInteraction == BlockInteraction.DESTROY, source);
            s.getBlock().wasExploded(level, p, this);
        }
    }

    public enum BlockInteraction {
        KEEP, DESTROY, DESTROY_WITH_DECAY, TRIGGER_BLOCK
    }
}
