/*
 * Plays cave ambience on the client: one-shot drips and creaks, plus a looping hum that tracks the
 * nearest spore-pool block. tick is the single driver, called each client tick. It retires
 * finished one-shots, schedules drips and creaks against its own tick counter, and fades the hum
 * gain toward a distance-based target. Both kinds of one-shot go through play into the shared
 * CALLS list. stop releases every sound and resets the schedules, so the next live tick starts
 * fresh.
 */
package com.veltera.overgrownvegetation.client.atmosphere.sound;

import com.veltera.overgrownvegetation.ModTags;
import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.client.VisualQuality;
import com.veltera.overgrownvegetation.client.atmosphere.CaveLights;
import com.veltera.overgrownvegetation.data.AtmosphereSound;
import com.veltera.overgrownvegetation.data.DesignData;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

import org.jetbrains.annotations.Nullable;

/**
 * 洞窟環境音──滴・軋みの単発音と、胞子溜まりからのうなり(ループ)。
 * パラメータは{@code DesignData.atmosphere().sound().cave()}から読む。
 */
public final class CaveSound {

    /**
     * Besides enabling logging, this flag also makes tick ignore the AMBIENT and MASTER volume
     * check.
     */
    private static final boolean DEV_LOG = Boolean.getBoolean("ov.devbridge"); // システムプロパティで詳細ログを有効化

    /**
     * One shared random source feeds the intervals, directions, distances and drip placement.
     */
    private static final RandomSource RANDOM = RandomSource.m_216327_();
    /**
     * One-shot voices owned by this class: added by play, retired in tick, released and cleared by
     * stop.
     */
    private static final List<ForestInsectSound.Voice> CALLS = new ArrayList<>();

    /**
     * Advances only while ambientCave() is on; nextDrip, nextCreak and rootScannedAt are all
     * measured against it.
     */
    private static long ticks;
    /**
     * -1 means unscheduled; the first live tick only schedules, so the first drip plays one full
     * interval later.
     */
    private static long nextDrip = -1L;
    private static long nextCreak = -1L;
    /**
     * Post-incremented for every one-shot, so each synth gets its own seed base.
     */
    private static int seeds = 1;

    /**
     * Both counters are read only by the debug log.
     */
    private static int drips;
    private static int creaks;
    /** 軋み先選定のキャッシュ:スキャンは間引く */
    @Nullable
    private static BlockPos root;
    /**
     * Starts far in the past so that ticks - rootScannedAt >= 200 holds on the very first live
     * tick, forcing an immediate root scan.
     */
    private static long rootScannedAt = -1_000_000L;

    /** 胞子溜まりからのうなり(ループ)。一系統だけ鳴らす */
    private static final Hum HUM = new Hum();

    /**
     * The single live hum instance; Hum.shouldStop compares against it by identity, so replacing
     * or nulling it ends the old instance.
     */
    @Nullable
    private static LoopSoundInstance humSound;
    /**
     * Nearest spore-pool block, re-searched once a second; null fades the hum out.
     */
    @Nullable
    private static BlockPos pool;

    private CaveSound() {}

    /**
     * Feeds the loop instance. gain and position are volatile because tick writes them while the
     * instance reads them through the accessor methods.
     */
    private static final class Hum implements LoopSoundInstance.Source {
        /**
         * The seed is fixed, so every hum is rendered from the same synth state sequence.
         */
        private final CaveWaterSynth.Hum synth = new CaveWaterSynth.Hum(0x4B0A0001);

        volatile float gain;
        /**
         * Written only by tick and stop, never by the instance, so it is not volatile.
         */
        float target;
        volatile double x, y, z;

        @Override
        public float volume() {
            return gain;
        }

        @Override
        public double x() {
            return x;
        }

        @Override
        public double y() {
            return y;
        }

        @Override
        public double z() {
            return z;
        }

        @Override
        public boolean shouldStop(LoopSoundInstance instance) {
            // Returns true as soon as this instance is no longer the current humSound, for example
            // after stop or after tick replaces it.
            return instance != humSound;
        }

        @Override
        public void render(float[] buffer, int frames) {
            // Renders at a scale of 1.0; loudness comes only from volume(), that is, the smoothed
            // gain.
            synth.render(buffer, 0, frames, 1.0);
        }
    }

