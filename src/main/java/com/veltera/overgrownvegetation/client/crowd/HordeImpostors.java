/*
 * Draws crowds of GeckoLib-animated mobs far from the camera, in batches, one species at a time.
 * Each frame, begin sets the camera, the split distance and whether the model path can be used.
 * Then add files each entity, as camera-relative floats, into its species' model array or sprite
 * array. Finally draw prepares every species that received entities, issues one instanced draw for
 * its models and one batch of camera-facing quads for its sprites, and records the totals that
 * status reports. Model instances that the model path cannot draw are moved into the sprite array
 * in the same frame. Species state, the GL buffers and the native upload buffer are static and
 * persist across frames.
 */
package com.veltera.overgrownvegetation.client.crowd;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.TextureUtil;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.client.PortGeoBones;
import com.veltera.overgrownvegetation.client.PortRenderScale;
import com.veltera.overgrownvegetation.client.PortRenderStates;
import com.veltera.overgrownvegetation.client.PortShaderUniforms;
import com.veltera.overgrownvegetation.client.VisualQuality;
import com.veltera.overgrownvegetation.client.horde.SpriteQuads;
import com.veltera.overgrownvegetation.client.horde.SpriteRasterizer;
import com.veltera.overgrownvegetation.client.horde.SpriteSheet;
import com.veltera.overgrownvegetation.client.shader.ShaderPacks;
import com.veltera.overgrownvegetation.config.OvergrownClientConfig;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL31;
import org.lwjgl.system.MemoryUtil;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animation.Animation;
import software.bernie.geckolib.core.state.BoneSnapshot;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

/**
 * 遠くの群れを描く。描き方は {@link HordeLook} が決める。
 *
 * <p>カメラに近い個体は {@link HordePoses} の姿勢と {@link CrowdMesh} でまとめ描きする粗いモデル、
 * 遠い個体は視線に向けた 1 枚絵（{@link SpriteSheet}）で描く。</p>
 */
public final class HordeImpostors {
    /**
     * Texture unit that holds the pose texture buffer; its index is also written into the poses
     * sampler uniform in drawModels.
     */
    private static final int POSE_UNIT = 5;
    /**
     * Texture unit for the per-instance buffer, passed the same way to the instances sampler
     * uniform.
     */
    private static final int INSTANCE_UNIT = 4;

    /**
     * Per-entity-type state: the dummy entity, renderer and baked model cached by prepare, the
     * sprite sheet built lazily, and this frame's queued instances.
     */
    private static final class Species {
        final EntityType<?> type;
        @Nullable Entity dummy;
        @Nullable GeoEntityRenderer<?> renderer;
        @Nullable BakedGeoModel baked;
        @Nullable ResourceLocation texture;
        /**
         * Product of the crowd scale and the render scale, recomputed by prepare in each frame
         * that the species is drawn.
         */
        float scale = 1f;

        // 粗いモデル経路
        @Nullable HordePoses poses;

        // 絵だけ経路
        @Nullable SpriteSheet sheet;
        /**
         * Built together with the sheet in buildSheet, and reset to null whenever the baked model
         * changes.
         */
        @Nullable RenderType spriteType;

        /**
         * Set by most failures in prepare and by any failure in buildSheet; add returns early for
         * such a species, so it is not retried until clear() drops the entry.
         */
        boolean broken;

        /**
         * Model instances at eight floats each (dx, dy, dz, yRot, scale, overlay, low light half,
         * high light half); 2048 floats hold 256 instances before the array doubles.
         */
        float[] modelData = new float[2048];
        int models;
        /**
         * Sprite instances at a stride of six floats, with the packed light's bits in slot 4; 1536
         * floats hold 256 instances before the array doubles.
         */
        float[] spriteData = new float[1536];
        int sprites;

        Species(EntityType<?> type) {
            this.type = type;
        }
    }

    /**
     * Keyed by the object identity of the entity type; entries are created on first add and live
     * until clear().
     */
    private static final Map<EntityType<?>, Species> SPECIES = new IdentityHashMap<>();

