/*
 * Supplies fixed geometry, texture and animation resources for a GeckoLib animatable, then adds
 * procedural motion each frame after the base animation has posed the bones. setCustomAnimations
 * reads the partial tick and the animatable's titanicaAge, then runs four passes in a fixed order:
 * neck, fins, spine with tail, and tentacles. The neck pass follows ClientSiegeBoss yaw and pitch.
 * The other passes are sine waves that travel along each bone chain. Every pass writes the bone's
 * initial snapshot plus an offset, so values never build up from one frame to the next. Bones
 * missing from the loaded geometry are skipped.
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.OvergrownVegetation;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.state.BoneSnapshot;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;

/**
 * GeckoLib model for the titanic dorga. Neck tracking, repeating fin/body motion and tentacle sway are runtime
 * driven offsets from the bones' initial snapshots.
 */
public class DorgaArchelausTitanicaModel<T extends TitanicaAnimatable> extends GeoModel<T> {
    private static final ResourceLocation MODEL = OvergrownVegetation.id("geo/dorga_archelaus_titanica.geo.json");
    private static final ResourceLocation TEXTURE = OvergrownVegetation.id("textures/entity/dorga_archelaus_titanica.png");
    private static final ResourceLocation ANIMATION = OvergrownVegetation.id("animations/dorga_archelaus_titanica.animation.json");

    /**
     * The total neck yaw and pitch are split evenly over these six segments, so together they turn
     * the head by the full angle.
     */
    private static final String[] NECK = {"bone6", "bone5", "bone4", "bone3", "bone2", "bone"};
    private static final String[] SPINE = {"bone28", "bone8", "bone9", "bone10", "bone11", "bone12", "bone13", "bone14", "bone15", "bone16", "bone17"};
    private static final String[] TAIL = {"bone18", "bone19", "bone20", "bone21", "bone22", "bone23", "bone24", "bone25", "bone26", "bone27"};
    private static final int FIN_PAIRS = 10;
    private static final int[] TENTACLE_BASES = {98, 106, 113, 120, 127, 134, 141, 148, 155, 162, 169, 176, 183, 190, 197, 204, 211};
    private static final String[] DORSAL_TENTACLE = {"bone105", "bone92", "bone93", "bone94", "bone95", "bone96", "bone97"};
    private static final int TENTACLE_LINKS = 7;
    private static final String[] FIN_RIGHT = new String[FIN_PAIRS];
    private static final String[] FIN_LEFT = new String[FIN_PAIRS];
    private static final String[][] TENTACLE_NAMES = new String[TENTACLE_BASES.length][TENTACLE_LINKS];
    static {
        // Right fins are hida, hida2 … hida10 and left fins run hida20 down to hida11. So pair 1
        // joins hida with hida20, and pair 10 joins hida10 with hida11.
        for (int i = 1; i <= FIN_PAIRS; i++) {
            FIN_RIGHT[i - 1] = i == 1 ? "hida" : "hida" + i;
            FIN_LEFT[i - 1] = "hida" + (21 - i);
        }
        for (int t = 0; t < TENTACLE_BASES.length; t++) {
            for (int l = 0; l < TENTACLE_LINKS; l++) {
                // Each tentacle takes seven consecutive bone numbers from its base, for example
                // base 98 gives bone98 to bone104. The next base is 106, so bone105 is not used
                // here; it is the first link of DORSAL_TENTACLE.
                TENTACLE_NAMES[t][l] = "bone" + (TENTACLE_BASES[t] + l);
            }
        }
    }

    /**
     * These are radian offsets added to the snapshot rotations, so SPINE_AMPLITUDE is about one
     * degree of sway.
     */
    private static final float FIN_AMPLITUDE = 0.22f;
    private static final float SPINE_AMPLITUDE = 0.018f;
    private static final float TAIL_AMPLITUDE = 0.045f;
    private static final float TENTACLE_AMPLITUDE = 0.045f;

    @Override
    public ResourceLocation getModelResource(T animatable) { return MODEL; }

    @Override
    public ResourceLocation getTextureResource(T animatable) { return TEXTURE; }

    @Override
    public ResourceLocation getAnimationResource(T animatable) { return ANIMATION; }

    @Override
    public void setCustomAnimations(T animatable, long instanceId, AnimationState<T> animationState) {
        // The procedural offsets are written after the super call, so on these bones they replace
        // whatever rotation it set.
        super.setCustomAnimations(animatable, instanceId, animationState);
        float partialTick = animationState.getPartialTick();
        float age = (float) animatable.titanicaAge(partialTick);
        applyNeck(partialTick);
        applyFins(age);
        applySpineAndTail(age);
        applyTentacles(age);
    }