    /** 全音を手放す */
    public static void stop() {
        // Each voice is marked removed and its instance stopped before the list is cleared.
        for (ForestInsectSound.Voice voice : CALLS) {
            stopVoice(voice);
        }
        CALLS.clear();
        nextDrip = -1L;
        nextCreak = -1L;
        root = null;
        // Forces a fresh root scan on the next live tick.
        rootScannedAt = -1_000_000L;
        if (humSound != null) {
            Minecraft.m_91087_().m_91106_().m_120399_(humSound);
            humSound = null;
        }
        // Zeroing gain makes the next hum fade in from silence.
        HUM.gain = 0.0F;
        HUM.target = 0.0F;
        pool = null;
    }

    private static void stopVoice(ForestInsectSound.Voice voice) {
        // The removed flag is set even when no sound instance was ever attached.
        voice.removed = true;
        if (voice.sound != null) {
            Minecraft.m_91087_().m_91106_().m_120399_(voice.sound);
            voice.sound = null;
        }
    }

    /** クライアントティック(20Hz)ごとに呼ぶ */
    public static void tick(Minecraft minecraft, ClientLevel level, LocalPlayer player) {
        // When disabled, ticks is frozen, and stop runs only if something is still sounding.
        if (!VisualQuality.ambientCave()) {
            if (!CALLS.isEmpty() || humSound != null) {
                stop();
            }
            return;
        }
        ticks++;
        AtmosphereSound.CaveSoundParams caveSound = DesignData.atmosphere().sound().cave();

        // 環境音・主音量のどちらかが0なら鳴らさない(詳細ログ時は除く)
        boolean go = DEV_LOG || (minecraft.f_91066_.m_92147_(SoundSource.AMBIENT) > 0.0F
                && minecraft.f_91066_.m_92147_(SoundSource.MASTER) > 0.0F);
        float mix = CaveLights.overgrownSoundMix();
        // Drips and creaks need go, a mix above minMix, and m_5842_ false on the player; the hum
        // depends only on go.
        boolean caveLive = go && mix > caveSound.minMix() && !player.m_5842_();

        // --- 終わった鳴き声を片付ける(虫と共通のVoice)---
        for (int i = CALLS.size() - 1; i >= 0; i--) {
            ForestInsectSound.Voice voice = CALLS.get(i);
            boolean started = voice.sound != null && voice.sound.started;
            // Because of short-circuiting, retireTicks grows only on ticks where the voice is
            // neither done nor lost. A started voice retires when the counter reaches 601; an
            // unstarted one at 201.
            if (voice.call.done() || (started && !minecraft.m_91106_().m_120403_(voice.sound))
                    || ++voice.retireTicks > (started ? 600 : 200)) { // 鳴り切った/切れた/流れた最長30秒 / 未成立なら10秒
                if (DEV_LOG) {
                    OvergrownVegetation.LOGGER.info("CaveSound {} を片付ける(流れた {}・鳴り終えた {}・{} 秒)",
                            voice.kind, started, voice.call.done(), voice.retireTicks / 20);
                }
                stopVoice(voice);
                CALLS.remove(i);
            }
        }

        // --- 滴:周期ワンショット ---
        if (!caveLive) {
            nextDrip = -1L;
        } else if (nextDrip < 0L) {
            nextDrip = ticks + dripInterval(level, caveSound);
        } else if (ticks >= nextDrip) {
            nextDrip = ticks + dripInterval(level, caveSound);
            drip(minecraft, level, player, caveSound);
        }

        // --- 軋み:近傍の根があればその方向から ---
        if (!caveLive) {
            nextCreak = -1L;
        } else {
            // Rescans only while live; when not live, the cached root keeps its last value.
            if (ticks - rootScannedAt >= 200L) { // 10秒おきに再探索
                rootScannedAt = ticks;
                // Example: a creakRootRadius of 7.6 rounds to a radius of 8.
                root = nearest(level, player.m_20183_(), Math.round(caveSound.creakRootRadius()),
                        ModTags.CAVE_CREAK_ROOTS);
            }
            if (nextCreak < 0L) {
                nextCreak = ticks + span(caveSound.creakIntervalMin(), caveSound.creakIntervalMax());
            } else if (ticks >= nextCreak) {
                nextCreak = ticks + span(caveSound.creakIntervalMin(), caveSound.creakIntervalMax());
                creak(minecraft, player, caveSound);
            }
        }

        // --- うなり:近傍の胞子溜まりから ---
        if ((ticks % 20L) == 7L) { // 1秒に1回探し直す
            pool = go
                    ? nearest(level, BlockPos.m_274446_(player.m_146892_()), Mth.m_14167_(caveSound.humRadius()),
                    ModTags.SPORE_POOL) : null;
        }
        float target = 0.0F;
        if (pool != null) {
            // Example: with humRadius 8 and a distance of 4, near = 1 - 4/8 = 0.5, so target =
            // humVolume × 0.25. At a distance of 8 or more, near clamps to 0.
            float near = Mth.m_14036_(1.0F
                    - (float) Math.sqrt(player.m_20275_(pool.m_123341_() + 0.5, pool.m_123342_() + 0.5, pool.m_123343_() + 0.5))
                    / caveSound.humRadius(), 0.0F, 1.0F);
            target = caveSound.humVolume() * near * near; // 近いほど急に強まる
            // Position is updated only while a pool exists; once it is lost, the fade-out plays
            // from the last position.
            HUM.x = pool.m_123341_() + 0.5;
            HUM.y = pool.m_123342_() + 0.5;
            HUM.z = pool.m_123343_() + 0.5;
        }
        HUM.target = target;
        // Moves 10% of the remaining gap each tick. Example: from 0 toward 0.4, gain is 0.04 after
        // one tick and within about 10% of the target after 22 ticks.
        HUM.gain += (target - HUM.gain) * 0.1F; // ゲインの平滑化
        // Hysteresis: a new instance starts above 0.003 (or when the sound manager's m_120403_ no
        // longer reports the current one). It is stopped only once the target is 0 and gain has
        // fallen below 0.001, which avoids start/stop flapping near zero.
        if (HUM.gain > 0.003F) {
            if (humSound == null || !minecraft.m_91106_().m_120403_(humSound)) {
                humSound = new LoopSoundInstance("cave_hum", HUM, false);
                minecraft.m_91106_().m_120367_(humSound);
            }
        } else if (humSound != null && HUM.target <= 0.0F && HUM.gain < 0.001F) {
            minecraft.m_91106_().m_120399_(humSound);
            humSound = null;
        }

        // Logs once every 100 ticks, that is, every 5 seconds.
        if (DEV_LOG && ticks % 100L == 0L) {
            int voices = 0;
            for (ForestInsectSound.Voice voice : CALLS) {
                if (voice.sound != null && voice.sound.started) {
                    voices++;
                }
            }
            OvergrownVegetation.LOGGER.info("CaveSound 地下 {} 滴 {} 回(次まで {} 秒)軋み {} 回(次まで {} 秒・根 {})"
                    + "流れている単発 {} / うなり 溜まり {} 大きさ {} 流れ {}",
                    String.format("%.2f", mix), drips,
                    nextDrip < 0L ? -1L : (nextDrip - ticks) / 20L,
                    creaks, nextCreak < 0L ? -1L : (nextCreak - ticks) / 20L,
                    root == null ? "なし" : root.m_123344_(), voices,
                    pool == null ? "なし" : pool.m_123344_(), String.format("%.3f", HUM.gain),
                    humSound != null && humSound.streaming ? "あり" : "なし");
        }
    }

