/*
 * Lets a GeckoLib entity renderer, once switched on with crowd(true), skip drawing cubes and
 * record each bone's pose matrix into a CrowdDraw.Batch instead. actuallyRender checks each
 * entity, fetches a batch for its model and render type, and sets the capture field.
 * renderRecursively reads that field and, while it is set, walks the bone tree recording matrices
 * instead of vertices. The batch is begun before the walk and committed after it, and capture is
 * cleared between the two. m_5523_ separately changes the visibility test for entities within the
 * configured reach.
 */
package com.veltera.overgrownvegetation.client.crowd;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.veltera.overgrownvegetation.client.infect.GenericInfectionClient;
import com.veltera.overgrownvegetation.client.shader.ShaderPacks;
import com.veltera.overgrownvegetation.data.DesignData;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.world.entity.Entity;

import org.joml.Matrix4f;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.util.RenderUtils;

/**
 * 大群のまとめ描き対応の {@link GeoEntityRenderer}。
 *
 * <p>条件を満たす個体は、キューブを描く代わりにボーンごとの行列だけを {@link CrowdDraw.Batch} に記録する。</p>
 */
public class CrowdGeoEntityRenderer<T extends Entity & GeoAnimatable> extends GeoEntityRenderer<T> {
    /**
     * Set by crowd(boolean); while false, both m_5523_ and crowdEligible fall straight through to
     * the default behavior.
     */
    private boolean crowd;

    /** 記録中のバッチ。null なら通常の描画。 */
    @Nullable
    private CrowdDraw.Batch capture;

    public CrowdGeoEntityRenderer(EntityRendererProvider.Context context, GeoModel<T> model) {
        super(context, model);
    }

    /** この種類を大群のまとめ描きの対象にするかを決める。 */
    public CrowdGeoEntityRenderer<T> crowd(boolean crowd) {
        this.crowd = crowd;
        return this;
    }

    /** 描画時の横方向の拡大率。 */
    public float crowdScale() {
        return scaleWidth;
    }

    /**
     * まとめ描きの届く範囲では、カリング用の箱を少し広げて視錐台と照らし合わせる。
     */
    @Override
    public boolean m_5523_(T entity, Frustum frustum, double cameraX, double cameraY, double cameraZ) {
        if (crowd && CrowdDraw.on() && !ShaderPacks.active()) {
            // Read from the performance settings on every call, so a changed setting applies
            // without rebuilding the renderer.
            double reach = DesignData.perf().virtualMaterializeBlocks;
            // Compared against reach squared; with a reach of 32, the entity passes while the
            // returned value is at most 1024.
            if (entity.m_20275_(cameraX, cameraY, cameraZ) <= reach * reach) {
                // Inside reach, the result comes only from this flag or the frustum test on the
                // box grown by 0.5, never from the parent's check.
                return entity.f_19811_ || frustum.m_113029_(entity.m_6921_().m_82400_(0.5));
            }
        }
        // Beyond reach, or with crowd drawing off or a shader pack active, the parent's check
        // decides.
        return super.m_5523_(entity, frustum, cameraX, cameraY, cameraZ);
    }

    /**
     * まとめ描きに回せるか。大群用・記録中・追加レイヤーなし・見えていて発光していない・
     * 既定の描画タイプ・感染なし・シェーダーパックなし、のすべてが必要。
     */
    protected boolean crowdEligible(T entity, @Nullable RenderType renderType) {
        // The cheapest checks run first; a null render type, no active capture in CrowdDraw, or
        // any render layer ends the test at once.
        if (!crowd || renderType == null || !CrowdDraw.capturing() || !getRenderLayers().isEmpty()) return false;
        if (entity.m_20145_() || Minecraft.m_91087_().m_91314_(entity)) return false;
        // Only the render type built from this entity's texture qualifies, so an entity with any
        // other render type keeps the normal path.
        if (renderType != RenderType.m_110458_(m_5478_(entity))) return false;
        if (GenericInfectionClient.of(entity) != null) return false;
        return !ShaderPacks.active();
    }

