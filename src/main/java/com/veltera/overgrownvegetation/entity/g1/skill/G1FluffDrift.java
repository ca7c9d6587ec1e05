/*
 * Launches a fluff ball downwind and draws its flight. loose takes the current wind, or a random
 * direction at half strength, and picks a landing point. It moves that point to the surface height
 * when the chunk is loaded, deposits seed there at once, and adds a Flight to a static list.
 * onLevelTick walks that list for the level being ticked. On every second elapsed tick it sends
 * trail particles along the arc, and once the duration has passed it sends a falling burst and
 * removes the flight. The list holds flights from all dimensions and is emptied when the server
 * stops.
 */
package com.veltera.overgrownvegetation.entity.g1.skill;

import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.perf.ChunkEdgeGuard;
import com.veltera.overgrownvegetation.port.event.tick.LevelTickEvent;
import com.veltera.overgrownvegetation.registry.ModG1;
import com.veltera.overgrownvegetation.spore.field.PrevailingWind;
import com.veltera.overgrownvegetation.spore.field.SporeFieldServer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 毛团飞行：以「随风方向 + 散布角」定落点，落点处沉积种子，飞行途中沿抛物线推送 FLUFF 粒子，
 * 落地时洒下一片下落的粒子。飞行状态存在静态表里，由本事件每 2 tick 渲染一次。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation")
public final class G1FluffDrift {

    private G1FluffDrift() {
    }

    /** 毛团落点距离（格）：由风强在两者之间插值。 */
    public static final double MIN_DISTANCE = 20.0;
    /**
     * With the strength clamped to [0,1], a strength of 0.5 lands 30 blocks away and 0.25 lands 25
     * blocks away.
     */
    public static final double MAX_DISTANCE = 40.0;
    /** 散布角（°）：以随风方向为轴两侧各此角。 */
    static final double SPREAD_DEG = 10.0;
    /** 飞行速度（格/tick），仅用于估算飞行时长。  */
    static final double SPEED = 0.3;
    /** 抛物线弧高（格）。  */
    static final double PEAK = 7.0;
    /**
     * Trail particles are sent only on ticks whose elapsed count is a multiple of this; it also
     * scales the trail velocity.
     */
    static final int PARTICLE_EVERY = 2;
    /** 粒子推送距离（格）。  */
    static final double VIEW = 96.0;
    /**
     * Number of particles sent once when a flight lands.
     */
    static final int FALL_COUNT = 24;
    /** 落地粒子的水平散布半径。  */
    static final double FALL_SPREAD = 3.0;

    /** 一次毛团飞行：维度、出发点、落点、开始游戏刻、时长。  */
    public record Flight(ResourceKey<Level> dimension,
                         Vec3 from, Vec3 to, long start, int duration) {

        /** t∈[0,1] 的抛物线插值点。  */
        Vec3 at(double t) {
            // The height bump 4·PEAK·t·(1−t) is 0 at both ends and peaks at t = 0.5 with 4·7·0.25
            // = 7 blocks, so the arc starts and ends exactly on from and to.
            return new Vec3(
                    Mth.m_14139_(t, from.f_82479_, to.f_82479_),
                    Mth.m_14139_(t, from.f_82480_, to.f_82480_) + 4.0 * PEAK * t * (1.0 - t),
                    Mth.m_14139_(t, from.f_82481_, to.f_82481_));
        }
    }

    /**
     * Shared by every dimension and changed only by loose, onLevelTick and onServerStopped; each
     * entry records its own dimension so a level only advances its own flights.
     */
    private static final List<Flight> FLIGHTS = new ArrayList<>();

    /** 纯数学落点：下风向 ± 散布角、距离由风强插值。spread∈[-1,1]。  */
    public static Vec3 landing(Vec3 from, double windX, double windZ, double strength, double spread) {
        // Strength is clamped to [0,1] before interpolating between MIN_DISTANCE and MAX_DISTANCE,
        // so out-of-range wind values cannot push the point past 20–40 blocks.
        double dist = Mth.m_14139_(Mth.m_14008_(strength, 0.0, 1.0), MIN_DISTANCE, MAX_DISTANCE);
        // atan2 takes only the angle of the wind vector, so the vector does not need unit length;
        // spread is clamped to ±1, giving at most ±10° around the downwind direction.
        double dirAngle = Math.atan2(windZ, windX)
                + Math.toRadians(SPREAD_DEG) * Mth.m_14008_(spread, -1.0, 1.0);
        // The landing keeps the departure height; loose replaces it with the surface height when
        // it can.
        return new Vec3(from.f_82479_ + Math.cos(dirAngle) * dist, from.f_82480_,
                from.f_82481_ + Math.sin(dirAngle) * dist);
    }