    /** 雨のときは間隔にdripRainScaleを掛ける(最短1秒) */
    private static long dripInterval(ClientLevel level, AtmosphereSound.CaveSoundParams caveSound) {
        long interval = span(caveSound.dripIntervalMin(), caveSound.dripIntervalMax());
        // Example: at a rain level of 0.2 or more, an interval of 200 with scale 0.5 becomes 100
        // ticks, while an interval of 30 becomes 15 and is floored to 20.
        return level.m_46722_(1.0F) >= 0.2F ? Math.max(20L, (long) (interval * caveSound.dripRainScale())) : interval;
    }

    private static long span(float minSeconds, float maxSeconds) {
        // Converts seconds to ticks, truncating. Example: min 5, max 15 and a random value of 0.5
        // give 10 s, which is 200 ticks.
        return (long) ((minSeconds + RANDOM.m_188501_() * (maxSeconds - minSeconds)) * 20.0F);
    }

    /**
     * 滴:プレイヤー周囲で空いた列を探し、上に天井がある所で、下の岩か水面に滴の音を置く。
     */
    private static void drip(Minecraft minecraft, ClientLevel level, LocalPlayer player,
            AtmosphereSound.CaveSoundParams caveSound) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // Block row of the player's eyes; the search starts here.
        int eyeY = Mth.m_14107_(player.m_20188_());
        // Each attempt picks a random point on the ring between dripDistanceMin and
        // dripDistanceMax.
        for (int attempt = 0; attempt < 10; attempt++) { // 最大10回試す
            double direction = RANDOM.m_188500_() * Math.PI * 2.0;
            double reach = caveSound.dripDistanceMin()
                    + RANDOM.m_188500_() * (caveSound.dripDistanceMax() - caveSound.dripDistanceMin());
            int x = Mth.m_14107_(player.m_20185_() + Math.cos(direction) * reach);
            int z = Mth.m_14107_(player.m_20189_() + Math.sin(direction) * reach);
            // Columns that fail the level's m_46805_ check at eye height are skipped without any
            // block reads.
            if (!level.m_46805_(cursor.m_122178_(x, eyeY, z))) {
                continue;
            }
            // 目の高さから上下交互に空いたブロックを探す
            int airY = Integer.MIN_VALUE;
            // At each step the upward offset is tried before the downward one, so ties go upward;
            // dy = 0 tests the eye block twice.
            for (int dy = 0; dy <= 6 && airY == Integer.MIN_VALUE; dy++) {
                if (open(level, cursor.m_122178_(x, eyeY + dy, z))) {
                    airY = eyeY + dy;
                } else if (open(level, cursor.m_122178_(x, eyeY - dy, z))) {
                    airY = eyeY - dy;
                }
            }
            if (airY == Integer.MIN_VALUE) {
                continue;
            }
            // 上16ブロック以内に天井がある列だけ使う
            int ceilingY = Integer.MIN_VALUE;
            // The first block above the air block that passes m_280555_, within 16 blocks, counts
            // as the ceiling.
            for (int dy = airY + 1; dy <= airY + 16; dy++) {
                if (level.m_8055_(cursor.m_122178_(x, dy, z)).m_280555_()) {
                    ceilingY = dy;
                    break;
                }
            }
            if (ceilingY == Integer.MIN_VALUE) {
                continue;
            }
            // 落下点:下へ24ブロックまで、水か固体に当たる所
            for (int y = airY; y >= airY - 24; y--) {
                cursor.m_122178_(x, y, z);
                boolean onWater = level.m_6425_(cursor).m_205070_(FluidTags.f_13131_);
                if (!onWater && !level.m_8055_(cursor).m_280555_()) {
                    continue;
                }
                // 水面はブロックの0.9、岩は上面
                double dropY = y + (onWater ? 0.9 : 1.0);
                // The seed combines a fixed base with seeds × 7919; the player's distance to the
                // drop point is passed to the synth.
                play(minecraft, new CaveWaterSynth.Drip(0x0D210000 + seeds++ * 7919, onWater,
                                Math.sqrt(player.m_20275_(x + 0.5, dropY, z + 0.5))),
                        onWater ? "cave_drip_pool" : "cave_drip_rock",
                        caveSound.dripRange(), x + 0.5, dropY, z + 0.5, caveSound.dripVolume());
                drips++;
                if (DEV_LOG) {
                    OvergrownVegetation.LOGGER.info("CaveSound 滴({}) 位置 {} {} {} 天井 {} 距離 {}",
                            onWater ? "水面" : "岩", x, String.format("%.1f", dropY), z, ceilingY,
                            String.format("%.1f", Math.sqrt(player.m_20275_(x + 0.5, dropY, z + 0.5))));
                }
                // At most one drip is placed per call.
                return;
            }
        }
        if (DEV_LOG) {
            OvergrownVegetation.LOGGER.info("CaveSound 滴を置く列が見つからなかった");
        }
    }

    /**
     * A block counts as open when it fails m_280555_ and its fluid state passes m_76178_.
     */
    private static boolean open(ClientLevel level, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        return !state.m_280555_() && state.m_60819_().m_76178_();
    }

    /**
     * 軋み:近くの根があればその方向へ、なければ任意の方向に、目の高さより上で鳴らす。
     */
    private static void creak(Minecraft minecraft, LocalPlayer player, AtmosphereSound.CaveSoundParams caveSound) {
        double direction;
        // atan2(dz, dx) matches the cos/sin use in the position lines below; the jitter is within
        // ±0.25 rad.
        if (root != null) {
            direction = Math.atan2(root.m_123343_() + 0.5 - player.m_20189_(),
                    root.m_123341_() + 0.5 - player.m_20185_())
                    + (RANDOM.m_188500_() - 0.5) * 0.5; // 完全な一直線を避ける(±約14度の揺らぎ)
        } else {
            direction = RANDOM.m_188500_() * Math.PI * 2.0;
        }
        double reach = caveSound.creakDistanceMin()
                + RANDOM.m_188500_() * (caveSound.creakDistanceMax() - caveSound.creakDistanceMin());
        double x = player.m_20185_() + Math.cos(direction) * reach;
        // The height is fixed relative to the eyes and does not depend on the terrain.
        double y = player.m_20188_() + 4.0; // 目の高さの4ブロック上
        double z = player.m_20189_() + Math.sin(direction) * reach;
        // reach is passed to the synth along with a seed stepped by 104729.
        play(minecraft, new CaveWaterSynth.Creak(0xC4EA0000 + seeds++ * 104729, reach),
                "cave_creak", caveSound.creakRange(), x, y, z, caveSound.creakVolume());
        creaks++;
        if (DEV_LOG) {
            OvergrownVegetation.LOGGER.info("CaveSound 軋み 位置 {} {} {} 距離 {} 向き {}",
                    String.format("%.1f", x), String.format("%.1f", y), String.format("%.1f", z),
                    String.format("%.1f", reach), root != null ? "根 " + root.m_123344_() : "任意");
        }
    }

    /** 合成した音を指定位置で一回鳴らす */
    private static void play(Minecraft minecraft, InsectSynth.Call call, String kind, int range,
                             double x, double y, double z, float volume) {
        // The voice gets its volume before its instance is built, and joins CALLS so that tick can
        // retire it.
        ForestInsectSound.Voice voice = new ForestInsectSound.Voice(null, call,
                kind, range, x, y, z);
        voice.volume = volume;
        voice.sound = new InsectSoundInstance(voice);
        CALLS.add(voice);
        minecraft.m_91106_().m_120367_(voice.sound);
    }

    /**
     * 半径内でタグに合う最も近いブロックを、読み込み済みチャンクのセクション単位で探す。
     */
    @Nullable
    static BlockPos nearest(ClientLevel level, BlockPos center, int radius, TagKey<Block> tag) {
        // A radius of 0 or less returns null without scanning; this covers a humRadius that rounds
        // up to 0.
        if (radius <= 0) {
            return null;
        }
        int radiusSq = radius * radius;
        BlockPos best = null;
        int bestDistance = Integer.MAX_VALUE;
        // The vertical section range is clamped to the level's section bounds.
        int minSectionY = Math.max(level.m_151560_(), SectionPos.m_123171_(center.m_123342_() - radius));
        int maxSectionY = Math.min(level.m_151561_() - 1, SectionPos.m_123171_(center.m_123342_() + radius));
        for (int sectionX = SectionPos.m_123171_(center.m_123341_() - radius);
             sectionX <= SectionPos.m_123171_(center.m_123341_() + radius); sectionX++) {
            for (int sectionZ = SectionPos.m_123171_(center.m_123343_() - radius);
                 sectionZ <= SectionPos.m_123171_(center.m_123343_() + radius); sectionZ++) {
                // The false argument asks only for chunks already present; missing ones are
                // skipped.
                LevelChunk chunk = level.m_7726_().m_62227_(sectionX, sectionZ, false);
                if (chunk == null) {
                    continue;
                }
                LevelChunkSection[] sections = chunk.m_7103_();
                for (int sectionY = minSectionY; sectionY <= maxSectionY; sectionY++) {
                    // m_151566_ turns an absolute section Y into an index into the chunk's section
                    // array.
                    LevelChunkSection chunkSection = sections[level.m_151566_(sectionY)];
                    // Null sections, sections passing m_188008_, and sections whose m_63002_ finds
                    // no tagged state are rejected before the 4096-block scan.
                    if (chunkSection == null || chunkSection.m_188008_()
                            || !chunkSection.m_63002_(state -> state.m_204336_(tag))) {
                        continue;
                    }
                    int baseX = SectionPos.m_123223_(sectionX);
                    int baseY = SectionPos.m_123223_(sectionY);
                    int baseZ = SectionPos.m_123223_(sectionZ);
                    for (int y = 0; y < 16; y++) {
                        for (int z = 0; z < 16; z++) {
                            for (int x = 0; x < 16; x++) {
                                if (!chunkSection.m_62982_(x, y, z).m_204336_(tag)) {
                                    continue;
                                }
                                int dx = baseX + x - center.m_123341_();
                                int dy = baseY + y - center.m_123342_();
                                int dz = baseZ + z - center.m_123343_();
                                int distance = dx * dx + dy * dy + dz * dz;
                                // Strict < keeps the first block found among equal distances. The
                                // scan order is section X, Z, Y, then y, z, x within each section.
                                if (distance <= radiusSq && distance < bestDistance) {
                                    bestDistance = distance;
                                    best = new BlockPos(baseX + x, baseY + y, baseZ + z);
                                }
                            }
                        }
                    }
                }
            }
        }
        // Null when no tagged block lies within the radius.
        return best;
    }
}
