/*
 * Draws a prototype mold-carpet entity as a translucent net laid over the surfaces of nearby block
 * collision boxes, plus a small solid core. Each frame, render interpolates position and flow,
 * builds a Net alpha field around the entity, and scans the surrounding blocks. For each box face
 * that points toward the field centre, boxFace splits the face into cells, samples alpha at the
 * corners, drops blank or covered cells, and emits quads through vertex. Shapes caches box lists
 * for one frame, so the scan and the occlusion probes share lookups. Vertex positions are built
 * relative to the interpolated entity position.
 */
package com.veltera.overgrownvegetation.proto;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.joml.Vector3f;

/**
 * 菌毯原型的渲染：在实体周围方块的表面上，按距离场铺一层半透明的网格，再画出中心的核。
 */
public class MoldNetRenderer extends EntityRenderer<MoldCarpetProtoEntity> {

    /**
     * CELL is the target cell size, so a full one-block face splits into 4×4 cells. REACH is the
     * base radius of the net.
     */
    static final double CELL = 0.25, REACH = 1.35;
    static final float LIFT = 0.01f;               // 面微抬（与下方壳面对拉开，杜 z-fight）
    /**
     * Faces whose plane lies within PROBE of the centre are culled, and cell centres are tested
     * PROBE outside the face for occlusion.
     */
    static final double PROBE = 0.02;              // 面外探针偏移
    static final float CORE_HALF = 0.16f, CORE_H = 0.17f;  // 核：低扁底盘突起

