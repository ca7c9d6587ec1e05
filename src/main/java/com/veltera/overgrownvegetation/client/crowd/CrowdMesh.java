/*
 * Bakes a GeckoLib model into one static vertex buffer and one index buffer held by a vertex
 * array. Each vertex is placed only by its own cube's rotation and is tagged with the number of
 * the bone it belongs to. build numbers the bones depth-first through collect and stores each
 * bone's subtree size, which the renderer uses to hide a whole branch by counting slots. Attribute
 * slots come from CrowdShader.Locations. build and delete assert that they run on the render
 * thread.
 */
package com.veltera.overgrownvegetation.client.crowd;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryUtil;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.cache.object.GeoQuad;
import software.bernie.geckolib.cache.object.GeoVertex;
import software.bernie.geckolib.util.RenderUtils;

/**
 * 群れ用に焼いたモデルの形メッシュ。頂点はボーンの姿勢を掛ける前の形で持ち、
 * 個体ごとの姿勢はボーン行列で後から掛ける。
 *
 * <p>頂点の形（{@link #STRIDE} = 4×9 バイト）：</p>
 * <ul>
 * <li>offset 0 : position.xyz（float3）</li>
 * <li>offset 12: uv（float2）</li>
 * <li>offset 20: normal.xyz（float3）</li>
 * <li>offset 32: int ボーン情報（ボーン番号 | 厚みゼロの軸 << 12）</li>
 * </ul>
 */
public final class CrowdMesh {
    /** 頂点ひとつのバイト数。position(3f) + uv(2f) + normal(3f) + boneInfo(1i) = 36 バイト。 */
    static final int STRIDE = 9 * Float.BYTES;

    /** ボーンの数。 */
    final int boneCount;
    /** 各ボーンの部分木の大きさ（自分を含む）。 */
    final int[] subtree;
    /** インデックス数。 */
    final int indexCount;

    /**
     * GL object names; zero means the object was never created or has already been deleted.
     */
    private int vao;
    private int vbo;
    private int ebo;

    private CrowdMesh(int boneCount, int[] subtree, int indexCount) {
        this.boneCount = boneCount;
        this.subtree = subtree;
        this.indexCount = indexCount;
    }

