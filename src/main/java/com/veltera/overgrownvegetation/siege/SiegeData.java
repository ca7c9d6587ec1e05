/*
 * Holds the persistent state of a siege boss that circles a center point. Its position is worked
 * out from elapsed overworld game time, so the boss keeps moving whether or not a real entity
 * exists. tick drives everything: starting a siege when a phase is reached, updating the boss bar,
 * the death fall, neck aiming, spawning and despawning a real entity near players while forcing
 * nearby chunks to stay loaded, and the attack state machines (bombing, head beam, tentacle beam,
 * retaliation, mortar, barrage). Damage arrives through hurt, setHealthFromEntity and onShelled,
 * and sync pushes a snapshot to overworld clients.
 */
package com.veltera.overgrownvegetation.siege;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.block.BeamShieldBlockEntity;
import com.veltera.overgrownvegetation.config.OvergrownVegetationConfig;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.difficulty.Peaceful;
import com.veltera.overgrownvegetation.entity.DorgaArchelausTitanicaEntity;
import com.veltera.overgrownvegetation.entity.SiegeBombEntity;
import com.veltera.overgrownvegetation.item.PlantArmor;
import com.veltera.overgrownvegetation.network.SiegeBarragePayload;
import com.veltera.overgrownvegetation.network.SiegeBossCryPayload;
import com.veltera.overgrownvegetation.network.SiegeBossStatePayload;
import com.veltera.overgrownvegetation.phase.MobGroup;
import com.veltera.overgrownvegetation.phase.PhaseData;
import com.veltera.overgrownvegetation.raid.EventMobs;
import com.veltera.overgrownvegetation.raid.RaidChunkLoader;
import com.veltera.overgrownvegetation.registry.ModDamageTypes;
import com.veltera.overgrownvegetation.registry.ModEntities;

import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import com.veltera.overgrownvegetation.port.saved.OvSavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import com.veltera.overgrownvegetation.port.network.PacketDistributor;

/**
 * 攻城戦ボス「ドルガ・アルケラウス・ティタニカ」の状態(世界データ)。
 *
 * <p>中心・規模・速度・残耐久・開始時刻を保持し、ボス戦バーへ表示する。エンティティが無くても
 * 解析移動(サーバー側座標)で動き続ける。
 */
public final class SiegeData extends OvSavedData {

    /**
     * Storage key used by get; save and load both depend on this data being found under the same
     * key.
     */
    private static final String ID = "overgrown_vegetation_siege";
    /** 実体を消す距離の乗数(生成距離に対するヒステリシス)。 */
    private static final double ENTITY_RELEASE_FACTOR = 1.35;

    /** ターゲット捜索を行う間隔(tick)。 */
    private static final int TARGET_SEARCH_INTERVAL = 20;
    /** 着弾点付近から応射の狙いを拾う範囲(ブロック)。 */
    private static final double GUNNER_SEARCH_RANGE = 32.0;
    /** 実体がいる間に強制読み込みするチャンク半径。 */
    private static final int ANCHOR_RADIUS_CHUNKS = 1;

    // ---- 頭ビーム: ダメージ判定 ----
    /** 頭ビームのダメージ判定を着弾点からどれだけ手前まで取るか。 */
    private static final double BEAM_DAMAGE_SPAN = 320.0;
    /** レーザーのダメージ判定を狙点からどれだけ奥まで取るか。 */
    private static final double BEAM_DAMAGE_REACH = 64.0;
    /** レーザーのダメージ判定を狙点からどれだけ手前まで取るか(上限)。 */
    private static final double NEAR_BEAM_DAMAGE_SPAN = 96.0;
    /** 動く着弾点を同期する間隔(tick)。 */
    private static final int BEAM_TRACK_SYNC_INTERVAL = 5;
    /** レーザー終点の地形判定を行う最大距離。 */
    private static final double TERRAIN_CLIP_RANGE = 96.0;

    /**
     * The no-argument constructor gives a fresh, inactive state with a hidden boss bar, and load
     * rebuilds the state from a tag. The registry provider passed to the loader lambda is ignored.
     */
    public static final OvSavedData.Factory<SiegeData> FACTORY = new OvSavedData.Factory<>(
            SiegeData::new, (tag, provider) -> load(tag), null);

    /** 頭ビームフェーズ。 */
    public static final int BEAM_IDLE = 0;
    /**
     * The same phase values drive both the head beam and the tentacle beam, and both are sent to
     * clients in BeamState. The tentacle machine goes from FIRE straight back to IDLE and never
     * enters RECOVER.
     */
    public static final int BEAM_CHARGE = 1;
    public static final int BEAM_FIRE = 2;
    public static final int BEAM_RECOVER = 3;

    /**
     * True from a successful start until stop. Almost every public entry point returns early when
     * it is false, and load ties the boss bar's visibility to it.
     */
    private boolean active;
    /**
     * start places X and Z at the middle of the chosen block and Y at its bottom face.
     */
    private double centerX;
    private double centerY;
    private double centerZ;
    /**
     * radius, altitude and speed are copied from config once, at start, and then saved. A running
     * siege keeps its path when those settings change; only the minimum radius and approach laps
     * are read live in motion().
     */
    private double radius;
    private double altitude;
    private double speed;
    /** 開始時のオーバーワールド [gameTime]。elapsed の起点(サーバー側解析移動用)。 */
    private long startGameTime;

    // ---- フェーズ突入による自動開始 ----
    /** 攻城戦を発動済みの最大フェーズ。ここを上回るフェーズでのみ発動する。 */
    private int lastSiegePhase;
    /** 発動を待っているフェーズ(0 = なし)。 */
    private int siegeDuePhase;
    /** 待ち中のフェーズの発動予定ゲーム時間。 */
    private long siegeDueTick;
    /**
     * Remaining health, clamped at zero. While a real entity exists, hurt passes damage to it and
     * this value follows the entity through setHealthFromEntity. Otherwise hurt lowers it
     * directly.
     */
    private float health;
    /**
     * Set from config at start. A value of zero makes the boss bar show empty and gives every cry
     * an intensity of 0.5.
     */
    private float maxHealth;

    /** 現在の実体ティタニカの UUID(いなければ null)。 */
    @Nullable
    private UUID entityId;
    /** 爆撃を最後に行ったゲーム時間(Long.MIN_VALUE = 未発動)。 */
    private long lastBombGameTime = Long.MIN_VALUE;
    /** 実体維持中に保持する強制読み込みチャンク(ChunkPos.asLong)。空 = 未保持。 */
    private long[] anchorChunks = new long[0];
    /** 保持中のアンカー中心チャンク。移動検出用(Long.MIN_VALUE = 未保持)。 */
    private long anchorChunkPos = Long.MIN_VALUE;

    // ---- 頭ビームフェーズ ----
    private int beamPhase = 0;
    /**
     * Game time at which the current head-beam phase began. The charge, fire and recover lengths
     * are measured from here, and sync sends now minus this value.
     */
    private long beamPhaseStart;
    /**
     * Impact point of the head beam. It follows the locked player during CHARGE and stays fixed
     * through FIRE, where damage and the impact explosion use it.
     */
    private double beamTargetX, beamTargetY, beamTargetZ;
    /** 最後に頭ビームを終えたゲーム時間。次のビームはここから間隔を数える。 */
    private long lastBeamEndGameTime = Long.MIN_VALUE;

    // ---- ロックオン ----
    /** ロックオン中のプレイヤーの UUID(いなければ null)。 */
    @Nullable
    private UUID beamTargetPlayer;
    /** ロックオン時に決めた着弾点のばらつき(チャージ中も維持)。 */
    private double beamScatterX, beamScatterZ;

    // ---- 首の照準 ----
    /** 首の現在の補正角(°)。 */
    private float neckYaw, neckPitch;

    // ---- 触手ビーム ----
    private int tentaclePhase = 0;
    /**
     * Game time at which the current tentacle phase began. In FIRE, each shot's due time is
     * counted from this value.
     */
    private long tentaclePhaseStart;
    /** 今回の斉射に使う触手のインデックス。 */
    private int[] tentacleIndices = new int[0];
    /** 各射手の終点(x,y,z の平坦配列。射手 i は 3*i..3*i+2)。 */
    private double[] tentacleTargets = new double[0];
    /** 各射手の狙いの基準点(x,y,z の平坦配列)。斉射開始時の目標位置。 */
    private double[] tentacleAims = new double[0];
    /** 発射済みの触手数。 */
    private int tentacleFired;
    /**
     * Long.MIN_VALUE means no volley has finished yet, so the first volley does not wait for the
     * interval.
     */
    private long lastTentacleEndGameTime = Long.MIN_VALUE;

    // ---- 死亡落下 ----
    /** 死亡落下中か。 */
    private boolean dying;
    /** 落下を始めた時刻(開始からの経過 tick)。 */
    private double deathAt;
    /** 着地地形の Y(チャンク未ロードなら海面)。 */
    private double deathGroundY;
    /** 着地の衝撃演出を出し済みか。 */
    private boolean deathImpacted;

    // ---- 主砲 ----
    /** 次の主砲を撃つ最早ゲーム時間(Long.MIN_VALUE = 待ちを未初期化)。 */
    private long nextMortarGameTime = Long.MIN_VALUE;

    // ---- 被弾への応射 ----
    /** 残っている応射の数。0 = 待機中。 */
    private int retaliationShotsLeft;
    /** 次の応射を撃つ最早ゲーム時間。 */
    private long nextRetaliationGameTime = Long.MIN_VALUE;
    /** 次に応射を始められる最早ゲーム時間(撃ち切ったあとのクールダウン)。 */
    private long retaliationReadyGameTime = Long.MIN_VALUE;
    /** 応射の狙点(着弾点付近のプレイヤー。いなければ着弾点)。 */
    private double retaliationAimX, retaliationAimY, retaliationAimZ;

    // ---- 弾幕レーザー ----
    /** 弾幕中か。 */
    private boolean barrageActive;
    /**
     * Game time at which the current barrage began. siegeBarrageDurationTicks is measured from
     * here.
     */
    private long barrageStart;
    /** 最後に弾幕を撃ったゲーム時間。 */
    private long lastBarrageShotGameTime = Long.MIN_VALUE;
    /** 次の弾幕を始める最早ゲーム時間(Long.MIN_VALUE = 待ちを未初期化)。 */
    private long nextBarrageGameTime = Long.MIN_VALUE;
    /** 弾幕の狙点(発射のたびに周囲へばら撒く)。 */
    private double barrageTargetX, barrageTargetY, barrageTargetZ;

    // ---- 叫び ----
    /** 最後に叫んだゲーム時間(Long.MIN_VALUE = 未発生)。 */
    private long lastCryGameTime = Long.MIN_VALUE;

    /** 攻城戦ボスのボスバー。 */
    private final ServerBossEvent bossEvent = new ServerBossEvent(
            Component.translatable("event.overgrown_vegetation.siege.boss"),
            BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.NOTCHED_10);

    /**
     * Private, so instances come only from FACTORY and load.
     */
    private SiegeData() {
        // The boss bar stays hidden until start() shows it. A loaded instance shows it again when
        // its siege is active.
        this.bossEvent.setVisible(false);
    }

    /** 攻城戦状態を保持する SavedData を取得する。 */
    public static SiegeData get(ServerLevel level) {
        // Always reads the overworld's data storage, whatever level is passed in, so every
        // dimension shares one siege state.
        return OvSavedData.computeIfAbsent(level.getServer().overworld().getDataStorage(),
                FACTORY, ID);
    }

