/*
 * Draws the client's in-flight cannon and spore shells, their smoke trails and their launch or
 * blast flashes once per frame, at the after-entities render stage. Each shell's position and
 * velocity come from its `positionAt` and `velocityAt` at an age of current game time minus launch
 * time plus partial tick. Bodies are drawn first in two textured passes, then every trail as
 * chained tapered tubes, then every flash as a camera-facing quad. All draws are camera-relative
 * and scaled toward the camera by a distance shrink factor. Shader fog is pushed out for the whole
 * frame's drawing and then restored.
 */
package com.veltera.overgrownvegetation.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.config.OvergrownVegetationConfig;
import com.veltera.overgrownvegetation.siege.CannonBallistics;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/**
 * Renders every locally-tracked in-flight shell, its smoke trail and the active flashes. Shell
 * positions are functions of (launch tick, now tick) along the {@link CannonBallistics} flight model.
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class CannonShellRenderer {

    private static final ResourceLocation SHELL_TEXTURE = OvergrownVegetation.id("textures/entity/cannon_shell.png");
    private static final ResourceLocation SPORE_TEXTURE = OvergrownVegetation.id("textures/entity/siege_bomb.png");
    private static final ResourceLocation TRAIL_TEXTURE = OvergrownVegetation.id("textures/entity/cannon_trail.png");
    private static final ResourceLocation FLASH_TEXTURE = OvergrownVegetation.id("textures/entity/cannon_flash.png");

    /** Ticks of smoke kept behind the shell. */
    private static final int TRAIL_TICKS = 24;
    /** Sides on the trail tube. */
    private static final int TRAIL_SIDES = 8;
    /** Trail radius at scale 1.0. */
    private static final float TRAIL_RADIUS = 0.28F;
    /** Grey smoke tint. */
    private static final float[] TRAIL_COLOR = {0.85F, 0.85F, 0.82F};
    /**
     * Green-tinted smoke used instead of `TRAIL_COLOR` for kind-1 (spore) shells.
     */
    private static final float[] SPORE_TRAIL_COLOR = {0.62F, 0.85F, 0.35F};
    /** Flash colour by flash and shell kind. */
    private static final float[] FLASH_BOSS = {0.78F, 1.0F, 0.55F};
    private static final float[] FLASH_GROUND = {1.0F, 0.75F, 0.35F};
    private static final float[] FLASH_SPORE = {0.7F, 0.95F, 0.4F};

    /**
     * Both models are baked lazily on first use and then cached for the rest of the session.
     */
    private static ModelPart shellModel;
    private static ModelPart sporeModel;

    /**
     * Package-private accessor that builds the cached shell model on first call, so any caller
     * gets the same baked instance.
     */
    static ModelPart shellModel() {
        if (shellModel == null) {
            shellModel = createShellModel();
        }
        return shellModel;
    }

    static ResourceLocation shellTexture() {
        return SHELL_TEXTURE;
    }

    /**
     * The shell model: an elongated body with its tip toward -Z and a wider tail plate at +Z.
     * Dimensions are in model pixels; the configured shell scale sizes it in the world.
     */
    private static ModelPart createShellModel() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        // Body spans z -5 to +5, a 3×3 cross-section; the tip adds z -7 to -5 and the 4×4 tail
        // plate z 4 to 5, giving 12 model pixels overall.
        root.addOrReplaceChild("body", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-1.5F, -1.5F, -5.0F, 3.0F, 3.0F, 10.0F),
                PartPose.ZERO);
        root.addOrReplaceChild("tip", CubeListBuilder.create()
                .texOffs(0, 14).addBox(-1.0F, -1.0F, -7.0F, 2.0F, 2.0F, 2.0F),
                PartPose.ZERO);
        root.addOrReplaceChild("tail", CubeListBuilder.create()
                .texOffs(10, 14).addBox(-2.0F, -2.0F, 4.0F, 4.0F, 4.0F, 1.0F),
                PartPose.ZERO);
        // Texture offsets above are laid out within this 32×32 texture size.
        return LayerDefinition.create(mesh, 32, 32).bakeRoot();
    }

    private CannonShellRenderer() {
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // The event fires for several stages; drawing only at AFTER_ENTITIES keeps everything to
        // one draw per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
            return;
        }
        // Exits before the fog state is touched, so frames with nothing to draw change no render
        // state.
        if (ClientShells.shells().isEmpty() && ClientShells.flashes().isEmpty()) {
            return;
        }
        final Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return;
        }
        // Called for its side effect of building `shellModel`, which the body pass below reads
        // directly.
        shellModel();
        if (sporeModel == null) {
            sporeModel = SiegeBombModel.createBodyLayer().bakeRoot();
        }
        final float partial = event.getPartialTick();
        final long now = mc.level.getGameTime();
        final Vec3 cam = event.getCamera().getPosition();
        // Read from config every frame, so a changed scale applies without restarting.
        final float shellScale = OvergrownVegetationConfig.COMMON.cannonShellScale.get().floatValue();

        final PoseStack pose = event.getPoseStack();
        final MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        // Saves the current fog range so it can be restored after these draws and later stages
        // keep their own fog.
        final float previousFogStart = RenderSystem.getShaderFogStart();
        final float previousFogEnd = RenderSystem.getShaderFogEnd();
        // A start and end of `Float.MAX_VALUE` push fog beyond any distance for the shell, trail
        // and flash draws.
        RenderSystem.setShaderFogStart(Float.MAX_VALUE);
        RenderSystem.setShaderFogEnd(Float.MAX_VALUE);
        final float mortarScale = OvergrownVegetationConfig.COMMON.siegeMortarScale.get().floatValue();

        // Bodies, one pass per model: cannon shots draw the shell mesh, spore shells the siege bomb.
        for (int pass = 0; pass < 2; pass++) {
            // Pass 0 draws non-spore shells with the shell mesh, and pass 1 draws kind-1 shells
            // with the bomb model. Each pass fills one texture-specific buffer and flushes it with
            // `endBatch`.
            final boolean spore = pass == 1;
            final RenderType bodyType = RenderType.entityCutoutNoCull(spore ? SPORE_TEXTURE : SHELL_TEXTURE);
            final VertexConsumer bodyConsumer = buffers.getBuffer(bodyType);
            for (final ClientShells.Shell shell : ClientShells.shells()) {
                if ((shell.kind() == 1) != spore) {
                    continue;
                }
                // Age in ticks, including the partial tick for smooth motion. A launch time after
                // the current frame gives a negative age, and the shell is skipped until it
                // arrives.
                final double t = now - shell.startGameTime() + partial;
                if (t < 0.0D) {
                    continue;
                }
                final Vec3 pos = shell.positionAt(t);

                // Only the drawn position and size are shrunk by distance; lighting uses the real position.
                final Vec3 velocity = shell.velocityAt(t);
                final Vec3 rel = pos.subtract(cam);
                // Scaling the offset and the model by the same factor keeps the shell on its true
                // line of sight from the camera while drawing it closer and smaller.
                final double shrink = SiegeBossRenderer.impostorShrink(rel.length());
                final Vec3 drawRel = rel.scale(shrink);
                final float renderScale = (float) ((spore ? mortarScale : shellScale) * shrink);

                int light = LightTexture.FULL_BRIGHT;
                // Light is sampled at the unshrunk world position. If that chunk is not loaded,
                // the shell stays full-bright.
                final BlockPos blockPos = BlockPos.containing(pos);
                if (mc.level.hasChunkAt(blockPos)) {
                    light = LevelRenderer.getLightColor(mc.level, blockPos);
                }

                pose.pushPose();
                pose.translate(drawRel.x, drawRel.y, drawRel.z);
                if (spore) {
                    // Tumbling through the arc.
                    pose.mulPose(Axis.YP.rotationDegrees((float) (t * 2.3D + shell.id() * 37)));
                    pose.mulPose(Axis.XP.rotationDegrees((float) (t * 1.7D + shell.id() * 53)));
                } else {
                    // Align the shell with its current flight direction.
                    pose.mulPose(Axis.YP.rotationDegrees((float) -CannonBallistics.azimuthOf(velocity.x, velocity.z)));
                    pose.mulPose(Axis.XP.rotationDegrees((float) CannonBallistics.elevationOf(velocity)));
                }
                // Uniform scale, applied after rotation, sizes the model by the config scale times
                // the distance shrink.
                pose.scale(renderScale, renderScale, renderScale);
                if (spore) {
                    sporeModel.render(pose, bodyConsumer, light, OverlayTexture.NO_OVERLAY);
                } else {
                    shellModel.render(pose, bodyConsumer, light, OverlayTexture.NO_OVERLAY);
                }
                pose.popPose();
            }
            buffers.endBatch(bodyType);
        }

        // Smoke trails and flashes in camera-relative world space.
        pose.pushPose();
        // No transform is pushed before capturing the matrix, so trail and flash vertices are
        // given directly in camera-relative coordinates.
        final Matrix4f matrix = pose.last().pose();

        final RenderType trailType = RenderType.entityTranslucent(TRAIL_TEXTURE);
        final VertexConsumer trail = buffers.getBuffer(trailType);
        for (final ClientShells.Shell shell : ClientShells.shells()) {
            final double t = now - shell.startGameTime() + partial;
            if (t < 0.0D) {
                continue;
            }
            final boolean spore = shell.kind() == 1;
            // Spore trails use a stronger base alpha (0.8 against 0.55) as well as their own
            // colour and scale.
            drawTrail(trail, matrix, shell, t, cam,
                    spore ? mortarScale : shellScale,
                    spore ? SPORE_TRAIL_COLOR : TRAIL_COLOR, spore ? 0.8F : 0.55F);
        }
        buffers.endBatch(trailType);

        final RenderType flashType = RenderType.entityTranslucent(FLASH_TEXTURE);
        final VertexConsumer flash = buffers.getBuffer(flashType);
        for (final ClientShells.Flash f : ClientShells.flashes()) {
            // Flashes are not filtered by negative age here; `drawFlash` clamps such ages to its
            // starting frame.
            drawFlash(flash, event, f, now - f.startGameTime() + partial, cam);
        }
        buffers.endBatch(flashType);
        pose.popPose();
        // Restores the fog range saved before drawing.
        RenderSystem.setShaderFogStart(previousFogStart);
        RenderSystem.setShaderFogEnd(previousFogEnd);
    }

    /**
     * The smoke trail: chained tapered tube segments from the shell backwards along its past
     * positions, one per tick, thinner and more transparent the further back.
     */
    private static void drawTrail(VertexConsumer consumer, Matrix4f matrix, ClientShells.Shell shell, double t,
                                  Vec3 cam, float scale, float[] baseColor, float baseAlpha) {
        // At most `TRAIL_TICKS` segments, and no more than whole ticks flown. For example, t=10.4
        // gives 10, t=30 gives 24, and t=0.5 gives 0, so nothing is drawn.
        final int samples = (int) Math.min((double) TRAIL_TICKS, Math.floor(t));
        if (samples < 1) {
            return;
        }
        // The first joint sits at the shell's current position with the untapered radius.
        Vec3 prevFar = drawSpace(shell.positionAt(t), cam);
        float prevRadius = TRAIL_RADIUS * scale * (float) shrinkAt(shell.positionAt(t), cam);
        for (int i = 1; i <= samples; i++) {
            final Vec3 far = shell.positionAt(t - i);
            // Shrink per endpoint so consecutive segments share their joints.
            final double shrinkFar = shrinkAt(far, cam);
            final Vec3 drawFar = far.subtract(cam).scale(shrinkFar);
            // Age along the trail: thinner and more transparent the further back.
            final float age = i / (float) (TRAIL_TICKS + 1);
            // Radius tapers from 0.974 of full at i=1 to 0.376 at i=24. Both are then multiplied
            // by the far endpoint's own shrink.
            final float radiusFar = TRAIL_RADIUS * scale * (0.35F + 0.65F * (1.0F - age)) * (float) shrinkFar;
            // Quadratic fade. With base alpha 0.55, i=1 gives about 0.507 and i=24 about 0.0009.
            final float alpha = baseAlpha * (1.0F - age) * (1.0F - age);
            // Each segment starts exactly where the previous one ended.
            cone(consumer, matrix, prevFar, drawFar, prevRadius, radiusFar,
                    baseColor, alpha,
                    i / (float) TRAIL_TICKS);
            // Carrying the far end forward makes it the near end of the next segment.
            prevFar = drawFar;
            prevRadius = radiusFar;
        }
    }

    /**
     * A short-lived expanding flash at a launch or blast point, billboarded to the camera.
     * It grows and fades over 18 ticks; boss flashes are the largest.
     */
    private static void drawFlash(VertexConsumer consumer, RenderLevelStageEvent event, ClientShells.Flash f,
                                  double t, Vec3 cam) {
        // Progress runs over 18 ticks and is clamped, so negative ages draw the start frame and
        // ages past 18 stay at the end.
        final float p = (float) Mth.clamp(t / 18.0D, 0.0D, 1.0D);
        final boolean boss = f.kind() == 3;
        final boolean spore = f.shellKind() == 1;
        final float[] color = boss ? FLASH_BOSS : spore ? FLASH_SPORE : FLASH_GROUND;
        // Grow while fading out.
        final float size = boss ? Mth.lerp(p, 10.0F, 34.0F) : Mth.lerp(p, 2.5F, spore ? 14.0F : 8.0F);
        final float alpha = (1.0F - p) * (1.0F - p) * 0.95F;
        // Alpha drops to 0.01 near p ≈ 0.897 (about tick 16.2), so the final couple of ticks and
        // every later frame draw nothing.
        if (alpha <= 0.01F) {
            return;
        }

        final Vec3 pos = f.pos();
        final double shrink = shrinkAt(pos, cam);
        final Vec3 drawPos = pos.subtract(cam).scale(shrink);
        // Half-extent of the quad, so the drawn square is 2 × size × shrink wide.
        final float z = (float) (size * shrink);
        final PoseStack pose = event.getPoseStack();
        pose.pushPose();
        pose.translate(drawPos.x, drawPos.y, drawPos.z);
        // Applying the camera rotation turns the quad in the XY plane to face the viewer.
        pose.mulPose(event.getCamera().rotation());
        final Matrix4f m = pose.last().pose();
        // Corners go counter-clockwise from bottom-left, and v is flipped so the texture's top
        // sits at +Y.
        vertex(consumer, m, -z, -z, 0.0D, color, alpha, 0.0F, 1.0F);
        vertex(consumer, m, z, -z, 0.0D, color, alpha, 1.0F, 1.0F);
        vertex(consumer, m, z, z, 0.0D, color, alpha, 1.0F, 0.0F);
        vertex(consumer, m, -z, z, 0.0D, color, alpha, 0.0F, 0.0F);
        pose.popPose();
    }

    /** The distance shrink at a render point. */
    private static double shrinkAt(Vec3 point, Vec3 cam) {
        // The same shrink function as the shell bodies, so trails and flashes line up with them.
        return SiegeBossRenderer.impostorShrink(point.distanceTo(cam));
    }

    /** A camera-relative render point, shrunk by its distance. */
    private static Vec3 drawSpace(Vec3 point, Vec3 cam) {
        return point.subtract(cam).scale(shrinkAt(point, cam));
    }

    /** Trail tube unit ring, shared by every segment. */
    private static final double[] TRAIL_COS = new double[TRAIL_SIDES + 1];
    private static final double[] TRAIL_SIN = new double[TRAIL_SIDES + 1];

    static {
        // Steps are 45 degrees for 8 sides. Entry 8 repeats angle 0 (2π), so `cone` can read index
        // i+1 for the last side and close the ring.
        for (int i = 0; i <= TRAIL_SIDES; i++) {
            double a = 2.0D * Math.PI * i / TRAIL_SIDES;
            TRAIL_COS[i] = Math.cos(a);
            TRAIL_SIN[i] = Math.sin(a);
        }
    }

    /**
     * A tapered tube between two camera-relative points. The ring axes are built from the
     * segment direction, using a fixed reference vector.
     */
    private static void cone(VertexConsumer consumer, Matrix4f matrix, Vec3 prev, Vec3 far,
                             float radiusPrev, float radiusFar,
                             float[] color, float alpha, float v) {
        final Vec3 axis = far.subtract(prev);
        final double length = axis.length();
        // Skips near-zero segments, such as a stationary shell, where normalising the direction
        // would divide by almost zero.
        if (length < 1.0e-5D) {
            return;
        }
        final Vec3 dir = axis.scale(1.0D / length);
        // When the segment is close to vertical, the X axis is used as the reference so the cross
        // product stays well away from zero length.
        final Vec3 ref = Math.abs(dir.y) > 0.9D ? new Vec3(1.0D, 0.0D, 0.0D) : new Vec3(0.0D, 1.0D, 0.0D);
        final Vec3 u = dir.cross(ref).normalize();
        // `u` and `w` are unit vectors perpendicular to the segment and to each other, and span
        // the ring's plane.
        final Vec3 w = dir.cross(u).normalize();
        // V advances by one trail tick per segment.
        final float v0 = v;
        // Each segment covers one twenty-fourth of the texture's V range. For the segment passed
        // i/24, that span is i/24 to (i+1)/24.
        final float v1 = v + (1.0F / 24.0F);
        final double ux = u.x, uy = u.y, uz = u.z;
        final double wx = w.x, wy = w.y, wz = w.z;
        for (int i = 0; i < TRAIL_SIDES; i++) {
            final double c1 = TRAIL_COS[i];
            final double s1 = TRAIL_SIN[i];
            final double c2 = TRAIL_COS[i + 1];
            final double s2 = TRAIL_SIN[i + 1];
            // Unit ring directions at this side's two angles, expressed in the `u`/`w` plane.
            final double d1x = ux * c1 + wx * s1, d1y = uy * c1 + wy * s1, d1z = uz * c1 + wz * s1;
            final double d2x = ux * c2 + wx * s2, d2y = uy * c2 + wy * s2, d2z = uz * c2 + wz * s2;
            final float u0 = i / (float) TRAIL_SIDES;
            final float u1 = (i + 1) / (float) TRAIL_SIDES;
            // One quad per side: two near-ring corners at the near radius, then two far-ring
            // corners at the far radius, producing the taper.
            vertex(consumer, matrix, prev.x + d1x * radiusPrev, prev.y + d1y * radiusPrev, prev.z + d1z * radiusPrev, color, alpha, u0, v0);
            vertex(consumer, matrix, prev.x + d2x * radiusPrev, prev.y + d2y * radiusPrev, prev.z + d2z * radiusPrev, color, alpha, u1, v0);
            vertex(consumer, matrix, far.x + d2x * radiusFar, far.y + d2y * radiusFar, far.z + d2z * radiusFar, color, alpha, u1, v1);
            vertex(consumer, matrix, far.x + d1x * radiusFar, far.y + d1y * radiusFar, far.z + d1z * radiusFar, color, alpha, u0, v1);
        }
    }

    /**
     * Every trail and flash vertex is full-bright with no overlay and a fixed up normal, so world
     * light and shading never dim them.
     */
    private static void vertex(VertexConsumer consumer, Matrix4f matrix,
                               double x, double y, double z,
                               float[] color, float alpha,
                               float u, float v) {
        consumer.addVertex(matrix, (float) x, (float) y, (float) z)
                .setColor(color[0], color[1], color[2], alpha)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(LightTexture.FULL_BRIGHT)
                .setNormal(0.0F, 1.0F, 0.0F);
    }
}
