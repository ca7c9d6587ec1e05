/*
 * Turns a walking G1 mob into a moving spore source when tick is called once per game tick. While
 * isWalkingNow holds, it sprays trail particles every 8 ticks. Every 100 ticks it emits a small
 * spore amount at the mob's block if the mob moved at least half a block horizontally since the
 * last check. Its state is the last sampled position, a started flag and an emit counter.
 */
package com.veltera.overgrownvegetation.entity.g1.skill;

import com.veltera.overgrownvegetation.entity.DevelopedParasitized;
import com.veltera.overgrownvegetation.registry.ModParticles;
import com.veltera.overgrownvegetation.spore.field.SporeFieldServer;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

public final class G1WalkingSource {

    public static final int EMIT_EVERY = 100;
    public static final double MIN_MOVE = 0.5;
    public static final double PER_DAY = 0.5;
    static final int TRAIL_EVERY = 8;

    private double lastX;
    private double lastZ;
    private boolean started;
    private int emits;

    public int emits() {
        return emits;
    }

    public void tick(DevelopedParasitized g1) {
        if (!(g1.m_9236_() instanceof ServerLevel level) || !g1.m_6084_()) {
            return;
        }
        // The first call seeds the position, so the first check does not measure from the world
        // origin.
        if (!started) {
            started = true;
            lastX = g1.m_20185_();
            lastZ = g1.m_20189_();
        }
        if (g1.f_19797_ % TRAIL_EVERY == 0 && g1.isWalkingNow()) {
            // A point 0.35 blocks opposite the f_20883_ direction, where the trail particles
            // appear.
            Vec3 back = Vec3.m_82498_(0.0F, g1.f_20883_).m_82490_(-0.35);
            level.m_8767_(ModParticles.SPORE_JET.get(),
                    g1.m_20185_() + back.f_82479_, g1.m_20186_() + g1.m_20206_() * 0.95, g1.m_20189_() + back.f_82481_,
                    2, 0.25, 0.1, 0.25, 0.004);
        }
        if (g1.f_19797_ % EMIT_EVERY != 0) {
            return;
        }
        double dx = g1.m_20185_() - lastX;
        double dz = g1.m_20189_() - lastZ;
        boolean walked = dx * dx + dz * dz >= MIN_MOVE * MIN_MOVE;
        // The position is re-sampled at every check, even when nothing is emitted, so movement is
        // measured per 100-tick window and never accumulated.
        lastX = g1.m_20185_();
        lastZ = g1.m_20189_();
        // No emit while m_21525_ is true, though the new position is still recorded.
        if (walked && !g1.m_21525_()) {
            // daily amount split over the 240 emits of a 24000-tick day
            SporeFieldServer.emitPoint(level, g1.m_20183_(), PER_DAY / 240.0);
            // Each emit adds 0.5/240, about 0.0021. emits counts only successful emits, not every
            // check.
            emits++;
        }
    }
}