    /** 松开毛团：按风定落点、在落点沉积种子、登记飞行，并在出发点喷出一小团粒子。返回落点。
     *  没有风数据时方向随机、风强按 0.5。  */
    public static Vec3 loose(ServerLevel level, Vec3 from, double depositPercent, RandomSource random) {
        // The sample can be null, which selects the fallback branch below.
        PrevailingWind.Sample wind = SporeFieldServer.windNow(level);
        double windX;
        double windZ;
        double strength;
        if (wind != null) {
            windX = wind.dirX;
            windZ = wind.dirZ;
            strength = wind.strength;
        } else {
            // The random angle is uniform over the full circle, and cos/sin give a unit direction.
            double a = random.m_188500_() * Math.PI * 2.0;
            windX = Math.cos(a);
            windZ = Math.sin(a);
            strength = 0.5;
        }
        // Spread is drawn uniformly from [-1,1), so landings scatter across the whole ±10° fan.
        Vec3 to = landing(from, windX, windZ, strength, random.m_188500_() * 2.0 - 1.0);
        // 落点高度取地表高度；区块未加载则保持出发高度。
        BlockPos below = BlockPos.m_274446_(to);
        // MOTION_BLOCKING gives the top solid or fluid height at that column; the chunk check
        // comes first so that an unloaded area is not queried.
        double burialY = ChunkEdgeGuard.isLoaded(level, below)
                ? level.m_6924_(Heightmap.Types.MOTION_BLOCKING, below.m_123341_(), below.m_123343_())
                : from.f_82480_;
        Vec3 buried = new Vec3(to.f_82479_, burialY, to.f_82481_);
        // 落点处按 germThreshold 的百分比沉积种子。
        SporeFieldServer.depositPoint(level, BlockPos.m_274446_(buried),
                DesignData.sporeField().field().germThreshold * depositPercent / 100.0);
        // 飞行时长按直线距离和 SPEED 估算，至少 20 tick。
        int duration = Math.max(20, (int) Math.round(Math.sqrt(from.m_82557_(buried)) / SPEED));
        // Example: a 30-block path gives round(30 / 0.3) = 100 ticks, and a 5-block path gives 17,
        // which is raised to 20. The start tick is this level's game time, so onLevelTick compares
        // it against the same clock.
        FLIGHTS.add(new Flight(level.m_46472_(), from, buried, level.m_46467_(), duration));
        // 出发点的一小团粒子。
        for (int i = 0; i < 14; i++) {
            // Fourteen puffs spread within ±0.4 blocks around the start point, rising slightly,
            // with a small push along the wind direction.
            send(level, from.f_82479_ + (random.m_188500_() - 0.5) * 0.8,
                    from.f_82480_ + random.m_188500_() * 0.5,
                    from.f_82481_ + (random.m_188500_() - 0.5) * 0.8,
                    windX * 0.08 + (random.m_188500_() - 0.5) * 0.12, 0.12 + random.m_188500_() * 0.1,
                    windZ * 0.08 + (random.m_188500_() - 0.5) * 0.12);
        }
        return buried;
    }

    /**
     * Sends one particle to each player in this level whose squared distance is within VIEW² (96
     * blocks). With a count of 0, the vanilla particle packet treats the offset as a direction
     * scaled by the speed of 1.0, so vx/vy/vz act as the velocity.
     */
    static void send(ServerLevel level, double x, double y, double z,
                     double vx, double vy, double vz) {
        ParticleOptions particle = ModG1.FLUFF.get();
        for (ServerPlayer player : level.m_6907_()) {
            if (player.m_20275_(x, y, z) <= VIEW * VIEW) {
                level.m_8624_(player, particle, true, x, y, z, 0, vx, vy, vz, 1.0);
            }
        }
    }

    /** 逐 tick：表空时直接跳过；到时的飞行落地并移除。  */
    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        // The empty check comes first so that levels pay nothing when no flights are active;
        // client-side levels are ignored.
        if (FLIGHTS.isEmpty() || !(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        long now = level.m_46467_();
        RandomSource random = level.f_46441_;
        Iterator<Flight> iterator = FLIGHTS.iterator();
        while (iterator.hasNext()) {
            Flight flight = iterator.next();
            // Flights that belong to another dimension are left for that level's own tick.
            if (flight.dimension() != level.m_46472_()) {
                continue;
            }
            long t = now - flight.start();
            if (t >= flight.duration()) {
                // Removal goes through the iterator so the list can shrink while it is being
                // walked.
                iterator.remove();
                // 落地：在落点上方洒下一片缓缓下落的粒子。
                for (int i = 0; i < FALL_COUNT; i++) {
                    send(level, flight.to().f_82479_ + (random.m_188500_() - 0.5) * 2.0 * FALL_SPREAD,
                            flight.to().f_82480_ + 2.0 + random.m_188500_() * 4.0,
                            flight.to().f_82481_ + (random.m_188500_() - 0.5) * 2.0 * FALL_SPREAD,
                            (random.m_188500_() - 0.5) * 0.03, -0.03 - random.m_188500_() * 0.03,
                            (random.m_188500_() - 0.5) * 0.03);
                }
                continue;
            }
            // With PARTICLE_EVERY = 2, a flight emits trail particles on elapsed ticks 0, 2, 4 and
            // so on.
            if (t % PARTICLE_EVERY != 0) {
                continue;
            }
            // u is the fraction of the flight completed; ahead is the point one tick later, capped
            // at 1 so it never passes the landing.
            double u = (double) t / flight.duration();
            Vec3 head = flight.at(u);
            Vec3 ahead = flight.at(Math.min(1.0, u + 1.0 / flight.duration()));
            // 粒子初速沿飞行方向。
            Vec3 velocity = ahead.m_82546_(head).m_82490_(PARTICLE_EVERY * 0.4);
            for (int i = 0; i < 3; i++) {
                send(level, head.f_82479_ + (random.m_188500_() - 0.5) * 2.4,
                        head.f_82480_ + (random.m_188500_() - 0.5) * 1.6,
                        head.f_82481_ + (random.m_188500_() - 0.5) * 2.4,
                        velocity.f_82479_ + (random.m_188500_() - 0.5) * 0.03,
                        velocity.f_82480_ + (random.m_188500_() - 0.5) * 0.02,
                        velocity.f_82481_ + (random.m_188500_() - 0.5) * 0.03);
            }
        }
    }

    /** 停服时清空飞行表。  */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Clears flights that are still in progress so they do not carry over to the next server
        // start in the same JVM.
        FLIGHTS.clear();
    }

    /** 进行中的飞行数。  */
    public static int flights() {
        // Counts flights in every dimension, including ones not yet landed.
        return FLIGHTS.size();
    }
}