    /**
     * GL names created together on the first model draw, where a zero poseBuffer means none exist
     * yet; they are then reused for every species and every frame.
     */
    private static int poseBuffer;
    private static int poseTexture;
    private static int instanceBuffer;
    private static int instanceTexture;
    /**
     * Native float buffer owned by this class and replaced by buffer() when it is too small; the
     * old one is freed only at that point.
     */
    private static @Nullable FloatBuffer upload;

    /**
     * Camera position from begin; add subtracts it, so every stored coordinate is relative to the
     * camera.
     */
    private static Vec3 camera = Vec3.f_82478_;
    /**
     * Squared distance below which an entity goes to the model path; comparing squares avoids a
     * square root for each entity.
     */
    private static double splitSq;
    /**
     * Set once per frame by begin; when false, add sends every entity to the sprite path whatever
     * the look.
     */
    private static boolean modelsOk;
    private static HordeLook look = HordeLook.COMBINED;

    /** 直前のフレームに描いた数。{@link #status()} で読む。 */
    static int lastModels;
    static int lastSprites;
    static int lastDraws;

    private HordeImpostors() {
    }

    /**
     * Must be called each frame before any add. It zeroes every species' queue counts, keeping the
     * arrays for reuse, and fixes the camera, look and split that later adds use.
     */
    public static void begin(Vec3 camera) {
        HordeImpostors.camera = camera;
        for (Species species : SPECIES.values()) {
            species.models = 0;
            species.sprites = 0;
        }

        look = HordeLook.COMBINED;
        double farBlocks = 128; // config が読めないときの初期値
        try {
            // When VisualQuality.effects() is false, the look is forced to SPRITE whatever the
            // config says.
            look = VisualQuality.effects() ? OvergrownClientConfig.CLIENT.hordeLook.get() : HordeLook.SPRITE;
            farBlocks = OvergrownClientConfig.CLIENT.hordeModelFarBlocks.get();
        } catch (IllegalStateException ignored) {
            // config が読めなければ既定値のまま。
        }
        // SPRITE は全部絵、MODEL は全部モデル、COMBINED は距離で分ける
        splitSq = switch (look) {
            // A squared distance is never below -1, so no entity passes the model test.
            case SPRITE -> -1;
            // Every finite squared distance is below this, so all entities take the model path
            // whenever modelsOk holds.
            case MODEL -> Double.MAX_VALUE;
            // For example, 128 blocks gives 16384: an entity at dx 100, dy 0, dz 100 has 20000 and
            // becomes a sprite, while one at dx 80, dz 80 has 12800 and becomes a model.
            case COMBINED -> farBlocks * farBlocks;
        };

        // モデル経路は共有シェーダがあり、シェーダパックが無効のときだけ使う
        modelsOk = CrowdDraw.on() && CrowdShader.shared() != null && !ShaderPacks.active();
    }

    /**
     * 1 体を登録する。カメラからの距離で粗いモデルか絵に振り分ける。
     *
     * @param overlay オーバーレイ座標
     * @param light   パック済みの光
     */
    public static void add(EntityType<?> type, double x, double y, double z, float yRot, int overlay, int light) {
        // The entry is created on first sight, so a type that cannot be drawn is remembered as
        // broken and afterwards costs only this lookup.
        Species species = SPECIES.computeIfAbsent(type, Species::new);
        if (species.broken) {
            return;
        }

        double dx = x - camera.f_82479_;
        double dy = y - camera.f_82480_;
        double dz = z - camera.f_82481_;
        // The sprite path is taken when the model path is off or the entity is at or beyond the
        // split distance.
        if (!(modelsOk && dx * dx + dy * dy + dz * dz < splitSq)) {
            // Each sprite takes six slots; the array doubles before a write would run past its
            // end.
            int at = species.sprites * 6;
            if (at + 6 > species.spriteData.length) {
                species.spriteData = Arrays.copyOf(species.spriteData, species.spriteData.length * 2);
            }
            species.spriteData[at] = (float) dx;
            species.spriteData[at + 1] = (float) dy;
            species.spriteData[at + 2] = (float) dz;
            species.spriteData[at + 3] = yRot;
            // The packed light int is stored bit for bit in a float slot and read back with
            // Float.floatToRawIntBits in drawSprites.
            species.spriteData[at + 4] = Float.intBitsToFloat(light);
            species.sprites++;
            return;
        }
        int at = species.models * 8;
        if (at + 8 > species.modelData.length) {
            species.modelData = Arrays.copyOf(species.modelData, species.modelData.length * 2);
        }
        species.modelData[at] = (float) dx;
        species.modelData[at + 1] = (float) dy;
        species.modelData[at + 2] = (float) dz;
        species.modelData[at + 3] = yRot;
        species.modelData[at + 4] = Float.NaN; // scale: drawModels() で書き込む
        // Overlay and the two light halves are stored as float values, not bits, because the
        // instance buffer is read as RGBA32F floats; each half is at most 65535, which a float
        // holds exactly.
        species.modelData[at + 5] = overlay;
        // For light 0x00F000F0 this stores 240 here and 240 in the next slot; draw rebuilds the
        // int from them if the instance falls back to sprites.
        species.modelData[at + 6] = light & 0xFFFF;
        species.modelData[at + 7] = (light >> 16) & 0xFFFF;
        species.models++;
    }

