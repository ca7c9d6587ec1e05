package com.veltera.overgrownvegetation.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.veltera.overgrownvegetation.organ.OrganBlocks;
import com.veltera.overgrownvegetation.organ.OrganEntities;
import com.veltera.overgrownvegetation.organ.OrganTentacle;
import com.veltera.overgrownvegetation.organ.OrganTissueBlock;
import com.veltera.overgrownvegetation.port.registries.DeferredBlock;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Quaternionf;

/**
 * Builds the tentacle out of placed-block models. The rig's 3D polyline
 * ({@link OrganTentacle#point}) is reused directly: at each point we emit one
 * block oriented along the local segment direction, scaled so its long axis
 * follows the spacing and its thickness tapers with depth.
 *
 * Baked models are axis-aligned-unit, so each block is oriented to the segment
 * direction via direction→quaternion and scaled (x,z = thickness, y = run).
 */
public class OrganTentacleRenderer extends EntityRenderer<OrganTentacle> {

    /** Which tissue the body is built from, for A/B/C comparison:
     *   0 = rib body with shell base and pith tip
     *   1 = lobed (nested lobule masses along the spine)
     *   2 = ribbed (helical filament bundle)
     *   3 = full organ body (shell, rib body, stalk, pith tip) */
    private static final int DEFAULT_STYLE = 3;
    /**
     * Read once when the class loads. Dev-file polling and the posture override only run when the
     * JVM property is exactly "true".
     */
    private static final boolean DEV = "true".equals(System.getProperty("ov.devbridge"));
    private static int devStyle = DEFAULT_STYLE;
    private static long devReadAt;

    public OrganTentacleRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    /** @return the style to render; in dev mode re-reads devbridge/tentacle_style.txt. */
    private static int style(OrganTentacle tentacle) {
        if (!DEV) return DEFAULT_STYLE;
        long now = System.currentTimeMillis();
        // Runs for every entity on every frame, so the dev files are re-read at most every 1.5 s.
        // Between reads, the cached devStyle and devUnfurl are reused.
        if (now - devReadAt > 1500) {
            devReadAt = now;
            try {
                Path file = Path.of("devbridge", "tentacle_style.txt");
                String text = Files.exists(file) ? Files.readString(file).trim() : "";
                // "mix" becomes -1 (a per-entity style). A missing or empty file falls back to
                // DEFAULT_STYLE, and so does an unparsable number, through the catch.
                devStyle = text.equals("mix") ? -1 : (text.isEmpty() ? DEFAULT_STYLE : Integer.parseInt(text));
            } catch (Exception ignored) { devStyle = DEFAULT_STYLE; }
            // Unfurl override: -1 = system, 0..1 = forced posture, -2 = auto-loop slow breathing.
            try {
                Path file = Path.of("devbridge", "tentacle_unfurl.txt");
                String text = Files.exists(file) ? Files.readString(file).trim() : "";
                // Missing or empty means -1 (system posture) and "loop" means -2. Anything else
                // must parse as a float, or the catch resets it to -1.
                devUnfurl = text.isEmpty() ? -1f : (text.equals("loop") ? -2f : Float.parseFloat(text));
            } catch (Exception ignored) { devUnfurl = -1f; }
        }
        // Mix: a stable per-entity style when style == -1.
        return devStyle < 0 ? Math.floorMod(tentacle.m_19879_(), 4) : devStyle;
    }

    /** @return a body-material state (the given tissue, withered if limp). */
    private static BlockState state(DeferredBlock<Block> block, boolean limp) {
        // WITHERED follows limp, so a limp tentacle renders every tissue withered.
        return block.get().m_49966_().m_61124_(OrganTissueBlock.WITHERED, limp);
    }

