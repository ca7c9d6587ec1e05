/*
 * Integrates a cloud drift offset on the server from the prevailing wind and sends it to clients.
 * onLevelTick runs for one matched level: it refreshes the cloud seed, publishes the saved
 * instance as active and registers SERVER_DRIFT with CloudField, calls step every STEP ticks or at
 * once when never anchored, and every SEND ticks broadcasts a payload with the offset extrapolated
 * to now. SERVER_DRIFT reads the same fields under the instance lock that step holds. Login and
 * dimension change send one payload at once, and server stop clears active so CloudField falls
 * back to its legacy offsets.
 */
package com.veltera.overgrownvegetation.sky;

import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.network.CloudDriftPayload;
import com.veltera.overgrownvegetation.port.event.tick.LevelTickEvent;
import com.veltera.overgrownvegetation.port.network.PacketDistributor;
import com.veltera.overgrownvegetation.port.saved.OvSavedData;
import com.veltera.overgrownvegetation.spore.field.PrevailingWind;
import com.veltera.overgrownvegetation.spore.field.WindWeatherData;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 雲の<b>浮遊基準点</b>の積分器 + 低頻度同期。サーバーが風サンプル({@link
 * PrevailingWind#sample})を {@value #STEP} tick ごとに積分して {@code offset} と
 * {@code vel} を持ち、{@value #SEND} tick ごとに {@link CloudDriftPayload} を配る。
 * 参加時と次元移動時にも即時に送る。 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CloudDrift extends OvSavedData {

    public static final String ID = "overgrown_vegetation_cloud_drift";

    /**
     * Only offset and lastTick pass through save and load, so a loaded instance has zero velocity
     * until its first step samples the wind again.
     */
    public static final OvSavedData.Factory<CloudDrift> FACTORY = new OvSavedData.Factory<>(CloudDrift::new,
            (tag, provider) -> load(tag), null);

    /** 積分間隔(game tick)。 */
    static final int STEP = 20;
    /** 配信間隔(game tick)。 */
    static final int SEND = 100;

    /** 積分済み位置。実座標 = offset + vel × (now - lastTick)。 */
    private double offsetX, offsetZ;
    /**
     * Long.MIN_VALUE marks an instance never anchored; readers check for it before subtracting,
     * because now - Long.MIN_VALUE would overflow.
     */
    private long lastTick = Long.MIN_VALUE; // 積分を載せた game time
    /** 現在の風速(ブロック/tick)。 */
    private double velX, velZ;

    private CloudDrift() {
    }

    private static CloudDrift load(CompoundTag tag) {
        var d = new CloudDrift();
        d.offsetX = tag.m_128459_("offsetX");
        d.offsetZ = tag.m_128459_("offsetZ");
        // A tag without lastTick restores the sentinel, so the next tick anchors again.
        d.lastTick = tag.m_128441_("lastTick") ? tag.m_128454_("lastTick") : Long.MIN_VALUE;
        return d;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.m_128347_("offsetX", offsetX);
        tag.m_128347_("offsetZ", offsetZ);
        tag.m_128356_("lastTick", lastTick);
        return tag;
    }

    /** 稼働中サーバーの積分値から雲の位置を返す。積分前・サーバー不在なら従来の計算。 */
    public static final CloudField.Drift SERVER_DRIFT = new CloudField.Drift() {
        // Example: offsetX 10, velX 0.05, lastTick 180, now 200 gives 11.0. Locking d makes
        // offset, velocity and lastTick a consistent set while step may be updating them.
        @Override public double x(double now) {
            var d = active;
            if (d != null) {
                synchronized (d) {
                    if (d.lastTick != Long.MIN_VALUE) {
                        return d.offsetX + d.velX * (now - d.lastTick);
                    }
                }
            }
            return CloudField.legacyOffsetX(now);
        }
        @Override public double z(double now) {
            var d = active;
            if (d != null) {
                synchronized (d) {
                    if (d.lastTick != Long.MIN_VALUE) {
                        return d.offsetZ + d.velZ * (now - d.lastTick);
                    }
                }
            }
            return CloudField.legacyOffsetZ(now);
        }
    };

    /**
     * Looks up the instance by ID through the storage chain, passing FACTORY's load function and
     * constructor.
     */
    public static CloudDrift get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(FACTORY.load(), FACTORY.constructor(), ID);
    }

    /** 雲 seed: overworld seed 由来。 */
    public static long cloudSeed(MinecraftServer server) {
        // Hashes a value taken from the server's level with a fixed constant, so the same world
        // gives the same seed.
        return PrevailingWind.hash(server.m_129783_().m_7328_(), 0xC10D5EEDL);
    }

    /** 現在の風速 {@code {velX, velZ}}(ブロック/tick)= 強さ({@code [wind_min_strength,
     * wind_max_strength]} に収める) × 風向き × {@code wind_blocks_per_tick}。 */
    static void velocity(final MinecraftServer server, final ServerLevel overworld, final double[] out) {
        var s = new PrevailingWind.Sample();
        PrevailingWind.sample(WindWeatherData.windSeed(server), overworld.m_46468_(),
                WindWeatherData.get(server).weather(), s);
        var d = DesignData.sky();
        // Example: min 0.2, max 1.0 and strength 1.5 clamp to 1.0; with direction (0.6, 0.8) and
        // windBlocksPerTick 0.05 the velocity is (0.03, 0.04).
        double sp = Math.max(d.windMinStrength, Math.min(d.windMaxStrength, s.strength));
        out[0] = s.dirX * sp * d.windBlocksPerTick;
        out[1] = s.dirZ * sp * d.windBlocksPerTick;
    }

    /** 積分を現在時刻まで進め、風速を取り直す。 */
    private synchronized void step(final MinecraftServer server, final ServerLevel overworld) {
        long now = overworld.m_46467_();
        // Both cases set lastTick to now, so dt is 0 and the offset stays where it was.
        if (lastTick == Long.MIN_VALUE || now < lastTick) {
            lastTick = now; // 初回 / 時刻逆行 = 位置不変の再アンカー
        }
        long dt = now - lastTick;
        // 1 回に進めるのは 1200 tick(60 秒)まで。
        dt = Math.min(dt, 1_200L);
        // The offset advances with the old velocity before the new one is sampled, so a wind
        // change only applies from now on.
        offsetX += velX * dt;
        offsetZ += velZ * dt;
        lastTick = now;
        var v = new double[2];
        velocity(server, overworld, v);
        velX = v[0];
        velZ = v[1];
        // A call with no elapsed time, such as a fresh anchor, skips the inherited call below.
        if (dt > 0) {
            m_77762_();
        }
    }

    private CloudDriftPayload payload(long now) {
        // Extrapolates to now as SERVER_DRIFT does; when step ran this same tick, t is 0.
        double t = now - lastTick;
        var shape = CloudShape.fromDesign();
        return new CloudDriftPayload(now, offsetX + velX * t, offsetZ + velZ * t,
                (float) velX, (float) velZ, CloudField.seed(),
                shape.style(), shape.coverage(), shape.floorThickness(), shape.floorFlatness(),
                shape.storms(), shape.stormChance(), shape.giantChance(), shape.footScale(),
                shape.syncRain(), shape.rainDays(), shape.thunderShare(), shape.preRainTicks(),
                shape.realistic(), shape.stormShare(),
                shape.big(), shape.nest(), CloudWeather.serverActive());
    }

    @SubscribeEvent
    public static void onLevelTick(final LevelTickEvent.Post evt) {
        var level = evt.getLevel();
        // Returns early unless the level is a ServerLevel whose dimension key matches the compared
        // Level constant.
        if (!(level instanceof ServerLevel overworld) || overworld.m_46472_() != Level.f_46428_) {
            return;
        }
        long now = overworld.m_46467_();
        var d = get(level.m_7654_());
        CloudField.setSeed(cloudSeed(level.m_7654_()));
        // active changes only when the saved instance differs, such as on a new server start, and
        // SERVER_DRIFT is registered again at that point.
        if (active != d) {
            active = d;
            CloudField.setServerDrift(SERVER_DRIFT);
        }
        // step runs before the send check, so at now = 200 the payload carries state integrated
        // that same tick.
        if (now % STEP == 0 || d.lastTick == Long.MIN_VALUE) {
            d.step(level.m_7654_(), overworld);
        }
        if (now % SEND == 0) {
            var p = d.payload(now);
            // Every player in the server's player list gets the payload, whatever level they are
            // in.
            for (ServerPlayer player : level.m_7654_().m_6846_().m_11314_()) {
                PacketDistributor.sendToPlayer(player, p);
            }
        }
    }

    /** 稼働中サーバーの積分器(null = サーバー停止中)。{@link #SERVER_DRIFT} が読む。 */
    private static volatile CloudDrift active;

    @SubscribeEvent
    public static void onServerStopped(final ServerStoppedEvent evt) {
        // With active cleared, SERVER_DRIFT falls back to the legacy offsets; the next server's
        // first matched tick sets it again.
        active = null;
        CloudField.setServerDrift(null);
    }

    @SubscribeEvent
    public static void onLoggedIn(final PlayerEvent.PlayerLoggedInEvent evt) {
        if (evt.getEntity() instanceof ServerPlayer player) {
            sendTo(player);
        }
    }

    @SubscribeEvent
    public static void onChangedDimension(
            final PlayerEvent.PlayerChangedDimensionEvent evt) {
        if (evt.getEntity() instanceof ServerPlayer player) {
            sendTo(player);
        }
    }

    /** 参加・次元移動時の即時送信(積分はオーバーワールドの時刻で行う)。 */
    private static void sendTo(ServerPlayer player) {
        var server = player.m_20194_();
        if (server == null) {
            return;
        }
        var overworld = server.m_129783_();
        // 送る前に雲 seed を入れておく。
        CloudField.setSeed(cloudSeed(server));
        var d = get(server);
        // Anchoring first makes the payload's now - lastTick a real elapsed time instead of a
        // difference from the sentinel.
        if (d.lastTick == Long.MIN_VALUE) {
            d.step(server, overworld); // 初回アンカー
        }
        // Uses the time of the same level that step integrates against, not the player's current
        // level.
        PacketDistributor.sendToPlayer(player, d.payload(overworld.m_46467_()));
    }

    /** 現在の風速 x(ブロック/tick)。 */
    public double velX() {
        return velX;
    }

    public double velZ() {
        return velZ;
    }
}