    /**
     * 1 フレームに 1 回、集めた群れを種類ごとに描く。
     */
    public static void draw(Matrix4f projection, Matrix4f modelView, double clock) {
        // Totals for status(): models and sprites count entities drawn, and draws counts
        // submissions, at most two per species.
        int models = 0;
        int sprites = 0;
        int draws = 0;
        for (Species species : SPECIES.values()) {
            // A species with nothing queued skips prepare entirely, so its dummy and renderer are
            // not touched this frame.
            if (species.models + species.sprites == 0) {
                continue;
            }
            // When prepare fails, the queued instances go undrawn this frame; prepare marks the
            // species broken on every failure except a missing level.
            if (!prepare(species)) {
                continue;
            }
            if (species.models > 0) {
                // drawModels returns false without drawing when the shader, mesh, texture or bone
                // count cannot be used.
                if (species.poses != null && drawModels(species, projection, modelView, clock)) {
                    models += species.models;
                    draws++;
                } else {
                    // モデルで描けなかった分は絵に回す
                    for (int i = 0; i < species.models; i++) {
                        int at = i * 8;
                        // Rebuilds the packed light from the two 16-bit halves that add stored.
                        int light = (int) species.modelData[at + 6] | ((int) species.modelData[at + 7] << 16);
                        int to = species.sprites * 6;
                        if (to + 6 > species.spriteData.length) {
                            species.spriteData = Arrays.copyOf(species.spriteData, species.spriteData.length * 2);
                        }
                        // Copies dx, dy, dz and yRot, which sit in the same first four slots in
                        // both layouts; the scale slot is not needed because drawSprites reads
                        // species.scale directly.
                        System.arraycopy(species.modelData, at, species.spriteData, to, 4);
                        species.spriteData[to + 4] = Float.intBitsToFloat(light);
                        species.sprites++;
                    }
                }
            }
            // Sprites include any model instances moved over above; in the totals they count as
            // sprites, not models.
            if (species.sprites > 0 && drawSprites(species, projection)) {
                sprites += species.sprites;
                draws++;
            }
        }
        lastModels = models;
        lastSprites = sprites;
        lastDraws = draws;
    }