    /**
     * モデルのすべてのボーンを {@link #collect} の深さ優先の順に並べ、キューブの面を頂点バッファに焼く。
     */
    static CrowdMesh build(BakedGeoModel bakedModel, CrowdShader.Locations locations) {
        // GL objects are created below, so a call from another thread stops here before any work
        // is done.
        RenderSystem.assertOnRenderThread();

        List<GeoBone> bones = new ArrayList<>();
        List<Integer> sizes = new ArrayList<>();
        // Top-level bones are walked in order, so bone numbers run from 0 to n-1 in depth-first
        // order across the whole model.
        for (GeoBone topLevel : bakedModel.topLevelBones()) collect(topLevel, bones, sizes);

        int[] subtree = new int[bones.size()];
        for (int i = 0; i < subtree.length; i++) subtree[i] = sizes.get(i);

        // A first pass counts the non-null quads so that both native buffers can be sized exactly,
        // at four vertices and six indices per quad.
        int quadCount = 0;
        for (GeoBone bone : bones) {
            for (GeoCube cube : bone.getCubes()) {
                for (GeoQuad quad : cube.quads()) {
                    if (quad != null) quadCount++;
                }
            }
        }

        // Math.max(1, ...) keeps each allocation at least one unit when the model has no quads;
        // both buffers are then empty after flip.
        ByteBuffer vertices = MemoryUtil.memAlloc(Math.max(1, quadCount * 4 * STRIDE));
        IntBuffer indices = MemoryUtil.memAllocInt(Math.max(1, quadCount * 6));
        try {
            PoseStack cubeTransforms = new PoseStack();
            Vector4f point = new Vector4f();
            Vector3f normal = new Vector3f();
            int baseVertex = 0;

            for (int boneIndex = 0; boneIndex < bones.size(); boneIndex++) {
                for (GeoCube cube : bones.get(boneIndex).getCubes()) {
                    // Only the cube's own pivot rotation is baked in; the push and pop around each
                    // cube keep one cube's rotation from carrying into the next.
                    cubeTransforms.m_85836_();
                    RenderUtils.translateToPivotPoint(cubeTransforms, cube);
                    RenderUtils.rotateMatrixAroundCube(cubeTransforms, cube);
                    RenderUtils.translateAwayFromPivotPoint(cubeTransforms, cube);
                    Matrix4f pose = cubeTransforms.m_85850_().m_252922_();
                    // The normal matrix from the same stack entry rotates the quad normals to
                    // match the rotated positions.
                    Matrix3f normals = cubeTransforms.m_85850_().m_252943_();
                    // 下位ビットにボーン番号、12 ビット目から厚みゼロの軸（x=1, y=2, z=4）
                    int status = boneIndex
                            | (((cube.size().m_7096_() == 0 ? 1 : 0)
                            | (cube.size().m_7098_() == 0 ? 2 : 0)
                            | (cube.size().m_7094_() == 0 ? 4 : 0)) << 12);

                    // Every vertex of a cube carries the same status; for example, bone 5 with a
                    // cube of zero x size gives 5 | (1 << 12) = 4101. The low 12 bits hold bone
                    // numbers up to 4095 without touching the axis bits.
                    for (GeoQuad quad : cube.quads()) {
                        // Null quads are skipped here exactly as in the counting pass, so the data
                        // written matches the allocation.
                        if (quad == null) continue;
                        normals.transform(normal.set(quad.normal()));
                        for (GeoVertex vertex : quad.vertices()) {
                            Vector3f source = vertex.position();
                            // A w of 1 makes the pivot translations apply to positions.
                            pose.transform(point.set(source.x(), source.y(), source.z(), 1f));
                            vertices.putFloat(point.x()).putFloat(point.y()).putFloat(point.z())
                                    .putFloat(vertex.texU()).putFloat(vertex.texV())
                                    .putFloat(normal.x()).putFloat(normal.y()).putFloat(normal.z())
                                    .putInt(status);
                        }
                        // Two triangles per quad share vertices 0 and 2; for the third quad,
                        // baseVertex is 8, giving 8,9,10 and 10,11,8.
                        indices.put(baseVertex).put(baseVertex + 1).put(baseVertex + 2)
                                .put(baseVertex + 2).put(baseVertex + 3).put(baseVertex);
                        baseVertex += 4;
                    }
                    cubeTransforms.m_85849_();
                }
            }
            // flip sets each limit to the amount written, so glBufferData uploads only that data.
            vertices.flip();
            indices.flip();

            // indexCount is the element count a draw of this mesh passes.
            CrowdMesh mesh = new CrowdMesh(bones.size(), subtree, quadCount * 6);
            mesh.vao = GL30.glGenVertexArrays();
            mesh.vbo = GL15.glGenBuffers();
            mesh.ebo = GL15.glGenBuffers();

            GL30.glBindVertexArray(mesh.vao);
            GlStateManager._glBindBuffer(GL15.GL_ARRAY_BUFFER, mesh.vbo);
            // glBufferData copies the data into GL storage, which is why the native buffers can be
            // freed in the finally block.
            GL15.glBufferData(GL15.GL_ARRAY_BUFFER, vertices, GL15.GL_STATIC_DRAW);
            // The element buffer binding is recorded in the bound VAO, so bind() alone restores it
            // for drawing.
            GL15.glBindBuffer(GL15.GL_ELEMENT_ARRAY_BUFFER, mesh.ebo);
            GL15.glBufferData(GL15.GL_ELEMENT_ARRAY_BUFFER, indices, GL15.GL_STATIC_DRAW);

            // The offsets follow the layout in the class comment; each pointer captures the array
            // buffer bound at the time of the call.
            attrib(locations.position(), 3, 0);
            attrib(locations.uv0(), 2, 12);
            attrib(locations.normal(), 3, 20);
            if (locations.boneInfo() >= 0) {
                // The integer pointer call hands bone info to the shader as an integer instead of
                // converting it to a float.
                GL20.glEnableVertexAttribArray(locations.boneInfo());
                // ボーン情報は整数のまま渡す
                GL30.glVertexAttribIPointer(locations.boneInfo(), 1, GL11.GL_INT, STRIDE, 32L);
            }
            // The element buffer is never unbound, so unbinding the VAO first leaves its recorded
            // element binding intact.
            GL30.glBindVertexArray(0);
            GlStateManager._glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
            return mesh;
        } finally {
            // Freed on both success and failure, since GL already holds its own copy of the data.
            MemoryUtil.memFree(vertices);
            MemoryUtil.memFree(indices);
        }
    }

    private static void attrib(int location, int count, int offset) {
        if (location < 0) return; // シェーダーに無い属性は飛ばす
        GL20.glEnableVertexAttribArray(location);
        GL20.glVertexAttribPointer(location, count, GL11.GL_FLOAT, false, STRIDE, offset);
    }

    /**
     * ボーンを深さ優先で登録し、各ボーンの部分木の大きさを記録する。返値は自分を含む部分木の大きさ。
     */
    private static int collect(GeoBone bone, List<GeoBone> bones, List<Integer> sizes) {
        // Pre-order numbering: a bone gets its number before its children, and its size is patched
        // in after they are counted. For a root with two leaf children, sizes ends as [3, 1, 1].
        int index = bones.size();
        bones.add(bone);
        // The placeholder keeps sizes aligned with bones until the real size is known.
        sizes.add(1);
        int size = 1;
        for (GeoBone child : bone.getChildBones()) size += collect(child, bones, sizes);
        sizes.set(index, size);
        return size;
    }

    void bind() {
        GL30.glBindVertexArray(vao);
    }

    void delete() {
        RenderSystem.assertOnRenderThread();
        if (vao != 0) GL30.glDeleteVertexArrays(vao);
        if (vbo != 0) GL15.glDeleteBuffers(vbo);
        if (ebo != 0) GL15.glDeleteBuffers(ebo);
        // Each handle is deleted only if set, and all are zeroed afterwards, so a second call does
        // nothing.
        vao = vbo = ebo = 0;
    }
}