    /** NBT から攻城戦状態を読み込む。 */
    private static SiegeData load(CompoundTag tag) {
        // Missing boolean and number keys read as false or zero. Timestamps that use
        // Long.MIN_VALUE as "never" are checked with contains first, because zero is a valid game
        // time. The tentacle phase, its start time, lastCryGameTime and lastBarrageShotGameTime
        // are not read, so they restart from their field defaults after loading.
        SiegeData d = new SiegeData();
        d.active = tag.getBoolean("active");
        // The constructor hides the bar, so a reloaded siege that is still active has to show it
        // again here.
        d.bossEvent.setVisible(d.active);
        d.lastSiegePhase = tag.getInt("lastSiegePhase");
        d.siegeDuePhase = tag.getInt("siegeDuePhase");
        d.siegeDueTick = tag.getLong("siegeDueTick");
        d.centerX = tag.getDouble("centerX");
        d.centerY = tag.getDouble("centerY");
        d.centerZ = tag.getDouble("centerZ");
        d.radius = tag.getDouble("radius");
        d.altitude = tag.getDouble("altitude");
        d.speed = tag.getDouble("speed");
        d.startGameTime = tag.getLong("startGameTime");
        d.health = tag.getFloat("health");
        d.maxHealth = tag.getFloat("maxHealth");
        // Restoring the entity UUID lets currentEntity find the same boss again once its chunk
        // reloads, instead of spawning a second one.
        d.entityId = tag.hasUUID("entityId") ? tag.getUUID("entityId") : null;
        d.lastBombGameTime = tag.contains("lastBombGameTime") ? tag.getLong("lastBombGameTime") : Long.MIN_VALUE;
        // The chunks this state forced are restored, so a later releaseAnchor can unforce them
        // even after a restart.
        d.anchorChunks = tag.contains("anchorChunks") ? tag.getLongArray("anchorChunks") : new long[0];
        d.anchorChunkPos = tag.contains("anchorChunkPos") ? tag.getLong("anchorChunkPos") : Long.MIN_VALUE;
        // beamPhase and beamPhaseStart are restored together, so a beam that was mid-charge
        // resumes with the time it has already spent counted.
        d.beamPhase = tag.getInt("beamPhase");
        d.beamPhaseStart = tag.getLong("beamPhaseStart");
        d.neckYaw = tag.getFloat("neckYaw");
        d.neckPitch = tag.getFloat("neckPitch");
        d.beamTargetX = tag.getDouble("beamTargetX");
        d.beamTargetY = tag.getDouble("beamTargetY");
        d.beamTargetZ = tag.getDouble("beamTargetZ");
        d.beamTargetPlayer = tag.hasUUID("beamTargetPlayer") ? tag.getUUID("beamTargetPlayer") : null;
        d.beamScatterX = tag.getDouble("beamScatterX");
        d.beamScatterZ = tag.getDouble("beamScatterZ");
        d.lastBeamEndGameTime = tag.contains("lastBeamEndGameTime") ? tag.getLong("lastBeamEndGameTime") : Long.MIN_VALUE;
        d.lastTentacleEndGameTime = tag.contains("lastTentacleEndGameTime") ? tag.getLong("lastTentacleEndGameTime") : Long.MIN_VALUE;
        // 触手の斉射状態は保存しない。
        d.dying = tag.getBoolean("dying");
        d.deathAt = tag.getDouble("deathAt");
        d.deathGroundY = tag.getDouble("deathGroundY");
        d.deathImpacted = tag.getBoolean("deathImpacted");
        // Long.MIN_VALUE here makes tickMortar pick a fresh random delay before the first shot.
        d.nextMortarGameTime = tag.contains("nextMortarGameTime") ? tag.getLong("nextMortarGameTime") : Long.MIN_VALUE;
        d.retaliationShotsLeft = tag.getInt("retaliationShotsLeft");
        d.nextRetaliationGameTime = tag.contains("nextRetaliationGameTime") ? tag.getLong("nextRetaliationGameTime") : Long.MIN_VALUE;
        d.retaliationReadyGameTime = tag.contains("retaliationReadyGameTime") ? tag.getLong("retaliationReadyGameTime") : Long.MIN_VALUE;
        d.retaliationAimX = tag.getDouble("retaliationAimX");
        d.retaliationAimY = tag.getDouble("retaliationAimY");
        d.retaliationAimZ = tag.getDouble("retaliationAimZ");
        d.barrageActive = tag.getBoolean("barrageActive");
        d.barrageStart = tag.getLong("barrageStart");
        d.nextBarrageGameTime = tag.contains("nextBarrageGameTime") ? tag.getLong("nextBarrageGameTime") : Long.MIN_VALUE;
        d.barrageTargetX = tag.getDouble("barrageTargetX");
        d.barrageTargetY = tag.getDouble("barrageTargetY");
        d.barrageTargetZ = tag.getDouble("barrageTargetZ");
        return d;
    }