    @Override
    public void m_7392_(OrganTentacle tentacle, float yaw, float partialTicks, PoseStack pose, MultiBufferSource buffers, int packedLight) {
        BlockRenderDispatcher dispatcher = Minecraft.m_91087_().m_91289_();
        boolean limp = tentacle.limp();
        int style = style(tentacle);
        float time = tentacle.swayTime() + partialTicks;
        int segments = tentacle.segments();

        // segments + 1 points, from the root (index 0) to the tip (index segments).
        Vec3[] points = new Vec3[segments + 1];
        for (int i = 0; i <= segments; i++) points[i] = tentacle.point(i, time);
        // The curl only applies to the full-body style while not limp. It rewrites points in place
        // before any direction is taken, so the blocks follow the coil.
        if (style == 3 && !limp) coil(points, segments, unfurl(tentacle, partialTicks));

        // Every tissue this style uses.
        BlockState rib = state(style == 2 ? OrganBlocks.TANGLED_ROOT : com.veltera.overgrownvegetation.organ.OrganBlocks.ORGAN_RIB, limp);
        BlockState shell = state(com.veltera.overgrownvegetation.organ.OrganBlocks.ORGAN_SHELL, limp);
        BlockState pith = state(com.veltera.overgrownvegetation.organ.OrganBlocks.ORGAN_PITH, limp);
        BlockState stalk = state(com.veltera.overgrownvegetation.organ.OrganBlocks.ORGAN_STALK, limp);

        BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();
        // Grows 0.07 per unit of length from 1.0, capped at 2.2. For example, length 10 gives 1.7;
        // any length past about 17.2 gives 2.2.
        double rootRadius = Math.min(2.2, 1.0 + tentacle.length() * 0.07);
        for (int i = 0; i <= segments; i++) {
            Vec3 current = points[i];
            // Indices are clamped at both ends, so the root and the tip use a one-sided difference
            // instead of a centred one.
            Vec3 previous = points[Math.max(0, i - 1)];
            // Span across the neighbouring points gives the local direction.
            Vec3 span = points[Math.min(segments, i + 1)].m_82546_(previous);
            double spanLength = span.m_82553_();
            // Coincident neighbours give no direction, so the point is skipped rather than
            // dividing by zero.
            if (spanLength < 1.0E-5) continue;
            Vec3 parent = span.m_82490_(1.0 / spanLength);

            // 0 at the root, 1 at the tip. The max(1, …) keeps a zero-segment rig from dividing by
            // zero.
            double depth = i / (double) Math.max(1, segments);
            // Main column taper (used directly by the ribbed strands).
            float thickness = (float) (rootRadius * (1.0 - 0.6 * Math.pow(depth, 0.9)));
            // Elongated organ cells: run ~1.5x the point spacing so the body reads
            // as continuous tissue from inside, not as strung-out beads.
            float run = (float) (spanLength * 0.5 * 1.5);
            // World position of this point, because light is sampled where the block actually sits
            // and not at the entity origin.
            probe.m_122169_(tentacle.m_20185_() + current.f_82479_, tentacle.m_20186_() + current.f_82480_, tentacle.m_20189_() + current.f_82481_);
            // The root never renders darker than the entity's own light. Other points use only the
            // sampled light.
            int segLight = Math.max(LevelRenderer.m_109541_(tentacle.m_9236_(), probe), i == 0 ? packedLight : 0);

            // The helper axis is switched when the spine is nearly vertical, so the cross product
            // never collapses. sideAxis and sideAxis2 span the plane perpendicular to the spine.
            Vec3 sideAxis = parent.m_82537_(Math.abs(parent.f_82480_) > 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0)).m_82541_();
            Vec3 sideAxis2 = parent.m_82537_(sideAxis);

            if (style == 2) {
                // Ribbed: a helical bundle of 3 slim filaments around a thin core,
                // fused by the per-segment runs; the bundle flares open near the tip.
                double orbit = (thickness * 0.34) + Math.max(0, depth - 0.8) * 4.0;
                for (int s = 0; s < 3; s++) {
                    // Strands sit 120° apart and the whole bundle turns 0.42 rad per node, which
                    // makes the helix.
                    double spin = i * 0.42 + s * (2.0943951023931953); // 2π/3
                    Vec3 strand = current.m_82549_(sideAxis.m_82490_(Math.cos(spin) * orbit)).m_82549_(sideAxis2.m_82490_(Math.sin(spin) * orbit));
                    // Floored at 0.16 so the filaments stay visible where the taper is thin.
                    box(dispatcher, pose, buffers, rib, strand, parent, Math.max(0.16f, thickness * 0.52f), run, segLight);
                }
                // The ribbed style draws no body block, terminus or lobes.
                continue;
            }

            // Body block by depth zone (style 3 uses all four tissues):
            // shell at the skirt, rib body, stalk sheath toward the tip,
            // and a pith terminus.
            float bodyThickness = thickness;
            BlockState body = rib;
            // Every non-ribbed style puts a shell, 1.22× thicker, over the first 7% of depth.
            if (depth < 0.07) {
                body = shell;
                bodyThickness = thickness * 1.22f; // cohesion-shell lamella
            } else if (style == 3 && depth > 0.72) {
                body = stalk;
            } else if ((style == 0 || style == 3) && i >= segments - 2 && style != 3) {
                body = pith;
                bodyThickness = Math.max(thickness * 1.9f, 0.55f);
            }

            box(dispatcher, pose, buffers, body, current, parent, bodyThickness, run, segLight);
            // Full-body only: a small pith terminus marks the tip.
            if (style == 3 && i == segments) {
                // Fixed 0.5 cube, independent of the taper.
                box(dispatcher, pose, buffers, pith, current, parent, 0.5f, 0.5f, segLight);
            }

            if (style == 1) {
                // Lobed: an organ mass hanging off every third node, perpendicular
                // to the spine and twisting around it — nested lobule look.
                if (i % 3 == 1 && depth > 0.1) {
                    double twist = i * 1.3;
                    // Unit vector perpendicular to the spine, rotating 1.3 rad per node.
                    Vec3 out = sideAxis.m_82490_(Math.cos(twist)).m_82549_(sideAxis2.m_82490_(Math.sin(twist)));
                    float lobe = Math.max(0.16f, thickness * 0.34f);
                    // Offset by half the spine thickness plus 0.9 lobe so the mass sits beside the
                    // spine. It is oriented outward and 2.6× longer than it is wide.
                    box(dispatcher, pose, buffers, shell, current.m_82549_(out.m_82490_(thickness * 0.5 + lobe * 0.9)), out, lobe, lobe * 2.6f, segLight);
                }
            }
        }
        super.m_7392_(tentacle, yaw, partialTicks, pose, buffers, packedLight);
    }

    /** Dev override for the posture: -1 = system, 0..1 = forced, -2 = loop. */
    private static float devUnfurl = -1f;

    /** @return the eased 0(coiled)..1(straight) posture, honouring the dev file. */
    private static float unfurl(OrganTentacle tentacle, float partialTicks) {
        if (DEV) {
            // Called only for its side effect of refreshing devUnfurl.
            style(tentacle); // keep devUnfurl fresh on the same timer
            if (devUnfurl >= 0f) return devUnfurl;
            // -2 is tested with a margin, so that only the "loop" value matches and not the -1
            // system value.
            if (devUnfurl < -1.5f) { // "loop": slow 0→1→0 breathing for look-dev
                // 3 s period: posture 0 at the start of the cycle and 1 at 1.5 s.
                double phase = (System.currentTimeMillis() % 3000L) / 3000.0;
                return (float) (0.5 - 0.5 * Math.cos(phase * Math.PI * 2));
            }
        }
        float raw = tentacle.unfurl(partialTicks);
        // Smoothstep 3r² − 2r³ keeps 0, 0.5 and 1 fixed and eases the ends. For example, 0.25
        // becomes 0.15625.
        return raw * raw * (3.0f - 2.0f * raw); // smoothstep the raw posture
    }

    /**
     * The held-tip curl: replace the tail points with a spiral laid out in the
     * plane of the local body direction and the upward side, blending back to
     * the original line as the posture approaches straight.
     */
    private static void coil(Vec3[] points, int segments, float unfurl) {
        // Close enough to straight that the blend would leave the points unchanged.
        if (unfurl >= 0.999f) return;
        // For example, 10 segments start the curl at 7. At least one point is needed before the
        // start and one after it.
        int start = (int) (segments * 0.70); // the tail from 70% of the length curls
        if (start < 1 || start >= segments) return;
        Vec3 chord = points[start].m_82546_(points[start - 1]).m_82541_();
        Vec3 helper = new Vec3(0, 1, 0);
        // Up minus its component along the chord, leaving a vector perpendicular to the chord.
        Vec3 side = helper.m_82546_(chord.m_82490_(helper.m_82526_(chord)));
        // A vertical chord leaves nothing perpendicular from up, so the x axis is used instead.
        if (side.m_82556_() < 1.0E-4) side = new Vec3(1, 0, 0);
        // Negated, so the coil centre lies on the side opposite to up.
        side = side.m_82541_().m_82490_(-1);
        double remaining = points[segments].m_82546_(points[start]).m_82553_();
        // 2.25 turns (~810°) when fully coiled, unwinding as unfurl → 1.
        double sweep = 14.137166941154069 * (1.0 - unfurl);
        // Tiny cores (short tangle sprouts) get a wider floor so they actually ring;
        // bigger ones scale with their reach. The radius widens as it unfurls.
        double reach = Math.max(0.8, remaining / 5.0);
        // The radius widens as the tentacle unfurls. The floor of 0.12 caps it at about 8.3×
        // reach. For example, reach 0.8 gives 0.8 at unfurl 0 and 1.6 at unfurl 0.5.
        double reachRadius = reach / Math.max(0.12, 1.0 - unfurl);
        // At t = 0 the spiral point equals centre − side·r, which is points[start], so the coil
        // joins the body without a gap.
        Vec3 center = points[start].m_82549_(side.m_82490_(reachRadius));
        // Squared, so the posture keeps its curl until late in the unfurl.
        double blend = unfurl * unfurl;
        for (int i = start; i <= segments; i++) {
            // Runs 0..1 across the tail. The guard above ensures segments − start > 0.
            double t = (i - start) / (double) (segments - start);
            double a = t * sweep;
            // Fully coiled, the radius shrinks to 22% at the tip.
            double r = reachRadius * (1.0 - 0.78 * t * (1.0 - unfurl)); // tighten toward the tip
            Vec3 coiled = center.m_82549_(side.m_82490_(-Math.cos(a) * r))
                    .m_82549_(chord.m_82490_(Math.sin(a) * r));
            // Lerp from the spiral toward the original point. At blend 1 the line is unchanged.
            points[i] = coiled.m_165921_(points[i], blend);
        }
    }

    /** One segment's block: model is unit along Y, so x/z = thickness, y = run. */
    private static void box(BlockRenderDispatcher dispatcher, PoseStack pose, MultiBufferSource buffers, BlockState state, Vec3 mid, Vec3 parent, float thickness, float run, int light) {
        // Every push here must be matched by the pop at the end.
        pose.m_85836_();
        pose.m_85837_(mid.f_82479_, mid.f_82480_, mid.f_82481_);
        pose.m_252781_(new Quaternionf().rotationTo(0, 1, 0, (float) parent.f_82479_, (float) parent.f_82480_, (float) parent.f_82481_));
        // Run is floored at half the thickness so short spans don't flatten into discs.
        pose.m_85841_(thickness, Math.max(run, thickness * 0.5f), thickness);
        // Applied to vertices first: it centres the unit model on the origin before scaling,
        // rotation and translation to mid.
        pose.m_252880_(-0.5f, -0.5f, -0.5f);
        dispatcher.m_110912_(state, pose, buffers, light, OverlayTexture.f_118083_);
        pose.m_85849_();
    }

    @Override
    public ResourceLocation m_5478_(OrganTentacle tentacle) {
        return TextureAtlas.f_118259_; // unused — each block renders with its own sprites
    }

    /**
     * Registered on the mod bus, and on the client only.
     */
    @Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Registration {
        private Registration() {
        }

        @SubscribeEvent
        public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
            event.registerEntityRenderer(OrganEntities.TENTACLE.get(), OrganTentacleRenderer::new);
        }
    }
}