    public MoldNetRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.shadowRadius = 0f;  // 不画实体阴影
    }

    @Override
    public ResourceLocation getTextureLocation(MoldCarpetProtoEntity entity) {
        // The net and the core both take sprites from the block atlas, so the render type binds
        // that atlas.
        return TextureAtlas.LOCATION_BLOCKS;
    }

    @Override
    public void render(MoldCarpetProtoEntity entity, float yaw, float pt, PoseStack ps, MultiBufferSource buffers, int light) {
        Level level = entity.level();
        TextureAtlasSprite sprite = Minecraft.getInstance()
                .getTextureAtlas(TextureAtlas.LOCATION_BLOCKS)
                .apply(MoldCarpetProto.NET_SPRITE);
        // The translucent type lets the per-vertex alpha from the field fade the net out.
        VertexConsumer vc = buffers.getBuffer(RenderType.entityTranslucent(TextureAtlas.LOCATION_BLOCKS));

        // Positions and flow are interpolated by partial tick so the net moves smoothly between
        // ticks.
        double ox = Mth.lerp(pt, entity.xOld, entity.getX());
        double oy = Mth.lerp(pt, entity.yOld, entity.getY());
        double oz = Mth.lerp(pt, entity.zOld, entity.getZ());
        double fx = Mth.lerp(pt, entity.flowXOld, entity.flowX);
        double fz = Mth.lerp(pt, entity.flowZOld, entity.flowZ);
        double mag = Math.sqrt(fx * fx + fz * fz);
        // Flow magnitude maps linearly to stretch: 0.02 gives push 0.5, and 0.04 or more gives
        // full stretch.
        double push = Mth.clamp(mag / 0.04, 0.0, 1.0);
        // The unit flow direction is zeroed when the flow is near zero, which avoids dividing by a
        // tiny magnitude.
        double dx = mag > 1e-5 ? fx / mag : 0.0, dz = mag > 1e-5 ? fz / mag : 0.0;
        double time = entity.f_19797_ + pt;
        // The radius breathes slowly between about 1.28 and 1.42.
        double reach = REACH + 0.07 * Math.sin(time * 0.07);

        // The centre sits 0.1 above the entity, more than PROBE, so the top of the floor block
        // still faces the centre and passes the cull in boxFace.
        Net field = new Net(ox, oy, oz, oy + 0.1, dx, dz, push, reach);
        Shapes shapes = new Shapes(level);
        PoseStack.Pose pose = ps.last();
        // Scans ±2 blocks around the centre, 125 positions in total.
        int cx = Mth.floor(ox), cy = Mth.floor(field.cy), cz = Mth.floor(oz);
        for (int x = cx - 2; x <= cx + 2; x++) for (int y = cy - 2; y <= cy + 2; y++) for (int z = cz - 2; z <= cz + 2; z++) {
            BlockPos cell = new BlockPos(x, y, z);
            for (AABB b : shapes.boxes(cell)) {
                for (Direction dir : Direction.values()) {
                    // All six faces are offered. boxFace rejects the ones facing away from the
                    // centre.
                    boxFace(vc, pose, sprite, field, shapes, cell, b, dir);
                }
            }
        }
        // The core is written into the same buffer after the net.
        core(entity, pt, ps, vc, sprite, light);
        super.render(entity, yaw, pt, ps, buffers, light);
    }

    /**
     * 网的透明度场：以 (ox, cy, oz) 为中心、半径约为 reach 的球，
     * 沿流向 (dx, dz) 按 push 伸长，边缘用两层噪声打乱。
     */
    record Net(double ox, double oy, double oz, double cy, double dx, double dz, double push, double reach) {
        /**
         * Returns 1 well inside the radius and fades to 0 over 0.45 blocks. With push 0 and edge
         * 0, reach 1.35 and dist 1.0 give 0.35 / 0.45 ≈ 0.78, and dist 1.35 gives 0.
         */
        double alpha(double px, double py, double pz) {
            double vx = px - ox, vy = py - cy, vz = pz - oz;
            double dist = Math.sqrt(vx * vx + vy * vy + vz * vz);
            // 与流向的夹角余弦（仅水平分量）
            double facing = (vx * dx + vz * dz) / Math.max(dist, 0.0001);
            double shape = noise(px * 1.7, py * 1.7, pz * 1.7),
                    tear = noise(px * 4.1, py * 4.1, pz * 4.1);
            // The noise mix lies in [0, 1]. Centring and scaling it moves the edge by up to ±0.45
            // blocks.
            double edge = (shape * 0.65 + tear * 0.35 - 0.5) * 0.9;
            return Mth.clamp((reach * (1.0 + 0.35 * push * facing) + edge - dist) / 0.45, 0.0, 1.0);
        }
    }

    /** 方块碰撞形状缓存：只缓存有碰撞箱的方块的形状。 */
    static final class Shapes {
        final Level level;
        /**
         * Shapes is created fresh in each render call, so the cache lives for one frame. Keys are
         * made immutable before storing.
         */
        final Map<BlockPos, List<AABB>> cache = new HashMap<>();

        Shapes(Level level) {
            this.level = level;
        }

        List<AABB> boxes(BlockPos cell) {
            return cache.computeIfAbsent(cell.immutable(), blk -> {
                BlockState state = level.getBlockState(blk);
                // Blocks without a collision shape give an empty list. Otherwise the box list
                // comes from the block's outline shape, in block-local coordinates.
                return state.isAir() || state.getCollisionShape(level, blk).isEmpty()
                        ? List.of()
                        : state.getShape(level, blk).toAabbs();
            });
        }

        /**
         * Strict comparisons treat a point lying exactly on a box surface as outside.
         */
        boolean solid(double x, double y, double z) {
            BlockPos blk = BlockPos.containing(x, y, z);
            double lx = x - blk.getX(), ly = y - blk.getY(), lz = z - blk.getZ();
            for (AABB b : boxes(blk)) {
                if (lx > b.minX && lx < b.maxX && ly > b.minY && ly < b.maxY && lz > b.minZ && lz < b.maxZ) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * 在一个碰撞箱的一个面上铺网：面按 CELL 切成小格，角点取场的 alpha，
     * 跳过背向中心、超出范围、全透明或被实体方块挡住的小格。
     */
    static void boxFace(VertexConsumer vc, PoseStack.Pose pose, TextureAtlasSprite sprite, Net field, Shapes shapes, BlockPos cell, AABB b, Direction dir) {
        // u and v are the two axes spanning the face: an X face uses (Y, Z), a Y face uses (X, Z)
        // and a Z face uses (X, Y).
        int axis = dir.getAxis().ordinal(), u = axis == 0 ? 1 : 0, v = axis == 2 ? 1 : 2;
        int sign = dir.getAxisDirection().getStep();
        double[] mn = {b.minX, b.minY, b.minZ}, mx = {b.maxX, b.maxY, b.maxZ};
        double[] co = {cell.getX(), cell.getY(), cell.getZ()};
        // ow is the world coordinate of the face plane on the side given by dir.
        double ow = co[axis] + (sign > 0 ? mx[axis] : mn[axis]);
        double[] o = {field.ox, field.cy, field.oz};
        // Back-face cull: the centre must lie more than PROBE in front of the plane, measured
        // along the face normal.
        if ((o[axis] - ow) * sign <= PROBE) {
            return;
        }
        // 中心到该面矩形的距离超出网的范围则跳过
        double eu = Math.max(Math.max(co[u] + mn[u] - o[u], 0), o[u] - co[u] - mx[u]);
        double ev = Math.max(Math.max(co[v] + mn[v] - o[v], 0), o[v] - co[v] - mx[v]);
        double en = o[axis] - ow;
        // Squared distances avoid a square root. The limit adds 0.7 to the current reach.
        if (eu * eu + ev * ev + en * en > (field.reach + 0.7) * (field.reach + 0.7)) {
            return;
        }
        // Cell count per side. A width of 1.0 gives 4, and 0.3 gives 2 cells of 0.15. The 1e-6
        // keeps exact multiples from rounding up, and the max keeps zero-width sides at one cell.
        int cu = Math.max(1, (int) Math.ceil((mx[u] - mn[u]) / CELL - 1e-6));
        int cv = Math.max(1, (int) Math.ceil((mx[v] - mn[v]) / CELL - 1e-6));
        double[] su = new double[cu + 1], sv = new double[cv + 1];
        for (int i = 0; i <= cu; i++) {
            su[i] = mn[u] + (mx[u] - mn[u]) * i / cu;
        }
        for (int j = 0; j <= cv; j++) {
            sv[j] = mn[v] + (mx[v] - mn[v]) * j / cv;
        }
        // Neighbouring cells share these corner values, so adjacent quads match along their edges.
        float[][] net = new float[cu + 1][cv + 1];
        double[] pt = new double[3];
        pt[axis] = ow;
        for (int i = 0; i <= cu; i++) for (int j = 0; j <= cv; j++) {
            pt[u] = co[u] + su[i];
            pt[v] = co[v] + sv[j];
            net[i][j] = (float) field.alpha(pt[0], pt[1], pt[2]);
        }
        float nx = dir.getStepX(), ny = dir.getStepY(), nz = dir.getStepZ();
        // The face plane is pushed LIFT outward and expressed relative to oy, not cy, because
        // vertex subtracts f.oy.
        float lift = (float) (ow + LIFT * sign - (axis == 0 ? field.ox : axis == 1 ? field.oy : field.oz));
        double[] probe = new double[3];
        for (int i = 0; i < cu; i++) for (int j = 0; j < cv; j++) {
            float sum = net[i][j] + net[i + 1][j] + net[i + 1][j + 1] + net[i][j + 1];
            // Skips cells whose four corners are all nearly transparent.
            if (sum < 0.01f) {
                continue;
            }
            probe[axis] = ow + PROBE * sign;
            probe[u] = co[u] + (su[i] + su[i + 1]) * 0.5;
            probe[v] = co[v] + (sv[j] + sv[j + 1]) * 0.5;
            // A cell centre just outside the face that lies inside another box is covered, so no
            // quad is drawn there.
            if (shapes.solid(probe[0], probe[1], probe[2])) {
                continue;
            }
            // Light is sampled in the block just outside the face.
            int light = LevelRenderer.getLightColor(shapes.level, BlockPos.containing(probe[0], probe[1], probe[2]));
            // The four corners go in order around the cell and form one quad.
            vertex(vc, pose, sprite, field, axis, u, v, lift, co, su[i], sv[j], net[i][j], light, nx, ny, nz);
            vertex(vc, pose, sprite, field, axis, u, v, lift, co, su[i + 1], sv[j], net[i + 1][j], light, nx, ny, nz);
            vertex(vc, pose, sprite, field, axis, u, v, lift, co, su[i + 1], sv[j + 1], net[i + 1][j + 1], light, nx, ny, nz);
            vertex(vc, pose, sprite, field, axis, u, v, lift, co, su[i], sv[j + 1], net[i][j + 1], light, nx, ny, nz);
        }
    }

    static void vertex(VertexConsumer vc, PoseStack.Pose pose, TextureAtlasSprite sprite, Net f, int axis, int u, int v, float lift, double[] base, double su, double sv, float af, int light, float nx, float ny, float nz) {
        float[] pos = new float[3];
        double[] o = {f.ox, f.oy, f.oz};
        pos[axis] = lift;
        pos[u] = (float) (base[u] + su - o[u]);
        pos[v] = (float) (base[v] + sv - o[v]);
        // The UV comes from block-local face coordinates, so the sprite spans a whole block and
        // stays continuous across its cells.
        float su01 = (float) Mth.clamp(su, 0.0, 1.0), sv01 = (float) Mth.clamp(sv, 0.0, 1.0);
        float pu = Mth.lerp(su01, sprite.getU0(), sprite.getU1());
        float pv = Mth.lerp(sv01, sprite.getV0(), sprite.getV1());
        vc.addVertex(pose, pos[0], pos[1], pos[2]).setColor(1f, 1f, 1f, af).setUv(pu, pv)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                .setNormal(pose, nx, ny, nz);
    }

    /** 核：小扁方块，随 tilt 朝 wall 方向平移并倾斜。 */
    static void core(MoldCarpetProtoEntity entity, float pt, PoseStack ps, VertexConsumer vc, TextureAtlasSprite sprite, int light) {
        float tilt = Mth.lerp(pt, entity.tiltOld, entity.tilt);
        Direction face = entity.wall;
        float coreH = 0.085f;
        // At full tilt, the core slides toward the wall by half the bounding-box width minus
        // coreH.
        float sh = (entity.getBbWidth() * 0.5f - coreH) * tilt;
        ps.pushPose();
        ps.translate(face.getStepX() * sh, coreH, face.getStepZ() * sh);
        if (tilt > 0.001f) {
            // The rotation axis is horizontal and perpendicular to the wall normal. The
            // surrounding translates make the core pivot at height coreH.
            ps.mulPose(Axis.of(new Vector3f(-face.getStepZ(), 0f, face.getStepX())).rotationDegrees(90f * tilt));
        }
        ps.translate(0f, -coreH, 0f);
        PoseStack.Pose pose = ps.last();
        // y0 = LIFT keeps the core's bottom face just off the ground.
        float x0 = -CORE_HALF, x1 = CORE_HALF, y0 = LIFT, y1 = CORE_H, z0 = -CORE_HALF, z1 = CORE_HALF;
        // 每行：四个角的 xyz，末三位为面法线
        float[][] faces = {
                {x0, y1, z0, x0, y1, z1, x1, y1, z1, x1, y1, z0,  0, 1, 0}, // top
                {x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1,  0,-1, 0}, // bottom
                {x0, y0, z0, x0, y1, z0, x1, y1, z0, x1, y0, z0,  0, 0,-1}, // -z
                {x1, y0, z1, x1, y1, z1, x0, y1, z1, x0, y0, z1,  0, 0, 1}, // +z
                {x0, y0, z1, x0, y1, z1, x0, y1, z0, x0, y0, z0, -1, 0, 0}, // -x
                {x1, y0, z0, x1, y1, z0, x1, y1, z1, x1, y0, z1,  1, 0, 0}, // +x
        };
        // Every face uses the same corner UV order.
        float[][] uv = {{0, 0}, {0, 1}, {1, 1}, {1, 0}};
        for (float[] f : faces) {
            for (int c = 0; c < 4; c++) {
                float cu = uv[c][0], cv = uv[c][1];
                vc.addVertex(pose, f[c * 3], f[c * 3 + 1], f[c * 3 + 2]).setColor(0.95f, 0.55f, 0.20f, 1f)
                        .setUv(Mth.lerp(cu, sprite.getU0(), sprite.getU1()), Mth.lerp(cv, sprite.getV0(), sprite.getV1()))
                        .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                        .setNormal(pose, f[12], f[13], f[14]);
            }
        }
        ps.popPose();
    }

    /** 三线性值噪声 [0,1]，纯函数——同 pos 同噪。 */
    static double noise(double x, double y, double z) {
        // Trilinearly blends hashed lattice values. The eight weights sum to 1, so the result
        // stays in [0, 1].
        int ix = Mth.floor(x), iy = Mth.floor(y), iz = Mth.floor(z);
        double fx = smooth(x - ix), fy = smooth(y - iy), fz = smooth(z - iz);
        double sum = 0;
        for (int i = 0; i < 8; i++) {
            // The three bits of i pick which corner of the unit cube to use.
            int cx = i & 1, cy = i >> 1 & 1, cz = i >> 2 & 1;
            double w = (cx == 1 ? fx : 1 - fx) * (cy == 1 ? fy : 1 - fy) * (cz == 1 ? fz : 1 - fz);
            sum += w * hash(ix + cx, iy + cy, iz + cz);
        }
        return sum;
    }

    static double smooth(double t) {
        // Smoothstep maps 0, 0.5 and 1 to themselves and has zero slope at the ends, so the noise
        // has no creases at lattice lines.
        return t * t * (3 - 2 * t);
    }

    /** 整数格点哈希 → [0,1]。 */
    static double hash(int x, int y, int z) {
        // Mixes the coordinates with multiplies, xors and shifts, so the same lattice point always
        // gives the same value.
        long h = x * 73856093L ^ y * 19349663L ^ z * 83492791L;
        h = (h ^ h >>> 13) * 25214903917L;
        // The low 16 bits are scaled so that 0xffff maps to 1.0.
        return ((h ^ h >>> 17) & 0xffff) / 65535.0;
    }
}
