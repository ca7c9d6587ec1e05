package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.entity.AbstractParasitizedMonster;
import com.veltera.overgrownvegetation.entity.DevelopedParasitized;
import com.veltera.overgrownvegetation.entity.RootedParasitized;
import com.veltera.overgrownvegetation.entity.g1.G1Rooted;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animation.AnimationState;

/**
 * Resolves a G1 mob's GeckoLib resources by entity "id": {@code geo/<id>.geo.json},
 * {@code animations/<id>.animation.json} and {@code textures/entity/<id>.png}.
 *
 * @param <T> renderer animatable type
 */
public class G1GeoModel<T extends Entity & GeoAnimatable> extends LodGeoModel<T> {
    private final String id;
    private final ResourceLocation model;
    private final ResourceLocation animation;
    private final ResourceLocation texture;
    private final boolean translucent;

    public G1GeoModel(String id) {
        this(id, false);
    }

    /** {@code translucent} renders with the entity-translucent render type instead of the default one. */
    public G1GeoModel(String id, boolean translucent) {
        this.id = id;
        this.translucent = translucent;
        // Paths are built once per model, so every animatable rendered with it shares the same
        // three locations. For example, id "g1_squid" gives geo/g1_squid.geo.json,
        // animations/g1_squid.animation.json and textures/entity/g1_squid.png.
        this.model = OvergrownVegetation.id("geo/" + id + ".geo.json");
        this.animation = OvergrownVegetation.id("animations/" + id + ".animation.json");
        this.texture = OvergrownVegetation.id("textures/entity/" + id + ".png");
    }

    @Override
    public ResourceLocation getModelResource(T animatable) {
        return model;
    }

    @Override
    public ResourceLocation getTextureResource(T animatable) {
        return texture;
    }

    @Override
    public ResourceLocation getAnimationResource(T animatable) {
        return animation;
    }

    @Override
    public RenderType getRenderType(T animatable, ResourceLocation texture) {
        return translucent ? RenderType.m_110473_(texture) : super.getRenderType(animatable, texture);
    }

    @Override
    public void setCustomAnimations(T animatable, long instanceId, AnimationState<T> state) {
        // Runs first. The adjustments below read each bone's current value and add to or multiply
        // it, so they layer on top of what the base model set.
        super.setCustomAnimations(animatable, instanceId, state);
        // Developed bodies get only G1DevelopedRig. The return keeps them out of the root and omen
        // branches even if they also match those types.
        if (animatable instanceof DevelopedParasitized developed) {
            G1DevelopedRig.apply(this, developed, state);
            return;
        }
        // planted root: turn its aim bone by the synced aim yaw, and move/scale the jaw carry bone while binding
        if (animatable instanceof RootedParasitized root) {
            String aim = root.rooted().skill.aimBone;
            // A skill without an aim bone, or a bone name the model lacks, leaves the aim
            // untouched.
            GeoBone rootAim = aim == null ? null : (GeoBone) getAnimationProcessor().getBone(aim);
            if (rootAim != null) {
                float yaw = root.aimYaw();
                // while dying, the aim yaw fades back to zero over 10 ticks
                if (root.f_20919_ > 0) {
                    // decay = max(0, 1 - (f_20919_ + partialTick) / 10). At 5.0 it is 0.5, and
                    // from 10 on it stays 0.
                    float decay = Math.max(0F,
                        1F - (root.f_20919_ + state.getPartialTick()) / 10.0F);
                    yaw = Mth.m_14177_(yaw) * decay;
                }
                // The yaw is in degrees; Mth.DEG_TO_RAD is π/180, converting it to the radians the
                // bone rotation uses.
                rootAim.setRotY(rootAim.getRotY() + yaw * Mth.DEG_TO_RAD);
                rootAim.resetStateChanges();
            }
            if (root.rooted().skill == G1Rooted.Skill.BIND) {
                GeoBone jaw = (GeoBone) getAnimationProcessor().getBone("root_jaw_carry");
                if (jaw != null) {
                    // offsets from the jaw's rest position, converted from blocks to model pixels
                    float dx = (root.jawLeft() - 0.6875F) * 16.0F;
                    float dz = (root.jawFront() - 0.5375F) * 16.0F;
                    jaw.setPosX(jaw.getPosX() + dx);
                    jaw.setPosZ(jaw.getPosZ() - dz);
                    // Uniform on all three axes; a jawScale of 1 leaves the size unchanged.
                    float squash = root.jawScale();
                    jaw.setScaleX(jaw.getScaleX() * squash);
                    jaw.setScaleY(jaw.getScaleY() * squash);
                    jaw.setScaleZ(jaw.getScaleZ() * squash);
                    jaw.resetStateChanges();
                }
            }
            // Rooted entities never reach the omen rig below.
            return;
        }
        if (animatable instanceof AbstractParasitizedMonster omenM) {
            G1OmenRig.apply(this, omenM, state);
        }
    }
}