    /**
     * Writes every key that load reads, using the same names. The UUIDs are written only when
     * non-null, which matches load's hasUUID checks. Long.MIN_VALUE sentinels are written as plain
     * values, so load's contains check passes and the sentinel comes back unchanged.
     */
    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        tag.putBoolean("active", active);
        tag.putInt("lastSiegePhase", lastSiegePhase);
        tag.putInt("siegeDuePhase", siegeDuePhase);
        tag.putLong("siegeDueTick", siegeDueTick);
        tag.putDouble("centerX", centerX);
        tag.putDouble("centerY", centerY);
        tag.putDouble("centerZ", centerZ);
        tag.putDouble("radius", radius);
        tag.putDouble("altitude", altitude);
        tag.putDouble("speed", speed);
        tag.putLong("startGameTime", startGameTime);
        tag.putFloat("health", health);
        tag.putFloat("maxHealth", maxHealth);
        if (entityId != null) {
            tag.putUUID("entityId", entityId);
        }
        tag.putLong("lastBombGameTime", lastBombGameTime);
        // Saving the forced chunk list is what lets releaseAnchor find those chunks after a
        // restart.
        tag.putLongArray("anchorChunks", anchorChunks);
        tag.putLong("anchorChunkPos", anchorChunkPos);
        tag.putInt("beamPhase", beamPhase);
        tag.putLong("beamPhaseStart", beamPhaseStart);
        tag.putFloat("neckYaw", neckYaw);
        tag.putFloat("neckPitch", neckPitch);
        tag.putDouble("beamTargetX", beamTargetX);
        tag.putDouble("beamTargetY", beamTargetY);
        tag.putDouble("beamTargetZ", beamTargetZ);
        if (beamTargetPlayer != null) {
            tag.putUUID("beamTargetPlayer", beamTargetPlayer);
        }
        tag.putDouble("beamScatterX", beamScatterX);
        tag.putDouble("beamScatterZ", beamScatterZ);
        tag.putLong("lastBeamEndGameTime", lastBeamEndGameTime);
        tag.putLong("lastTentacleEndGameTime", lastTentacleEndGameTime);
        tag.putBoolean("dying", dying);
        tag.putDouble("deathAt", deathAt);
        tag.putDouble("deathGroundY", deathGroundY);
        tag.putBoolean("deathImpacted", deathImpacted);
        tag.putLong("nextMortarGameTime", nextMortarGameTime);
        tag.putInt("retaliationShotsLeft", retaliationShotsLeft);
        tag.putLong("nextRetaliationGameTime", nextRetaliationGameTime);
        tag.putLong("retaliationReadyGameTime", retaliationReadyGameTime);
        tag.putDouble("retaliationAimX", retaliationAimX);
        tag.putDouble("retaliationAimY", retaliationAimY);
        tag.putDouble("retaliationAimZ", retaliationAimZ);
        tag.putBoolean("barrageActive", barrageActive);
        tag.putLong("barrageStart", barrageStart);
        tag.putLong("nextBarrageGameTime", nextBarrageGameTime);
        tag.putDouble("barrageTargetX", barrageTargetX);
        tag.putDouble("barrageTargetY", barrageTargetY);
        tag.putDouble("barrageTargetZ", barrageTargetZ);
        return tag;
    }

    /** 攻城戦が現在進行中かどうか。 */
    public boolean isActive() {
        return active;
    }

    /** 開始時の [gameTime]。 */
    public long startGameTime() {
        return startGameTime;
    }

    /** 保存済みの中心・半径・高度・速度と設定から移動を組み立てる。 */
    public SiegeBossMotion motion() {
        // Built fresh on every call from the saved path values plus live config. The approach term
        // depends on radius, minimum radius, speed and the configured number of laps.
        OvergrownVegetationConfig.Common c = OvergrownVegetationConfig.COMMON;
        double minRadius = c.siegeMinRadius.get();
        double approach = SiegeBossMotion.approachFor(radius, minRadius, speed,
                c.siegeApproachLaps.get());
        return new SiegeBossMotion(centerX, centerY, centerZ, radius, altitude, speed, approach, minRadius);
    }

    /** サーバー側の現在経過 tick(開始からの解析移動用)。 */
    public long elapsed(ServerLevel level) {
        // Counts from the overworld clock, whatever level is given. It is clamped at zero so a
        // clock that is behind startGameTime puts the boss at its starting pose.
        return Math.max(0, level.getServer().overworld().getGameTime() - startGameTime);
    }

    /** サーバー側の現在の中心位置。 */
    public Vec3 position(ServerLevel level) {
        return positionAt(elapsed(level));
    }

    /** 指定経過 tick の中心位置。死亡落下中は落下カーブに従う。 */
    public Vec3 positionAt(double elapsedTicks) {
        // While dying, the fall curve takes over, using deathAt as its start and deathGroundY as
        // the floor.
        SiegeBossMotion m = motion();
        return dying ? SiegeDeathFall.positionAt(m, deathAt, deathGroundY, elapsedTicks) : m.positionAt(elapsedTicks);
    }

    /** 指定経過 tick のヨー(°)。死亡落下中は落下側の値を使う。 */
    public float yawAt(double elapsedTicks) {
        SiegeBossMotion m = motion();
        // During the death fall the yaw depends only on deathAt, so the heading stays fixed for
        // the whole fall.
        return dying ? SiegeDeathFall.yawAt(m, deathAt) : m.yawAt(elapsedTicks);
    }

    /** 指定経過 tick のピッチ(°)。死亡落下中は落下側の値を使う。 */
    public float pitchAt(double elapsedTicks) {
        SiegeBossMotion m = motion();
        return dying ? SiegeDeathFall.pitchAt(m, deathAt, deathGroundY, elapsedTicks) : m.pitchAt(elapsedTicks);
    }

    /** 死亡落下中か。 */
    public boolean isDying() {
        return dying;
    }

    public float getHealth() {
        return health;
    }

    public float getMaxHealth() {
        return maxHealth;
    }

    /** 頭ビームの現在フェーズ(BEAM_* 定数)。 */
    public int beamPhase() {
        return beamPhase;
    }

    /** 頭ビームの着弾点。 */
    public Vec3 beamTarget() {
        return new Vec3(beamTargetX, beamTargetY, beamTargetZ);
    }

    /** 触手ビームのフェーズ(BEAM_*。触手は CHARGE → FIRE のみ使う)。 */
    public int tentaclePhase() {
        return tentaclePhase;
    }


    /**
     * フェーズが進んだとき呼ぶ(サーバー側)。当該フェーズで攻城戦を始めてよければ開始を試みる。
     */
    public static void onPhaseAdvanced(ServerLevel level, int newPhase) {
        // siegeDue may only start a delay countdown and return false. The siege then starts later
        // from tickPhaseTrigger, once the delay has passed.
        SiegeData data = get(level);
        if (data.siegeDue(level, newPhase)) {
            data.tryStartForPhase(level, newPhase);
        }
    }

    /**
     * design 再読込時に呼ぶ。攻城戦が進行中でなく、現在フェーズが発動済みまたは待ち中なら、
     * 現在フェーズの判定をやり直させる。
     */
    public static void onDesignReload(MinecraftServer server) {
        // A null server, or a server without an overworld, is ignored.
        ServerLevel level = server != null ? server.overworld() : null;
        if (level == null) {
            return;
        }
        SiegeData data = get(level);
        if (data.active) {
            return;
        }
        int phase = PhaseData.get(level).getPhase();
        // Rewinds the record when the current phase already fired or is waiting. For example, with
        // lastSiegePhase 3 at phase 3, the record becomes 2 and the wait is cleared, so the next
        // 100-tick check evaluates phase 3 again with the reloaded design and its delay.
        if (data.lastSiegePhase >= phase || data.siegeDuePhase == phase) {
            data.lastSiegePhase = Math.min(data.lastSiegePhase, phase - 1);
            data.siegeDuePhase = 0;
            data.siegeDueTick = 0;
            data.setDirty();
            OvergrownVegetation.LOGGER.info(
                    "ティタニカ戦: design を読み直したので、フェーズ {} の判定をやり直す(siegeEnabled = {})",
                    phase, DesignData.phases().siegeEnabled(phase));
        }
    }

    /**
     * 未発動の攻城フェーズへ進んだ時だけ発動する。既に活性中なら発動記録だけ進める(多重発動しない)。
     */
    private boolean tryStartForPhase(ServerLevel level, int phase) {
        // The global config switch is checked first. When it is off, nothing is recorded and the
        // phase can still fire later.
        if (!OvergrownVegetationConfig.COMMON.siegeEnabled.get()) {
            return false;
        }
        // Only a phase above the highest one already fired, and one the design enables, can
        // trigger a siege.
        if (phase > lastSiegePhase && DesignData.phases().siegeEnabled(phase)) {
            // A siege is already running, so the phase is only marked as used. That way it will
            // not start a second siege once this one ends.
            if (active) {
                lastSiegePhase = phase;
                setDirty();
                return true;
            }
            // The center is the block position of a random player in this level. With no players,
            // the phase stays unrecorded and the 100-tick check tries again.
            var players = level.players();
            if (players.isEmpty()) {
                return false;
            }
            ServerPlayer target = players.get(level.random.nextInt(players.size()));
            // start refuses while the siege is active or the game is Peaceful. The phase is then
            // left unrecorded so it can retry.
            if (!start(level, target.blockPosition())) {
                return false;
            }
            lastSiegePhase = phase;
            setDirty();
            return true;
        }
        return false;
    }

    /**
     * 現在フェーズを 100 tick ごとに調べ、未発動で待ち時間が明けていれば開始する。
     */
    private void tickPhaseTrigger(ServerLevel level) {
        // Runs only on game ticks that are multiples of 100, so a siege waiting on its delay can
        // start up to 99 ticks late.
        if (level.getGameTime() % 100L != 0L) {
            return;
        }
        int phase = PhaseData.get(level).getPhase();
        // Checking lastSiegePhase first keeps siegeDue from restarting a countdown for a phase
        // that has already fired.
        if (phase > lastSiegePhase && siegeDue(level, phase)) {
            tryStartForPhase(level, phase);
        }
    }

    /**
     * 当該フェーズで攻城戦を開始してよいか。フェーズの待ち時間(siegeDelayTicks)があれば、
     * 初回呼び出しで数え始めてそれが明けるまで false を返す。
     */
    private boolean siegeDue(ServerLevel level, int phase) {
        // A phase the design does not enable never counts as due, and no countdown is recorded for
        // it.
        if (!DesignData.phases().siegeEnabled(phase)) {
            return false;
        }
        int delay = DesignData.phases().siegeDelayTicks(phase);
        if (delay <= 0) {
            return true;
        }
        long now = level.getGameTime();
        // The first call for a new phase only starts the countdown. For example, a delay of 600
        // first seen at time 1000 sets the due tick to 1600; calls before 1600 return false and
        // calls from 1600 on return true. The countdown is saved, so it survives a restart.
        if (siegeDuePhase != phase) {
            siegeDuePhase = phase;
            siegeDueTick = now + delay;
            setDirty();
            OvergrownVegetation.LOGGER.info("攻城戦: フェーズ {} の待ち時間 {} tick を数え始めた(開始予定 {})",
                    phase, delay, siegeDueTick);
            return false;
        }
        return now >= siegeDueTick;
    }

    /**
     * 指定座標を中心に攻城戦を始める。すでに活性中、または Peaceful 中は始めない。
     *
     * @param centerPos 旋回の中心にする座標。
     * @return 始動できたら true。
     */
    public boolean start(ServerLevel level, BlockPos centerPos) {
        // Returns false without touching any state when a siege is already running or the game is
        // Peaceful.
        if (active || Peaceful.is(level)) {
            return false;
        }
        OvergrownVegetationConfig.Common c = OvergrownVegetationConfig.COMMON;
        active = true;
        centerX = centerPos.getX() + 0.5;
        centerY = centerPos.getY();
        centerZ = centerPos.getZ() + 0.5;
        radius = c.siegeRadius.get();
        altitude = c.siegeAltitude.get();
        speed = c.siegeSpeed.get();
        // Uses the overworld clock so that elapsed, which also reads the overworld, starts at
        // zero.
        startGameTime = level.getServer().overworld().getGameTime();
        maxHealth = c.siegeHealth.get().floatValue();
        health = maxHealth;
        // Every per-siege timer goes back to its sentinel. Bombing fires on its first tick, and
        // the mortar and barrage first pick a random delay. The head beam alone is stamped with
        // the start time.
        entityId = null;
        lastBombGameTime = Long.MIN_VALUE;
        beamPhase = BEAM_IDLE;
        // 最初の頭ビームも開始から間隔ぶん待たせる。
        lastBeamEndGameTime = startGameTime;
        tentaclePhase = BEAM_IDLE;
        lastTentacleEndGameTime = Long.MIN_VALUE;
        nextMortarGameTime = Long.MIN_VALUE;
        retaliationShotsLeft = 0;
        nextRetaliationGameTime = Long.MIN_VALUE;
        retaliationReadyGameTime = Long.MIN_VALUE;
        barrageActive = false;
        nextBarrageGameTime = Long.MIN_VALUE;
        lastCryGameTime = Long.MIN_VALUE;
        setDirty();
        // The bar is shown full right away; tick later adds players in this level and keeps the
        // progress in step with health.
        bossEvent.setVisible(true);
        bossEvent.setProgress(1.0F);
        level.getServer().getPlayerList().broadcastSystemMessage(
                Component.translatable("message.overgrown_vegetation.siege.started"), false);
        // Sends the new path to clients right away, without waiting for the periodic sync.
        sync(level);
        OvergrownVegetation.LOGGER.info(
                "攻城戦を開始しました(中心 {}, 半径 {}, 高度 {}, 速さ {} blk/tick)。", centerPos, radius, altitude, speed);
        return true;
    }

    /**
     * 攻城戦を終了してティタニカのエンティティを退場させる。
     *
     * @param announce 終了の叫びとアナウンスを流すか。
     */
    public void stop(ServerLevel level, boolean announce) {
        // Does nothing when no siege is active, so it can be called more than once.
        if (!active) {
            return;
        }
        // When dying, beginDeath has already sent the forced death cry, so this one is skipped.
        // That is also why tickDeath's call, made while dying is still true, sends no second cry.
        if (announce && !dying) {
            // 撃破以外で終わるときも叫びを送る。
            cry(level, maxHealth, true);
        }
        // Clears the death state, removes the live entity, forgets its UUID and unforces the
        // anchor chunks, so that a later start begins with no leftovers.
        active = false;
        dying = false;
        deathImpacted = false;
        DorgaArchelausTitanicaEntity entity = currentEntity(level);
        if (entity != null) {
            entity.discard();
        }
        entityId = null;
        releaseAnchor(level);
        beamPhase = BEAM_IDLE;
        tentaclePhase = BEAM_IDLE;
        barrageActive = false;
        retaliationShotsLeft = 0;
        setDirty();
        EventMobs.releaseOrigin(level.getServer(), EventMobs.Kind.SIEGE, null);
        // ボスバーを閉じ、全プレイヤーの表示を外す。
        bossEvent.removeAllPlayers();
        // Hiding the bar after removing every player means a reloaded inactive state also shows
        // nothing.
        bossEvent.setVisible(false);
        if (announce) {
            level.getServer().getPlayerList().broadcastSystemMessage(
                    Component.translatable("message.overgrown_vegetation.siege.ended"), false);
        }
        // While inactive, sync sends the inactive payload, which tells clients the boss is gone.
        sync(level);
    }

    /**
     * 攻城戦ボスの残耐久を削る。実体がいれば実体へダメージを渡す。
     * 0 以下になったら撃破を始める。非活性・非正値なら何もしない。
     */
    public void hurt(ServerLevel level, float amount) {
        // While a real entity exists, it takes the damage with a generic source and the saved
        // health is left alone. Otherwise health is lowered here directly.
        if (!active || dying || amount <= 0) {
            return;
        }
        DorgaArchelausTitanicaEntity entity = currentEntity(level);
        if (entity != null) {
            entity.hurt(level.damageSources().generic(), amount);
            return;
        }
        // Health is clamped at zero. Damage equal to or above the remaining health starts the
        // death fall. Any smaller hit sends a cry, subject to the cry cooldown.
        health = Math.max(0.0F, health - amount);
        setDirty();
        if (health <= 0.0F) {
            beginDeath(level);
        } else {
            cry(level, amount, false);
        }
    }

    /**
     * 攻城戦ボスへ任意のダメージ種別で被弾させる。実体がいれば実体へ渡す。
     * 防具や無敵を貫通しないダメージは siegeArmor ぶん減らす。
     */
    public void hurt(ServerLevel level, float amount, DamageSource source) {
        // Unlike the other overload, this passes the caller's damage source on to the entity, so
        // its type and tags are kept.
        if (!active || dying || amount <= 0) {
            return;
        }
        DorgaArchelausTitanicaEntity entity = currentEntity(level);
        if (entity != null) {
            entity.hurt(source, amount);
            return;
        }
        // Armor is subtracted only when the source bypasses neither armor nor invulnerability. For
        // example, with armor 4, a hit of 10 deals 6, while a hit of 3 drops to -1 and is ignored
        // entirely, with no cry and no save.
        if (!source.is(DamageTypeTags.BYPASSES_ARMOR)
                && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            amount -= OvergrownVegetationConfig.COMMON.siegeArmor.get().floatValue();
            if (amount <= 0.0F) {
                return;
            }
        }
        health = Math.max(0.0F, health - amount);
        setDirty();
        if (health <= 0.0F) {
            beginDeath(level);
        } else {
            cry(level, amount, false);
        }
    }

    /**
     * 現在の首の補正角 (yaw, pitch)(°)。引数は使わない。
     */
    public float[] neckOffsets(ServerLevel level, Vec3 pos, float yaw, float pitch) {
        // Returns a new array holding the smoothed angles from tickNeck. The position and pose
        // arguments play no part in the result.
        return new float[]{this.neckYaw, this.neckPitch};
    }

    /** 首の現在の補正 yaw(°)。 */
    public float neckYaw() {
        return this.neckYaw;
    }

    /** 首の現在の補正 pitch(°)。 */
    public float neckPitch() {
        return this.neckPitch;
    }

    /**
     * 首の角度を目標へ近づける。頭ビームが待機中なら元の姿勢へ戻し、それ以外は着弾点へ向ける。
     */
    private void tickNeck(Vec3 pos, float yaw, float pitch) {
        // Each tick closes the fraction `turn` of the gap to the goal angle. For example, with
        // turn 0.2 and a goal of 30°, the yaw goes from 0 to 6, then 10.8, then 14.64. In IDLE the
        // goal is 0 and the return speed is used instead of the follow speed.
        OvergrownVegetationConfig.Common c = OvergrownVegetationConfig.COMMON;
        float[] off = beamPhase == BEAM_IDLE
                ? new float[]{0.0F, 0.0F}
                : TitanicaKinematics.neckOffsets(pos, yaw, pitch, c.siegeScale.get().doubleValue(), beamTarget());
        float turn = (float) (beamPhase == BEAM_IDLE
                ? c.siegeNeckReturnSpeed.get().doubleValue() : c.siegeNeckFollowSpeed.get().doubleValue());
        this.neckYaw += (off[0] - this.neckYaw) * turn;
        this.neckPitch += (off[1] - this.neckPitch) * turn;
        // Without this snap, the return to rest would shrink toward zero forever and never reach
        // exactly zero.
        if (Math.abs(this.neckYaw) < 0.01F) {
            this.neckYaw = 0.0F;
        }
        if (Math.abs(this.neckPitch) < 0.01F) {
            this.neckPitch = 0.0F;
        }
    }

    /**
     * 現在の姿勢での部位ごとの当たり判定箱。非活性なら null。
     */
    @Nullable
    public List<AABB> partBoxes(ServerLevel level) {
        // Returns null while inactive. The pose comes straight from SiegeBossMotion rather than
        // positionAt, and the neck angles are the smoothed ones.
        if (!active) {
            return null;
        }
        SiegeBossMotion m = motion();
        double elapsed = elapsed(level);
        Vec3 pos = m.positionAt(elapsed);
        float yaw = m.yawAt(elapsed);
        float pitch = m.pitchAt(elapsed);
        double scale = OvergrownVegetationConfig.COMMON.siegeScale.get();
        float[] off = neckOffsets(level, pos, yaw, pitch);
        Vec3[] centers = TitanicaKinematics.partCenters(pos, yaw, pitch,
                scale, off[0], off[1]);
        // centers and sizes are parallel arrays; part i becomes a cube of side sizes[i] centered
        // on centers[i].
        double[] sizes = TitanicaKinematics.partSizes(scale);
        List<AABB> boxes = new ArrayList<>(centers.length);
        for (int i = 0; i < centers.length; i++) {
            boxes.add(AABB.ofSize(centers[i], sizes[i], sizes[i], sizes[i]));
        }
        return boxes;
    }

    /**
     * 実体側の体力変化を反映する。減った分だけ叫び、0 以下なら撃破を始める。
     */
    public void setHealthFromEntity(ServerLevel level, float newHealth) {
        // Called with the entity's new health. It is ignored while inactive or already dying, so
        // the death is started only once.
        if (!active || dying) {
            return;
        }
        if (newHealth <= 0.0F) {
            beginDeath(level);
            return;
        }
        // The loss is the drop from the stored value. For example, going from 100 to 80 is a loss
        // of 20, which sends a cry. A rise gives a negative loss: health is still updated, but
        // there is no cry.
        float loss = this.health - Math.max(0.0F, newHealth);
        this.health = Math.max(0.0F, newHealth);
        if (loss > 0.0F) {
            cry(level, loss, false);
        }
        setDirty();
        // Every health change is synced at once, so the boss bar on clients does not wait for the
        // periodic interval.
        sync(level);
    }

    /** サーバー側の毎 tick 処理。 */
    public void tick(ServerLevel level) {
        // Peaceful stops a running siege and pauses any pending countdown, but a death fall
        // already under way keeps running.
        if (Peaceful.is(level) && !dying) {
            tickPeaceful(level);
            return;
        }
        // The phase trigger runs even while inactive; that is how a due siege gets started.
        if (OvergrownVegetationConfig.COMMON.siegeEnabled.get()) {
            tickPhaseTrigger(level);
        }
        if (!active) {
            return;
        }
        // Turning the config switch off during a siege ends it quietly, with no cry and no
        // announcement.
        if (!OvergrownVegetationConfig.COMMON.siegeEnabled.get()) {
            stop(level, false);
            return;
        }
        // ボスバーを残耐久で更新し、このディメンションのプレイヤーへ表示する。
        bossEvent.setProgress(maxHealth > 0.0F ? Mth.clamp(health / maxHealth, 0.0F, 1.0F) : 0.0F);
        // The bar is shown to exactly the players currently in this level. Players who join are
        // added, and players who leave are removed.
        var players = level.players();
        for (var p : players) {
            if (!bossEvent.getPlayers().contains(p)) {
                bossEvent.addPlayer(p);
            }
        }
        // Works on a copy because removePlayer changes the set being iterated.
        for (var p : List.copyOf(bossEvent.getPlayers())) {
            if (!players.contains(p)) {
                bossEvent.removePlayer(p);
            }
        }

        // Position and yaw are computed once and shared by every step below, so all attacks this
        // tick use the same pose.
        double elapsed = elapsed(level);
        Vec3 pos = positionAt(elapsed);
        float yaw = yawAt(elapsed);

        // While dying, only the death fall, the entity follow and periodic sync run. The neck and
        // all attacks stop.
        if (dying) {
            tickDeath(level, pos, elapsed);
            return;
        }

        // The entity is updated before the attacks, so the tentacle beam (which needs the entity)
        // and closeRange see a spawn or despawn from this same tick.
        tickNeck(pos, yaw, pitchAt(elapsed));
        updateBossEntity(level, pos);
        tickBombing(level, pos, yaw);
        tickFlowerBeam(level, pos);
        tickTentacleBeam(level, pos, yaw);
        tickRetaliation(level, pos, yaw);
        tickMortar(level, pos, yaw);
        tickBarrage(level, pos, yaw);

        // The sync interval is clamped to at least 1, which guards the modulo against a zero or
        // negative setting.
        int interval = Math.max(1, OvergrownVegetationConfig.COMMON.siegeSyncIntervalTicks.get());
        if (level.getGameTime() % interval == 0L) {
            sync(level);
        }
    }

    /**
     * Peaceful 中は攻城戦を止め、待ち中の開始予定を毎 tick 後ろへずらして待ち時間を止める。
     */
    private void tickPeaceful(ServerLevel level) {
        // Moving the due tick forward by one each Peaceful tick freezes the countdown. For
        // example, a siege due 200 ticks away is still 200 ticks away after any length of
        // Peaceful. A due tick already in the past is left alone.
        if (active) {
            stop(level, false);
        }
        if (siegeDuePhase > 0 && siegeDueTick > level.getGameTime()) {
            siegeDueTick += 1;
            setDirty();
        }
    }

    /**
     * 撃破を始める。攻撃を止め、地表へ向けて落下させる({@link #tickDeath})。
     */
    public void beginDeath(ServerLevel level) {
        // Safe to call more than once: only the first call while active sets up the fall.
        if (!active || dying) {
            return;
        }
        dying = true;
        deathImpacted = false;
        // The fall starts from the current elapsed time. The ground is sampled under the point on
        // the normal path at that moment; sea level is used if that chunk is not loaded.
        deathAt = elapsed(level);
        health = 0.0F;
        // All attack phases are cleared so that the clients stop drawing beams. The saved health
        // becomes exactly zero.
        beamPhase = BEAM_IDLE;
        tentaclePhase = BEAM_IDLE;
        barrageActive = false;
        deathGroundY = groundYAt(level, motion().positionAt(deathAt));
        setDirty();
        cry(level, maxHealth, true);
        sync(level);
        OvergrownVegetation.LOGGER.debug("攻城戦ボスが撃破されました。落下を開始します(着地 Y = {})。", deathGroundY);
    }

    /** 落下中の tick。着地で衝撃演出を出し、落下が終わったら攻城戦を終える。 */
    private void tickDeath(ServerLevel level, Vec3 pos, double elapsed) {
        // The entity is kept in step every tick, so a nearby real body follows the fall.
        updateBossEntity(level, pos);
        // deathImpacted is saved, so the landing effect plays only once, even across a restart in
        // the middle of the fall.
        if (!deathImpacted && SiegeDeathFall.landed(motion(), deathAt, deathGroundY, elapsed)) {
            deathImpacted = true;
            setDirty();
            impact(level, pos);
        }
        // stop is called while dying is still true, so it announces the end without a second cry.
        if (SiegeDeathFall.finished(motion(), deathAt, deathGroundY, elapsed)) {
            stop(level, true);
            return;
        }
        int interval = Math.max(1, OvergrownVegetationConfig.COMMON.siegeSyncIntervalTicks.get());
        if (level.getGameTime() % interval == 0L) {
            sync(level);
        }
    }

    /**
     * 着地の衝撃演出(爆発パーティクルと音)。
     */
    private void impact(ServerLevel level, Vec3 pos) {
        // Does nothing if the impact chunk is not loaded.
        if (!level.hasChunkAt(BlockPos.containing(pos))) {
            return;
        }
        // Spread half-width on X and Z. At scale 1 it is 24.625 × 0.25, about 6.16 blocks, so the
        // 24 emitters land within about ±6.16 blocks of the center.
        double half = 24.625 * OvergrownVegetationConfig.COMMON.siegeScale.get() * 0.25;
        for (int i = 0; i < 24; i++) {
            double dx = (level.random.nextDouble() * 2 - 1) * half;
            double dz = (level.random.nextDouble() * 2 - 1) * half;
            level.sendParticles(ParticleTypes.EXPLOSION_EMITTER,
                    pos.x + dx, pos.y, pos.z + dz, 1, 0, 0, 0, 0);
        }
        level.playSound(null, pos.x, pos.y, pos.z, SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.HOSTILE, 16.0F, 0.4F);
    }

    /** 指定位置の地表 Y。チャンク未ロードなら海面の高さ。 */
    private static double groundYAt(ServerLevel level, Vec3 pos) {
        // Reads the MOTION_BLOCKING heightmap, which gives the Y just above the highest
        // motion-blocking block.
        BlockPos bp = BlockPos.containing(pos.x, pos.y, pos.z);
        if (!level.hasChunkAt(bp)) {
            return level.getSeaLevel();
        }
        return level.getHeight(Heightmap.Types.MOTION_BLOCKING, bp.getX(), bp.getZ());
    }

    /** エンティティの生成・退場（プレイヤーとの距離に基づく）とアンカーの貼り直し。 */
    private void updateBossEntity(ServerLevel level, Vec3 pos) {
        // Spawns at or within the close range, despawns beyond 1.35 times that range, and keeps
        // any existing entity in between. For example, with a close range of 100, the entity
        // appears at 100 blocks and is removed only beyond 135.
        OvergrownVegetationConfig.Common c = OvergrownVegetationConfig.COMMON;
        double closeRange = c.siegeCloseRange.get();
        // A negative range searches every player in the level. Distance is measured to the body's
        // axis rather than its center, and with no player it is treated as infinite.
        var nearest = level.getNearestPlayer(pos.x, pos.y, pos.z, -1, false);
        double distance = nearest == null ? Double.MAX_VALUE : distanceToBody(level, pos, nearest.position());

        DorgaArchelausTitanicaEntity existing = currentEntity(level);
        if (existing == null) {
            // The UUID is kept while its entity is missing but a player is still near. Meanwhile
            // closeRange stays true, and the head beam and mortar stay suppressed.
            if (entityId != null && distance > closeRange * ENTITY_RELEASE_FACTOR) {
                // 実体を見失い、離れていれば ID を手放す。
                entityId = null;
                setDirty();
            }
            boolean shouldSpawn = distance <= closeRange;
            updateAnchor(level, pos, shouldSpawn);
            // 近ければ同じ tick で実体を生成する。
            if (shouldSpawn && level.hasChunkAt(BlockPos.containing(pos))) {
                // A spawn needs the boss's own chunk to be loaded. Otherwise the chunks are only
                // forced this tick and the spawn is tried again next tick.
                spawnBossEntity(level, pos);
            }
            return;
        }

        // The entity is removed only past the release distance, so a player near the spawn edge
        // does not make it appear and vanish every tick.
        if (distance > closeRange * ENTITY_RELEASE_FACTOR) {
            // 離れすぎたので実体を消す。
            existing.discard();
            entityId = null;
            setDirty();
            updateAnchor(level, pos, false);
            return;
        }

        // Keeps the anchor centered on the boss as it moves.
        updateAnchor(level, pos, true);
    }

    /** プレイヤー位置から本体の軸(線分)までの距離。 */
    private double distanceToBody(ServerLevel level, Vec3 pos, Vec3 playerPos) {
        // The body is modeled as a segment 27 × scale blocks long, centered on pos and pointing
        // along the heading. For example, at scale 2 it reaches 27 blocks ahead of and behind the
        // center.
        SiegeBossMotion m = motion();
        double elapsed = elapsed(level);
        double halfLength = 27.0 * 0.5 * OvergrownVegetationConfig.COMMON.siegeScale.get();
        Vec3 fwd = TitanicaKinematics.direction(yawAt(elapsed), pitchAt(elapsed));
        return TitanicaKinematics.distanceToSegment(playerPos,
                pos.add(fwd.scale(halfLength)), pos.add(fwd.scale(-halfLength)));
    }

    /**
     * 実体がいる間、ボス位置を中心に半径 [#ANCHOR_RADIUS_CHUNKS] のチャンクを強制読み込みで保持する。
     * 窓から外れた、または強制が外れたチャンクは解放し、新しい窓を確保し直す。
     */
    private void updateAnchor(ServerLevel level, Vec3 pos, boolean shouldAnchor) {
        // Any call with shouldAnchor false releases everything, so the chunks stay forced only
        // while an entity is wanted.
        if (!shouldAnchor) {
            releaseAnchor(level);
            return;
        }
        BlockPos center = BlockPos.containing(pos);
        long centerChunk = ChunkPos.asLong(center.getX() >> 4, center.getZ() >> 4);
        // The forced set is rebuilt only when the center chunk changes. Within one chunk, the work
        // here costs one comparison.
        if (anchorChunks.length > 0 && anchorChunkPos == centerChunk) {
            return; // 中心チャンクが変わっていない
        }
        int centerChunkX = center.getX() >> 4;
        int centerChunkZ = center.getZ() >> 4;
        LongSet forced = level.getForcedChunks();
        LongArrayList keep = new LongArrayList(anchorChunks.length);
        LongArrayList drop = new LongArrayList(anchorChunks.length);
        for (long chunk : anchorChunks) {
            // With a radius of 1, the window is the 3×3 chunks around the center. A held chunk is
            // kept only if it is still in the window and still forced.
            boolean inWindow = Math.abs(ChunkPos.getX(chunk) - centerChunkX) <= ANCHOR_RADIUS_CHUNKS
                    && Math.abs(ChunkPos.getZ(chunk) - centerChunkZ) <= ANCHOR_RADIUS_CHUNKS;
            if (inWindow && forced.contains(chunk)) {
                keep.add(chunk);
            } else {
                drop.add(chunk);
            }
        }
        // Dropped chunks are released first. Then the new window is forced, and the chunks that
        // call returns join the kept list.
        RaidChunkLoader.release(level, drop.toLongArray());
        long[] added = RaidChunkLoader.forceWithoutLoading(level, center, ANCHOR_RADIUS_CHUNKS);
        for (long chunk : added) {
            keep.add(chunk);
        }
        // 中心チャンクは読み込んでおく。
        level.getChunk(centerChunkX, centerChunkZ);
        // The chunks saved here are exactly the ones releaseAnchor will unforce later.
        anchorChunks = keep.toLongArray();
        anchorChunkPos = centerChunk;
        setDirty();
    }

    /** 保持しているアンカーチャンクを解放する。 */
    private void releaseAnchor(ServerLevel level) {
        // Returns early when nothing is held, so it avoids marking the data dirty every tick while
        // no entity is wanted.
        if (anchorChunks.length == 0 && anchorChunkPos == Long.MIN_VALUE) {
            return;
        }
        RaidChunkLoader.release(level, anchorChunks);
        anchorChunks = new long[0];
        anchorChunkPos = Long.MIN_VALUE;
        setDirty();
    }

    /** 現在位置に実体ティタニカを生成する。 */
    private void spawnBossEntity(ServerLevel level, Vec3 pos) {
        // If the entity type fails to create an instance, the spawn is simply skipped for this
        // tick.
        DorgaArchelausTitanicaEntity boss = ModEntities.DORGA_ARCHELAUS_TITANICA.get().create(level);
        if (boss == null) {
            return;
        }
        SiegeBossMotion m = motion();
        double elapsed = elapsed(level);
        // 本体中心へ置き、現在の移動姿勢へ合わせる。
        boss.moveTo(pos.x, pos.y - boss.getBbHeight() * 0.5, pos.z, m.yawAt(elapsed), m.pitchAt(elapsed));
        // Copies this state onto the new entity before it is added to the world, so it appears
        // with the current data.
        boss.syncFrom(this);
        // The UUID is recorded only if the level accepted the entity, so a refused spawn is tried
        // again next tick.
        if (!level.addFreshEntity(boss)) {
            return;
        }
        entityId = boss.getUUID();
        setDirty();
        OvergrownVegetation.LOGGER.debug("攻城戦ボスの実エンティティを生成しました({})。", pos);
    }

    /** 現在の UUID から生きている実体を引く。見つからなければ null。 */
    @Nullable
    private DorgaArchelausTitanicaEntity currentEntity(ServerLevel level) {
        // Finds only an entity of the boss type that is alive in this level. A dead or missing one
        // counts as absent, even while entityId is still set.
        if (entityId == null) {
            return null;
        }
        return level.getEntity(entityId) instanceof DorgaArchelausTitanicaEntity b && b.isAlive() ? b : null;
    }

    /**
     * 一定間隔の爆撃。触手の先から複数の爆弾を落とす。初速は進行方向。
     */
    private void tickBombing(ServerLevel level, Vec3 pos, float yaw) {
        // A zero or negative interval turns bombing off.
        OvergrownVegetationConfig.Common c = OvergrownVegetationConfig.COMMON;
        int interval = c.siegeBombIntervalTicks.get();
        if (interval <= 0) {
            return;
        }
        long now = level.getGameTime();
        // The Long.MIN_VALUE sentinel lets the first drop happen on the first tick of a siege.
        if (lastBombGameTime != Long.MIN_VALUE && now - lastBombGameTime < interval) {
            return;
        }
        // The timestamp is stamped even when the chunk is unloaded, so the cadence holds and no
        // backlog of bombs builds up.
        lastBombGameTime = now;
        setDirty();
        if (!level.hasChunkAt(BlockPos.containing(pos))) {
            return;
        }
        double scale = c.siegeScale.get();
        int count = c.siegeBombCount.get();
        double dropOffset = c.siegeBombDropOffset.get();
        // Bombs start with the boss's forward velocity (heading × speed) plus a small downward
        // push of 0.2.
        Vec3 velocity = motion().headingAt(elapsed(level)).scale(speed).add(0, -0.2, 0);
        int tentacles = TitanicaKinematics.tentacleCount();
        // Tentacles are picked from a random start, stepping by 5 and wrapping. For example, with
        // 8 tentacles, start 2 and 3 bombs, the tentacles used are 2, 7 and 4.
        int start = level.random.nextInt(tentacles);
        for (int i = 0; i < count; i++) {
            Vec3 spawn = TitanicaKinematics.tentacleTip(pos, yaw, scale,
                    (start + i * 5) % tentacles).add(0, -dropOffset, 0);
            level.addFreshEntity(new SiegeBombEntity(level, spawn, velocity));
        }
    }

    /**
     * 頭ビームを 待機 → チャージ → 発射 → 回復 の順に進める。
     */
    private void tickFlowerBeam(ServerLevel level, Vec3 pos) {
        // Each phase checks its own elapsed time every tick, so a phase ends on the first tick at
        // which its configured length has passed.
        OvergrownVegetationConfig.Common c = OvergrownVegetationConfig.COMMON;
        long now = level.getGameTime();
        switch (beamPhase) {
            case BEAM_IDLE -> {
                int interval = c.siegeBeamIntervalTicks.get();
                // Targets are searched only on ticks that are multiples of 20. A zero or negative
                // interval turns the head beam off.
                if (interval <= 0 || now % TARGET_SEARCH_INTERVAL != 0L) {
                    return;
                }
                if (lastBeamEndGameTime != Long.MIN_VALUE && now - lastBeamEndGameTime < interval) {
                    return;
                }
                // 実体がいる(近接中)間は撃たない
                if (entityId != null || currentEntity(level) != null) {
                    return;
                }
                // 最小射程より遠いプレイヤーを狙う
                ServerPlayer target = pickFarTarget(level, pos, c.siegeBeamMinRange.get());
                if (target == null) {
                    return;
                }
                // ばらつきはロックオン時に決め、チャージ中も保つ
                double scatter = c.siegeBeamScatter.get();
                // Taking the square root of the random value spreads the offsets evenly over a
                // disc rather than bunching them at the center. For example, with scatter 8, the
                // offset falls anywhere within 8 blocks on X and Z.
                double angle = level.random.nextDouble() * Math.PI * 2;
                double radius = Math.sqrt(level.random.nextDouble()) * scatter;
                beamScatterX = Math.cos(angle) * radius;
                beamScatterZ = Math.sin(angle) * radius;
                beamTargetPlayer = target.getUUID();
                // The first impact point is the target's feet plus the scatter, with Y unchanged.
                beginFlowerBeam(level, target.position().add(beamScatterX, 0, beamScatterZ));
                // 狙われたプレイヤーへアクションバーで知らせる
                target.displayClientMessage(
                        Component.translatable("message.overgrown_vegetation.siege.beam_locked"), true);
            }
            case BEAM_CHARGE -> {
                // チャージ中は対象を追う
                trackBeamTarget(level, now);
                // FIRE begins when the charge time is reached. The impact point is frozen, the
                // explosion and crater happen once, and clients are synced.
                if (now - beamPhaseStart >= c.siegeBeamChargeTicks.get()) {
                    beamPhase = BEAM_FIRE;
                    beamPhaseStart = now;
                    beamTargetPlayer = null; // 発射後はロックオン解除
                    setDirty();
                    applyFlowerBeamImpact(level, beamTarget());
                    sync(level);
                }
            }
            // Damage is applied every tick for the whole fire time.
            case BEAM_FIRE -> {
                // 発射中は毎 tick ダメージ。爆発は発射開始時のみ。
                applyFlowerBeamDamage(level, beamTarget());
                if (now - beamPhaseStart >= c.siegeBeamFireTicks.get()) {
                    beamPhase = BEAM_RECOVER;
                    beamPhaseStart = now;
                    setDirty();
                    sync(level);
                }
            }
            // Going back to IDLE stamps lastBeamEndGameTime, so the next beam's interval counts
            // from the end of recovery.
            case BEAM_RECOVER -> {
                if (now - beamPhaseStart >= c.siegeBeamRecoverTicks.get()) {
                    beamPhase = BEAM_IDLE;
                    lastBeamEndGameTime = now;
                    setDirty();
                    sync(level);
                }
            }
            // An unknown phase value, such as one from a damaged save, falls back to IDLE.
            default -> beamPhase = BEAM_IDLE;
        }
    }

    /**
     * 花からの距離に応じた頭ビームの半径(ブロック)。開始半径から、成長距離ごとに
     * siegeBeamRadius ずつ線形に太くなる。
     */
    public static float flowerBeamRadiusAt(double distance) {
        // The radius grows linearly with distance from the flower. For example, with start radius
        // 1, siegeBeamRadius 2 and grow distance 50, the radius at 150 blocks is 1 + 2 × 150 / 50
        // = 7. The grow distance is clamped to at least 1, and a negative distance counts as 0.
        OvergrownVegetationConfig.Common c = OvergrownVegetationConfig.COMMON;
        double grow = Math.max(1.0, c.siegeBeamGrowDistance.get());
        return (float) (c.siegeBeamStartRadius.get()
                + c.siegeBeamRadius.get() * Math.max(0.0, distance) / grow);
    }

    /**
     * ロックオン対象の位置にばらつきを足して着弾点を更新する。着弾点が動いたときは
     * [#BEAM_TRACK_SYNC_INTERVAL] tick ごとに同期する。対象がいなくなればロックオンを外す。
     */
    private void trackBeamTarget(ServerLevel level, long now) {
        // Without a lock, for instance after forceFlowerBeam, the impact point stays where it is.
        if (beamTargetPlayer == null) {
            return;
        }
        ServerPlayer target = level.getServer().getPlayerList().getPlayer(beamTargetPlayer);
        // If the locked player is gone, dead, spectating or in another level, the lock is dropped
        // and the beam keeps its last point.
        if (target == null || !target.isAlive() || target.isSpectator() || target.level() != level) {
            beamTargetPlayer = null;
            setDirty();
            return;
        }
        Vec3 want = target.position().add(beamScatterX, 0, beamScatterZ);
        // Movements under 0.01 block (squared distance 1e-4) are ignored, which avoids needless
        // saves.
        if (want.distanceToSqr(beamTarget()) < 1.0E-4) {
            return;
        }
        beamTargetX = want.x;
        beamTargetY = want.y;
        beamTargetZ = want.z;
        setDirty();
        // Throttles sync while the point moves. Phase changes sync on their own.
        if (now % BEAM_TRACK_SYNC_INTERVAL == 0L) {
            sync(level);
        }
    }

    /** 指定距離以上離れたプレイヤーをランダムに 1 人選ぶ(生存・非スペクテイター・PlantArmor の宿主以外)。 */
    @Nullable
    private ServerPlayer pickFarTarget(ServerLevel level, Vec3 pos, double minDistance) {
        // Distance is measured to the boss center. Players with PlantArmor.isHost are never
        // chosen.
        List<ServerPlayer> farPlayers = new ArrayList<>();
        for (ServerPlayer player : level.players()) {
            if (player.isSpectator() || !player.isAlive()) {
                continue;
            }
            if (PlantArmor.isHost(player)) {
                continue;
            }
            if (player.position().distanceTo(pos) >= minDistance) {
                farPlayers.add(player);
            }
        }
        return farPlayers.isEmpty() ? null : farPlayers.get(level.random.nextInt(farPlayers.size()));
    }

    /** チャージを始め、着弾点を決める。 */
    private void beginFlowerBeam(ServerLevel level, Vec3 target) {
        // Used by both the automatic path and the command path. It resets the phase start, so the
        // full charge time always runs.
        beamPhase = BEAM_CHARGE;
        beamPhaseStart = level.getGameTime();
        beamTargetX = target.x;
        beamTargetY = target.y;
        beamTargetZ = target.z;
        setDirty();
        sync(level);
    }

    /** コマンド用: 頭ビームを直ちに始める(チャージ → 発射の段取りは同じ。間隔は無視)。 */
    public boolean forceFlowerBeam(ServerLevel level, Vec3 target) {
        // Skips the interval, the close-range check and the target search, but refuses while a
        // head beam is already running.
        if (!active || beamPhase != BEAM_IDLE) {
            return false;
        }
        // 固定着弾点なのでロックオン対象は張らない
        beamTargetPlayer = null;
        beginFlowerBeam(level, target);
        return true;
    }

    /** 狙いへ首を向けたときの花(ビーム口)の位置。 */
    private Vec3 currentFlowerPosition(ServerLevel level, Vec3 target) {
        // The neck angle is computed as if fully turned toward the target right now, not taken
        // from the smoothed neckYaw. The damage origin can therefore lead the drawn neck while it
        // is still turning.
        SiegeBossMotion m = motion();
        double elapsed = elapsed(level);
        Vec3 pos = m.positionAt(elapsed);
        float yaw = m.yawAt(elapsed);
        float pitch = m.pitchAt(elapsed);
        double scale = OvergrownVegetationConfig.COMMON.siegeScale.get();
        float[] off = TitanicaKinematics.neckOffsets(pos, yaw, pitch, scale, target);
        return TitanicaKinematics.flowerPosition(pos, yaw, pitch, scale, off[0], off[1]);
    }

    /** 頭ビームの着弾時の爆発と最小限のクレーター。 */
    private void applyFlowerBeamImpact(ServerLevel level, Vec3 target) {
        OvergrownVegetationConfig.Common c = OvergrownVegetationConfig.COMMON;
        // ExplosionInteraction.NONE keeps the explosion from breaking blocks. Any crater comes
        // from carveMinimalCrater, which is bounded by the crater radius and the resistance limit.
        level.explode(null, null, null, target.x, target.y, target.z,
                c.siegeBeamPower.get().floatValue(), false, Level.ExplosionInteraction.NONE);
        int craterRadius = c.siegeBeamCraterRadius.get();
        if (craterRadius > 0) {
            SiegeBombEntity.carveMinimalCrater(level,
                    BlockPos.containing(target), craterRadius, c.siegeBombCraterMaxResistance.get().floatValue());
        }
    }

    /**
     * 頭ビームの実ダメージ。花口から着弾点の先(overshoot)までの線分に触れた相手へ当てる。
     * 太さは [#flowerBeamRadiusAt]。遮蔽ブロックで守られた相手は除く。
     */
    private void applyFlowerBeamDamage(ServerLevel level, Vec3 target) {
        // A damage value of zero or less turns damage off. The segment runs from the flower mouth
        // through the target to `overshoot` beyond it.
        OvergrownVegetationConfig.Common c = OvergrownVegetationConfig.COMMON;
        float damage = c.siegeBeamDamage.get().floatValue();
        if (damage <= 0) {
            return;
        }
        Vec3 from = currentFlowerPosition(level, target);
        Vec3 dir = target.subtract(from);
        double len = dir.length();
        if (len < 0.001) {
            return;
        }
        dir = dir.scale(1.0 / len);
        double overshoot = c.siegeBeamOvershoot.get();
        Vec3 end = target.add(dir.scale(overshoot));
        // 判定の箱は着弾点から BEAM_DAMAGE_SPAN 手前までに絞る。
        Vec3 traceFrom = from.add(dir.scale(Math.max(0.0, len - BEAM_DAMAGE_SPAN)));
        // The query box starts at most BEAM_DAMAGE_SPAN before the target and is inflated by the
        // widest radius, taken at the far end. For example, with len 500, the box starts 180
        // blocks from the mouth.
        double radius = flowerBeamRadiusAt(len + overshoot);
        AABB box = new AABB(traceFrom, end).inflate(radius);
        var source = ModDamageTypes.siegeBeam(level);
        // The boss itself and mobs in a MobGroup are filtered out before any geometry test.
        List<LivingEntity> hits = level.getEntitiesOfClass(LivingEntity.class, box, SiegeData::canBeHitByBoss);
        for (LivingEntity hit : hits) {
            Vec3 rel = hit.getBoundingBox().getCenter().subtract(from);
            double along = rel.dot(dir); // 線分上の距離(花口から)
            // Entities whose projection falls behind the mouth or past the far end are skipped.
            if (along < 0 || along > len + overshoot) {
                continue;
            }
            // An entity is hit when its perpendicular distance from the axis is no more than the
            // beam radius at that point plus half its width.
            if (rel.subtract(dir.scale(along)).length()
                    > flowerBeamRadiusAt(along) + hit.getBbWidth() * 0.5) {
                continue;
            }
            // A shield block between the mouth and the entity's eyes blocks the hit.
            if (BeamShieldBlockEntity.shielded(level, from, hit.getEyePosition())) {
                continue;
            }
            hit.invulnerableTime = 0; // 無敵時間を消して毎 tick 当てる
            hit.hurt(source, damage);
        }
    }

    /**
     * 触手ビーム。実体がいる間だけ、近くの相手へ向けて選んだ触手から順にレーザーを撃つ。
     */
    private void tickTentacleBeam(ServerLevel level, Vec3 body, float yaw) {
        // The tentacle beam works only while a real entity exists.
        OvergrownVegetationConfig.Common c = OvergrownVegetationConfig.COMMON;
        long now = level.getGameTime();

        // 実体がいなければ触手ビームは止める。
        if (currentEntity(level) == null) {
            // Losing the entity cancels any volley in progress and tells clients to stop drawing
            // it.
            if (tentaclePhase != BEAM_IDLE) {
                tentaclePhase = BEAM_IDLE;
                setDirty();
                sync(level);
            }
            return;
        }

        switch (tentaclePhase) {
            case BEAM_IDLE -> {
                int interval = c.siegeTentacleBeamIntervalTicks.get();
                if (interval <= 0) {
                    return;
                }
                if (lastTentacleEndGameTime != Long.MIN_VALUE && now - lastTentacleEndGameTime < interval) {
                    return;
                }
                // Victims are chosen within 1.35 times the close range, the same distance at which
                // the entity would be removed. The same entity can be picked more than once.
                List<LivingEntity> targets = pickVictims(level, body,
                        c.siegeCloseRange.get() * ENTITY_RELEASE_FACTOR,
                    c.siegeTentacleBeamCount.get());
                if (targets.isEmpty()) {
                    return;
                }
                // Eye positions are captured once, when the volley begins; targets that move
                // during the charge are not tracked.
                List<Vec3> eyes = new ArrayList<>(targets.size());
                for (LivingEntity t : targets) {
                    eyes.add(t.getEyePosition());
                }
                beginTentacleVolley(level, eyes);
            }
            case BEAM_CHARGE -> {
                // On entering FIRE, every shot's endpoint is fixed: from the tentacle tip through
                // its aim, extended by the overshoot and cut short at terrain.
                if (now - tentaclePhaseStart >= c.siegeTentacleBeamChargeTicks.get()) {
                    tentaclePhase = BEAM_FIRE;
                    tentaclePhaseStart = now;
                    tentacleFired = 0;
                    setDirty();
                    // 発射時に各射手の終点を地形で確定する
                    double overshoot = c.siegeTentacleBeamOvershoot.get();
                    for (int i = 0; i < tentacleIndices.length; i++) {
                        setTentacleTarget(i, beamEnd(level,
                                TitanicaKinematics.tentacleTip(body, yaw, c.siegeScale.get(), tentacleIndices[i]),
                                tentacleAim(i), overshoot));
                    }
                    sync(level);
                }
            }
            case BEAM_FIRE -> {
                // 射出間隔ごとに 1 本ずつ撃つ
                int shotInterval = Math.max(1, c.siegeTentacleBeamShotIntervalTicks.get());
                // Shot k is due at k × shotInterval after FIRE begins. For example, with an
                // interval of 4 the shots fire at 0, 4 and 8. The loop fires every shot already
                // due, so a skipped tick loses no shots.
                long elapsed = now - tentaclePhaseStart;
                while (tentacleFired < tentacleIndices.length && elapsed >= (long) tentacleFired * shotInterval) {
                    applyTentacleBeam(level, TitanicaKinematics.tentacleTip(body, yaw,
                            c.siegeScale.get(), tentacleIndices[tentacleFired]),
                            tentacleTarget(tentacleFired), tentacleAim(tentacleFired));
                    tentacleFired++;
                    setDirty();
                }
                // `lastShotAt` is the time of the last shot. The volley ends fireTicks after that
                // shot, not after FIRE began. For example, 3 shots 4 ticks apart with fireTicks of
                // 20 return to IDLE at tick 28.
                long lastShotAt = (long) Math.max(0, tentacleIndices.length - 1) * shotInterval;
                // Back to IDLE only after every shot has fired and the last one has had its full
                // fire time.
                if (tentacleFired >= tentacleIndices.length
                        && elapsed >= lastShotAt + c.siegeTentacleBeamFireTicks.get()) {
                    tentaclePhase = BEAM_IDLE;
                    lastTentacleEndGameTime = now;
                    setDirty();
                    sync(level);
                }
            }
            // An unknown phase value falls back to IDLE.
            default -> tentaclePhase = BEAM_IDLE;
        }
    }

    /** 触手の斉射を始める: 重複なく触手を選び、狙点を記録する。 */
    private void beginTentacleVolley(ServerLevel level, List<Vec3> centers) {
        // At most one shot per tentacle. A partial Fisher–Yates shuffle picks `shots` distinct
        // tentacles: step i swaps pool[i] with a random entry from i to the end.
        int shots = Math.min(centers.size(), TitanicaKinematics.tentacleCount());
        int tentacles = TitanicaKinematics.tentacleCount();
        int[] pool = new int[tentacles];
        for (int i = 0; i < tentacles; i++) {
            pool[i] = i;
        }
        for (int i = 0; i < shots; i++) {
            int j = i + level.random.nextInt(tentacles - i);
            int tmp = pool[i];
            pool[i] = pool[j];
            pool[j] = tmp;
        }
        // Fresh arrays sized to this volley replace the old ones, and the fire counter is reset.
        tentacleIndices = new int[shots];
        tentacleTargets = new double[shots * 3];
        tentacleAims = new double[shots * 3];
        tentacleFired = 0;
        for (int i = 0; i < shots; i++) {
            tentacleIndices[i] = pool[i];
            Vec3 center = centers.get(i);
            // Each endpoint starts at its aim point and is replaced by the clipped end when FIRE
            // begins.
            setTentacleTarget(i, center);
            // 狙いの基準点も記録する
            tentacleAims[i * 3] = center.x;
            tentacleAims[i * 3 + 1] = center.y;
            tentacleAims[i * 3 + 2] = center.z;
        }
        tentaclePhase = BEAM_CHARGE;
        tentaclePhaseStart = level.getGameTime();
        setDirty();
        sync(level);
    }

    /**
     * An index outside the stored volley gives the zero vector; sync asks for index 0 even when no
     * volley exists.
     */
    private Vec3 tentacleTarget(int shot) {
        int i = shot * 3;
        return i + 2 < tentacleTargets.length
                ? new Vec3(tentacleTargets[i], tentacleTargets[i + 1], tentacleTargets[i + 2])
                : Vec3.ZERO;
    }

    /**
     * Falls back to the endpoint when no aim is stored for this shot.
     */
    private Vec3 tentacleAim(int shot) {
        int i = shot * 3;
        return i + 2 < tentacleAims.length
                ? new Vec3(tentacleAims[i], tentacleAims[i + 1], tentacleAims[i + 2])
                : tentacleTarget(shot); // 基準点が無ければ終点で代替
    }

    /**
     * Writes to an index outside the volley are ignored.
     */
    private void setTentacleTarget(int shot, Vec3 p) {
        int i = shot * 3;
        if (i + 2 < tentacleTargets.length) {
            tentacleTargets[i] = p.x;
            tentacleTargets[i + 1] = p.y;
            tentacleTargets[i + 2] = p.z;
        }
    }

    /** 現在選択中の触手と終点を同期用にまとめる。 */
    private SiegeBossStatePayload.TentacleVolley tentacleVolley() {
        // Clones the index array so the payload does not share it with this state, which the next
        // volley replaces.
        int n = tentacleIndices.length;
        Vec3[] targets = new Vec3[n];
        for (int i = 0; i < n; i++) {
            targets[i] = tentacleTarget(i);
        }
        return new SiegeBossStatePayload.TentacleVolley(tentacleIndices.clone(), targets);
    }

    /** コマンド用: 指定地点へ触手の斉射を直ちに始める。実体がいなければ撃たない。 */
    public boolean forceTentacleBeam(ServerLevel level, Vec3 at) {
        // Refuses while inactive, while a volley is running, or with no real entity. Every shot
        // aims at the same point.
        if (!active || tentaclePhase != BEAM_IDLE) {
            return false;
        }
        if (currentEntity(level) == null) {
            return false;
        }
        beginTentacleVolley(level, java.util.Collections.nCopies(
                OvergrownVegetationConfig.COMMON.siegeTentacleBeamCount.get(), at));
        return true;
    }

    /** 触手レーザーの 1 射分: 触手の先から終点までの線分に触れた相手へダメージを与える。 */
    private void applyTentacleBeam(ServerLevel level, Vec3 from, Vec3 target, Vec3 aim) {
        // Zero damage, or an endpoint on top of the tip, fires nothing.
        OvergrownVegetationConfig.Common c = OvergrownVegetationConfig.COMMON;
        double radius = c.siegeTentacleBeamRadius.get();
        float damage = c.siegeTentacleBeamDamage.get().floatValue();
        if (damage <= 0 || target.subtract(from).lengthSqr() < 1.0E-6) {
            return;
        }
        var source = ModDamageTypes.siegeBeam(level);
        // The search box covers only a window around the aim point, so a long beam does not query
        // a huge area.
        AABB box = damageWindow(from, target, aim, radius);
        List<LivingEntity> hits = level.getEntitiesOfClass(LivingEntity.class, box, SiegeData::canBeHitByBoss);
        for (LivingEntity hit : hits) {
            // The hit test is the distance to the tip-to-endpoint segment against the radius plus
            // half the entity's width. Unlike the head beam and barrage, there is no shield check.
            if (TitanicaKinematics.distanceToSegment(hit.getBoundingBox().getCenter(), from, target)
                    > radius + hit.getBbWidth() * 0.5) {
                continue;
            }
            hit.invulnerableTime = 0; // 無敵時間を消して連続で当てる
            hit.hurt(source, damage);
        }
    }

    /**
     * レーザーのダメージ判定の範囲を、発射方向に沿って狙点の前後に絞る。手前は狙点と発射点の
     * 距離まで(最大 [#NEAR_BEAM_DAMAGE_SPAN])、奥は [#BEAM_DAMAGE_REACH] まで。
     */
    private static AABB damageWindow(Vec3 from, Vec3 target, Vec3 aim, double radius) {
        // The window reaches back from the aim as far as the firing point, at most
        // NEAR_BEAM_DAMAGE_SPAN, and forward BEAM_DAMAGE_REACH. For example, with the aim 40
        // blocks from the origin it reaches back 40; at 200 blocks it reaches back 96. Either way
        // it reaches 64 forward and is padded by radius + 1.
        Vec3 axis = target.subtract(from);
        if (axis.lengthSqr() < 1.0E-6) {
            return new AABB(aim, aim).inflate(radius + 1.0);
        }
        Vec3 along = axis.normalize();
        double rearExtent = Math.min(NEAR_BEAM_DAMAGE_SPAN, aim.distanceTo(from));
        return new AABB(aim.subtract(along.scale(rearExtent)), aim.add(along.scale(BEAM_DAMAGE_REACH)))
                .inflate(radius + 1.0);
    }

    /** ボス自身と MobGroup に属する mob は除く。 */
    private static boolean canBeHitByBoss(LivingEntity e) {
        // Shared by all three damage queries and by pickVictims.
        return !(e instanceof DorgaArchelausTitanicaEntity) && MobGroup.of(e) == null;
    }

    /**
     * レーザーの終点。狙点から overshoot ぶん先へ伸ばし、その途中(最大 [#TERRAIN_CLIP_RANGE])に
     * ブロックがあればそこで止める。
     */
    private static Vec3 beamEnd(ServerLevel level, Vec3 origin, Vec3 goal, double overshoot) {
        // Only the stretch past the goal is checked for terrain. For example, with an overshoot of
        // 150, blocks are searched only for the first 96 blocks past the goal; if none is hit, the
        // full 150-block end is returned.
        Vec3 dir = goal.subtract(origin);
        if (dir.lengthSqr() < 1.0E-6) {
            return goal;
        }
        dir = dir.normalize();
        Vec3 fullEnd = goal.add(dir.scale(overshoot));
        // 狙点のチャンクが未ロードなら地形判定をせず伸ばしたままにする
        if (!level.hasChunkAt(BlockPos.containing(goal))) {
            return fullEnd;
        }
        Vec3 probe = goal.add(dir.scale(Math.min(overshoot, TERRAIN_CLIP_RANGE)));
        HitResult hit = level.clip(new ClipContext(goal, probe,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, CollisionContext.empty()));
        return hit.getType() == HitResult.Type.MISS ? fullEnd : hit.getLocation();
    }

    /**
     * Used by the mortar and barrage to hold off while the head beam is running.
     */
    private boolean headBeamBusy() {
        return beamPhase != BEAM_IDLE;
    }

    /** 近接交戦中か(実体の ID がある、または実体が生きている)。 */
    private boolean closeRange(ServerLevel level) {
        // True while a UUID is held, even if the entity is not currently loaded.
        return entityId != null || currentEntity(level) != null;
    }

    /** 平均間隔の 0.55〜1.45 倍に散らした待ち(最低 1)。 */
    private static long randomDelay(ServerLevel level, int average) {
        // Scales the average by a random factor from 0.55 to 1.45 and rounds down. For example, an
        // average of 200 gives 110 to 290 ticks. The result is at least 1.
        return Math.max(1, (long) (average * (0.55 + level.random.nextDouble() * 0.9)));
    }

    /** 遠隔時の主砲。ランダムな間隔で射程内のプレイヤーを狙う。 */
    private void tickMortar(ServerLevel level, Vec3 pos, float yaw) {
        // Checked only every 20 ticks, and skipped while the head beam runs or an entity is near.
        OvergrownVegetationConfig.Common c = OvergrownVegetationConfig.COMMON;
        int interval = c.siegeMortarIntervalTicks.get();
        if (interval <= 0 || headBeamBusy() || level.getGameTime() % TARGET_SEARCH_INTERVAL != 0L) {
            return;
        }
        // 近接交戦中は撃たない
        if (closeRange(level)) {
            return;
        }
        long now = level.getGameTime();
        // The first eligible check only schedules the first shot, so nothing fires at once.
        if (nextMortarGameTime == Long.MIN_VALUE) {
            nextMortarGameTime = now + randomDelay(level, interval);
            setDirty();
            return;
        }
        if (now < nextMortarGameTime) {
            return;
        }
        // The target must be within the mortar range of the boss. With no target, the schedule is
        // not advanced, so the next 20-tick check fires as soon as someone comes into range.
        ServerPlayer target = pickNearTarget(level, pos, c.siegeMortarRange.get());
        if (target == null) {
            return;
        }
        nextMortarGameTime = now + randomDelay(level, interval);
        setDirty();
        mortarVolley(level, pos, yaw, target.position(), c.siegeMortarCount.get(),
                c.siegeMortarScatter.get(), 0);
    }

    /**
     * 本体が被弾したときに応射を始める。応射中やクールダウン中の被弾は無視する。
     */
    public void onShelled(ServerLevel level, Vec3 impactPos) {
        // Ignored while inactive or dying, while retaliation is disabled or already running, and
        // during the cooldown.
        if (!active || dying) {
            return;
        }
        int shots = OvergrownVegetationConfig.COMMON.siegeRetaliationShots.get();
        if (shots <= 0 || retaliationShotsLeft > 0) {
            return; // 機能無効 / 既に応射中
        }
        long now = level.getGameTime();
        if (retaliationReadyGameTime != Long.MIN_VALUE && now < retaliationReadyGameTime) {
            return; // クールダウン中
        }
        retaliationShotsLeft = shots;
        nextRetaliationGameTime = now; // 初弾はすぐ撃つ
        // 狙点 = 着弾点付近のプレイヤー。いなければ着弾点そのもの
        ServerPlayer nearby = pickNearTarget(level, impactPos, GUNNER_SEARCH_RANGE);
        // A player within 32 blocks of the impact point becomes the aim; otherwise the impact
        // point itself is used.
        Vec3 aim = nearby != null ? nearby.position() : impactPos;
        retaliationAimX = aim.x;
        retaliationAimY = aim.y;
        retaliationAimZ = aim.z;
        setDirty();
    }

    /** 応射を 1 斉射ずつ撃ち、撃ち切ったらクールダウンに入る。 */
    private void tickRetaliation(ServerLevel level, Vec3 pos, float yaw) {
        // Unlike the mortar, this runs whether or not a real entity exists or the head beam is
        // busy.
        if (retaliationShotsLeft <= 0) {
            return;
        }
        long now = level.getGameTime();
        if (now < nextRetaliationGameTime) {
            return;
        }
        OvergrownVegetationConfig.Common c = OvergrownVegetationConfig.COMMON;
        mortarVolley(level, pos, yaw, new Vec3(retaliationAimX, retaliationAimY, retaliationAimZ),
                c.siegeRetaliationBombs.get(), c.siegeRetaliationScatter.get(),
                c.siegeRetaliationSpawnCount.get());
        // For example, 3 shots with a gap of 10 starting at time 1000 fire at 1000, 1010 and 1020,
        // and the cooldown is counted from 1020.
        retaliationShotsLeft--;
        if (retaliationShotsLeft <= 0) {
            retaliationReadyGameTime = now + c.siegeRetaliationCooldownTicks.get();
        } else {
            nextRetaliationGameTime = now + c.siegeRetaliationGapTicks.get();
        }
        setDirty();
    }

    /** コマンド用: 主砲を指定座標へ直ちに撃つ。 */
    public boolean forceMortar(ServerLevel level, Vec3 at) {
        // Fires only while active, ignoring range and the head beam, and pushes back the next
        // automatic mortar.
        if (!active) {
            return false;
        }
        SiegeBossMotion m = motion();
        double elapsed = elapsed(level);
        // 次の自発弾の待ちは今から数え直す
        nextMortarGameTime = level.getGameTime()
                + randomDelay(level, OvergrownVegetationConfig.COMMON.siegeMortarIntervalTicks.get());
        setDirty();
        mortarVolley(level, m.positionAt(elapsed), m.yawAt(elapsed), at,
                OvergrownVegetationConfig.COMMON.siegeMortarCount.get(),
                OvergrownVegetationConfig.COMMON.siegeMortarScatter.get(), 0);
        return true;
    }

    /**
     * 1 斉射: 触手の先から「狙点 ± 散らし」へ放物線で弾を撃つ。
     * spawnCount は弾ごとの出現数(主砲は 0)。
     */
    private void mortarVolley(ServerLevel level, Vec3 pos, float yaw, Vec3 target, int count,
                              double scatter, int spawnCount) {
        // Each shell leaves a tentacle tip with a horizontal speed of mz (at least 0.5 blocks per
        // tick). Flight time is horizontal distance ÷ mz, or minFlight if that is longer. The
        // vertical speed adds 0.5·g·t to cancel gravity. For example, 100 blocks at mz 2 takes 50
        // ticks; with dy = −30 and g = 0.05, vy = −0.6 + 1.25 = 0.65.
        OvergrownVegetationConfig.Common c = OvergrownVegetationConfig.COMMON;
        ShellTracker tracker = ShellTracker.get(level);
        double scale = c.siegeScale.get();
        double mz = Math.max(0.5, c.siegeMortarSpeed.get());
        double g = c.siegeMortarGravity.get();
        double jitter = c.siegeMortarJitter.get();
        int minFlight = c.siegeMortarMinFlightTicks.get();
        float hit = c.siegeMortarDirectDamage.get().floatValue();
        int tentacles = TitanicaKinematics.tentacleCount();
        // Tentacles are picked the same way as for bombing: a random start, then steps of 5,
        // wrapping.
        int start = level.random.nextInt(tentacles);

        for (int i = 0; i < count; i++) {
            Vec3 muzzle = TitanicaKinematics.tentacleTip(pos, yaw, scale, (start + i * 5) % tentacles);
            double angle = level.random.nextDouble() * Math.PI * 2;
            double r = Math.sqrt(level.random.nextDouble()) * scatter;
            Vec3 aim = target.add(Math.cos(angle) * r, 0, Math.sin(angle) * r);
            double dx = aim.x - muzzle.x;
            double dz = aim.z - muzzle.z;
            double flight = Math.max(minFlight, Math.sqrt(dx * dx + dz * dz) / mz);
            Vec3 vel = new Vec3(dx / flight, (aim.y - muzzle.y) / flight + 0.5 * g * flight, dz / flight)
                    .add((level.random.nextDouble() - 0.5) * jitter,
                            (level.random.nextDouble() - 0.5) * jitter,
                            (level.random.nextDouble() - 0.5) * jitter);
            tracker.fireSpore(level, muzzle, vel, g, hit, spawnCount);
        }
    }

    /** 弾幕レーザー。近接中は近接用の間隔、遠隔は通常の間隔で始め、持続時間のあいだ連射する。 */
    private void tickBarrage(ServerLevel level, Vec3 pos, float yaw) {
        // Starting and running a barrage are separate branches. Each tick does one or the other,
        // never both.
        OvergrownVegetationConfig.Common c = OvergrownVegetationConfig.COMMON;
        long now = level.getGameTime();

        if (!barrageActive) {
            boolean close = closeRange(level);
            // The close interval is chosen while an entity is held, so close fights get their own,
            // fixed rhythm.
            int interval = close ? c.siegeBarrageCloseIntervalTicks.get() : c.siegeBarrageIntervalTicks.get();
            if (interval <= 0 || headBeamBusy() || now % TARGET_SEARCH_INTERVAL != 0L) {
                return;
            }
            // The first eligible check only schedules, as with the mortar.
            if (nextBarrageGameTime == Long.MIN_VALUE) {
                nextBarrageGameTime = now + barrageDelay(level, interval, close);
                setDirty();
                return;
            }
            if (now < nextBarrageGameTime) {
                return;
            }
            // The victim may be a nearby player or, by chance, a mob around that player. The range
            // is measured from the body.
            LivingEntity target = pickVictim(level, pos, c.siegeBarrageRange.get());
            if (target == null) {
                return;
            }
            beginBarrage(level, target.getEyePosition());
            return;
        }

        // 撃ち終わり: 時間を過ぎたら非活性に戻して次の弾幕時刻を張る
        if (headBeamBusy() || now - barrageStart >= c.siegeBarrageDurationTicks.get()) {
            // A head beam that starts also cuts the barrage short. The next delay follows the
            // close-range state at the moment the barrage ends.
            boolean close = closeRange(level);
            barrageActive = false;
            nextBarrageGameTime = now + barrageDelay(level,
                    close ? c.siegeBarrageCloseIntervalTicks.get() : c.siegeBarrageIntervalTicks.get(), close);
            setDirty();
            return;
        }
        // The shot interval is clamped to at least 1, so a setting of 0 does not fire every step
        // twice in one tick.
        int shotInterval = Math.max(1, c.siegeBarrageShotIntervalTicks.get());
        if (lastBarrageShotGameTime != Long.MIN_VALUE && now - lastBarrageShotGameTime < shotInterval) {
            return;
        }
        lastBarrageShotGameTime = now;
        // Each step fires several independent shots, each from a random tentacle with its own
        // scatter.
        int perStep = Math.max(1, c.siegeBarrageShotsPerStep.get());
        for (int i = 0; i < perStep; i++) {
            fireBarrageShot(level, pos, yaw);
        }
    }

    /** 弾幕の待ち: 近接は固定の間隔(最低 1)、それ以外は平均まわりに散らす。 */
    private static long barrageDelay(ServerLevel level, int base, boolean close) {
        // The close delay is exactly the configured value, clamped to 1. The far delay is
        // randomized around it.
        return close ? Math.max(1, base) : randomDelay(level, base);
    }

    /** コマンド用: 弾幕を指定地点へ直ちに始める(既に活性中なら不発)。 */
    public boolean forceBarrage(ServerLevel level, Vec3 at) {
        // Refuses only while inactive or while a barrage is already running. If the head beam is
        // busy, the next tick ends the barrage.
        if (!active || barrageActive) {
            return false;
        }
        beginBarrage(level, at);
        return true;
    }

    /** 弾幕を始める: 狙点を記録する。 */
    private void beginBarrage(ServerLevel level, Vec3 target) {
        // Resetting the last-shot time lets the first shot fire on the next tick that runs the
        // barrage.
        barrageActive = true;
        barrageStart = level.getGameTime();
        lastBarrageShotGameTime = Long.MIN_VALUE;
        barrageTargetX = target.x;
        barrageTargetY = target.y;
        barrageTargetZ = target.z;
        setDirty();
    }

    /** 狙点の周りへ散らして、ランダムな触手の先から 1 本のレーザーを撃つ。 */
    private void fireBarrageShot(ServerLevel level, Vec3 pos, float yaw) {
        // Vertical scatter is half the horizontal. For example, with scatter 6, the goal lands
        // within ±6 blocks on X and Z and ±3 on Y.
        OvergrownVegetationConfig.Common c = OvergrownVegetationConfig.COMMON;
        double scatter = c.siegeBarrageScatter.get();
        int tentacle = level.random.nextInt(TitanicaKinematics.tentacleCount());
        Vec3 origin = TitanicaKinematics.tentacleTip(pos, yaw, c.siegeScale.get(), tentacle);
        Vec3 goal = new Vec3(barrageTargetX, barrageTargetY, barrageTargetZ).add(
                (level.random.nextDouble() * 2 - 1) * scatter,
                (level.random.nextDouble() * 2 - 1) * scatter * 0.5,
                (level.random.nextDouble() * 2 - 1) * scatter);
        if (goal.subtract(origin).lengthSqr() < 1.0E-6) {
            return;
        }
        // The end is clipped by terrain past the goal, and the damage window is centered on the
        // unclipped goal.
        Vec3 end = beamEnd(level, origin, goal, c.siegeBarrageOvershoot.get());
        applyBarrageBeam(level, origin, end, goal);
        // Every shot is sent to overworld players with its endpoints and game time so they can
        // draw it.
        PacketDistributor.sendToPlayersInDimension(level.getServer().overworld(),
                new SiegeBarragePayload(origin, end, level.getGameTime()));
    }

    /** 弾幕レーザー 1 射分のダメージ。遮蔽ブロックで守られた相手は除く。 */
    private void applyBarrageBeam(ServerLevel level, Vec3 from, Vec3 end, Vec3 aim) {
        // Zero damage turns barrage damage off. Otherwise the hit test and shield check are the
        // same as for the head beam, using a fixed radius.
        OvergrownVegetationConfig.Common c = OvergrownVegetationConfig.COMMON;
        float damage = c.siegeBarrageDamage.get().floatValue();
        if (damage <= 0) {
            return;
        }
        double radius = c.siegeBarrageRadius.get();
        AABB box = damageWindow(from, end, aim, radius);
        var source = ModDamageTypes.siegeBeam(level);
        List<LivingEntity> hits = level.getEntitiesOfClass(LivingEntity.class, box, SiegeData::canBeHitByBoss);
        for (LivingEntity hit : hits) {
            if (TitanicaKinematics.distanceToSegment(hit.getBoundingBox().getCenter(), from, end)
                    > radius + hit.getBbWidth() * 0.5) {
                continue;
            }
            if (BeamShieldBlockEntity.shielded(level, from, hit.getEyePosition())) {
                continue;
            }
            hit.invulnerableTime = 0;
            hit.hurt(source, damage);
        }
    }

    /** 指定距離内の生存プレイヤーからランダムに 1 人選ぶ(非スペクテイター)。 */
    @Nullable
    private ServerPlayer pickNearTarget(ServerLevel level, Vec3 center, double range) {
        // Unlike pickFarTarget, this does not skip players with PlantArmor.isHost.
        List<ServerPlayer> near = new ArrayList<>();
        for (ServerPlayer p : level.players()) {
            if (p.isSpectator() || !p.isAlive()) {
                continue;
            }
            if (p.position().distanceTo(center) <= range) {
                near.add(p);
            }
        }
        return near.isEmpty() ? null : near.get(level.random.nextInt(near.size()));
    }

    /**
     * 狙う相手を 1 つ選ぶ: まず近くのプレイヤーを選び、設定の確率でその周囲の mob に置き換える。
     * 周囲に mob がいなければプレイヤー本人を返す。
     */
    @Nullable
    private LivingEntity pickVictim(ServerLevel level, Vec3 center, double range) {
        // Returns null only when no player is in range.
        ServerPlayer player = pickNearTarget(level, center, range);
        if (player == null) {
            return null;
        }
        OvergrownVegetationConfig.Common c = OvergrownVegetationConfig.COMMON;
        double mobChance = c.siegeMobTargetChance.get();
        int radius = c.siegeTargetMobRadius.get();
        // For example, with a chance of 0.3, about 30% of picks look for a mob around the chosen
        // player; the rest return the player.
        if (radius <= 0 || mobChance <= 0.0 || level.random.nextDouble() >= mobChance) {
            return player;
        }
        // Non-player, living, and neither the boss nor a MobGroup member, the same rule as
        // canBeHitByBoss.
        List<LivingEntity> mobs = level.getEntitiesOfClass(LivingEntity.class,
                player.getBoundingBox().inflate(radius),
                e -> e.isAlive() && !(e instanceof Player)
                        && !(e instanceof DorgaArchelausTitanicaEntity)
                        && MobGroup.of(e) == null);
        return mobs.isEmpty() ? player : mobs.get(level.random.nextInt(mobs.size()));
    }

    /**
     * 近くのプレイヤーとその周囲の mob を候補にし、混ぜてから目標数まで順繰りに埋める。
     * 候補がいない、または目標数が 0 以下なら空。
     */
    private List<LivingEntity> pickVictims(ServerLevel level, Vec3 center, double range, int targetCount) {
        // Players come straight from the level's list; mobs are added only once each through
        // `seen`, even when several players are near them.
        int radius = OvergrownVegetationConfig.COMMON.siegeTargetMobRadius.get();
        List<LivingEntity> pool = new ArrayList<>();
        ObjectOpenHashSet<LivingEntity> seen = new ObjectOpenHashSet<>();
        for (ServerPlayer player : level.players()) {
            if (player.isSpectator() || !player.isAlive()
                    || player.position().distanceTo(center) > range) {
                continue;
            }
            pool.add(player);
            if (radius <= 0) {
                continue;
            }
            for (LivingEntity mob : level.getEntitiesOfClass(LivingEntity.class,
                    player.getBoundingBox().inflate(radius),
                    e -> e.isAlive() && !(e instanceof Player) && canBeHitByBoss(e))) {
                if (seen.add(mob)) {
                    pool.add(mob);
                }
            }
        }
        // An empty pool or a non-positive count returns an immutable empty list.
        if (pool.isEmpty() || targetCount <= 0) {
            return List.of();
        }
        // A full Fisher–Yates shuffle, so every order of the pool is equally likely.
        for (int i = pool.size() - 1; i > 0; i--) {
            int j = level.random.nextInt(i + 1);
            LivingEntity tmp = pool.get(i);
            pool.set(i, pool.get(j));
            pool.set(j, tmp);
        }
        List<LivingEntity> victims = new ArrayList<>(targetCount);
        // Filling from the shuffled pool wraps around. For example, a pool of A and B with a count
        // of 5 gives A, B, A, B, A.
        for (int i = 0; i < targetCount; i++) {
            victims.add(pool.get(i % pool.size()));
        }
        return victims;
    }

    /**
     * 花の位置から叫び声を送る。forced でなければクールダウン中は送らない。
     *
     * @param forced クールダウンを無視し、叫びを強制として送る。
     */
    private void cry(ServerLevel level, float damage, boolean forced) {
        // Forced cries always send and still restart the cooldown.
        long now = level.getGameTime();
        if (!forced) {
            int cooldown = OvergrownVegetationConfig.COMMON.siegeCryCooldownTicks.get();
            if (lastCryGameTime != Long.MIN_VALUE && now - lastCryGameTime < cooldown) {
                return;
            }
        }
        lastCryGameTime = now;
        double elapsed = elapsed(level);
        // The origin is the flower at the current, death-aware pose with the smoothed neck angles.
        Vec3 origin = TitanicaKinematics.flowerPosition(positionAt(elapsed), yawAt(elapsed),
                pitchAt(elapsed), OvergrownVegetationConfig.COMMON.siegeScale.get(), neckYaw, neckPitch);
        // 強さ = 最大体力の 20% に対するダメージの割合(0〜1)
        float intensity = maxHealth > 0 ? Mth.clamp(damage / (maxHealth * 0.2f), 0f, 1f) : 0.5f;
        // For example, with maxHealth 1000, a hit of 100 gives 100 / 200 = 0.5. The forced cries
        // from stop and beginDeath pass maxHealth, which clamps to 1.
        PacketDistributor.sendToPlayersInDimension(level.getServer().overworld(),
                new SiegeBossCryPayload(origin, forced, intensity));
    }

    /** 現在のボス状態をオーバーワールドの全プレイヤーへ同期する。 */
    public void sync(ServerLevel level) {
        // Whatever level is passed in, the payload goes to overworld players.
        OvergrownVegetationConfig.Common c = OvergrownVegetationConfig.COMMON;
        long now = level.getGameTime();
        SiegeBossStatePayload payload;
        if (active) {
            // Sends the path inputs, not a position, so clients can compute the motion themselves.
            // Elapsed time is clamped to Integer.MAX_VALUE, and the approach term is computed the
            // same way as in motion().
            payload = new SiegeBossStatePayload(
                    true, centerX, centerY, centerZ, (float) radius, (float) altitude, (float) speed,
                    (int) Math.min(Integer.MAX_VALUE, elapsed(level)),
                    c.siegeScale.get().floatValue(), health, maxHealth,
                    neckYaw, neckPitch,
                    (float) SiegeBossMotion.approachFor(radius, c.siegeMinRadius.get(), speed,
                            c.siegeApproachLaps.get()),
                    c.siegeMinRadius.get().floatValue(),
                    new SiegeBossStatePayload.BeamState(
                        beamPhase,
                        (int) Math.max(0, now - beamPhaseStart),
                        c.siegeBeamChargeTicks.get(), c.siegeBeamFireTicks.get(), c.siegeBeamRecoverTicks.get(),
                        0, beamTarget()),
                    new SiegeBossStatePayload.BeamState(
                        tentaclePhase,
                        (int) Math.max(0, now - tentaclePhaseStart),
                        c.siegeTentacleBeamChargeTicks.get(), c.siegeTentacleBeamFireTicks.get(),
                        1, tentacleIndices.length > 0 ? tentacleIndices[0] : 0, tentacleTarget(0)),
                    tentacleVolley(),
                    // 落下中でなければ -1 を送る
                    dying ? (float) deathAt : -1f,
                    (float) deathGroundY);
        } else {
            // The inactive payload tells clients the boss is gone.
            payload = SiegeBossStatePayload.inactive();
        }
        // Sent to every player in the overworld.
        PacketDistributor.sendToPlayersInDimension(level.getServer().overworld(), payload);
    }
}
