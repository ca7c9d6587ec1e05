/*
 * Draws the client's copy of the server's swarms at the after-entities render stage. For each
 * swarm, the frame interpolates the centre and expands the per-type counts into members numbered
 * from firstIndex. A Member record per swarm id and index holds the layout offset, the snapped
 * ground height and the light. Members outside horizontal render distance, or next to a real mod
 * mob, are skipped. The rest go to HordeImpostors between begin and draw. MEMBERS persists across
 * frames and is purged periodically.
 */
package com.veltera.overgrownvegetation.client.crowd;

import com.veltera.overgrownvegetation.client.horde.ClientVirtualHordes;
import com.veltera.overgrownvegetation.horde.VirtualHordeLayout;
import com.veltera.overgrownvegetation.network.VirtualHordePayload;
import com.veltera.overgrownvegetation.phase.TreeCanopyGroundFinder;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.Collection;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Renders the server's virtual crowds: members at their layout offsets around each swarm, ground-snapped
 * and lit at their feet, drawn as instanced impostors (HordeImpostors) within render distance.
 *
 * A member is hidden when a real mod mob stands within about two blocks of it.
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", value = Dist.CLIENT)
public final class VirtualHordeDraw {

    /** Runtime switch for the virtual crowd draw. */
    public static volatile boolean enabled = true;

    /**
     * The ground scan runs from UP blocks above the swarm's height down to DOWN blocks below it: y
     * 64.3 scans from 70 down to 52.
     */
    private static final int UP = 6;
    private static final int DOWN = 12;

    /**
     * A ground snap is refreshed after 20 + index % 20 ticks, between 20 and 39, so members of one
     * swarm do not all rescan on the same frame. It is refreshed sooner if the member moved more
     * than REFRESH_MOVE, measured as |dx| + |dz|.
     */
    private static final int REFRESH_TICKS = 20;
    private static final int REFRESH_SPREAD = REFRESH_TICKS;
    private static final double REFRESH_MOVE = 4.0;

    /**
     * Per-member cache: at is the tick of the last ground snap, and seen is the last tick a
     * snapshot still listed the member.
     */
    private static final class Member {
        EntityType<?> type;
        double offX, offZ;
        // Ground state from the last snap.
        double x, z, y;
        int light;
        long at;
        long seen;
    }

    /**
     * Keyed by swarm id * 4096 + member index, e.g. swarm 3, index 10 gives 12298; keys stay
     * distinct while indices are below 4096.
     */
    private static final Long2ObjectOpenHashMap<Member> MEMBERS = new Long2ObjectOpenHashMap<>();
    /**
     * Packed 2-block cell keys of the mod's loaded mobs, rebuilt each frame by collectReal.
     */
    private static final LongOpenHashSet REAL = new LongOpenHashSet();
    private static long lastPurge;
    /** Members hidden under real mod mobs last frame. */
    static int lastHidden;

    private VirtualHordeDraw() {
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onRenderStage(RenderLevelStageEvent event) {
        // Runs only at the after-entities stage, so impostors are drawn once per frame, after the
        // real entities.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES || !enabled) {
            return;
        }

        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null || mc.f_91074_ == null) {
            return;
        }

        Collection<ClientVirtualHordes.Entry> snapshot = ClientVirtualHordes.view();
        if (snapshot.isEmpty()) {
            // An empty snapshot drops all cached members at once instead of waiting for the purge.
            if (!MEMBERS.isEmpty()) {
                MEMBERS.clear();
            }
            return;
        }

        float partial = event.getPartialTick();
        Vec3 cam = event.getCamera().m_90583_();
        // The render distance setting times 16, used as a horizontal radius.
        double renderDist = mc.f_91066_.m_193772_() * 16.0;
        double renderDist2 = renderDist * renderDist;
        long now = level.m_46467_();

        // REAL must be rebuilt before the member loop, since realNear reads it.
        collectReal(level, cam, renderDist);
        // begin must come before any add, and draw at the end closes the batch.
        HordeImpostors.begin(cam);
        // One mutable probe is reused for every ground scan in this frame.
        BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();
        int hidden = 0;

