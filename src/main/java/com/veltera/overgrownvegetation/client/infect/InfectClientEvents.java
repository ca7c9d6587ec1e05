/*
 * Connects client events to infection rendering. A resource reload resets InfectRender, and each
 * frame InfectParts defers drawing from after the sky until after entities, then flushes. Each
 * client tick scans the level's entities that have a GenericInfectionClient state. When an
 * entity's progress passes the halfway point, one particle and sound burst fires, and BURST_DONE
 * records the entity id so it fires only once. Leaving the level or logging out forgets that
 * state. The dev helpers toggle parts, edit InfectPaint.TUNE, set a skin dump folder, and mark
 * nearby mobs as infected on the client only.
 */
package com.veltera.overgrownvegetation.client.infect;

import com.veltera.overgrownvegetation.port.event.tick.ClientTickEvent;
import com.veltera.overgrownvegetation.registry.ModBlocks;
import com.veltera.overgrownvegetation.registry.ModParticles;
import com.veltera.overgrownvegetation.registry.ModSounds;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;

import java.nio.file.Path;
import java.util.Arrays;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 感染描画のイベント配線。
 * 変身が半分進んだ時点で粒子と音を一度だけ出す。
 */
public final class InfectClientEvents {

    private InfectClientEvents() { }

    /**
     * リソース再読み込みで InfectRender をリセットする。
     */
    @Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class ModBus {

        @SubscribeEvent
        public static void onRegisterReload(RegisterClientReloadListenersEvent event) {
            // The cast picks ResourceManagerReloadListener as the lambda's type, so reset runs on
            // every reload.
            event.registerReloadListener((ResourceManagerReloadListener)
                    manager -> InfectRender.reset());
        }
    }

    @Mod.EventBusSubscriber(modid = "overgrown_vegetation", value = Dist.CLIENT)
    public static final class GameBus {

        @SubscribeEvent
        public static void onRenderStage(RenderLevelStageEvent event) {
            var stage = event.getStage();
            // 空の描画直後から遅延を始め、エンティティ描画後にまとめて流す
            if (stage == RenderLevelStageEvent.Stage.AFTER_SKY) {
                // Parts still queued from earlier are thrown away, so each flush carries only what
                // this frame queued.
                InfectParts.discardQueue();
                InfectParts.deferring = true;
            } else if (stage == RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
                InfectParts.deferring = false;
                InfectParts.flush(Minecraft.m_91087_().m_91269_().m_110104_());
            }
        }

        /**
         * BURST_DONE is left alone here; the next client tick that sees no states empties it.
         */
        @SubscribeEvent
        public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
            // 感染状態はログアウトで持ち越さない
            GenericInfectionClient.clear();
        }

        @SubscribeEvent
        public static void onClientTick(ClientTickEvent.Post event) {
            Minecraft mc = Minecraft.m_91087_();
            // The tick also returns while paused. Whenever no entity holds state, the burst set is
            // emptied, so reused ids can burst again.
            if (mc.f_91073_ == null || mc.m_91104_() || GenericInfectionClient.count() == 0) {
                if (GenericInfectionClient.count() == 0) BURST_DONE.clear();
                return;
            }
            long now = mc.f_91073_.m_46467_();
            for (Entity e : mc.f_91073_.m_104735_()) {
                var state = GenericInfectionClient.of(e);
                // A non-positive transformTicks means progress is always 1, so these entities,
                // including dev-marked ones, never burst.
                if (state == null || state.transformTicks() <= 0) continue;

                float p = state.progress(now, 0f);
                // add returns false for an id already present, so each entity bursts once. With
                // startTick 100 and transformTicks 40, only ticks 120 to 139 fall in the window.
                // An entity first seen at progress 1 never bursts.
                if (p >= 0.5f && p < 1f && BURST_DONE.add(e.m_19879_())) {
                    burst(mc.f_91073_, e);
                }
            }
        }

