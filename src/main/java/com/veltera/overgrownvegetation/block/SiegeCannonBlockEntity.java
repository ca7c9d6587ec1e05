/*
 * Holds one siege cannon's state: a shell slot and a gunpowder slot, aim in tenths of a degree,
 * charge, a reload countdown and the last-shot game time. On both sides each tick calls
 * advanceAim, which steps the stored aim toward the gunner's look (or the stored aim when
 * unmanned) at configured rates. The server tick also counts the reload down and pushes a block
 * update when loaded counts change. tryFire, also reached from setPowered on a redstone rising
 * edge, checks reload, shell and powder in that order, consumes them, hands a scattered launch to
 * ShellTracker, and starts reload and recoil. Aim, charge, shot time and ammo counts reach clients
 * in the update tag, while the menu reads and writes through the ContainerData.
 */
package com.veltera.overgrownvegetation.block;

import com.veltera.overgrownvegetation.config.OvergrownVegetationConfig;
import com.veltera.overgrownvegetation.entity.SiegeCannonSeatEntity;
import com.veltera.overgrownvegetation.menu.SiegeCannonMenu;
import com.veltera.overgrownvegetation.registry.ModBlockEntities;
import com.veltera.overgrownvegetation.registry.ModItems;
import com.veltera.overgrownvegetation.siege.CannonBallistics;
import com.veltera.overgrownvegetation.siege.ShellTracker;
import com.veltera.overgrownvegetation.siege.SiegeCannonGeometry;
import com.veltera.overgrownvegetation.siege.SiegeStructureShape;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoBlockEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * The siege cannon. Beyond the usual container duties, it is a GeckoLib animatable and a
 * {@link SiegeStructureCore}. Aim/ballistics math lives in the siege helpers; this class adds
 * the Minecraft plumbing: ContainerData sync, two-slot inventory, packet sync and persistence.
 */
