package com.veltera.overgrownvegetation.entity;

import com.veltera.overgrownvegetation.block.SiegeCannonBlockEntity;
import com.veltera.overgrownvegetation.registry.ModEntities;
import com.veltera.overgrownvegetation.siege.SiegeCannonGeometry;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * The invisible seat a player rides while manning a Siege Cannon.
 *
 * <p>The seat follows the cannon's bearing every tick and removes itself as soon as the cannon is
 * gone or it has no passenger; any removal clears the cannon's rider so the cannon never believes
 * it is manned without a seat.
 */
public class SiegeCannonSeatEntity extends Entity {

    /**
     * The cannon position is synced so cannon() resolves the same block entity on the client,
     * where tick reads it.
     */
    private static final EntityDataAccessor<BlockPos> DATA_CANNON =
            SynchedEntityData.defineId(SiegeCannonSeatEntity.class, EntityDataSerializers.BLOCK_POS);

    public SiegeCannonSeatEntity(EntityType<? extends SiegeCannonSeatEntity> type, Level level) {
        super(type, level);
        // No physics and no gravity: tick places the seat explicitly every tick.
        this.f_19794_ = true;
        this.blocksBuilding = false;
        this.setNoGravity(true);
    }

    /**
     * Manning flow, server side. Turns the player to the cannon's current bearing, spawns this seat
     * at the cannon's seat position, and mounts the player onto it.
     */
    public static boolean mount(ServerLevel level, BlockPos cannonPos, SiegeCannonBlockEntity cannon, Player player) {
        // A cannon with a rider cannot be manned a second time.
        if (cannon.isManned()) {
            return false;
        }
        // A partial tick of 1.0 takes the current aim rather than an interpolated one.
        double azimuth = cannon.aimAzimuth(1.0F);
        double elevation = cannon.aimElevation(1.0F);
        if (player instanceof ServerPlayer serverPlayer) {
            // Teleporting through the connection sends the new rotation to the client. The
            // position is passed unchanged.
            serverPlayer.connection.teleport(player.getX(), player.getY(), player.getZ(),
                    SiegeCannonGeometry.yawFromAzimuth(azimuth),
                    SiegeCannonGeometry.pitchFromElevation(elevation));
        } else {
            player.setYRot(SiegeCannonGeometry.yawFromAzimuth(azimuth));
            player.setXRot(SiegeCannonGeometry.pitchFromElevation(elevation));
        }
        SiegeCannonSeatEntity seat = new SiegeCannonSeatEntity(ModEntities.SIEGE_CANNON_SEAT.get(), level);
        seat.setCannonPos(cannonPos);
        Vec3 seatPos = SiegeCannonGeometry.seat(cannonPos, azimuth);
        seat.setPos(seatPos.x, seatPos.y, seatPos.z);
        // The seat must be in the level before the player can ride it.
        level.addFreshEntity(seat);
        if (!player.startRiding(seat, true)) {
            // Discarding runs remove(), which clears the cannon's rider; the rider is only set
            // after mounting succeeds.
            seat.discard();
            return false;
        }
        cannon.setRider(player);
        return true;
    }

    /** Handles a control input from the manning player: 0 fires, 1 adjusts the charge by {@code data}. */
    public static void control(ServerPlayer player, int id, int data) {
        if (!(player.getVehicle() instanceof SiegeCannonSeatEntity seat)
                || !(player.level() instanceof ServerLevel level)) {
            return;
        }
        SiegeCannonBlockEntity cannon = seat.cannon();
        if (cannon == null) {
            return;
        }
        switch (id) {
            case 0 -> cannon.tryFire(level, player);
            // Clamped so a single input moves the charge by at most one step in either direction.
            case 1 -> cannon.adjustCharge(Mth.clamp(data, -1, 1));
            // Unknown ids are ignored.
            default -> {
            }
        }
    }

    public BlockPos cannonPos() {
        return this.entityData.get(DATA_CANNON);
    }

    public void setCannonPos(BlockPos pos) {
        // Stored as immutable so a mutable position passed in cannot shift the seat's cannon
        // afterwards.
        this.entityData.set(DATA_CANNON, pos.immutable());
    }

    @Nullable
    public SiegeCannonBlockEntity cannon() {
        // Null whenever the block there is not a Siege Cannon, including a cannon that has been
        // broken.
        return this.level().getBlockEntity(cannonPos()) instanceof SiegeCannonBlockEntity cannon ? cannon : null;
    }

    @Override
    public void tick() {
        super.tick();
        SiegeCannonBlockEntity cannon = cannon();
        if (cannon == null) {
            // Only the server discards; the client waits for the removal to sync.
            if (!this.level().isClientSide) {
                this.discard();
            }
            return;
        }
        Entity rider = this.getFirstPassenger();
        if (rider == null) {
            if (!this.level().isClientSide) {
                this.discard();
            }
            return;
        }
        // Re-assert the manned state every tick.
        cannon.setRider(rider);
        // Follow the cannon's bearing.
        Vec3 seatPos = SiegeCannonGeometry.seat(cannonPos(), cannon.aimAzimuth(1.0F));
        // The seat position depends on azimuth, so the rider swings with the cannon.
        this.setPos(seatPos.x, seatPos.y, seatPos.z);
    }

    @Override
    public void remove(RemovalReason reason) {
        // Every seat removal path funnels here; clearing the rider means the cannon can never
        // believe it is manned without a seat.
        SiegeCannonBlockEntity cannon = cannon();
        if (cannon != null) {
            // Cleared before super.remove, while the level can still resolve the cannon.
            cannon.clearRider();
        }
        super.remove(reason);
    }

    @Override
    protected void removePassenger(Entity passenger) {
        super.removePassenger(passenger);
        if (!this.level().isClientSide) {
            // Dismounting always removes the seat, which in turn clears the cannon's rider.
            this.discard();
        }
    }

    /** Zero attachment offset: the passenger sits exactly at the seat position. */
    @Override
    protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dimensions,
            float partialTick) {
        return Vec3.ZERO;
    }

    /** Ignores interpolation writes so the seat stays where it is placed. */
    @Override
    public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) {
    }

    @Override
    protected boolean canAddPassenger(Entity passenger) {
        // A seat holds one passenger.
        return this.getPassengers().isEmpty();
    }

    // --- Inert: nothing picks, pushes, collides with, hurts, or saves this entity. ---

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean canBeCollidedWith() {
        return false;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        return false;
    }

    @Override
    public boolean shouldBeSaved() {
        // Never written to disk, so after a reload no seat exists and the cannon is left unmanned.
        return false;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // BlockPos.ZERO until setCannonPos is called.
        builder.define(DATA_CANNON, BlockPos.ZERO);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // A tag without the cannon keys leaves the current position unchanged.
        if (tag.contains("CannonX")) {
            this.setCannonPos(new BlockPos(tag.getInt("CannonX"), tag.getInt("CannonY"), tag.getInt("CannonZ")));
        }
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        BlockPos pos = cannonPos();
        tag.putInt("CannonX", pos.getX());
        tag.putInt("CannonY", pos.getY());
        tag.putInt("CannonZ", pos.getZ());
    }
}
