package com.veltera.overgrownvegetation.block;

import com.veltera.overgrownvegetation.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import software.bernie.geckolib.animatable.GeoBlockEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * The rooted form's entity: the spawn yaw, the placement time, the spreader bookkeeping - and the
 * animation. A fresh plant plays "unfurl" and then loops "rooted_idle" in one animation; any other
 * plant just loops "rooted_idle".
 */
public class BlightFernRootedBlockEntity extends BlockEntity implements GeoBlockEntity {
    private static final RawAnimation UNFURL_THEN_IDLE = RawAnimation.begin()
            .thenPlay("unfurl").thenLoop("rooted_idle");
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("rooted_idle");

    /** Game ticks after planting during which a plant still counts as fresh. */
    private static final long FRESH_TICKS = 60L;

    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

    /** Spawn yaw in degrees. NaN when none was set - then a yaw derived from the position is used. */
    private float yaw = Float.NaN;
    /** Game time of placement (0 = not planted fresh). */
    private long plantedAt;
    /** Set once this plant has spread. */
    private boolean spreadDone;
    /** The animation, picked on first use. */
    private RawAnimation chosen;

    public BlightFernRootedBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.BLIGHT_FERN_ROOTED.get(), pos, state);
    }

    public void plant(float yaw, boolean fresh) {
        this.yaw = yaw;
        // With no level yet, even a fresh plant gets 0 and so never plays the unfurl.
        this.plantedAt = fresh && this.f_58857_ != null ? this.f_58857_.m_46467_() : 0L;
        this.m_6596_();
        if (this.f_58857_ != null) {
            // Flag 3 notifies neighbours and sends the update to clients, which carries the new
            // yaw and planting time in the packet built below.
            this.f_58857_.m_7260_(this.f_58858_, this.m_58900_(), this.m_58900_(), 3);
        }
    }

    /** Has this (rooted) plant already spread? */
    public boolean spreadDone() {
        return this.spreadDone;
    }

    public void markSpreadDone() {
        this.spreadDone = true;
        this.m_6596_();
    }

    /** Spawn yaw in degrees. */
    public float yaw() {
        if (!Float.isNaN(this.yaw)) return this.yaw;
        // No saved yaw: a stable one hashed from the position.
        return (this.f_58858_.m_121878_() * -7046029254386353131L >>> 40) % 360L;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar registrar) {
        registrar.add(new AnimationController<>(this, "main", 0, state -> {
            // The choice is made once, on the first animation frame. With plantedAt 0, or more
            // than FRESH_TICKS later, the plant only idles. For example, planted at 1000 and first
            // drawn at 1040: 40 < 60, so it unfurls.
            if (this.chosen == null) {
                long now = this.f_58857_ != null ? this.f_58857_.m_46467_() : 0L;
                boolean fresh = this.plantedAt > 0 && this.f_58857_ != null && now - this.plantedAt < FRESH_TICKS;
                this.chosen = fresh ? UNFURL_THEN_IDLE : IDLE;
            }
            return state.setAndContinue(this.chosen);
        }).setCustomInstructionKeyframeHandler(event -> {
            // Custom keyframe instructions puff spores from the stalk tips, client-side.
            if (this.f_58857_ != null && this.f_58857_.m_5776_()) {
                BlightFernRootedPuffs.puff(this, event.getKeyframeData().getInstructions());
            }
        }));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.geoCache;
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        if (!Float.isNaN(this.yaw)) tag.m_128350_("Yaw", this.yaw);
        // A plantedAt of 0 is not written, and a missing tag reads back as 0, so the save and load
        // round trip keeps its meaning.
        if (this.plantedAt > 0) tag.m_128356_("PlantedAt", this.plantedAt);
        if (this.spreadDone) tag.m_128379_("SpreadDone", true);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // Presence is checked because a missing tag would read as 0, a valid yaw, rather than NaN.
        this.yaw = tag.m_128441_("Yaw") ? tag.m_128457_("Yaw") : Float.NaN;
        this.plantedAt = tag.m_128454_("PlantedAt");
        this.spreadDone = tag.m_128471_("SpreadDone");
    }

    @Override
    public CompoundTag m_5995_() {
        // The same saved fields form the client sync tag, so the renderer sees the yaw and
        // planting time.
        return this.m_187482_();
    }

    @Override
    public Packet<ClientGamePacketListener> m_58483_() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }
}