public class SiegeCannonBlockEntity extends BaseContainerBlockEntity implements WorldlyContainer, GeoBlockEntity,
        SiegeStructureCore {

    /** Slot 0 = shell, slot 1 = gunpowder. */
    public static final int SLOT_SHELL = 0;

    public static final int SLOT_POWDER = 1;

    /**
     * getSlotsForFace returns this for every side, so automation on any face sees both slots.
     * canPlaceItem still decides which item may go into each slot.
     */
    private static final int[] ALL_SLOTS = { SLOT_SHELL, SLOT_POWDER };

    // ── Menu sync data indices ──
    public static final int DATA_ELEVATION = 0;

    public static final int DATA_AZIMUTH = 1;

    public static final int DATA_CHARGE = 2;

    public static final int DATA_RELOAD = 3;

    /**
     * These two indices are read-only. get reports fresh config values, while set has no case for
     * them and ignores writes.
     */
    public static final int DATA_RELOAD_TOTAL = 4;

    public static final int DATA_MAX_CHARGE = 5;

    /**
     * Must match the number of indices above. getCount reports it, so the menu syncs exactly these
     * six values.
     */
    public static final int DATA_COUNT = 6;

    /** The recoil action window in gun ticks, measured from the firing instant. */
    public static final float RECOIL_TICKS = 14f;

    /** Peak recoil displacement along the barrel, in blocks. */
    public static final float RECOIL_BLOCKS = 0.55f;

    /**
     * Two stacks indexed by SLOT_SHELL and SLOT_POWDER. setItems and loadAdditional replace the
     * whole list, so a reference held elsewhere can go stale.
     */
    private NonNullList<ItemStack> items = NonNullList.withSize(2, ItemStack.EMPTY);

    /** Aim in tenths of a degree. Azimuth stays in [0, 360). */
    private int elevationTenths;

    /**
     * Example: an azimuth of 127.5° is stored as 1275.
     */
    private int azimuthTenths;

    /** Charge in gunpowder items; clamped to 1..configured max on use. */
    private int charge = 4;

    /** Reload ticks remaining. */
    private int reloadTicks;

    /** Game time of the last shot (recoil phase); {@code Long.MIN_VALUE} means "never fired". */
    private long lastFiredGameTime = Long.MIN_VALUE;

    /** Redstone state: rising edge fires. */
    private boolean powered;

    /** Loaded shells/powder for display; synced via the update tag. */
    private int shellsForDisplay;

    /**
     * Items are not in the update tag, so on the client these counts are the only ammo
     * information. On the server, serverTick keeps them equal to the slots.
     */
    private int powderForDisplay;

    /** Previous aim for the partial-tick lerp; not synced. */
    private double prevElevation;

    /**
     * Overwritten at the start of each advanceAim, before the step. aimElevation and aimAzimuth
     * therefore return last tick's aim at partialTick 0 and the current aim at 1.
     */
    private double prevAzimuth;

    /** The entity currently riding this cannon's seat, or {@code null}. */
    @Nullable
    private Entity rider;

    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

    /**
     * Owned by this instance and used by SiegeStructureCore.structureShapes. It is rebuilt
     * whenever the rounded azimuth / 5° key changes.
     */
    private final ShapeCache shapeCache = new ShapeCache();

    /** Built lazily on first use. */
    private List<BlockPos> template;

    /**
     * Backs the menu's integer sync. get reads the live fields on each call, so open menus follow
     * aim, charge and reload as they change.
     */
    private final ContainerData data = new ContainerData() {

        @Override
        public int get(int index) {
            return switch (index) {
                case DATA_ELEVATION -> elevationTenths;
                case DATA_AZIMUTH -> azimuthTenths;
                // Reports the clamped charge(), not the raw field.
                case DATA_CHARGE -> charge();
                case DATA_RELOAD -> reloadTicks;
                case DATA_RELOAD_TOTAL -> OvergrownVegetationConfig.COMMON.cannonReloadTicks.get();
                case DATA_MAX_CHARGE -> OvergrownVegetationConfig.COMMON.cannonMaxCharge.get();
                default -> 0;
            };
        }

        @Override
        public void set(int index, int value) {
            switch (index) {
                case DATA_ELEVATION -> elevationTenths = value;
                case DATA_AZIMUTH -> azimuthTenths = value;
                // The raw value is stored without clamping. charge() clamps it on every read.
                case DATA_CHARGE -> charge = value;
                case DATA_RELOAD -> reloadTicks = value;
                default -> {
                }
            }
        }

        @Override
        public int getCount() {
            return DATA_COUNT;
        }
    };

    public SiegeCannonBlockEntity(BlockPos pos, BlockState blockState) {
        super(ModBlockEntities.SIEGE_CANNON.get(), pos, blockState);
    }

    // ── Aim ──

    public double elevation() {
        return elevationTenths / 10.0;
    }

    public double azimuth() {
        return azimuthTenths / 10.0;
    }

    /** Smooth aim between the previous and current tick. */
    public double aimElevation(float partialTick) {
        // Example: prev 40.0, current 42.0, partialTick 0.5 gives 41.0.
        return Mth.lerp(partialTick, prevElevation, elevation());
    }

    /** Shortest-path lerp: crossing the 0/360° boundary must not whip the barrel the long way around. */
    public double aimAzimuth(float partialTick) {
        // Example: prev 350, current 10. wrapDegrees(10 − 350) is +20, so partialTick 0.5 gives
        // 350 + 10 = 360 before normalizeAzimuth. The barrel passes through 0 instead of swinging
        // back through 180.
        return CannonBallistics.normalizeAzimuth(prevAzimuth + Mth.wrapDegrees(azimuth() - prevAzimuth) * partialTick);
    }

    /** Where the mount is heading. Manned: the gunner's look. Unmanned: the stored aim. */
    public double desiredElevation() {
        Entity gunner = gunner();
        return gunner != null ? SiegeCannonGeometry.elevationFromPitch(gunner.getXRot())
                : SiegeCannonGeometry.clampElevation(elevation());
    }

    public double desiredAzimuth() {
        Entity gunner = gunner();
        return gunner != null ? SiegeCannonGeometry.azimuthFromYaw(gunner.getYRot()) : azimuth();
    }

    /** The entity manning the seat, or {@code null}. Re-verified each call: dismount/death clears lazily. */
    @Nullable
    public Entity gunner() {
        Entity rider = this.rider;
        if (rider == null) {
            return null;
        }
        // A rider counts only while it is not removed, is in this level, and sits in a
        // SiegeCannonSeatEntity whose cannonPos is this block. If any check fails, the rider is
        // dropped here without markAimChanged, unlike clearRider, so no broadcast is sent.
        if (rider.isRemoved() || rider.level() != level
                || !(rider.getVehicle() instanceof SiegeCannonSeatEntity seat)
                || !seat.cannonPos().equals(worldPosition)) {
            this.rider = null;
            return null;
        }
        return rider;
    }

    /**
     * Step the mount toward the desired angles at the configured degrees-per-tick for traverse and
     * elevation, keeping the previous angles for the partial-tick lerp.
     */
    public void advanceAim() {
        OvergrownVegetationConfig.Common cfg = OvergrownVegetationConfig.COMMON;
        prevElevation = elevation();
        prevAzimuth = azimuth();
        // The 0.01 floor keeps the clamp bounds below positive even when the config value is zero
        // or negative.
        double traverse = Math.max(0.01, cfg.cannonTraverseSpeed.get());
        double elevationRate = Math.max(0.01, cfg.cannonElevationSpeed.get());
        // Example with traverse 2: a signed delta of +20 is clamped to +2 this tick, so the mount
        // turns 2° per tick until it reaches the target.
        double dAzimuth = CannonBallistics.azimuthDelta(azimuth(), desiredAzimuth());
        double elevationTarget = SiegeCannonGeometry.clampElevation(desiredElevation());
        double dElevation = elevationTarget - elevation();
        // When both deltas are negligible, the method returns before writing. prev already equals
        // the current aim, so the lerp holds still and the stored tenths are not rounded again.
        if (Math.abs(dAzimuth) < 0.0001 && Math.abs(dElevation) < 0.0001) {
            return;
        }
        double nextAzimuth = azimuth() + Mth.clamp(dAzimuth, -traverse, traverse);
        double nextElevation = elevation() + Mth.clamp(dElevation, -elevationRate, elevationRate);
        // Both angles are re-quantized to tenths. Nothing here calls setChanged or broadcast; the
        // client runs this same step in clientTick.
        azimuthTenths = azimuthToTenths(nextAzimuth);
        elevationTenths = (int) Math.round(SiegeCannonGeometry.clampElevation(nextElevation) * 10.0);
    }

    public boolean isManned() {
        return gunner() != null;
    }

    /**
     * Only stores the reference. gunner() validates it on every read.
     */
    public void setRider(@Nullable Entity rider) {
        this.rider = rider;
    }

    public void clearRider() {
        // Only a real change dirties the aim. With rider now null, isManned is false, so
        // markAimChanged also broadcasts.
        if (rider != null) {
            rider = null;
            markAimChanged();
        }
    }

    private static int azimuthToTenths(double azimuthDegrees) {
        // floorMod by 3600 keeps the result in 0..3599 even after rounding. Example: 359.96°
        // rounds to 3600, which becomes 0.
        return (int) Math.floorMod(Math.round(CannonBallistics.normalizeAzimuth(azimuthDegrees) * 10.0), 3600L);
    }

    public int charge() {
        // Clamped on every read to 1..max(1, cannonMaxCharge). The raw field keeps whatever
        // ContainerData or NBT wrote. Example with max 8: a field of 12 reads as 8, and a field of
        // 0 reads as 1.
        return Mth.clamp(charge, 1, Math.max(1, OvergrownVegetationConfig.COMMON.cannonMaxCharge.get()));
    }

    public long lastFiredGameTime() {
        return lastFiredGameTime;
    }

    // ── Remote control ──

    public void setAzimuth(double degrees) {
        this.azimuthTenths = azimuthToTenths(degrees);
        markAimChanged();
    }

    public void setElevation(double degrees) {
        this.elevationTenths = (int) Math.round(SiegeCannonGeometry.clampElevation(degrees) * 10.0);
        markAimChanged();
    }

    /** Nudge the charge by {@code delta} within 1..max. No-op at bounds. */
    public void adjustCharge(int delta) {
        int max = Math.max(1, OvergrownVegetationConfig.COMMON.cannonMaxCharge.get());
        int next = Mth.clamp(charge() + delta, 1, max);
        // Compared against the raw field, so an out-of-range stored charge is rewritten to its
        // clamped value even when delta is 0. Example: field 12, max 8, delta 0 gives next 8,
        // which is stored.
        if (next == charge) {
            return;
        }
        this.charge = next;
        // setChanged persists the new charge, and broadcast sends it to clients in the update tag.
        setChanged();
        broadcast();
    }

    /** Client-side view of the loaded ammo (shell count, powder count). */
    public int shellsForDisplay() {
        return shellsForDisplay;
    }

    public int powderForDisplay() {
        return powderForDisplay;
    }

    /** Reload ticks remaining, derived from the last-shot stamp against the current reload setting. */
    public int reloadRemaining(long gameTime) {
        // Uses the LastFired stamp, which the update tag carries, rather than reloadTicks, which
        // it doesn't. Example: fired at 1000, reload 100, now 1030 gives 70. Clamping to 0..reload
        // means a shorter reload setting takes effect at once.
        if (lastFiredGameTime == Long.MIN_VALUE) {
            return 0;
        }
        long reload = Math.max(0, OvergrownVegetationConfig.COMMON.cannonReloadTicks.get());
        return (int) Mth.clamp(lastFiredGameTime + reload - gameTime, 0, reload);
    }

    // ── Geometry shorthands ──

    public Vec3 trunnion(double azimuthDegrees) {
        return SiegeCannonGeometry.trunnion(worldPosition, azimuthDegrees);
    }

    public Vec3 muzzle(double elevationDegrees, double azimuthDegrees) {
        return SiegeCannonGeometry.muzzle(worldPosition, elevationDegrees, azimuthDegrees);
    }

    /** Barrel recoil for the instant {@code gameTime + partialTick}: a sharp kick back along the barrel. */
    public float recoil(long gameTime, float partialTick) {
        if (lastFiredGameTime == Long.MIN_VALUE) {
            return 0f;
        }
        float t = gameTime - lastFiredGameTime + partialTick;
        // Negative t, such as from a stamp ahead of the given time, yields no recoil.
        if (t < 0f || t >= RECOIL_TICKS) {
            return 0f;
        }
        // One half sine wave across the window. Example: t = 7 of 14 gives sin(π/2) × 0.55 = 0.55
        // blocks, the peak, and t = 0 gives 0.
        return Mth.sin((float) Math.PI * t / RECOIL_TICKS) * RECOIL_BLOCKS;
    }

    // ── Loading / firing ──

    public boolean hasShell() {
        // Checks only the item type. Any count of one or more passes.
        return items.get(SLOT_SHELL).is(ModItems.SIEGE_SHELL.get());
    }

    public int powderCount() {
        ItemStack powder = items.get(SLOT_POWDER);
        // Anything other than gunpowder in the slot counts as zero.
        return powder.is(Items.GUNPOWDER) ? powder.getCount() : 0;
    }

    public boolean canFire() {
        // Uses the same clamped charge that tryFire consumes.
        return reloadTicks <= 0 && hasShell() && powderCount() >= charge();
    }

    public int reloadTicks() {
        return reloadTicks;
    }

    /**
     * Consume shell + charge powder, launch at the current (scattered) aim. Returns whether it fired;
     * on failure nothing is consumed and the player (if any) gets the reason on the action bar.
     */
    public boolean tryFire(ServerLevel level, @Nullable Player player) {
        OvergrownVegetationConfig.Common cfg = OvergrownVegetationConfig.COMMON;
        // Checks run in the order reload, shell, powder, and each returns before anything is
        // consumed. The reload message rounds seconds up: 21 ticks shows 2.
        if (reloadTicks > 0) {
            notify(player, "gui.overgrown_vegetation.cannon.reloading",
                    (int) Math.ceil(reloadTicks / 20.0));
            return false;
        }
        if (!hasShell()) {
            notify(player, "gui.overgrown_vegetation.cannon.no_shell");
            return false;
        }
        // Read once, so the powder check, the powder consumed and the launch speed all use the
        // same clamped value.
        int charge = charge();
        if (powderCount() < charge) {
            notify(player, "gui.overgrown_vegetation.cannon.no_powder", charge);
            return false;
        }
        items.get(SLOT_SHELL).shrink(1);
        items.get(SLOT_POWDER).shrink(charge);

        // Dispersion is the standard deviation of independent Gaussian offsets added to the
        // current aim (partialTick 1). Both the direction and the muzzle position use the
        // scattered angles.
        double spread = cfg.cannonDispersion.get();
        double elevation = aimElevation(1f) + level.random.nextGaussian() * spread;
        double azimuth = aimAzimuth(1f) + level.random.nextGaussian() * spread;
        Vec3 dir = CannonBallistics.direction(elevation, azimuth);
        Vec3 muzzle = muzzle(elevation, azimuth);
        Vec3 velocity = dir.scale(CannonBallistics.speedForCharge(charge));
        // The shell leaves as a ShellTracker projectile from the muzzle, with speed set by
        // speedForCharge(charge).
        ShellTracker.get(level).fire(level, muzzle, velocity);

        // serverTick counts reloadTicks down. lastFiredGameTime drives recoil and reloadRemaining
        // on clients.
        reloadTicks = Math.max(0, cfg.cannonReloadTicks.get());
        lastFiredGameTime = level.getGameTime();
        // Muzzle blast: explosion sound, flash and a smoke plume along the barrel.
        level.playSound(null, worldPosition, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.BLOCKS,
                4.0f, 0.5f + level.random.nextFloat() * 0.1f);
        level.sendParticles(ParticleTypes.EXPLOSION, muzzle.x, muzzle.y, muzzle.z, 1, 0, 0, 0, 0);
        // Count 16, with dir × 0.6 as the per-axis spread and 0.08 speed, spreads the smoke along
        // the barrel's direction.
        level.sendParticles(ParticleTypes.LARGE_SMOKE, muzzle.x, muzzle.y, muzzle.z, 16,
                dir.x * 0.6, dir.y * 0.6, dir.z * 0.6, 0.08);

        // The counts are refreshed here, so the broadcast below already carries the post-shot ammo
        // instead of waiting for the next serverTick.
        shellsForDisplay = items.get(SLOT_SHELL).is(ModItems.SIEGE_SHELL.get()) ? items.get(SLOT_SHELL).getCount() : 0;
        powderForDisplay = powderCount();
        setChanged();
        broadcast();
        return true;
    }

    /** Redstone pulse: the rising edge fires; a steady or falling signal does not. */
    public void setPowered(ServerLevel level, boolean powered) {
        // Fires only on a false-to-true transition. Powered is saved, so a signal still held after
        // a reload is not seen as a new edge.
        if (powered && !this.powered) {
            tryFire(level, null);
        }
        // The state is dirtied only on an actual change, so repeated calls at the same level do
        // nothing.
        if (this.powered != powered) {
            this.powered = powered;
            setChanged();
        }
    }

    private static void notify(@Nullable Player player, String key, Object... args) {
        if (player != null) {
            // Passing true shows the message on the action bar instead of in chat.
            player.displayClientMessage(Component.translatable(key, args), true);
        }
    }

    // ── Ticking ──

    public static void clientTick(Level level, BlockPos pos, BlockState state, SiegeCannonBlockEntity cannon) {
        // Clients only step the aim. Reload and ammo counts come from the server.
        cannon.advanceAim();
    }

    /**
     * Server upkeep: aim step, reload countdown, and a sync whenever the loaded shell/powder counts
     * differ from the displayed ones.
     */
    public static void serverTick(Level level, BlockPos pos, BlockState state, SiegeCannonBlockEntity cannon) {
        cannon.advanceAim();
        if (cannon.reloadTicks > 0) {
            cannon.reloadTicks--;
            // Dirties the block once, when the countdown ends, rather than on every tick.
            if (cannon.reloadTicks == 0) {
                cannon.setChanged();
            }
        }
        // Recounted from the slots every tick, so changes from hoppers or the menu reach clients.
        // A broadcast is sent only when a count differs.
        int shells = cannon.items.get(SLOT_SHELL).is(ModItems.SIEGE_SHELL.get())
                ? cannon.items.get(SLOT_SHELL).getCount() : 0;
        int powder = cannon.powderCount();
        if (shells != cannon.shellsForDisplay || powder != cannon.powderForDisplay) {
            cannon.shellsForDisplay = shells;
            cannon.powderForDisplay = powder;
            cannon.broadcast();
        }
    }

    private void broadcast() {
        if (level != null && !level.isClientSide) {
            // Old and new state are the same. UPDATE_CLIENTS makes the server send this entity's
            // update packet to clients.
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    /** Marks the aim dirty; broadcasts only when nobody is manning the cannon. */
    private void markAimChanged() {
        // setChanged always runs so the aim is saved. While someone mans the cannon, no broadcast
        // is sent.
        setChanged();
        if (!isManned()) {
            broadcast();
        }
    }

    // ── Sync ──

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Carries aim, last-shot stamp, raw charge and display counts, but not items, reload or
        // powered. Clients derive reload from LastFired and show ammo from Shells and Powder.
        CompoundTag tag = new CompoundTag();
        tag.putInt("Elevation", elevationTenths);
        tag.putInt("Azimuth", azimuthTenths);
        tag.putLong("LastFired", lastFiredGameTime);
        tag.putInt("Charge", charge);
        tag.putInt("Shells", shellsForDisplay);
        tag.putInt("Powder", powderForDisplay);
        return tag;
    }

    @Nullable
    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // The packet's payload comes from getUpdateTag.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    // ── Structure core ──

    @Override
    public BlockPos structurePos() {
        return worldPosition;
    }

    @Override
    public Level structureLevel() {
        return level;
    }

    @Override
    public List<BlockPos> structureTemplate() {
        // Built on first call and reused afterward.
        if (template == null) {
            template = SiegeCannonGeometry.template();
        }
        return template;
    }

    @Override
    public List<SiegeStructureShape.Box> structureBoxes() {
        return SiegeCannonGeometry.COLLISION_BOXES;
    }

    @Override
    public double structureScale() {
        return SiegeCannonGeometry.scale();
    }

    @Override
    public double structureAzimuth() {
        // Collision follows the mount's actual stored azimuth, not the gunner's look, so it lags
        // while the barrel is still turning.
        return azimuth();
    }

    @Override
    public ShapeCache structureShapeCache() {
        return shapeCache;
    }

    // ── Animation ──

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar registrar) {
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return geoCache;
    }

    // ── Container / menu ──

    @Override
    protected Component getDefaultName() {
        return Component.translatable("container.overgrown_vegetation.siege_cannon");
    }

    @Override
    protected AbstractContainerMenu createMenu(int containerId, Inventory inventory) {
        // The menu gets this cannon as its container plus the live ContainerData.
        return new SiegeCannonMenu(containerId, inventory, this, data, worldPosition, this);
    }

    @Override
    protected NonNullList<ItemStack> getItems() {
        return items;
    }

    @Override
    protected void setItems(NonNullList<ItemStack> items) {
        this.items = items;
    }

    @Override
    public int getContainerSize() {
        return items.size();
    }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        // Any slot other than SLOT_SHELL is treated as the powder slot.
        return slot == SLOT_SHELL ? stack.is(ModItems.SIEGE_SHELL.get()) : stack.is(Items.GUNPOWDER);
    }


    @Override
    public int[] getSlotsForFace(Direction side) {
        return ALL_SLOTS;
    }

    @Override
    public boolean canPlaceItemThroughFace(int slot, ItemStack stack, @Nullable Direction dir) {
        // Automation follows the same per-slot item rule as the menu.
        return canPlaceItem(slot, stack);
    }

    /** Automation may load the cannon but not unload it. */
    @Override
    public boolean canTakeItemThroughFace(int slot, ItemStack stack, Direction dir) {
        return false;
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Each field changes only when its key is present, so a partial tag keeps the current
        // values for the rest.
        if (tag.contains("Items")) {
            // A fresh empty list makes slots missing from the tag empty instead of keeping old
            // stacks.
            items = NonNullList.withSize(getContainerSize(), ItemStack.EMPTY);
            ContainerHelper.loadAllItems(tag, items, registries);
        }
        if (tag.contains("Elevation")) elevationTenths = tag.getInt("Elevation");
        if (tag.contains("Azimuth")) azimuthTenths = tag.getInt("Azimuth");
        if (tag.contains("Charge")) charge = tag.getInt("Charge");
        if (tag.contains("Reload")) reloadTicks = tag.getInt("Reload");
        if (tag.contains("LastFired")) lastFiredGameTime = tag.getLong("LastFired");
        if (tag.contains("Powered")) powered = tag.getBoolean("Powered");
        // saveAdditional does not write Shells or Powder. These keys arrive from the update tag on
        // clients, and serverTick recomputes them on the server.
        if (tag.contains("Shells")) shellsForDisplay = tag.getInt("Shells");
        if (tag.contains("Powder")) powderForDisplay = tag.getInt("Powder");
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        ContainerHelper.saveAllItems(tag, items, registries);
        tag.putInt("Elevation", elevationTenths);
        tag.putInt("Azimuth", azimuthTenths);
        tag.putInt("Charge", charge);
        tag.putInt("Reload", reloadTicks);
        tag.putLong("LastFired", lastFiredGameTime);
        // Saving powered keeps the rising-edge check in setPowered correct across unload and
        // reload.
        tag.putBoolean("Powered", powered);
    }
}