        for (ClientVirtualHordes.Entry entry : snapshot) {
            VirtualHordePayload.Swarm swarm = entry.swarm();

            double cx = ClientVirtualHordes.x(entry, partial);
            double cz = ClientVirtualHordes.z(entry, partial);

            // Swarms at or below speed 0.01 use the still pose group and the wide yaw spread.
            boolean moving = swarm.speed() > 0.01f;
            // Heading in degrees from the direction vector: (0, 1) gives 0 and (1, 0) gives -90.
            float yaw = (float) Math.toDegrees(Math.atan2(-swarm.dirX(), swarm.dirZ()));

            long id = swarm.id();
            // index advances on every path through the loop, drawn or not, so keys, layout offsets
            // and pose slots stay tied to each member's place in the swarm.
            int index = swarm.firstIndex();
            for (VirtualHordePayload.Count count : swarm.counts()) {
                for (int k = 0; k < count.n(); k++) {
                    long key = id * 4096L + index;
                    Member member = MEMBERS.get(key);
                    // A changed type at the same key reuses the record, but recomputes the offset
                    // and forces a new ground snap.
                    if (member == null || member.type != count.type()) {
                        if (member == null) {
                            member = new Member();
                            MEMBERS.put(key, member);
                        }
                        double[] offset = VirtualHordeLayout.offset(id, index, count.type());
                        member.type = count.type();
                        member.offX = offset[0];
                        member.offZ = offset[1];
                        member.at = Long.MIN_VALUE;
                    }
                    member.seen = now;

                    double mx = cx + member.offX;
                    double mz = cz + member.offZ;
                    double ddx = mx - cam.f_82479_;
                    double ddz = mz - cam.f_82481_;
                    // Only horizontal distance culls; height is ignored.
                    if (ddx * ddx + ddz * ddz > renderDist2) {
                        // Beyond render distance: not drawn.
                        index++;
                        continue;
                    }
                    // A member.at of Long.MIN_VALUE forces the first snap.
                    if (member.at == Long.MIN_VALUE || now - member.at > REFRESH_TICKS + index % REFRESH_SPREAD
                            || Math.abs(member.x - mx) + Math.abs(member.z - mz) > REFRESH_MOVE) {
                        ground(level, probe, member, mx, swarm.y(), mz, now);
                    }

                    // Hide members standing near a real mod mob.
                    if (!REAL.isEmpty() && ddx * ddx + ddz * ddz < 128.0 * 128.0 && realNear(mx, mz)) {
                        // Reached only within 128 blocks horizontally, and after the ground
                        // refresh, so hidden members still keep their snap current.
                        hidden++;
                        index++;
                        continue;
                    }

                    // Stable per-member yaw jitter seeded from the swarm id and member index.
                    float seed = (swarm.id() * 31L + index * 0x9E3779B97F4A7C15L >>> 20 & 0x3FF) / 1023f * 40f - 20f;
                    // The sum binds before >>>, and >>> before &, so ten bits of the mixed sum
                    // give 0..1023, mapped to -20..20 degrees. Moving members face the swarm
                    // heading within ±20 degrees; still members spread over ±180.
                    float yawJitter = moving ? yaw + seed : seed * 9f;
                    HordeImpostors.add(count.type(), mx, member.y, mz, yawJitter,
                            HordePoses.slot(moving, swarm.id(), index), member.light);
                    index++;
                }
            }
        }
        lastHidden = hidden;

        // Drop members that left the snapshot rather than leak them forever.
        if (now - lastPurge > 200) {
            // With lastPurge starting at 0, purges run at most once per 200 ticks and drop members
            // unseen for more than 100 ticks.
            lastPurge = now;
            MEMBERS.values().removeIf(member -> now - member.seen > 100);
        }

        // The time passed to draw is the level time plus the partial tick.
        HordeImpostors.draw(event.getPoseStack().m_85850_().m_252922_(), event.getProjectionMatrix(), now + partial);
    }

    /** 2-block cells of the loaded mod mobs inside render distance. */
    private static void collectReal(ClientLevel level, Vec3 cam, double renderDist) {
        REAL.clear();
        double renderDist2 = renderDist * renderDist;
        // Only the mod's own mob types pass the namespace check.
        for (Entity entity : level.m_104735_()) {
            if (!"overgrown_vegetation".equals(BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_()).m_135827_())) {
                continue;
            }
            double ddx = entity.m_20185_() - cam.f_82479_;
            double ddz = entity.m_20189_() - cam.f_82481_;
            // Only mobs within render distance count.
            if (ddx * ddx + ddz * ddz > renderDist2) {
                continue;
            }
            // Cells are floor(coordinate / 2), so x -3.5 falls in cell -2.
            REAL.add(cell(Math.floor(entity.m_20185_() / 2), Math.floor(entity.m_20189_() / 2)));
        }
    }

    private static boolean realNear(double x, double z) {
        // Checks the member's cell and its eight neighbours, a 6 by 6 block area, so any mob
        // within 2 blocks on each axis hides the member, and some up to 4 blocks away do too.
        double cx = Math.floor(x / 2), cz = Math.floor(z / 2);
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (REAL.contains(cell(cx + dx, cz + dz))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static long cell(double cx, double cz) {
        // X goes to the high 32 bits; masking Z keeps a negative Z from setting those bits, so cz
        // -1 fills only the low word.
        return ((long) cx << 32) ^ ((long) cz & 0xFFFFFFFFL);
    }

    private static void ground(ClientLevel level, BlockPos.MutableBlockPos probe, Member member, double x, double y,
                               double z, long now) {
        // These defaults, the swarm's own y and the light from LightTexture.m_109885_(0, 15), are
        // kept when the chunk test below fails.
        int bx = (int) Math.floor(x), bz = (int) Math.floor(z);
        double gy = y;
        int light = LightTexture.m_109885_(0, 15);
        // bx >> 4 and bz >> 4 are chunk coordinates, and the shift floors negative values too.
        if (level.m_7726_().m_5563_(bx >> 4, bz >> 4)) {
            int top = (int) Math.floor(y) + UP;
            for (int scan = top; scan >= top - UP - DOWN; scan--) {
                probe.m_122178_(bx, scan, bz);
                // A floor must pass m_280555_ and not be a tree part, and the block above it must
                // fail m_280555_; the first match from the top sets gy to the block above it.
                BlockState floor = level.m_8055_(probe);
                // Tree parts are not ground: members stand on the surface below the canopy.
                if (!floor.m_280555_() || TreeCanopyGroundFinder.isTreePart(floor)) {
                    continue;
                }
                probe.m_122178_(bx, scan + 1, bz);
                if (level.m_8055_(probe).m_280555_()) {
                    continue;
                }
                // If no block in the range qualifies, gy stays at the swarm's y, but light is
                // still sampled there.
                gy = scan + 1;
                break;
            }
            // Light sampled at the member's feet.
            probe.m_122178_(bx, (int) Math.floor(gy), bz);
            light = LevelRenderer.m_109541_(level, probe);
        }
        member.x = x;
        member.z = z;
        member.y = gy;
        member.light = light;
        member.at = now;
    }

}
