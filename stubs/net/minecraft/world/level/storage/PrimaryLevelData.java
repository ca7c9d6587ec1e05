// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.storage.PrimaryLevelData (plain host stand-in, not the real class).
package net.minecraft.world.level.storage;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.GameRules;

/** The saved state of a world: time, weather and game rules. */
public class PrimaryLevelData implements ServerLevelData {
    private final GameRules gameRules = new GameRules();
    private long gameTime;
    private long dayTime;
    private boolean raining;
    private boolean thundering;
    private int clearWeatherTime;
    private int rainTime;
    private int thunderTime;

    @Override public long getGameTime() { return gameTime; }
    @Override public void setGameTime(long time) { this.gameTime = time; }
    @Override public long getDayTime() { return dayTime; }
    @Override public void setDayTime(long time) { this.dayTime = time; }
    @Override public boolean isRaining() { return raining; }
    @Override public void setRaining(boolean raining) { this.raining = raining; }
    @Override public boolean isThundering() { return thundering; }
    @Override public void setThundering(boolean thundering) { this.thundering = thundering; }
    @Override public GameRules getGameRules() { return gameRules; }
    @Override public int getClearWeatherTime() { return clearWeatherTime; }
    @Override public void setClearWeatherTime(int ticks) { this.clearWeatherTime = ticks; }
    @Override public int getRainTime() { return rainTime; }
    @Override public void setRainTime(int ticks) { this.rainTime = ticks; }
    @Override public int getThunderTime() { return thunderTime; }
    @Override public void setThunderTime(int ticks) { this.thunderTime = ticks; }

    /** The clock and the weather as level.dat keeps them (the game rules stay at their defaults here). */
    public CompoundTag createTag() {
        // Writes only the clock and weather keys, while the game's own level data also writes game
        // rules, spawn point, world border, version data and more, so a tag from here holds far
        // less than a real level.dat.
        CompoundTag tag = new CompoundTag();
        tag.putLong("Time", gameTime);
        tag.putLong("DayTime", dayTime);
        tag.putBoolean("raining", raining);
        tag.putBoolean("thundering", thundering);
        tag.putInt("clearWeatherTime", clearWeatherTime);
        tag.putInt("rainTime", rainTime);
        tag.putInt("thunderTime", thunderTime);
        return tag;
    }

    /** Takes back what {@link #createTag} wrote. */
    public void load(CompoundTag tag) {
        gameTime = tag.getLong("Time");
        dayTime = tag.getLong("DayTime");
        raining = tag.getBoolean("raining");
        thundering = tag.getBoolean("thundering");
        clearWeatherTime = tag.getInt("clearWeatherTime");
        rainTime = tag.getInt("rainTime");
        thunderTime = tag.getInt("thunderTime");
    }
}
