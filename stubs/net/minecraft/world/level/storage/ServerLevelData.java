// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.storage.ServerLevelData (plain host stand-in, not the real class).
package net.minecraft.world.level.storage;

public interface ServerLevelData extends LevelData {
    void setGameTime(long time);
    default void m_5565_(boolean raining) { setRaining(raining); }
    default void m_5557_(boolean thundering) { setThundering(thundering); }
    default void m_6399_(int ticks) { setRainTime(ticks); }
    default void m_6398_(int ticks) { setThunderTime(ticks); }
    int getRainTime();
    default int m_6531_() { return getRainTime(); }
    int getThunderTime();
    default int m_6558_() { return getThunderTime(); }
    int getClearWeatherTime();
    default int m_6537_() { return getClearWeatherTime(); }
    default boolean m_6533_() { return isRaining(); }
    default boolean m_6534_() { return isThundering(); }
    void setDayTime(long time);
    void setRaining(boolean raining);
    void setThundering(boolean thundering);
    void setClearWeatherTime(int ticks);
    void setRainTime(int ticks);
    void setThunderTime(int ticks);
}
