package com.veltera.overgrownvegetation.client.infect;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.veltera.overgrownvegetation.client.PlantDeathSwell;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class InfectRender {

    /** Render type -> texture it paints with, recorded by {@link #remember} while an
     *  infected entity renders. */
    static final Map<RenderType, ResourceLocation> TYPE_TEXTURE = new IdentityHashMap<>();

    /** Entity ids whose body texture has no learned geometry yet; their next capturable
     *  frame is recorded. */
    private static final IntSet PENDING = new IntOpenHashSet();
    /** Body textures the capture frame's swap saw without learned geometry. */
    private static final Set<ResourceLocation> REQUESTED = new HashSet<>();
    /** The infection state of the entity rendering now (null: not infected). */
    @Nullable private static GenericInfectionClient.State current;
    private static int currentId;
    /** Non-null only on a frame that captures geometry. */
    @Nullable private static QuadTap tap;
    /** Buffer wrapper collecting anchor positions for part drawing; null when not in use. */
    @Nullable private static InfectParts.AnchorTap anchorTap;
    /** The unwrapped buffers of the entity rendering now. */
    @Nullable private static MultiBufferSource plainBuffers;
    /** The first non-skin texture swapped for the entity rendering now; null if none. */
    @Nullable private static ResourceLocation bodyTexture;
    /** Range in blocks within which part anchors are drawn. */
    private static final double PART_RANGE = 32.0;
    /** Infection progress of the entity rendering now. */
    private static float currentProgress = 1f;

    /** Whether the pose stack was pushed for shaking or a corpse's swell. */
    private static boolean shaking;

    /** Share of a tint's distance from white kept by {@link #softenTint} from half
     *  progress on. */
    private static final float TINT_KEEP = 0.3f;
    /** Nesting depth of tinted parts; only the outermost one is softened. */
    private static int partDepth;

    /** Entity types whose anchors are drawn from per-part poses. */
    private static final Set<EntityType<?>> PART_MODE = new HashSet<>();
    /** Last seen pose per model part, stamped with the render it came from. */
    private static final Map<ModelPart, PoseSlot> SLOTS = new IdentityHashMap<>();
    private static boolean watching;
    private static int renderStamp;
    /** Entity types that rendered infected without any texture passing through
     *  {@link #swap}; their render types are remade with the parsed texture. */
    private static final Set<EntityType<?>> PREBUILT_TYPES = new HashSet<>();
    /** Per type: the factory and texture to remake it with, or empty when unknown. */
    private static final Map<RenderType, Optional<Remake>> REMAKES = new IdentityHashMap<>();

    private record Remake(Function<ResourceLocation, RenderType> factory, ResourceLocation texture) {}

    /** Parses the type name and texture out of the render type's string form. */
    private static Optional<Remake> remakeOf(RenderType type) {
        var sig = type.toString();
        Matcher name = TYPE_NAME.matcher(sig);
        Matcher tex = TYPE_TEXTURE_TEXT.matcher(sig);
        // The name and the texture must both parse; otherwise the type is never remade.
        if (!name.find() || !tex.find()) return Optional.empty();
        Function<ResourceLocation, RenderType> factory = switch (name.group(1)) {
            case "entity_solid"                    -> RenderType::m_110446_;
            case "entity_cutout"                   -> RenderType::m_110452_;
            case "entity_cutout_no_cull"           -> RenderType::m_110458_;
            case "entity_cutout_no_cull_z_offset"  -> RenderType::m_110464_;
            case "entity_translucent_cull"         -> RenderType::m_110470_;
            case "entity_translucent"              -> RenderType::m_110473_;
            case "entity_smooth_cutout"            -> RenderType::m_110476_;
            case "entity_decal"                    -> RenderType::m_110479_;
            case "entity_no_outline"               -> RenderType::m_110482_;
            default -> null;
        };
        // An id that does not parse gives null here, and that also yields an empty result.
        var texture = ResourceLocation.m_135820_(tex.group(1));
        return (factory == null || texture == null) ? Optional.empty()
                : Optional.of(new Remake(factory, texture));
    }

    /** While an infected entity renders, hands out the render type remade from the
     *  parsed name and texture, so the texture swap applies to it. */
    private static final class Remap implements MultiBufferSource {
        private final MultiBufferSource inner;
        Remap(MultiBufferSource inner) { this.inner = inner; }
        @Override public VertexConsumer m_6299_(RenderType t) {
            if (current != null) {
                // Empty results are cached too, so each type's string is parsed at most once.
                var r = REMAKES.computeIfAbsent(t, InfectRender::remakeOf);
                if (r.isPresent()) {
                    return inner.m_6299_(r.get().factory().apply(r.get().texture()));
                }
            }
            return inner.m_6299_(t);
        }
    }

    private InfectRender() {
    }

    /**
     * Sets up this frame's state for the entity about to render and returns the buffers
     * it should draw with.
     */
    public static MultiBufferSource begin(Entity e, double dx, double dy, double dz, float pt,
            PoseStack poses, MultiBufferSource plain) {
        // These fields are reset before the infection check. State from a previous entity then
        // cannot leak, even into an uninfected one.
        current = GenericInfectionClient.of(e);
        tap = null;
        anchorTap = null;
        shaking = false;
        watching = false;
        partDepth = 0;
        // A corpse that bursts swells toward its burst, infected or not; the one push serves the
        // shake below too, and end pops it.
        if (e instanceof LivingEntity living && PlantDeathSwell.applies(living)) {
            poses.m_85836_();
            shaking = true;
            PlantDeathSwell.apply(poses, living, pt);
        }
        if (current == null) return plain;

        currentProgress = current.progress(e.m_9236_().m_46467_(), pt);
        // During growth the mob shakes; the entity id offsets the phase so neighbours
        // do not shake in sync.
        if (currentProgress < 1f) {
            // Shake width scales with the entity's width clamped to 0.4..2. At progress 0.25 the
            // amplitude is 0.008 + 0.03 * 0.5 = 0.023, so a 0.6-wide mob shakes about 0.0138
            // blocks.
            float width = shakeAmp(currentProgress) * Math.max(0.4f, Math.min(2f, e.m_20205_()));
            if (width > 0f) {
                // Game time is taken modulo 1000 so the float phase stays small and precise. Each
                // id adds 0.37 to the phase.
                float w = e.m_9236_().m_46467_() % 1000L + pt + e.m_19879_() * 0.37f;
                if (!shaking) poses.m_85836_();
                // Each axis uses a different frequency so the path does not repeat as a simple
                // line. Vertical motion is cut to 0.35 of the width.
                poses.m_85837_(width * Math.sin(w * 2.9f), width * 0.35f * Math.sin(w * 4.3f), width * Math.cos(w * 3.7f));
                shaking = true;
            }
        }
        plainBuffers = plain;
        bodyTexture = null;
        currentId = e.m_19879_();
        // An id enters PENDING in swap on one frame and is captured on a later frame. Capture
        // happens only once per request.
        if (PENDING.contains(currentId) && canCapture(e, dx, dy, dz)) {
            // Record this frame's geometry once.
            PENDING.remove(currentId);
            // Only textures seen during this capture frame reach learn.
            REQUESTED.clear();
            tap = new QuadTap(plain, (float) dx, (float) dy, (float) dz);
            // A capture frame neither draws anchors nor records part poses.
            return prebuilt(e, tap);
        }
        // Part anchors only within 32 blocks.
        if (InfectParts.enabled && dx * dx + dy * dy + dz * dz <= 1024.0) {
            if (PART_MODE.contains(e.m_6095_())) {
                watching = true;
                // The stamp moves on with each watched render. This lets slots whose stamp differs
                // be told apart from poses of this render.
                renderStamp++;
                return prebuilt(e, plain);
            }
            anchorTap = new InfectParts.AnchorTap(plain);
            return prebuilt(e, anchorTap);
        }
        return prebuilt(e, plain);
    }

    /** Prebuilt types render under a {@link Remap}. */
    private static MultiBufferSource prebuilt(Entity e, MultiBufferSource out) {
        return PREBUILT_TYPES.contains(e.m_6095_()) ? new Remap(out) : out;
    }

    /** Only visible entities off the camera origin are captured, and living ones only
     *  while not dying. */
    private static boolean canCapture(Entity e, double dx, double dy, double dz) {
        // A frame drawn at zero offset is never captured. Living entities are excluded while
        // f_20919_ is above zero.
        return !e.m_20145_() && (dx != 0 || dy != 0 || dz != 0)
                && !(e instanceof LivingEntity le && le.f_20919_ > 0);
    }

    /** Amplitude in blocks: faint from 0.008 early, 0.06 just past half, then decaying
     *  to stillness. */
    private static float shakeAmp(float p) {
        final float peak = 0.5f;
        // Below half progress the amplitude rises from 0.008 to just under 0.038. At exactly 0.5
        // it jumps to 0.06.
        if (p < peak) return 0.008f + 0.03f * (p / peak);
        if (p < peak + 0.1f) return 0.06f;
        // The decay runs over 0.25 of progress: 0.06 at p = 0.6, 0.03 at p = 0.725 and 0 from p =
        // 0.85 on.
        return Math.max(0f, 0.06f * (1f - (p - peak - 0.1f) / 0.25f));
    }

    /** Release per-entity state, learn captured geometry and draw anchors. */
    public static void end(Entity e, PoseStack poses, int light) {
        if (shaking) {
            shaking = false;
            // This pops only the push made for shaking in begin, keeping the pose stack balanced.
            poses.m_85849_();
        }
        // All per-entity state is cleared before the calls below. Any swap, remember, part pose or
        // tint that happens while learning or drawing parts then sees no infected entity.
        var t = tap;
        tap = null;
        var a = anchorTap;
        anchorTap = null;
        var plain = plainBuffers;
        plainBuffers = null;
        var had = current;
        current = null;
        boolean wasWatching = watching;
        watching = false;
        // If an infected entity rendered without any texture passing through swap, its type is
        // marked prebuilt. From then on its render types are remade under Remap. Invisible
        // entities are skipped because they may draw nothing.
        if (had != null && bodyTexture == null && !e.m_20145_()) {
            PREBUILT_TYPES.add(e.m_6095_());
        }
        if (had != null && t != null) {
            InfectSkins.learn(e, t, REQUESTED, bodyTexture);
            REQUESTED.clear();
        }
        if (had != null && a != null && plain != null) {
            // This uses the progress computed in this entity's begin, which end does not reset.
            InfectParts.draw(a, plain, light, currentProgress);
        }
        if (had != null && wasWatching && plain != null && bodyTexture != null) {
            var cast = InfectSkins.anchorsFor(bodyTexture);
            if (cast != null) {
                InfectParts.drawPosed(cast, SLOTS, renderStamp, plain, light, currentProgress);
            }
        }
    }

    /**
     * Returns the (possibly blended) skin for the body texture. A texture is only
     * redirected once its geometry has been learned; anything else passes through.
     */
    public static ResourceLocation swap(ResourceLocation body) {
        var state = current;
        // Textures that are already skins pass through, so a swapped texture is never swapped
        // again.
        if (state == null || InfectSkins.isSkin(body)) return body;
        // The first non-skin texture of this render is taken as the body texture.
        if (bodyTexture == null) bodyTexture = body;
        if (!InfectSkins.known(body)) {
            PENDING.add(currentId);
            // Unknown textures are collected only on a capture frame.
            if (tap != null) REQUESTED.add(body);
            return body; // vanilla until the geometry is learned
        }
        return InfectSkins.skinFor(body, state, currentProgress);
    }

    /** Remember which texture this render type paints with. */
    public static void remember(RenderType type, ResourceLocation texture) {
        if (current != null) {
            TYPE_TEXTURE.put(type, texture);
        }
    }

    private static final Pattern TYPE_NAME =
            Pattern.compile("^RenderType\\[([a-z_]+):");
    private static final Pattern TYPE_TEXTURE_TEXT =
            Pattern.compile("texture\\[Optional\\[([a-z0-9_.-]+:[a-z0-9_./-]+)\\]");

    public static void reset() {
        // This drops every learned and cached mapping, so geometry is captured again on demand.
        TYPE_TEXTURE.clear();
        REMAKES.clear();
        PART_MODE.clear();
        SLOTS.clear();
        PartModels.clear();
        PENDING.clear();
        REQUESTED.clear();
        InfectSkins.clear();
    }

    // --- geometry capture ---------------------------

    /** One recorded quad: corners relative to the camera offset, UVs and the normal's y;
     *  for quads recorded beneath a part model also the part and its corners and normal
     *  in part-local space, null otherwise. */
    record Quad(float[] pos, float[] uv, float ny,
            @Nullable ModelPart part, @Nullable float[] local) {}

    /** A part's last pose and the render stamp it was seen at. */
    static final class PoseSlot {
        final Matrix4f m = new Matrix4f();
        int stamp = -1;
    }

    /** Buffer source that records the quads of textured render types while passing them on. */
    static final class QuadTap implements MultiBufferSource {
        private final MultiBufferSource inner;
        // Corners are recorded relative to this offset.
        private final float ox, oy, oz;
        final Map<RenderType, List<Quad>> quads = new IdentityHashMap<>();
        /** The part model currently being rendered. */
        @Nullable ModelPart part;
        /** Inverse of the current part's pose. */
        @Nullable Matrix4f inverse;

        QuadTap(MultiBufferSource inner, float ox, float oy, float oz) {
            this.inner = inner;
            this.ox = ox;
            this.oy = oy;
            this.oz = oz;
        }

        @Override
        public VertexConsumer m_6299_(RenderType t) {
            var vc = inner.m_6299_(t);
            // Only types recorded by remember while an infected entity rendered are captured. All
            // others pass straight through.
            if (!InfectRender.TYPE_TEXTURE.containsKey(t)) return vc; // untextured types are not recorded
            return new Recorder(this, vc, quads.computeIfAbsent(t, k -> new ArrayList<>()), ox, oy, oz);
        }
    }

    private static final class Recorder implements VertexConsumer {
        private final VertexConsumer out;
        private final List<Quad> list;
        private final float ox, oy, oz;
        private int n;
        private float[] pos = new float[12], uv = new float[8];
        private float nx, ny, nz;
        private final QuadTap owner;

        Recorder(QuadTap owner, VertexConsumer out, List<Quad> list, float ox, float oy, float oz) {
            this.owner = owner;
            this.out = out;
            this.list = list;
            this.ox = ox;
            this.oy = oy;
            this.oz = oz;
        }

        private void begin(float x, float y, float z) {
            // If a fifth vertex starts before a normal arrived, the previous four are sealed
            // first.
            if (n == 4) flush(); // seal a quad whose normal never came
            int i = n * 3;
            pos[i] = x - ox;
            pos[i + 1] = y - oy;
            pos[i + 2] = z - oz;
            n++;
        }

        private void recordUv(float u, float v) {
            // A UV sent before any vertex has no slot and is dropped.
            if (n >= 1) {
                uv[(n - 1) * 2] = u;
                uv[(n - 1) * 2 + 1] = v;
            }
        }

        /** Stores a complete quad, with part-local corners when under a part model. */
        private void flush() {
            if (n == 4) {
                float[] local = null;
                var inv = owner.inverse;
                if (owner.part != null && inv != null) {
                    // Indices 0..11 hold the four corners and 12..14 hold the normal.
                    local = new float[15]; // 4 corners + the normal in part-local coordinates
                    var vec = new Vector3f();
                    for (int i = 0; i < 4; i++) {
                        // The offset is added back so the inverse pose is applied to the position
                        // as it was drawn.
                        inv.transformPosition(pos[i * 3] + ox, pos[i * 3 + 1] + oy, pos[i * 3 + 2] + oz, vec);
                        local[i * 3] = vec.x;
                        local[i * 3 + 1] = vec.y;
                        local[i * 3 + 2] = vec.z;
                    }
                    inv.transformDirection(nx, ny, nz, vec);
                    // A zero-length normal is left unnormalized, which avoids a division by zero.
                    if (vec.lengthSquared() > 1e-12f) vec.normalize();
                    local[12] = vec.x;
                    local[13] = vec.y;
                    local[14] = vec.z;
                }
                // The quad keeps these arrays and the world-space normal y, so fresh arrays must
                // follow.
                list.add(new Quad(pos, uv, ny, local == null ? null : owner.part, local));
                pos = new float[12];
                uv = new float[8];
            }
            n = 0;
        }

        @Override public VertexConsumer m_5483_(double x, double y, double z) { begin((float) x, (float) y, (float) z); out.m_5483_(x, y, z); return this; }
        @Override public VertexConsumer m_6122_(int r, int g, int b, int a) { out.m_6122_(r, g, b, a); return this; }
        @Override public VertexConsumer m_7421_(float u, float v) { recordUv(u, v); out.m_7421_(u, v); return this; }
        @Override public VertexConsumer m_7122_(int u, int v) { out.m_7122_(u, v); return this; }
        @Override public VertexConsumer m_7120_(int u, int v) { out.m_7120_(u, v); return this; }

        @Override public VertexConsumer m_5601_(float x, float y, float z) {
            nx = x;
            ny = y;
            nz = z;
            out.m_5601_(x, y, z);
            // Four vertices arrive before their normals, so the fourth normal completes the quad.
            if (n == 4) flush(); // the normal closes the quad's last vertex
            return this;
        }

        @Override public void m_5752_() { out.m_5752_(); }
        @Override public void m_7404_(int u, int v, int w, int h) { out.m_7404_(u, v, w, h); }
        @Override public void m_141991_() { out.m_141991_(); }

        @Override public void m_5954_(float x, float y, float z, float r, float g, float b,
                float a, float u, float v, int oc, int lc, float nx, float ny, float nz) {
            begin(x, y, z);
            recordUv(u, v);
            this.nx = nx;
            this.ny = ny;
            this.nz = nz;
            out.m_5954_(x, y, z, r, g, b, a, u, v, oc, lc, nx, ny, nz);
            if (n == 4) flush();
        }
    }

    /**
     * Called as a model part is posed: on a capture frame the tap gets the part and its
     * inverse pose; in watching mode the pose is stored in the part's slot.
     */
    public static void onPartPose(ModelPart p, PoseStack poses) {
        if (current == null) return;
        var t = tap;
        if (t != null) {
            t.part = p;
            // The pose is copied first because JOML's invert changes the matrix in place.
            t.inverse = new Matrix4f(poses.m_85850_().m_252922_()).invert();
            return;
        }
        if (!watching) return;
        var slot = SLOTS.get(p);
        if (slot == null) {
            slot = new PoseSlot();
            SLOTS.put(p, slot);
        }
        // The slot's matrix is reused and overwritten by a copy of the current pose.
        slot.m.set(poses.m_85850_().m_252922_());
        slot.stamp = renderStamp;
    }

    /** Returns the tint to draw this part with: once infection is under way, a
     *  non-white tint on the outermost part is moved toward white. */
    public static int softenTint(int argb) {
        if (current == null) return argb;
        // Nested parts keep their tint; only the outermost one is softened.
        if (partDepth++ > 0) return argb;
        // The alpha byte is ignored here, so white at any alpha is left alone. Nothing is softened
        // below 20% progress.
        if ((argb | 0xFF000000) == 0xFFFFFFFF || currentProgress < 0.2f) return argb;
        // Between 20% and 50% progress, 0.65 of the distance from white is kept. From 50% on,
        // TINT_KEEP applies.
        float keep = currentProgress < 0.5f ? 0.65f : TINT_KEEP;
        // Alpha is kept and each channel moves toward 255. With keep 0.3, red 0x80 becomes 255 -
        // (int)(127 * 0.3) = 217.
        return (argb & 0xFF000000)
                | (255 - (int) ((255 - ((argb >> 16) & 0xFF)) * keep)) << 16
                | (255 - (int) ((255 - ((argb >> 8) & 0xFF)) * keep)) << 8
                | (255 - (int) ((255 - (argb & 0xFF)) * keep));
    }

    /** Balances {@link #softenTint}'s increments; called right after the part draws. */
    public static void onPartDone() {
        // The guard keeps the depth from going below zero when calls are unbalanced.
        if (current != null && partDepth > 0) {
            partDepth--;
        }
    }

    /** Turns drawing anchors from per-part poses on or off for a type. */
    static void setPartMode(EntityType<?> type, boolean on) {
        // This only affects entities whose begin comes after the change.
        if (on) PART_MODE.add(type); else PART_MODE.remove(type);
    }
}
