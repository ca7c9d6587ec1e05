/*
 * Turns a GeckoLib armour model into an item icon. Before each render it hides every armour bone
 * outside the piece's slot, measures the geometry that is still visible, and scales and centres
 * the pose so that geometry fills a fixed size. The hidden flags are saved during preRender and
 * written back in doPostRenderCleanup, so bones hidden for the icon do not stay hidden afterwards.
 * Subclasses supply the model and may change the shown bones or the fit size.
 */
package com.veltera.overgrownvegetation.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.cache.object.GeoQuad;
import software.bernie.geckolib.cache.object.GeoVertex;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoItemRenderer;
import software.bernie.geckolib.util.RenderUtils;

// Renders a GeckoLib armour item as an item: only the bones of its own slot are
// shown, and the visible part is scaled and centred to fit.
public abstract class GeoArmorIconRenderer<T extends ArmorItem & GeoItem> extends GeoItemRenderer<T> {

    /**
     * These are the only bone names the visibility pass touches. Bones not listed keep their own
     * hidden flag, and names the model lacks are skipped.
     */
    private static final String[] ARMOR_BONES = {
            "armorHead", "armorBody", "armorRightArm", "armorLeftArm",
            "armorRightLeg", "armorLeftLeg", "armorRightBoot", "armorLeftBoot"
    };

    /**
     * Holds each touched bone's hidden flag as it was before the first change in a render.
     * putIfAbsent keeps that first value if preRender runs again before cleanup, as on a
     * re-render.
     */
    private final Map<GeoBone, Boolean> savedVisibility = new HashMap<>();

    protected GeoArmorIconRenderer(GeoModel<T> model) {
        super(model);
        useAlternateGuiLighting();
    }

    // Target size of the largest visible dimension after fitting.
    protected float fitSize() {
        return 0.8f;
    }

    @Override
    public void preRender(PoseStack poseStack, T animatable, BakedGeoModel model,
                          @Nullable MultiBufferSource bufferSource, @Nullable VertexConsumer buffer,
                          boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {
        // Visibility is set before super.preRender and before measuring, so the bounds below cover
        // only the shown bones.
        applyBoneVisibility(model, shownBones(animatable.getType(), getCurrentItemStack()));
        super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick,
                packedLight, packedOverlay, colour);

        // The fit is applied only on the first pass of a render; a re-render would otherwise add a
        // second scale and shift on top of the first.
        if (isReRender) {
            return;
        }
        // Scale and centre the visible bounds.
        float[] bounds = visibleBounds(model);
        // A null result means no visible vertex was found, so the pose is left unscaled.
        if (bounds == null) {
            return;
        }
        float largest = Math.max(bounds[3] - bounds[0], Math.max(bounds[4] - bounds[1], bounds[5] - bounds[2]));
        // If every extent is zero, the shape is left as it is rather than dividing by zero.
        if (largest <= 0.0f) {
            return;
        }
        // For example, extents of 1.6, 0.4 and 0.8 give a largest of 1.6 and a fit of 0.8 / 1.6 =
        // 0.5. The translate comes after the scale and is given in model units, so an X range of
        // 0.2 to 1.0 shifts by -0.6, which puts the bounds' centre at the origin.
        float fit = fitSize() / largest;
        poseStack.scale(fit, fit, fit);
        poseStack.translate(-(bounds[0] + bounds[3]) * 0.5f,
                -(bounds[1] + bounds[4]) * 0.5f,
                -(bounds[2] + bounds[5]) * 0.5f);
    }

    @Override
    public void doPostRenderCleanup() {
        super.doPostRenderCleanup();
        // Restore the bones' original visibility.
        savedVisibility.forEach(GeoBone::setHidden);
        // Clearing the map lets the next render record fresh original flags instead of reusing old
        // ones.
        savedVisibility.clear();
    }

    // The bones to show for an armour type and its current stack. Default: the
    // slot's own group; subclasses may override.
    protected Set<String> shownBones(ArmorItem.Type type, ItemStack stack) {
        return bonesFor(type);
    }