    private void applyNeck(float partialTick) {
        // The yaw is divided per segment before the radian conversion. For example, 60 degrees
        // becomes 10 degrees, about 0.1745 rad, on each of the six bones. The offset is subtracted
        // from the snapshot, so a positive yaw turns the bones negatively.
        float yawOffset = (float) Math.toRadians(ClientSiegeBoss.neckYaw(partialTick) / NECK.length);
        float pitchOffset = (float) Math.toRadians(ClientSiegeBoss.neckPitch(partialTick) / NECK.length);
        for (String name : NECK) {
            GeoBone segment = bone(name);
            if (segment == null) {
                continue;
            }
            BoneSnapshot base = segment.getInitialSnapshot();
            segment.setRotY(base.getRotY() - yawOffset);
            segment.setRotX(base.getRotX() - pitchOffset);
        }
    }

    private GeoBone bone(String name) {
        return this.getAnimationProcessor().getBone(name);
    }

    private void applyFins(float age) {
        for (int pair = 1; pair <= FIN_PAIRS; pair++) {
            // Each pair lags the one before it by 0.55 rad, so the beat travels from pair 1 to
            // pair 10. One cycle lasts about 74 age units (2π/0.085). The left fin gets the
            // negated wave so the two sides mirror each other.
            float wave = (float) Math.sin(age * 0.085f - pair * 0.55f) * FIN_AMPLITUDE;
            GeoBone right = bone(FIN_RIGHT[pair - 1]);
            if (right != null) {
                right.setRotZ(right.getInitialSnapshot().getRotZ() + wave);
            }
            GeoBone left = bone(FIN_LEFT[pair - 1]);
            if (left != null) {
                left.setRotZ(left.getInitialSnapshot().getRotZ() - wave);
            }
        }
    }

    private void applySpineAndTail(float age) {
        for (int i = 0; i < SPINE.length; i++) {
            // The spine runs slower than the tail (about 209 age units per cycle), with a 0.35 rad
            // lag per segment from bone28 backwards.
            float yaw = (float) Math.sin(age * 0.03f - i * 0.35f) * SPINE_AMPLITUDE;
            GeoBone segment = bone(SPINE[i]);
            if (segment != null) {
                segment.setRotY(segment.getInitialSnapshot().getRotY() + yaw);
            }
        }
        for (int i = 0; i < TAIL.length; i++) {
            float sideways = (float) Math.sin(age * 0.045f - i * 0.45f) * TAIL_AMPLITUDE;
            // The lift uses its own frequency, a 1.1 rad phase shift and 35% of the amplitude.
            // This keeps the vertical motion out of step with the sideways swing, so the path is
            // not a flat line.
            float lift = (float) Math.sin(age * 0.032f - i * 0.30f + 1.1f) * TAIL_AMPLITUDE * 0.35f;
            GeoBone segment = bone(TAIL[i]);
            if (segment == null) {
                continue;
            }
            BoneSnapshot base = segment.getInitialSnapshot();
            segment.setRotY(base.getRotY() + sideways);
            segment.setRotX(base.getRotX() + lift);
        }
    }

    private void applyTentacles(float age) {
        for (int tentacle = 0; tentacle < TENTACLE_BASES.length; tentacle++) {
            // Each tentacle is offset by a further 0.9 rad so neighbouring tentacles don't move in
            // unison. The dorsal tentacle continues the series at 17 × 0.9 = 15.3.
            float offset = tentacle * 0.9f;
            String[] links = TENTACLE_NAMES[tentacle];
            for (int link = 0; link < TENTACLE_LINKS; link++) {
                swayLink(links[link], age, offset, link);
            }
        }
        float dorsalOffset = TENTACLE_BASES.length * 0.9f;
        for (int link = 0; link < DORSAL_TENTACLE.length; link++) {
            swayLink(DORSAL_TENTACLE[link], age, dorsalOffset, link);
        }
    }

    private void swayLink(String name, float age, float offset, int link) {
        // Pitch and roll use different rates, link lags and offset weights (1.3 for roll), so each
        // link traces an uneven loop rather than a single-axis swing.
        float pitch = (float) Math.sin(age * 0.07f + offset + link * 0.60f) * TENTACLE_AMPLITUDE;
        float roll = (float) Math.sin(age * 0.05f + offset * 1.3f + link * 0.50f) * TENTACLE_AMPLITUDE * 0.7f;
        GeoBone segment = bone(name);
        if (segment == null) {
            return;
        }
        BoneSnapshot base = segment.getInitialSnapshot();
        segment.setRotX(base.getRotX() + pitch);
        segment.setRotZ(base.getRotZ() + roll);
    }
}