    /**
     * Refreshes the rendering objects of a species for the current level and returns whether it
     * can be drawn this frame. A missing level returns false without marking the species broken;
     * every other failure, including any RuntimeException, sets broken.
     */
    private static boolean prepare(Species species) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            return false;
        }
        try {
            // ワールドが変わったら dummy を作り直す
            if (species.dummy == null || species.dummy.m_9236_() != mc.f_91073_) {
                // The dummy supplies the renderer lookup, the model and texture queries and the
                // scale; it is made in the current level and replaced when the level changes or
                // after forgetLevel nulls it.
                species.dummy = species.type.m_20615_(mc.f_91073_);
            }
            if (species.dummy == null) {
                species.broken = true;
                return false;
            }
            Object rendererObject = mc.m_91290_().m_114382_(species.dummy);
            // Only GeckoLib renderers are accepted, since the model, texture and animations all
            // come from their GeoModel.
            if (!(rendererObject instanceof GeoEntityRenderer<?> renderer)) {
                species.broken = true;
                return false;
            }

            GeoModel<GeoAnimatable> geoModel = cast(renderer);
            BakedGeoModel baked = geoModel.getBakedModel(geoModel.getModelResource((GeoAnimatable) species.dummy));
            // A new baked model invalidates everything derived from the old one: the poses are
            // rebuilt, and the sheet and its render type are dropped, so buildSheet runs again on
            // the next sprite draw.
            if (baked != species.baked) {
                species.baked = baked;
                species.texture = geoModel.getTextureResource((GeoAnimatable) species.dummy);
                Entity dummy = species.dummy;
                // The lambda captures the dummy as it is now, so a later replacement of
                // species.dummy does not change which entity the animation lookups use.
                Function<String, Animation> animations = name -> geoModel.getAnimation((GeoAnimatable) dummy, name);
                species.poses = new HordePoses(baked, animations);
                species.sheet = null;
                species.spriteType = null;
            }
            species.renderer = renderer;

            // Renderers that are not CrowdGeoEntityRenderer get a crowd scale of 1.
            float crowdScale = rendererObject instanceof CrowdGeoEntityRenderer crowd ? crowd.crowdScale() : 1f;
            // 群れ用の倍率と描画の倍率を掛け合わせる
            species.scale = crowdScale * PortRenderScale.of(species.dummy);
            return true;
        } catch (RuntimeException thrown) {
            OvergrownVegetation.LOGGER.warn("遠くの群れ: {} の描き方を用意できなかったので描かない",
                    BuiltInRegistries.f_256780_.m_7981_(species.type), thrown);
            species.broken = true;
            return false;
        }
    }

    /**
     * Uploads the current pose table and this frame's instances as two texture buffers and issues
     * one instanced draw of the species' shared mesh. It returns false before touching GL state if
     * any required piece is missing; once drawing starts it returns true, and the finally block
     * undoes the bindings it changed.
     */
    private static boolean drawModels(Species species, Matrix4f projection, Matrix4f modelView, double clock) {
        ShaderInstance shader = CrowdShader.shared();
        CrowdShader.SharedLocations locations = CrowdShader.sharedLocations();
        CrowdMesh mesh = species.baked == null ? null : CrowdDraw.mesh(species.baked);
        if (shader == null || locations == null || mesh == null || species.poses == null || species.texture == null) {
            return false;
        }
        HordePoses poses = species.poses;
        if (poses.boneCount() != mesh.boneCount) {
            // 骨の数が合わなければモデルでは描かない
            return false;
        }
        // Advances the pose table to the given clock before it is uploaded below.
        poses.update(clock);

        if (poseBuffer == 0) {
            poseBuffer = GL15.glGenBuffers();
            poseTexture = GL11.glGenTextures();
            instanceBuffer = GL15.glGenBuffers();
            instanceTexture = GL11.glGenTextures();
        }

        int count = species.models;
        // add() で空けておいた scale を埋める
        for (int i = 0; i < count; i++) {
            // The scale is filled in here rather than in add because species.scale is only known
            // after prepare has run in draw.
            species.modelData[i * 8 + 4] = species.scale;
        }
        // One buffer serves both uploads, so it is sized for the larger of the pose table and
        // eight floats per instance.
        FloatBuffer poseBlock = buffer(Math.max(poses.data.length, count * 8));
        RenderType type = RenderType.m_110458_(species.texture);
        try {
            // Render-type state is set up before the shader is applied and cleared after it in the
            // finally block, so it brackets the draw.
            type.m_110185_();
            PortShaderUniforms.setDefaultUniforms(shader, VertexFormat.Mode.TRIANGLES, projection, modelView,
                    Minecraft.m_91087_().m_91268_());
            shader.m_173363_();

            poseBlock.clear();
            // glBufferData copies the pose data into GL memory during the call, which is what lets
            // the same buffer be cleared and refilled with instance data next.
            poseBlock.put(poses.data).flip();
            bindBuffer(POSE_UNIT, poseBuffer, poseTexture, poseBlock);

            poseBlock.clear();
            poseBlock.put(species.modelData, 0, count * 8).flip();
            // With GL_RGBA32F each texel is four floats, so one eight-float instance spans two
            // texels.
            bindBuffer(INSTANCE_UNIT, instanceBuffer, instanceTexture, poseBlock);

            GL20.glUniform1i(locations.poses(), POSE_UNIT);
            GL20.glUniform1i(locations.instances(), INSTANCE_UNIT);
            GL20.glUniform1i(locations.bones(), poses.boneCount());
            GL20.glUniform1i(locations.base(), 0);

            mesh.bind();
            // The last argument is the instance count, so the shader receives one instance index
            // per queued entity.
            GL31.glDrawElementsInstanced(GL11.GL_TRIANGLES, mesh.indexCount, GL11.GL_UNSIGNED_INT, 0L, count);
        } finally {
            // These steps run whether or not the draw threw, and they end with texture unit 0
            // active.
            GL30.glBindVertexArray(0);
            GL15.glBindBuffer(GL31.GL_TEXTURE_BUFFER, 0);
            GlStateManager._activeTexture(GL13.GL_TEXTURE0 + POSE_UNIT);
            GL11.glBindTexture(GL31.GL_TEXTURE_BUFFER, 0);
            GlStateManager._activeTexture(GL13.GL_TEXTURE0 + INSTANCE_UNIT);
            GL11.glBindTexture(GL31.GL_TEXTURE_BUFFER, 0);
            GlStateManager._activeTexture(GL13.GL_TEXTURE0);
            shader.m_173362_();
            type.m_110188_();
            // BufferUploader が覚えている直前の束縛を捨てる
            BufferUploader.m_231208_();
        }
        return true;
    }

    /**
     * Streams data into the buffer object, then attaches it as an RGBA32F texture buffer on the
     * given unit; the active unit is left at that unit, and drawModels resets it in its finally
     * block.
     */
    private static void bindBuffer(int unit, int vbo, int texture, FloatBuffer data) {
        GL15.glBindBuffer(GL31.GL_TEXTURE_BUFFER, vbo);
        GL15.glBufferData(GL31.GL_TEXTURE_BUFFER, data, GL15.GL_STREAM_DRAW);
        GlStateManager._activeTexture(GL13.GL_TEXTURE0 + unit);
        GL11.glBindTexture(GL31.GL_TEXTURE_BUFFER, texture);
        GL31.glTexBuffer(GL31.GL_TEXTURE_BUFFER, GL30.GL_RGBA32F, vbo);
    }

    /**
     * Returns the shared native buffer, growing it when it holds fewer than the requested floats.
     * A new buffer gets twice the larger of the request and 4096, so a request for 5000 allocates
     * 10000 floats. Callers must clear and flip it, and its contents are not kept across growth.
     */
    private static FloatBuffer buffer(int floats) {
        if (upload == null || upload.capacity() < floats) {
            if (upload != null) {
                MemoryUtil.memFree(upload);
            }
            upload = MemoryUtil.memAllocFloat(Math.max(floats, 4096) * 2);
        }
        return upload;
    }

    /**
     * 種類ごとに、視線に向けた板として絵を描く。絵のコマは体の向きとカメラへの角度から選ぶ
     * （角度式は {@link SpriteSheet}）。
     */
    private static boolean drawSprites(Species species, Matrix4f projection) {
        Matrix3f gameNormal = new Matrix3f(projection);
        // The sheet is built lazily on the first sprite draw after prepare reset it; a failed
        // build returns false and marks the species broken.
        if (species.sheet == null && !buildSheet(species)) {
            return false;
        }
        SpriteSheet sheet = species.sheet;
        MultiBufferSource.BufferSource buffer = Minecraft.m_91087_().m_91269_().m_110104_();
        VertexConsumer consumer = buffer.m_6299_(species.spriteType);

        // Sheet pixels are turned into blocks and multiplied by the species scale. With scale 1,
        // 16 pixels per block, a 16-pixel frame and originX 8, left is -0.5 and right 0.5; with
        // originY 32 and frameHeight 32, top is 2 and bottom 0, so the quad stands on the entity's
        // position.
        float step = species.scale / sheet.pixelsPerBlock();
        float left = -sheet.originX() * step;
        float right = (sheet.frameWidth() - sheet.originX()) * step;
        float top = sheet.originY() * step;
        float bottom = (sheet.originY() - sheet.frameHeight()) * step;
        int overlay = OverlayTexture.f_118083_;
        int boundTextureId = -1;

        for (int i = 0; i < species.sprites; i++) {
            int at = i * 6;
            float dx = species.spriteData[at];
            float dy = species.spriteData[at + 1];
            float dz = species.spriteData[at + 2];
            double horizontal = Math.sqrt(dx * dx + dz * dz);
            // An entity directly above or below the camera has no horizontal direction, so it is
            // skipped instead of dividing by almost zero.
            if (horizontal < 1e-4) {
                continue;
            }
            // 視線に直交する水平方向
            float outX = (float) (-dz / horizontal);
            float outZ = (float) (dx / horizontal);

            // The angle uses the body yaw and the vector from the entity toward the camera, which
            // is why the offsets are negated.
            int direction = SpriteSheet.viewIndex(SpriteSheet.relativeAngle(
                    species.spriteData[at + 3], -dx, -dz));
            // Each view index owns one eighth of the texture width, so index 3 samples u from
            // 0.375 to 0.5.
            float u0 = direction / 8f;
            float u1 = (direction + 1) / 8f;

            // Reverses the bit copy made in add, or the repacking done in draw for model instances
            // that fell back to sprites.
            int light = Float.floatToRawIntBits(species.spriteData[at + 4]);
            // 上が v 0
            spriteVertex(consumer, projection, gameNormal, dx + outX * left, dy + bottom, dz + outZ * left, u0, 1f, overlay, light);
            spriteVertex(consumer, projection, gameNormal, dx + outX * right, dy + bottom, dz + outZ * right, u1, 1f, overlay, light);
            spriteVertex(consumer, projection, gameNormal, dx + outX * right, dy + top, dz + outZ * right, u1, 0f, overlay, light);
            spriteVertex(consumer, projection, gameNormal, dx + outX * left, dy + top, dz + outZ * left, u0, 0f, overlay, light);
        }
        // Called once after all quads of the species are queued.
        buffer.m_109912_(species.spriteType);
        return true;
    }

    /**
     * Writes one vertex with white color, the given uv, overlay and light, and an upward normal;
     * the position is transformed by the passed matrix.
     */
    private static void spriteVertex(VertexConsumer consumer, Matrix4f projection, Matrix3f normal,
            float x, float y, float z, float u, float v, int overlay, int light) {
        consumer.m_252986_(projection, x, y, z)
                .m_85950_(1f, 1f, 1f, 1f)
                .m_7421_(u, v)
                .m_86008_(overlay)
                .m_85969_(light)
                .m_252939_(normal, 0f, 1f, 0f)
                .m_5752_();
    }

    /**
     * Bakes the sprite sheet from the rest pose and the entity's texture, registers it as a
     * texture under an id derived from the type's registry path, and creates the render type that
     * draws it. Any exception or a null sheet marks the species broken.
     */
    private static boolean buildSheet(Species species) {
        Minecraft mc = Minecraft.m_91087_();
        if (species.baked == null || species.texture == null) {
            return false;
        }
        try {
            int frameWidth;
            int frameHeight;
            int[] pixels;
            // A missing texture resource throws from orElseThrow and is handled by the catch below
            // like any other failure.
            try (NativeImage image = NativeImage.m_85058_(
                    mc.m_91098_().m_213713_(species.texture).orElseThrow().m_215507_())) {
                frameWidth = image.m_84982_();
                frameHeight = image.m_85084_();
                pixels = new int[frameWidth * frameHeight];
                for (int y = 0; y < frameHeight; y++) {
                    for (int x = 0; x < frameWidth; x++) {
                        // For example, ABGR 0xFF0000FF, an opaque red, becomes ARGB 0xFFFF0000:
                        // alpha and green stay in place while the red and blue bytes swap.
                        int abgr = image.m_84985_(x, y);
                        // NativeImage の ABGR を ARGB に並べ替える
                        pixels[y * frameWidth + x] = (abgr & 0xFF00FF00) | ((abgr >> 16) & 0xFF) | ((abgr & 0xFF) << 16);
                    }
                }
            }
            // 静止姿勢の面を集めて絵を焼く
            List<SpriteRasterizer.Quad> quads = restPoseQuads(species.baked);
            species.sheet = SpriteSheet.build(quads, new SpriteRasterizer.Texture(frameWidth, frameHeight, pixels), 1f);
        } catch (Exception thrown) {
            OvergrownVegetation.LOGGER.warn("遠くの群れ: {} の絵を作れなかったので描かない", species.texture, thrown);
            species.broken = true;
            return false;
        }
        if (species.sheet == null) {
            species.broken = true;
            return false;
        }

        ResourceLocation spriteTexture = OvergrownVegetation.id("horde_sprite/"
                + BuiltInRegistries.f_256780_.m_7981_(species.type).m_135815_());
        mc.m_91097_().m_118495_(spriteTexture, new SheetTexture(species.sheet));
        // Quads use the entity cutout shader with culling off, so both faces show, and no
        // blending, with an initial buffer size of 256 × 6.
        species.spriteType = RenderType.m_173215_("overgrown_vegetation_horde_sprite",
                DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 256 * 6,
                true, false,
                RenderType.CompositeState.m_110628_()
                        .m_173292_(PortRenderStates.RENDERTYPE_ENTITY_CUTOUT_NO_CULL_SHADER)
                        .m_173290_(new RenderStateShard.TextureStateShard(spriteTexture, true, true))
                        .m_110685_(PortRenderStates.NO_TRANSPARENCY)
                        .m_110661_(PortRenderStates.NO_CULL)
                        .m_110671_(PortRenderStates.LIGHTMAP)
                        .m_110677_(PortRenderStates.OVERLAY)
                        .m_110691_(true));
        return true;
    }

    /**
     * 関節木を初期姿勢に戻して絵の面を集める。今の姿勢は退避しておき、終わったら戻す。
     */
    private static List<SpriteRasterizer.Quad> restPoseQuads(BakedGeoModel baked) {
        // Bones are gathered depth-first, parents before children; the save loop and the restore
        // loop both index by this order.
        List<GeoBone> bones = new ArrayList<>();
        for (GeoBone root : baked.topLevelBones()) {
            collectBones(root, bones);
        }
        // 骨 1 本につき回転・位置・拡大の 9 個
        float[] restPose = new float[bones.size() * 9];
        for (int i = 0; i < bones.size(); i++) {
            GeoBone bone = bones.get(i);
            int at = i * 9;
            restPose[at] = bone.getRotX();
            restPose[at + 1] = bone.getRotY();
            restPose[at + 2] = bone.getRotZ();
            restPose[at + 3] = bone.getPosX();
            restPose[at + 4] = bone.getPosY();
            restPose[at + 5] = bone.getPosZ();
            restPose[at + 6] = bone.getScaleX();
            restPose[at + 7] = bone.getScaleY();
            restPose[at + 8] = bone.getScaleZ();
            // 初期姿勢に戻す
            BoneSnapshot initial = bone.getInitialSnapshot();
            // Each bone is reset right after its live values are saved, so the saved values always
            // hold the pose from before this call.
            PortGeoBones.updateRotation(bone,
                    initial.getRotX(), initial.getRotY(), initial.getRotZ());
            PortGeoBones.updatePosition(bone,
                    initial.getOffsetX(), initial.getOffsetY(), initial.getOffsetZ());
            PortGeoBones.updateScale(bone,
                    initial.getScaleX(), initial.getScaleY(), initial.getScaleZ());
        }
        // 例外でも元の姿勢に戻すよう、復元は finally に置く
        try {
            // SpriteQuads.of reads the model in its reset pose; its result is returned only after
            // the finally block has put the saved pose back.
            return SpriteQuads.of(baked);
        } finally {
            for (int i = 0; i < bones.size(); i++) {
                GeoBone bone = bones.get(i);
                int at = i * 9;
                PortGeoBones.updateRotation(bone,
                        restPose[at], restPose[at + 1], restPose[at + 2]);
                PortGeoBones.updatePosition(bone,
                        restPose[at + 3], restPose[at + 4], restPose[at + 5]);
                PortGeoBones.updateScale(bone,
                        restPose[at + 6], restPose[at + 7], restPose[at + 8]);
            }
        }
    }

    /**
     * Preorder recursion, so the call depth equals the depth of the bone tree.
     */
    private static void collectBones(GeoBone bone, List<GeoBone> out) {
        out.add(bone);
        for (GeoBone child : bone.getChildBones()) {
            collectBones(child, out);
        }
    }

    /**
     * The renderer's model type is a wildcard; casting to GeoAnimatable lets prepare pass the
     * dummy to its methods.
     */
    @SuppressWarnings("unchecked")
    private static GeoModel<GeoAnimatable> cast(GeoEntityRenderer<?> renderer) {
        return (GeoModel<GeoAnimatable>) renderer.getGeoModel();
    }

    /**
     * Removing the entries also clears their broken flags, so each type is tried again from
     * scratch on its next add; the GL buffers and the upload buffer are kept.
     */
    static void clear() {
        SPECIES.clear();
    }

    /**
     * dummy が古いワールドを掴んだままにならないよう手放す。
     */
    public static void forgetLevel() {
        // The next prepare creates a fresh dummy in the current level.
        for (Species species : SPECIES.values()) {
            species.dummy = null;
        }
    }

    /**
     * Builds a one-line summary of the last frame's totals and, for each species, its registry
     * path, its pose description or a broken or unknown marker, and its scale.
     */
    public static String status() {
        StringBuilder out = new StringBuilder("遠くの群れ ").append(look)
                .append("・直前のフレーム 粗いモデル ").append(lastModels)
                .append(" 体・絵 ").append(lastSprites)
                .append(" 体・描画 ").append(lastDraws)
                .append(" 回・本物のそばで描かなかった ").append(VirtualHordeDraw.lastHidden)
                .append("・アニメ");
        for (Species species : SPECIES.values()) {
            out.append(" ").append(BuiltInRegistries.f_256780_.m_7981_(species.type).m_135815_())
                    .append("=").append(species.broken ? "描けない" : species.poses == null ? "?" : species.poses.describe())
                    .append("×").append(species.scale);
        }
        return out.toString();
    }

    /**
     * 遠くの群れの絵のテクスチャ。ミップは {@link SpriteSheet#levels} が用意したものをそのまま上げる。
     */
    private static final class SheetTexture extends AbstractTexture {
        /**
         * Uploads the three mip levels the sheet provides, 0 to 2, each half the size of the one
         * above, so a 512×128 sheet gives 512×128, 256×64 and 128×32. It must run on the render
         * thread or during init.
         */
        SheetTexture(SpriteSheet sheet) {
            RenderSystem.assertOnRenderThreadOrInit();
            TextureUtil.prepareImage(this.m_117963_(), 2, sheet.width(), sheet.height());
            for (int level = 0; level <= 2; level++) {
                int width = sheet.width() >> level;
                int height = sheet.height() >> level;
                int[] pixels = sheet.levels()[level];
                try (NativeImage image = new NativeImage(width, height, false)) {
                    for (int y = 0; y < height; y++) {
                        for (int x = 0; x < width; x++) {
                            int argb = pixels[y * width + x];
                            // Swaps red and blue back from the sheet's ARGB into the ABGR order
                            // that NativeImage writes.
                            int abgr = (argb & 0xFF00FF00) | ((argb >> 16) & 0xFF) | ((argb & 0xFF) << 16);
                            image.m_84988_(x, y, abgr);
                        }
                    }
                    this.m_117966_();
                    image.m_85040_(level, 0, 0, false);
                }
            }
        }

        /**
         * Nothing is reloaded from resources; the pixels uploaded by the constructor stay as they
         * are.
         */
        @Override
        public void m_6704_(ResourceManager resourceManager) {
        }
    }
}
