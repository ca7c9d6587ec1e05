package com.veltera.overgrownvegetation.block;

import com.veltera.overgrownvegetation.config.OvergrownVegetationConfig;
import com.veltera.overgrownvegetation.corpse.G1Species;
import com.veltera.overgrownvegetation.corruption.CorruptionSpreader;
import com.veltera.overgrownvegetation.corruption.CorruptionSwitch;
import com.veltera.overgrownvegetation.entity.AbstractParasitizedMonster;
import com.veltera.overgrownvegetation.entity.BlightFernPlacement;
import com.veltera.overgrownvegetation.phase.CorruptionCounter;
import com.veltera.overgrownvegetation.registry.ModG1;
import com.veltera.overgrownvegetation.spore.field.SporeFieldServer;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import software.bernie.geckolib.animatable.GeoBlockEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * The dormant corpse of an infested animal. While dormant:
 * <ul>
 *   <li>It emits spores every {@link #EMIT_EVERY_TICKS}, and after
 *       {@link #CORRUPT_AFTER_TICKS} it seeds corruption at its spot and
 *       spreads it around itself through {@link CorruptionSpreader}.</li>
 *   <li>After {@link #RISE_AFTER_TICKS} it is removed and the mob rises out
 *       of it ({@link AbstractParasitizedMonster#startRising}).</li>
 * </ul>
 * Nothing ages while corruption is switched off ({@link CorruptionSwitch}).
 */
public class CorruptedCorpseBlockEntity extends BlockEntity implements GeoBlockEntity {

    /** ~10 minutes of dead time before the mob claws itself out. */
    public static final int RISE_AFTER_TICKS = 20 * 60 * 10;

    /** Emits a little spore every ~5 seconds for its whole dormant life. */
    public static final int EMIT_EVERY_TICKS = 100;
    /** A corpse is a flickering trickle, not a crop. */
    public static final double SPORES_PER_DAY = 1.0;

    /** Corruption radius around the corpse. */
    public static final int CORRUPTION_RADIUS = 10;

    /** A corpse first seen within this many ticks of its placement plays the
     *  burst animation; later ones start straight at idle. */
    public static final int BURST_LATE_TICKS = 10;

    /** Corruption starts ~3.5 s after the corpse begins ticking. */
    public static final int CORRUPT_AFTER_TICKS = 70;

    private static final RawAnimation BURST_THEN_IDLE =
            RawAnimation.begin().thenPlay("corpse_burst").thenLoop("corpse_idle");
    private static final RawAnimation IDLE_ONLY =
            RawAnimation.begin().thenLoop("corpse_idle");

    private final CorruptionSpreader spreader = new CorruptionSpreader();
    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

    private boolean risen = false;
    private int age;

    /** Game time (server) at which this corpse was placed, or Long.MIN_VALUE
     *  until stamped. Gates the death burst on the client. */
    private long placedGameTime = Long.MIN_VALUE;
    /** Wool color, or -1 for none; replicated to clients. */
    private ItemStack heldItem = ItemStack.f_41583_;
    private int woolColor = -1;
    private float yaw = 180f;
    /** Exact sub-block offset, used only when {@link #exactOffset} is set. */
    private double offsetX, offsetY, offsetZ;
    private boolean exactOffset = false;

    /** Client-side: game time at which the burst animation started, or
     *  Long.MIN_VALUE for none. */
    private long burstStartClientTick = Long.MIN_VALUE;
    private boolean animChosen = false;

    public CorruptedCorpseBlockEntity(BlockPos pos, BlockState state) {
        super(ModG1.CORRUPTED_CORPSE.get(), pos, state);
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, CorruptedCorpseBlockEntity be) {
        if (level instanceof ServerLevel sl) be.tick(sl, pos);
    }

    private void tick(ServerLevel level, BlockPos pos) {
        // The stamp comes before the risen and switch checks, so clients get a placement time even
        // while corruption is off. A corpse never given setPlacement is stamped on its first
        // server tick.
        if (placedGameTime == Long.MIN_VALUE) {
            placedGameTime = level.m_46467_();
            m_6596_();
            level.m_7260_(pos, m_58900_(), m_58900_(), 2); // push the stamp to clients
        }
        if (risen || CorruptionSwitch.isOff()) return; // already risen, or corruption is switched off

        age++;

        // SPORES_PER_DAY spread evenly over the day's emissions.
        if (age % EMIT_EVERY_TICKS == 0) {
            // Each emission is 1.0 * 100 / 24000 ≈ 0.00417 of a spore; a 24000-tick day holds 240
            // emissions, which add back up to SPORES_PER_DAY.
            SporeFieldServer.emitPoint(level, pos, SPORES_PER_DAY * EMIT_EVERY_TICKS / 24000.0);
        }
        // Periodically mark dirty so the age gets saved.
        if ((age & 63) == 0) m_6596_();

        // Seeding begins CORRUPT_AFTER_TICKS after the corpse starts ticking;
        // spreading then runs every tickInterval ticks, staggered by position.
        if (age > CORRUPT_AFTER_TICKS && !spreader.isFinished()) {
            spreader.seedGround(level, pos);
            int k = OvergrownVegetationConfig.COMMON.tickInterval.get();
            // floorMod keeps the phase in [0, k) even for a negative hash: hash -7 with k = 20
            // gives 13. k must be at least 1, or floorMod throws.
            int phase = Math.floorMod(pos.hashCode(), k);
            // This runs on game time, not age, so corpses placed on the same tick still spread on
            // different ticks.
            if ((level.m_46467_() + phase) % k == 0L) {
                int before = spreader.getCorruptedCount();
                spreader.tick(level, pos, CORRUPTION_RADIUS, 0);
                // Only this tick's newly corrupted count is recorded, so totals are never counted
                // twice.
                CorruptionCounter.record(level, spreader.getCorruptedCount() - before);
            }
        }

        // 20 * 60 * 10 = 12000 counted ticks. Ticks spent with corruption off don't count, so the
        // rise is pushed back by that time.
        if (age >= RISE_AFTER_TICKS) rise(level, pos);
    }

    /** Turn this corpse into the mob that crawls out. Public so it can be
     *  triggered early. */
    public void rise(ServerLevel level, BlockPos pos) {
        // Setting risen first makes this a one-shot: a second call, or a tick that follows, does
        // nothing.
        if (risen) return;
        risen = true;
        m_6596_();

        // The species comes from this corpse's own block, read before the block at pos is cleared.
        G1Species species = G1Species.ofCorpse(m_58900_().m_60734_());
        // Without a species, or on peaceful, a blight fern is spawned instead.
        level.m_7471_(pos, false);
        if (species != null && level.m_46791_() != Difficulty.PEACEFUL) {
            AbstractParasitizedMonster mob = (AbstractParasitizedMonster)
                    species.entityType().m_262451_(level, null, null, pos,
                            MobSpawnType.MOB_SUMMONED, false, false);
            // If no mob is created, nothing takes the corpse's place. risen is already set, so
            // there is no retry.
            if (mob == null) return;
            // The mob is centred on the block in X and Z, and its Y is not raised. With pos (10,
            // 64, -3) and offset (0.2, 0, -0.1) it lands at (10.7, 64, -2.6).
            mob.m_7678_(pos.m_123341_() + 0.5 + (exactOffset ? offsetX : 0),
                    pos.m_123342_() + (exactOffset ? offsetY : 0),
                    pos.m_123343_() + 0.5 + (exactOffset ? offsetZ : 0), yaw, 0);
            mob.f_20883_ = yaw; mob.f_20884_ = yaw;
            mob.f_20885_ = yaw;  mob.f_20886_ = yaw;
            // Hand the corpse's appearance over to the mob.
            mob.inheritCorpse(this);
            mob.startRising(species.riseTicks());
            level.m_7967_(mob);
        } else {
            BlightFernPlacement.spawn(
                    level, pos, MobSpawnType.MOB_SUMMONED);
        }
    }

    /** Sets the facing and the exact sub-block offset, stamps the placement
     *  time on the server and syncs to clients right away. */
    public void setPlacement(float yaw, double dx, double dy, double dz) {
        this.yaw = yaw;
        this.offsetX = dx; this.offsetY = dy; this.offsetZ = dz;
        this.exactOffset = true;
        // Only the server stamps the time. A client call leaves placedGameTime as the server sent
        // it.
        if (f_58857_ != null && !f_58857_.m_5776_()) placedGameTime = f_58857_.m_46467_();
        m_6596_();
        if (f_58857_ != null && !f_58857_.m_5776_())
            f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 2);
    }

    public void setWoolColor(int color) { this.woolColor = color; m_6596_(); }
    public int woolColor() { return woolColor; }

    public void setHeldItem(ItemStack stack) { this.heldItem = stack.m_41777_(); m_6596_(); }
    public ItemStack heldItem() { return heldItem; }

    public int age() { return age; }
    public void setAgeForTests(int age) { this.age = age; }
    public boolean hasRisen() { return risen; }
    public float yaw() { return yaw; }
    public boolean hasExactOffset() { return exactOffset; }
    public double offsetX() { return offsetX; }
    public double offsetY() { return offsetY; }
    public double offsetZ() { return offsetZ; }
    public long placedGameTime() { return placedGameTime; }
    public long burstStartClientTick() {
        // The decision is made once and latched. Until the server's placement time has arrived it
        // stays open. Placed at 1000 and first seen at 1010, a corpse plays the burst; first seen
        // at 1011, it starts at idle.
        if (!animChosen && f_58857_ != null && placedGameTime != Long.MIN_VALUE) {
            animChosen = true;
            long now = f_58857_.m_46467_();
            // Only a corpse seen right after placement plays the burst.
            if (now - placedGameTime <= BURST_LATE_TICKS) burstStartClientTick = now;
        }
        return burstStartClientTick;
    }
    /** Whether the animation-or-not decision has been made yet. The animation
     *  controller waits on this so a fresh placement is never stuck at idle
     *  before it learns to play the burst. */
    public boolean burstDecided() { burstStartClientTick(); return animChosen; }

    // ---- persistence + sync -

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        spreader.save(tag);
        tag.m_128379_("Risen", risen);
        tag.m_128405_("CorpseAge", age);
        savePlacement(tag);
    }

    /**
     * Shared by the full save and the update tag, so clients get the held item, yaw, offset,
     * placement time and wool color, but not age, risen or spreader state.
     */
    private void savePlacement(CompoundTag tag) {
        if (!heldItem.m_41619_())
            tag.m_128365_("Held", heldItem.m_41739_(new CompoundTag()));
        tag.m_128350_("CorpseYaw", yaw);
        // Load treats the presence of CorpseDx as the exactOffset flag, so the three offsets must
        // be written together or not at all.
        if (exactOffset) {
            tag.m_128347_("CorpseDx", offsetX);
            tag.m_128347_("CorpseDy", offsetY);
            tag.m_128347_("CorpseDz", offsetZ);
        }
        // The unset marker is never written. Loading a tag without PlacedAt restores it, and the
        // next server tick stamps it again.
        if (placedGameTime != Long.MIN_VALUE) tag.m_128356_("PlacedAt", placedGameTime);
        // Any negative color is left out and loads back as -1.
        if (woolColor >= 0) tag.m_128405_("WoolColor", woolColor);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        spreader.load(tag);
        risen = tag.m_128471_("Risen");
        age = tag.m_128451_("CorpseAge");
        if (tag.m_128441_("CorpseYaw")) yaw = tag.m_128457_("CorpseYaw");
        exactOffset = tag.m_128441_("CorpseDx");
        if (exactOffset) {
            offsetX = tag.m_128459_("CorpseDx");
            offsetY = tag.m_128459_("CorpseDy");
            offsetZ = tag.m_128459_("CorpseDz");
        }
        placedGameTime = tag.m_128441_("PlacedAt") ? tag.m_128454_("PlacedAt") : Long.MIN_VALUE;
        woolColor = tag.m_128441_("WoolColor") ? tag.m_128451_("WoolColor") : -1;
        heldItem = tag.m_128441_("Held")
                ? ItemStack.m_41712_(tag.m_128469_("Held")) : ItemStack.f_41583_;
    }

    /**
     * Carries placement data only.
     */
    @Override public CompoundTag m_5995_() { CompoundTag t = new CompoundTag(); savePlacement(t); return t; }
    @Override public Packet<ClientGamePacketListener> m_58483_() { return ClientboundBlockEntityDataPacket.m_195640_(this); }

    // ---- animation: one-shot death burst (only if seen spawn), then idle -

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>(this, "corpse", 0, state -> {
            // Returning STOP keeps either animation from starting before the decision, so a fresh
            // corpse doesn't begin at idle and miss its burst.
            if (!burstDecided()) return PlayState.STOP; // wait for the placement decision
            return state.setAndContinue(
                    burstStartClientTick != Long.MIN_VALUE ? BURST_THEN_IDLE : IDLE_ONLY);
        }));
    }

    @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return geoCache; }
}