    // @formatter:off
    @Override
    @SuppressWarnings("deprecation")
    public void actuallyRender(PoseStack poseStack, T animatable, BakedGeoModel model, @Nullable RenderType renderType,
            MultiBufferSource bufferSource, @Nullable VertexConsumer buffer, boolean isReRender, float partialTick,
            int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
        // 再描画ではない一回目の描画だけをバッチに記録する
        if (!isReRender && buffer != null && capture == null && crowdEligible(animatable, renderType)) {
            // A null batch sends the entity through the normal draw with its original arguments,
            // so nothing is lost when no batch is available.
            CrowdDraw.Batch batch = CrowdDraw.batch(model, renderType);
            if (batch == null) {
                super.actuallyRender(poseStack, animatable, model, renderType, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
                return;
            }
            // Requiring capture to be null in the check above keeps captures from nesting; begin
            // takes this entity's light, overlay and tint before any bone is recorded.
            batch.begin(packedLight, packedOverlay, red, green, blue, alpha);
            capture = batch;
            try {
                super.actuallyRender(poseStack, animatable, model, renderType, bufferSource, buffer, false, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
            } finally {
                // Cleared before commit and even when the walk throws, so later entities are not
                // left in capture mode; the batch is still committed.
                capture = null;
                batch.commit();
            }
            return;
        }
        super.actuallyRender(poseStack, animatable, model, renderType, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
    }

    @Override
    public void renderRecursively(PoseStack poseStack, T animatable, GeoBone bone, RenderType renderType,
            MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick,
            int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
        // Copied to a local so that this call and its recursion use one batch reference.
        CrowdDraw.Batch capture = this.capture;
        if (capture == null) {
            super.renderRecursively(poseStack, animatable, bone, renderType, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
            return;
        }
        // 記録中はキューブを描かず、ボーンの行列だけを記録する

        poseStack.m_85836_();
        // The transform steps run in this fixed order, and the matrix recorded below is the stack
        // state after all of them.
        RenderUtils.translateMatrixToBone(poseStack, bone);
        RenderUtils.translateToPivotPoint(poseStack, bone);

        RenderUtils.rotateMatrixAroundBone(poseStack, bone);
        RenderUtils.scaleMatrixForBone(poseStack, bone);

        // Tracked bones still get their model, local and world matrices updated, so readers of
        // those matrices see current values even though no cubes are drawn.
        if (bone.isTrackingMatrices()) {
            Matrix4f poseState = new Matrix4f(poseStack.m_85850_().m_252922_());
            Matrix4f localMatrix = RenderUtils.invertAndMultiplyMatrices(poseState, entityRenderTranslations);
            bone.setModelSpaceMatrix(RenderUtils.invertAndMultiplyMatrices(poseState, modelRenderTranslations));
            bone.setLocalSpaceMatrix(RenderUtils.translateMatrix(localMatrix, m_7860_(this.animatable, 1f).m_252839_()));
            bone.setWorldSpaceMatrix(RenderUtils.translateMatrix(new Matrix4f(localMatrix), this.animatable.m_20182_().m_252839_()));
        }

        // Moving away from the pivot happens before recording, so the batch receives the final
        // bone matrix.
        RenderUtils.translateAwayFromPivotPoint(poseStack, bone);

        // Slots are handed out in visiting order, which must match the numbering that
        // CrowdMesh.collect gives the bones.
        int boneIndex = capture.nextBone();
        // A hidden bone still takes its slot, with the visibility flag false, so the indices after
        // it stay aligned.
        capture.bone(poseStack.m_85850_(), !bone.isHidden());

        if (bone.isHidingChildren()) { // 子孫のボーンをまとめて隠す
            // subtree counts the bone itself, so subtracting one gives the number of descendants
            // skipped; with a subtree of 4, the next 3 slots are hidden. Math.min keeps the lookup
            // inside the array.
            capture.hideBones(capture.mesh.subtree[Math.min(boneIndex, capture.mesh.subtree.length - 1)] - 1);
        } else {
            // Children are visited in getChildBones order, the same order collect uses.
            for (GeoBone child : bone.getChildBones()) {
                renderRecursively(poseStack, animatable, child, renderType, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
            }
        }

        // Pops the push made at the start, restoring the parent's matrix for the next sibling.
        poseStack.m_85849_();
    }
    // @formatter:on
}
