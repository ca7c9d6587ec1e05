/*
 * Periodically removes stray sky flyers that no non-spectator player is near, and counts fresh
 * strays as they join. Every INTERVAL game ticks in one dimension, sweep gathers the strays
 * outside despawnBlocks of all non-spectators and then discards them. stray() combines the class
 * check, a cached set of sky-habitat types and the name, leash and riding checks. The set is
 * rebuilt whenever the spawn table object changes, and the public counters add up across calls.
 */
package com.veltera.overgrownvegetation.spawn;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.entity.flyer.SkyFlyer;
import com.veltera.overgrownvegetation.port.event.tick.LevelTickEvent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.gametest.framework.GameTestServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 空の {@link SkyFlyer} の迷い子を定期的に片付ける。
 *
 * 生息域表で空(SKY)に住む種のうち、名札・係留・騎乗の無い個体を、観戦者以外の誰からも
 * despawnBlocks 以上離れていれば消す。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SkyStrays {

    /** 定期掃討の間隔(tick)。 */
    static final int INTERVAL = 200;

    private SkyStrays() {}

    /** 診断トレース(ov.devbridge=true)。off の通常実行では即復帰。 */
    private static final boolean DEV = Boolean.getBoolean("ov.devbridge");
    /**
     * Running total of mobs discarded by sweep.
     */
    public static long cleared;
    /**
     * Count of strays that joined without being loaded from disk.
     */
    public static long untaggedFresh;
    /**
     * Long.MIN_VALUE means no trace has been logged yet, so the first one is always written.
     */
    private static long lastTraceAt = Long.MIN_VALUE;

    // 生息域表から引ける「空の種」の集合。表が差し替わったら作り直す。
    private static volatile SpawnTable typesFrom;
    private static volatile Set<EntityType<?>> skyTypes = Set.of();

    static Set<EntityType<?>> skyTypes() {
        SpawnTable t = DesignData.spawns();
        // The tables are compared by identity, so only a different table object triggers a
        // rebuild; species with a null type are left out.
        if (typesFrom != t) {
            Set<EntityType<?>> s = new HashSet<>();
            for (SpawnTable.Species sp : t.species)
                if (sp.habitats().contains(SpawnTable.Habitat.SKY) && sp.type() != null) s.add(sp.type());
            skyTypes = Set.copyOf(s);
            typesFrom = t;
        }
        return skyTypes;
    }

    /** 片付けるべき「空の迷い子」か。種が空種で、名札も係留も騎乗も無いもの。 */
    static boolean stray(Entity e) {
        return e instanceof SkyFlyer f && skyTypes().contains(f.m_6095_()) && !f.m_8077_()
                && !f.m_21523_() && !f.m_20159_() && !f.m_20160_();
    }

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post e) {
        if (!(e.getLevel() instanceof ServerLevel sl)) return;
        if (sl.m_46472_() != Level.f_46428_) return;
        // Sweeps run only on game times that are multiples of 200.
        if (sl.m_46467_() % INTERVAL != 0L) return;
        // ゲームテストのサーバでは掃討しない(テスト中の空種を消さない)。
        if (sl.m_7654_() instanceof GameTestServer) return;
        sweep(sl);
    }

    /** 誰からも遠い迷い子を消し、消した数を返す。 */
    public static int sweep(ServerLevel sl) {
        double r = DesignData.spawns().despawnBlocks;
        List<ServerPlayer> ppl = new ArrayList<>();
        for (ServerPlayer p : sl.m_6907_()) if (!p.m_5833_()) ppl.add(p);
        if (ppl.isEmpty()) return 0; // 観戦者以外が居なければ掃かない

        List<Mob> strays = new ArrayList<>();
        for (Entity e : sl.m_8583_()) {
            if (!stray(e)) continue;
            boolean held = false;
            // Distances are compared squared, and a stray at exactly r from a player is not held.
            for (ServerPlayer p : ppl) if (p.m_20280_(e) < r * r) { held = true; break; }
            if (!held) strays.add((Mob) e);
        }
        // Removal happens after the scan, so the level's entity collection is not changed while it
        // is being iterated.
        for (Mob m : strays) m.m_146870_();
        cleared += strays.size();
        return strays.size();
    }

    /** ディスク以外から入った迷い子を数え、DEV 時は出どころをトレースする。 */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent e) {
        // Client-side joins and mobs loaded from disk are not counted; only newly added mobs are.
        if (e.getLevel().m_5776_() || e.loadedFromDisk()) return;
        if (!stray(e.getEntity())) return;
        untaggedFresh++;
        if (!DEV) return;
        long now = e.getLevel().m_46467_();
        // Traces are limited to one per 600 game ticks, and the Throwable carries the stack of the
        // code that added the mob.
        if (lastTraceAt != Long.MIN_VALUE && now - lastTraceAt < 600) return;
        lastTraceAt = now;
        OvergrownVegetation.LOGGER.info("SKY_STRAY 印の無い空の種が新しく入った: " + e.getEntity().m_6095_() + " at "
                + e.getEntity().m_20183_(), new Throwable("出どころ"));
    }
}
