/*
 * Tracks the overworld's weather transitions and stores them in the overworld's data storage.
 * onLevelTick passes the current rain and thunder state to observe on every overworld tick,
 * stamped with day time. At game-time multiples of 20 it also passes a sampled intensity to
 * observeIntensity. weather packs the rain timestamps into a PrevailingWind.Weather. Every field
 * goes through save and load.
 */
package com.veltera.overgrownvegetation.spore.field;

import com.veltera.overgrownvegetation.port.event.tick.LevelTickEvent;
import com.veltera.overgrownvegetation.port.saved.OvSavedData;
import com.veltera.overgrownvegetation.sky.RainIntensity;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 雨事件记录（世界级 saved-data）：当前雨与上一场雨的起停时刻、雷暴结束时刻与雨强峰值。
 * 起停按侦测到的时刻记录。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class WindWeatherData extends OvSavedData {

    public static final String ID = "overgrown_vegetation_wind_weather";

    /**
     * The factory creates an empty record for a new world or loads one from a tag; the holder
     * lookup is ignored.
     */
    public static final Factory<WindWeatherData> FACTORY = new Factory<>(
            WindWeatherData::new, (tag, provider) -> load(tag), null);

    /**
     * Long.MIN_VALUE means that the time was never recorded.
     */
    private long lastRainStart = Long.MIN_VALUE;
    private long lastRainEnd = Long.MIN_VALUE;
    private long prevRainStart = Long.MIN_VALUE;
    private long prevRainEnd = Long.MIN_VALUE;
    private boolean raining;
    private boolean thundering;
    /**
     * Stays false until the first observe, which adopts the current weather without counting it as
     * a transition.
     */
    private boolean seen;
    /** 当前雨段（非雷暴）采样的峰值：雨停时转存为 lastRainIntensity 并归零。 */
    private float rainPeak;
    /** 上一场雨的峰值。 */
    private float lastRainIntensity = 0.6F;
    /** 上次雷暴结束时刻（未曾记录为 MIN_VALUE）。 */
    private long lastThunderEnd = Long.MIN_VALUE;

    private WindWeatherData() {}

    private static WindWeatherData load(CompoundTag tag) {
        WindWeatherData data = new WindWeatherData();
        // Absent keys read as 0 or false. Only lastRainIntensity and lastThunderEnd fall back to
        // their field defaults.
        data.lastRainStart = tag.getLong("lastRainStart");
        data.lastRainEnd = tag.getLong("lastRainEnd");
        data.prevRainStart = tag.getLong("prevRainStart");
        data.prevRainEnd = tag.getLong("prevRainEnd");
        data.raining = tag.getBoolean("raining");
        data.thundering = tag.getBoolean("thundering");
        data.seen = tag.getBoolean("seen");
        data.rainPeak = tag.getFloat("rainPeak");
        data.lastRainIntensity = tag.contains("lastRainIntensity") ? tag.getFloat("lastRainIntensity") : 0.6F;
        data.lastThunderEnd = tag.contains("lastThunderEnd") ? tag.getLong("lastThunderEnd") : Long.MIN_VALUE;
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        tag.putLong("lastRainStart", lastRainStart);
        tag.putLong("lastRainEnd", lastRainEnd);
        tag.putLong("prevRainStart", prevRainStart);
        tag.putLong("prevRainEnd", prevRainEnd);
        tag.putBoolean("raining", raining);
        tag.putBoolean("thundering", thundering);
        tag.putBoolean("seen", seen);
        tag.putFloat("rainPeak", rainPeak);
        tag.putFloat("lastRainIntensity", lastRainIntensity);
        tag.putLong("lastThunderEnd", lastThunderEnd);
        return tag;
    }

    public static WindWeatherData get(MinecraftServer server) {
        // Always stored in the overworld's data storage, so every caller shares one record.
        return server.overworld().getDataStorage().computeIfAbsent(FACTORY.load(), FACTORY.constructor(), ID);
    }

    public static long windSeed(MinecraftServer server) {
        // Derives the wind seed from the world seed with a fixed constant through
        // PrevailingWind.hash.
        return PrevailingWind.hash(server.overworld().getSeed(), 23523581677L);
    }

    public PrevailingWind.Weather weather() {
        return new PrevailingWind.Weather(raining, thundering,
                lastRainStart, lastRainEnd, prevRainStart, prevRainEnd);
    }

    /** 上一场雨的峰值。 */
    public float lastRainIntensity() {
        return lastRainIntensity;
    }

    /** 每秒采样喂一次（{@link RainIntensity#global}）：下雨且非雷暴时取峰值 max；雨停把峰值冻进 lastRainIntensity 并归零。 */
    void observeIntensity(boolean raining, boolean thundering, float rain) {
        // Thunder samples never raise the peak. A rain with no non-thunder sample leaves the peak
        // at 0 and keeps the old lastRainIntensity. Samples of 0.3, 0.7 and 0.5 give a peak of
        // 0.7, which is frozen when the rain stops.
        if (raining) {
            if (!thundering && rain > rainPeak) {
                rainPeak = rain;
                setDirty();
            }
        } else if (rainPeak > 0.0F) {
            lastRainIntensity = rainPeak;
            rainPeak = 0.0F;
            setDirty();
        }
    }

    /** 最近一次雷暴结束时刻（从未有过为 MIN_VALUE）。 */
    public long lastThunderEnd() {
        return lastThunderEnd;
    }

    /** 最近一次结束的雨事件的结束时刻（从未有过或正在下雨时返 MIN_VALUE）。 */
    public long lastRainEnd() {
        // lastRainEnd is reset to MIN_VALUE when rain starts, so during rain this returns
        // MIN_VALUE; the end must also not be before the start.
        return lastRainEnd != Long.MIN_VALUE && lastRainEnd >= lastRainStart ? lastRainEnd : Long.MIN_VALUE;
    }

    boolean observe(boolean now, boolean nowThunder, long time) {
        boolean dirty = false;
        // The first observation only copies the state; if it is already raining, the start is
        // stamped with the current time.
        if (!seen) {
            seen = true;
            raining = now;
            thundering = nowThunder;
            if (now) lastRainStart = time;
            setDirty();
            return true;
        }
        if (now != raining) {
            // A new rain moves the finished rain's start and end into the prev fields, then clears
            // the end.
            if (now) {
                prevRainStart = lastRainStart;
                prevRainEnd = lastRainEnd;
                lastRainStart = time;
                lastRainEnd = Long.MIN_VALUE;
            } else {
                lastRainEnd = time;
            }
            raining = now;
            dirty = true;
        }
        if (nowThunder != thundering) {
            // Only the end of thunder is stamped. The caller reports no thunder without rain, so
            // this also fires when rain stops during a storm.
            if (thundering) lastThunderEnd = time;
            thundering = nowThunder;
            dirty = true;
        }
        if (dirty) setDirty();
        return dirty;
    }

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || level.dimension() != Level.OVERWORLD) return;
        WindWeatherData data = get(level.getServer());
        boolean now = level.isRaining();
        // Thunder counts only while it is raining.
        boolean nowThunder = now && level.isThundering();
        data.observe(now, nowThunder, level.getDayTime());
        // Samples once per 20 game ticks, using the same rain and thunder flags that were just
        // passed to observe.
        if (level.getGameTime() % 20L == 0L) data.observeIntensity(now, nowThunder, RainIntensity.global(level, now, false, 0.0F));
    }
}
