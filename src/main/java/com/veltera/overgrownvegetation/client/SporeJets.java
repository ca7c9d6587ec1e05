/*
 * Runs short spore jets on the client. start queues a jet with a particle budget and a duration,
 * and every client tick spends part of each jet's budget by spawning SPORE_JET particles in a
 * narrow cone around its axis. Jets live in one static list tied to the level they were started
 * in. A level change clears the list, and ticks with no level or while paused spawn nothing.
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.port.event.tick.ClientTickEvent;
import com.veltera.overgrownvegetation.registry.ModParticles;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.RandomSource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class SporeJets {
    // Half-angle (radians) of the narrow cone around the emission axis.
    private static final double CONE = 0.19;
    private static final double SPEED_MIN = 0.15;
    private static final double SPEED_MAX = 0.30;
    private static final int MAX_JETS = 64;

    /**
     * state is a mutable two-slot array inside the immutable record: state[0] counts ticks already
     * run, state[1] counts particles spawned so far.
     */
    private record Jet(double x, double y, double z, double ax, double ay, double az, int total, int ticks, int[] state) {}

    private static final List<Jet> JETS = new ArrayList<>();
    /**
     * Compared by identity each tick, so queued jets never carry over into a different level or
     * past unloading.
     */
    private static ClientLevel jetLevel;

    private SporeJets() {}

    public static void start(double x, double y, double z, double ax, double ay, double az, int count, int ticks) {
        // The user's particle setting (All / Decreased / Minimal) governs these too.
        ParticleStatus setting = Minecraft.m_91087_().f_91066_.m_231929_().m_231551_();
        if (setting == ParticleStatus.MINIMAL) {
            return;
        }
        // The particle quality slider scales emission.
        count = Math.round(count * Math.min(1.0F, VisualQuality.particles()
                * (setting == ParticleStatus.DECREASED ? 0.5F : 1.0F)));
        // Example: count 20 at quality 1.0 under DECREASED becomes round(20 × 0.5) = 10, and the
        // min keeps a quality above 1 from raising it. New jets are dropped once MAX_JETS are
        // active or when scaling rounds the count to zero.
        if (JETS.size() >= MAX_JETS || count <= 0) {
            return;
        }
        // The sideways part of the axis is damped to 35% and y is fixed at 1, ignoring ay, so jets
        // always lean upward and length is at least 1; an axis (1, ay, 0) becomes about (0.330,
        // 0.944, 0).
        double dx = ax * 0.35;
        double dy = 1.0;
        double dz = az * 0.35;
        double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // ticks is raised to at least 1, which the per-tick divisions in onClientTick rely on.
        JETS.add(new Jet(x, y, z, dx / length, dy / length, dz / length, count, Math.max(1, ticks), new int[]{0, 0}));
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        // Checked before the null test so leaving a world also empties the list.
        if (level != jetLevel) {
            JETS.clear();
            jetLevel = level;
        }
        if (level == null || minecraft.m_91104_() || JETS.isEmpty()) {
            return;
        }
        RandomSource random = level.m_213780_();
        Iterator<Jet> jets = JETS.iterator();
        while (jets.hasNext()) {
            Jet jet = jets.next();
            // Reads the age and advances the stored counter in one step; the removal test at the
            // end sees the advanced value.
            int age = jet.state()[0]++;
            // Linearly decaying emission per tick; the last tick emits the remainder.
            int spawn = (int) Math.round((double) jet.total() * (jet.ticks() - age)
                    / (jet.ticks() * (jet.ticks() + 1) / 2));
            // Example: total 30 over 4 ticks divides by 4·5/2 = 10, giving 12, 9 and 6 on ages 0
            // to 2, and the final tick spawns 30 − 27 = 3.
            if (age == jet.ticks() - 1) {
                spawn = jet.total() - jet.state()[1];
            }
            // Emission speed drops to half over the jet's life.
            double spreadScale = 1.0 - 0.5 * age / jet.ticks();
            // Over 4 ticks the speed factor runs 1.0, 0.875, 0.75, 0.625.
            for (int i = 0; i < spawn; i++) {
                jet.state()[1]++;
                // Spawn points jitter inside a 0.04-block box around the source, with y only
                // moving upward.
                double x = jet.x() + (random.m_188500_() - 0.5) * 0.04;
                double y = jet.y() + random.m_188500_() * 0.04;
                double z = jet.z() + (random.m_188500_() - 0.5) * 0.04;
                double[] direction = cone(jet.ax(), jet.ay(), jet.az(), random);
                // Speed is drawn in [SPEED_MIN, SPEED_MAX) and then scaled; this velocity drives
                // the particle's undrifted launch ticks.
                double speed = (SPEED_MIN + random.m_188500_() * (SPEED_MAX - SPEED_MIN)) * spreadScale;
                level.m_7106_(ModParticles.SPORE_JET.get(), x, y, z, direction[0] * speed, direction[1] * speed, direction[2] * speed);
            }
            if (jet.state()[0] >= jet.ticks()) {
                jets.remove();
            }
        }
    }

    // Random direction within a polar angle of `CONE` radians around the axis.
    private static double[] cone(double ax, double ay, double az, RandomSource random) {
        // Perpendicular basis.
        double ux;
        double uy;
        double uz;
        // Both helpers have a zero dot product with the axis; the switch at |ay| 0.9 keeps the
        // chosen one from shrinking toward zero length before it is normalised.
        if (Math.abs(ay) < 0.9) {
            ux = -az;
            uy = 0.0;
            uz = ax;
        } else {
            ux = 0.0;
            uy = az;
            uz = -ay;
        }
        double length = Math.sqrt(ux * ux + uy * uy + uz * uz);
        ux /= length;
        uy /= length;
        uz /= length;
        // v = axis × u completes the basis, so (rx, ry, rz) sweeps a unit circle around the axis
        // as phi varies.
        double vx = ay * uz - az * uy;
        double vy = az * ux - ax * uz;
        double vz = ax * uy - ay * ux;
        // The square root of a uniform value spreads directions roughly evenly over the cone's cap
        // instead of crowding them near its centre.
        double theta = CONE * Math.sqrt(random.m_188500_());
        double phi = random.m_188500_() * Math.PI * 2.0;
        double sinTheta = Math.sin(theta);
        double cosTheta = Math.cos(theta);
        double rx = ux * Math.cos(phi) + vx * Math.sin(phi);
        double ry = uy * Math.cos(phi) + vy * Math.sin(phi);
        double rz = uz * Math.cos(phi) + vz * Math.sin(phi);
        // Tilts the axis by theta toward the chosen side direction; the result stays unit length
        // when the axis is unit length.
        return new double[]{ax * cosTheta + rx * sinTheta, ay * cosTheta + ry * sinTheta, az * cosTheta + rz * sinTheta};
    }
}