    private static Set<String> bonesFor(ArmorItem.Type type) {
        // The default branch yields an empty set, which would hide every listed bone.
        return switch (type) {
            case HELMET -> Set.of("armorHead");
            case CHESTPLATE -> Set.of("armorBody", "armorRightArm", "armorLeftArm");
            case LEGGINGS -> Set.of("armorRightLeg", "armorLeftLeg");
            case BOOTS -> Set.of("armorRightBoot", "armorLeftBoot");
            default -> Set.of();
        };
    }

    /**
     * Records each listed bone's flag before changing it, then hides the bone unless its name is
     * in shown.
     */
    private void applyBoneVisibility(BakedGeoModel model, Set<String> shown) {
        for (String boneName : ARMOR_BONES) {
            model.getBone(boneName).ifPresent(bone -> {
                savedVisibility.putIfAbsent(bone, bone.isHidden());
                bone.setHidden(!shown.contains(boneName));
            });
        }
    }

    // {minX, minY, minZ, maxX, maxY, maxZ} over the visible cube quads,
    // or null when nothing is visible.
    @Nullable
    private static float[] visibleBounds(BakedGeoModel bakedModel) {
        // Each axis starts at inverted extremes, so the first vertex sets every minimum and
        // maximum.
        float[] bounds = {
                Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE,
                -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE
        };
        // A fresh PoseStack measures in the model's own space, apart from the render pose.
        PoseStack poseStack = new PoseStack();
        Vector4f scratch = new Vector4f();
        boolean found = false;
        for (GeoBone root : (List<GeoBone>) (List) bakedModel.topLevelBones()) {
            // |= keeps found true once any subtree has added a vertex.
            found |= accumulate(poseStack, root, bounds, scratch);
        }
        return found ? bounds : null;
    }

    /**
     * Walks one bone and its children depth first, stacking each bone's transform on its parent's,
     * and widens bounds with every vertex of the visible cubes; it returns whether it added any
     * vertex.
     */
    private static boolean accumulate(PoseStack poseStack, GeoBone bone, float[] bounds, Vector4f scratch) {
        poseStack.pushPose();
        RenderUtils.prepMatrixForBone(poseStack, bone);
        boolean found = false;
        // A hidden bone adds no cubes of its own, but its children are still visited unless it
        // hides them.
        if (!bone.isHidden()) {
            for (GeoCube cube : (List<GeoCube>) (List) bone.getCubes()) {
                poseStack.pushPose();
                // Moving to the pivot, rotating and moving back turns the cube about its own
                // pivot, the same steps GeckoLib uses when it draws the cube.
                RenderUtils.translateToPivotPoint(poseStack, cube);
                RenderUtils.rotateMatrixAroundCube(poseStack, cube);
                RenderUtils.translateAwayFromPivotPoint(poseStack, cube);
                Matrix4f pose = poseStack.last().pose();
                for (GeoQuad quad : cube.quads()) {
                    if (quad == null) {
                        continue;
                    }
                    for (GeoVertex vertex : quad.vertices()) {
                        Vector3f position = vertex.position();
                        // The scratch vector is reused for every vertex, and w is 1 so the
                        // matrix's translation applies.
                        Vector4f transformed = pose.transform(
                                scratch.set(position.x(), position.y(), position.z(), 1.0f));
                        bounds[0] = Math.min(bounds[0], transformed.x());
                        bounds[1] = Math.min(bounds[1], transformed.y());
                        bounds[2] = Math.min(bounds[2], transformed.z());
                        bounds[3] = Math.max(bounds[3], transformed.x());
                        bounds[4] = Math.max(bounds[4], transformed.y());
                        bounds[5] = Math.max(bounds[5], transformed.z());
                        found = true;
                    }
                }
                poseStack.popPose();
            }
        }
        // Children of a bone that hides them are not measured, since they are not drawn either.
        if (bone.isHidingChildren()) {
            poseStack.popPose();
            return found;
        }
        for (GeoBone child : (List<GeoBone>) (List) bone.getChildBones()) {
            found |= accumulate(poseStack, child, bounds, scratch);
        }
        // Each return path pops exactly once, which matches the push made on entry.
        poseStack.popPose();
        return found;
    }
}
