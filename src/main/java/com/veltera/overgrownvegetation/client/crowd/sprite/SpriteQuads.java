package com.veltera.overgrownvegetation.client.crowd.sprite;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.cache.object.GeoQuad;
import software.bernie.geckolib.cache.object.GeoVertex;
import software.bernie.geckolib.util.RenderUtils;

/**
 * GeckoLib のベイク済みモデルから、骨と立方体の変形を適用した四辺形 (位置, UV, 法線) を取り出す.
 * 変形は {@link RenderUtils} のものをそのまま使う.
 */
public final class SpriteQuads {

    private SpriteQuads() {}

    /** モデルの全ボーンを辿って四辺形を集める. */
    public static List<SpriteRasterizer.Quad> of(BakedGeoModel model) {
        List<SpriteRasterizer.Quad> quads = new ArrayList<>();
        // Starts from identity, so the quads end up in model space with only GeckoLib's bone and
        // cube transforms applied.
        PoseStack pose = new PoseStack();
        for (GeoBone root : model.topLevelBones()) {
            addBone(pose, root, quads);
        }
        return quads;
    }

    private static void addBone(PoseStack stack, GeoBone bone, List<SpriteRasterizer.Quad> quads) {
        stack.pushPose();
        // The bone transform is pushed even for hidden bones, so their children still inherit it.
        RenderUtils.prepMatrixForBone(stack, bone);
        if (!bone.isHidden()) {
            for (GeoCube cube : bone.getCubes()) {
                addCube(stack, cube, quads);
            }
        }

        if (!bone.isHidingChildren()) {
            for (GeoBone child : bone.getChildBones()) {
                addBone(stack, child, quads);
            }
        }

        stack.popPose();
    }

    private static void addCube(PoseStack stack, GeoCube cube, List<SpriteRasterizer.Quad> quads) {
        stack.pushPose();
        // pivot, rotate, pivot back
        RenderUtils.translateToPivotPoint(stack, cube);
        RenderUtils.rotateMatrixAroundCube(stack, cube);
        RenderUtils.translateAwayFromPivotPoint(stack, cube);

        Matrix4f pose = stack.last().pose();
        Matrix3f normalPose = stack.last().normal();
        for (GeoQuad geoQuad : cube.quads()) {
            // Cube faces can be null, and those faces are skipped.
            if (geoQuad == null) continue;

            GeoVertex[] vertices = geoQuad.vertices();
            // Four vertices with three coordinates and two UVs each.
            float[] xyz = new float[12];
            float[] uv = new float[8];
            for (int i = 0; i < 4; i++) {
                Vector3f world = pose.transformPosition(new Vector3f(vertices[i].position()));
                xyz[i * 3] = world.x();
                xyz[i * 3 + 1] = world.y();
                xyz[i * 3 + 2] = world.z();
                uv[i * 2] = vertices[i].texU();
                uv[i * 2 + 1] = vertices[i].texV();
            }

            Vector3f normal = normalPose.transform(new Vector3f(geoQuad.normal()));
            RenderUtils.fixInvertedFlatCube(cube, normal);
            quads.add(new SpriteRasterizer.Quad(xyz, uv, normal.x(), normal.y(), normal.z()));
        }

        stack.popPose();
    }
}
