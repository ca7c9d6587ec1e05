/*
 * Keeps the corruption on/off flag in a saved-data object and mirrors it into a static cache, so
 * frequent checks such as isOff need no storage lookup. set writes both the saved flag and the
 * cache. The level load handler copies the saved value into the cache. Server stop resets the
 * cache to on, so a later world starts from the default until its own load handler runs.
 */
package com.veltera.overgrownvegetation.corruption;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.port.saved.OvSavedData;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 汚染のオン/オフをオーバーワールドの保存データに持つやつ
 */
public final class CorruptionSwitch extends OvSavedData {

    public static final String ID = "overgrown_vegetation_corruption_switch";

    /**
     * Pairs the no-arg constructor, which starts enabled, with load; get passes both, together
     * with ID, to m_164861_.
     */
    private static final Factory<CorruptionSwitch> FACTORY =
            new Factory<>(CorruptionSwitch::new, CorruptionSwitch::load, null);

    /**
     * 保存データを毎回引かずに読める現在値
     */
    private static volatile boolean on = true;

    /**
     * The persisted per-world value: only set and load write it, and save stores it under the key
     * "enabled".
     */
    private boolean enabled = true;

    private CorruptionSwitch() {
    }

    public static boolean isOn() {
        return on;
    }

    public static boolean isOff() {
        return !on;
    }

    /**
     * 汚染のオン/オフを保存し、現在値にも反映する
     */
    public static void set(MinecraftServer server, boolean onOff) {
        CorruptionSwitch saved = get(server);
        // m_77762_ is called only when the stored value actually changes, but the cache and the
        // log line are updated either way.
        if (saved.enabled != onOff) {
            saved.enabled = onOff;
            saved.m_77762_();
        }
        on = onOff;
        OvergrownVegetation.LOGGER.info("汚染を{}にした", onOff ? "オン" : "オフ");
    }

    /**
     * ワールドに保存されている値
     */
    public static boolean enabled(MinecraftServer server) {
        return get(server).enabled;
    }

    private static CorruptionSwitch get(MinecraftServer server) {
        return server.m_129783_().m_8895_()
                .m_164861_(FACTORY.load(), FACTORY.constructor(), ID);
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.m_128379_("enabled", enabled);
        return tag;
    }

    private static CorruptionSwitch load(CompoundTag tag, HolderLookup.Provider registries) {
        CorruptionSwitch data = new CorruptionSwitch();
        /* キーが無ければオン */
        data.enabled = !tag.m_128441_("enabled") || tag.m_128471_("enabled");
        return data;
    }

    @Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
    public static final class Events {
        /**
         * オーバーワールドの読み込み時に保存値を現在値へ反映する
         */
        @SubscribeEvent
        public static void onLevelLoad(
                LevelEvent.Load event) {
            if (event.getLevel() instanceof ServerLevel real
                    && real.m_46472_() == Level.f_46428_) {
                // Only the level whose m_46472_ equals Level.f_46428_ refreshes the cache, so
                // loading any other level leaves it unchanged.
                on = enabled(real.m_7654_());
            }
        }

        /**
         * 次のワールドのために既定値へ戻す
         */
        @SubscribeEvent
        public static void onServerStopped(
                ServerStoppedEvent event) {
            on = true;
        }

        private Events() {
        }
    }
}