        @SubscribeEvent
        public static void onLeave(EntityLeaveLevelEvent event) {
            // Only when the level check passes, the entity's state and burst flag are both
            // dropped, so its id starts fresh.
            if (event.getLevel().m_5776_()) {
                GenericInfectionClient.remove(event.getEntity().m_19879_());
                BURST_DONE.remove(event.getEntity().m_19879_());
            }
        }
    }

    /** 1 エンティティにつき演出は 1 回 */
    private static final IntSet BURST_DONE = new IntOpenHashSet();

    private static void burst(ClientLevel level, Entity e) {
        RandomSource random = level.f_46441_;
        // サイズ比例・上限付き
        double width = e.m_20205_();
        double height = e.m_20206_();
        // Example: width 0.6 and height 1.8 give an area of 1.08, so fluffs = (int) 11.48 = 11 and
        // shards = (int) 16.64 = 16; large bodies cap at 24 and 30.
        int fluffs = (int) Math.min(24, 5 + width * height * 6);
        int shards = (int) Math.min(30, 8 + width * height * 8);
        // 破片は OVERGROWN_BLOCK の見た目で出す
        var bodyParticle = new BlockParticleOption(ParticleTypes.f_123794_,
                ModBlocks.OVERGROWN_BLOCK.get().m_49966_());
        for (int i = 0, n = fluffs + shards; i < n; i++) {
            // Horizontal offsets stay within half the width on each side, and heights fall between
            // 35% and 100% of the entity's height.
            double ox = (random.m_188500_() - 0.5) * width;
            double oz = (random.m_188500_() - 0.5) * width;
            double oy = height * (0.35 + 0.65 * random.m_188500_());
            // The first fluffs iterations spawn spores that drift slowly outward (0.08 × offset);
            // the rest are shards pushed hard (0.6 × offset).
            if (i < fluffs) {
                level.m_7106_(ModParticles.SPORE_FLUFF.get(),
                        e.m_20185_() + ox, e.m_20186_() + oy, e.m_20189_() + oz,
                        ox * 0.08, 0.02 + random.m_188500_() * 0.04, oz * 0.08);
            } else {
                // 破片は外向きに強めに散らす
                level.m_7106_(bodyParticle,
                        e.m_20185_() + ox, e.m_20186_() + oy, e.m_20189_() + oz,
                        ox * 0.6, 0.10 + random.m_188500_() * 0.15, oz * 0.6);
            }
        }
        // 破裂音
        level.m_7785_(e.m_20185_(), e.m_20186_() + height * 0.5, e.m_20189_(),
                ModSounds.INFECT_TEAR.get(),
                e.m_5720_(), 0.9f, 0.85f + random.m_188501_() * 0.3f, false);
    }

    /** 開発用：細部パーツの描画を切替 */
    public static boolean devParts(boolean onOff) {
        // Returns the value it set so the caller can echo it.
        InfectParts.enabled = onOff;
        return onOff;
    }

    /** 開発用：チューニング値を書き換え、現在値を返す */
    public static String devTune(int index, double value) {
        // An out-of-range index leaves TUNE unchanged and returns the valid range instead.
        if (index < 0 || index >= InfectPaint.TUNE.length) {
            return "番号は 0〜" + (InfectPaint.TUNE.length - 1);
        }
        InfectPaint.TUNE[index] = value;
        return Arrays.toString(InfectPaint.TUNE);
    }

    /** 開発用：スキンのダンプ出力先を設定 */
    public static void devDump(@Nullable Path dir) {
        InfectSkins.dumpDir = dir;
    }

    /**
     * 開発用：中心点から半径内の player 以外の LivingEntity をクライアント側だけ感染状態にする。
     * radius <= 0 なら何も付与しない。
     * @return 付与した体数
     */
    public static int devMark(ClientLevel level, Vec3 center, double radius) {
        // Every existing state is wiped first, so each call replaces all marks rather than adding
        // to them; this and the reset still happen when radius <= 0.
        GenericInfectionClient.clear();
        // 旧スキンを作り直す
        InfectRender.reset();
        if (radius <= 0) return 0;
        int n = 0;
        double r2 = radius * radius;
        for (Entity e : level.m_104735_()) {
            if (!(e instanceof LivingEntity) || e instanceof Player) continue;
            // Comparing squared distance against r2 avoids a square root, and entities exactly on
            // the radius are included.
            if (e.m_20182_().m_82557_(center) > r2) continue;
            // The seed comes from the low bits of the entity's UUID, so re-marking the same entity
            // yields the same seed.
            long seed = e.m_20148_().getLeastSignificantBits();
            // transformTicks of 0 makes progress 1 immediately, so marked entities show as fully
            // transformed without a burst.
            GenericInfectionClient.put(e.m_19879_(), seed, level.m_46467_(), 0, false);
            n++;
        }
        return n;
    }

}
