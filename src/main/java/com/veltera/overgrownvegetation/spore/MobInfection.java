/*
 * Tracks per-mob spore exposure in the SporeExposure attachment and turns sustained exposure into
 * infection. countExposure adds the check interval to exposedTicks while the spore percentage
 * stays at or above the threshold, and calls infect once the tick total reaches startSeconds.
 * afterCheck then keeps the flee direction, the spore particles and the movement-speed modifier in
 * step with that state. An infected mob's death runs jumpAt, which spreads spores at the death
 * position, limited by a per-dimension, per-chunk cooldown table. The static table and counters
 * last for the server's lifetime and are cleared when the server stops.
 */
package com.veltera.overgrownvegetation.spore;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.MobInfectionSpec;
import com.veltera.overgrownvegetation.port.attachment.OvAttach;
import com.veltera.overgrownvegetation.port.entity.OvModifiers;
import com.veltera.overgrownvegetation.registry.ModAttachments;
import com.veltera.overgrownvegetation.registry.ModParticles;
import com.veltera.overgrownvegetation.spore.field.SporeFieldServer;

import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.WaterAnimal;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * モブの胞子感染。胞子の濃い場所に居続けたモブは時間を積んで感染し、
 * 感染したモブは足が遅くなり、死ぬと死亡地点へ胞子を飛び火させる。
 * 設定は {@link MobInfectionSpec}。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class MobInfection {

    private MobInfection() {}

    public static boolean isInfected(LivingEntity entity) {
        // Mobs without the attachment count as uninfected; hasData is tested first, so getData is
        // reached only when the attachment already exists.
        return OvAttach.hasData(entity, ModAttachments.SPORE_EXPOSURE)
                && OvAttach.getData(entity, ModAttachments.SPORE_EXPOSURE).infected;
    }

    public static boolean isCounting(LivingEntity entity) {
        // True only during the accumulation phase. infect resets exposedTicks to 0, so an infected
        // mob never reads as counting, and the command's status tally can keep the two groups
        // apart.
        if (!OvAttach.hasData(entity, ModAttachments.SPORE_EXPOSURE)) {
            return false;
        }
        SporeExposure exposure = OvAttach.getData(entity, ModAttachments.SPORE_EXPOSURE);
        return !exposure.infected && exposure.exposedTicks > 0;
    }

    /** 数えている途中のモブだけ、チェック間隔を countStepTicks 以下に縮める。 */
    public static int intervalFor(LivingEntity entity, int configured) {
        // For example, with configured 40 and countStepTicks 10, a counting mob is checked every
        // 10 ticks and any other mob every 40; while the feature is disabled the configured value
        // is always returned.
        MobInfectionSpec spec = DesignData.sporeField().mobInfection();
        return spec.enabled() && isCounting(entity)
                ? Math.min(configured, spec.countStepTicks()) : configured;
    }

    /** 感染させる。既に感染していれば何もしない。 */
    public static void infect(LivingEntity mob, long gameTime) {
        // Mobs that fail isMeasuredMob or the m_6084_ check are left untouched, so the command's
        // forced infection obeys the same limits as natural infection.
        if (!SporeExposureTracker.isMeasuredMob(mob) || !mob.m_6084_()) {
            return;
        }
        SporeExposure exposure = OvAttach.getData(mob, ModAttachments.SPORE_EXPOSURE);
        if (exposure.infected) {
            return;
        }
        exposure.infected = true;
        exposure.infectedGameTime = gameTime;
        // Clearing exposedTicks ends the counting phase, so intervalFor goes back to the
        // configured interval for this mob.
        exposure.exposedTicks = 0;
        // Counts state changes, not live mobs: the early return above keeps repeat calls on an
        // infected mob from adding to it.
        infectedCount++;
        // 感染と同時に足を遅くする
        MobInfectionSpec spec = DesignData.sporeField().mobInfection();
        // The infected flag is set even while the feature is disabled, but no slowdown is applied
        // then; afterCheck also returns early in that case.
        if (spec.enabled()) {
            syncWeakness(mob, spec.infectedSlowdown());
        }
    }

    /**
     * 濃度が閾値以上の間だけ暴露時間を積み、startSeconds に達したら感染させる。
     * 閾値を下回ったら積んだ時間は 0 に戻る。
     */
    public static void countExposure(LivingEntity mob, double percent, int intervalTicks, long gameTime) {
        MobInfectionSpec spec = DesignData.sporeField().mobInfection();
        if (!spec.enabled()) {
            return;
        }
        // The percent > 0 clause stops a threshold of 0 or below from counting zero concentration.
        // A NaN percent fails both comparisons and resets the count too.
        if (!(percent >= DesignData.sporeField().exposureMinPercent() && percent > 0.0)) {
            // Any drop below the threshold erases progress, so exposure must be continuous to
            // reach startSeconds.
            if (OvAttach.hasData(mob, ModAttachments.SPORE_EXPOSURE)) {
                OvAttach.getData(mob, ModAttachments.SPORE_EXPOSURE).exposedTicks = 0;
            }
            return;
        }
        SporeExposure exposure = OvAttach.getData(mob, ModAttachments.SPORE_EXPOSURE);
        // 数え始めの一回だけ countStepTicks で頭打ちにする
        exposure.exposedTicks += (exposure.exposedTicks == 0 ? Math.min(intervalTicks, spec.countStepTicks()) : intervalTicks);
        // startSeconds is turned into ticks at 20 per second and rounded, so 2.5 seconds becomes
        // 50 ticks.
        if (exposure.exposedTicks >= Math.round(spec.startSeconds() * 20.0)) {
            infect(mob, gameTime);
        }
    }

    /** 暴露量を growPerSecond で増やす(上限は infectDose)。 */
    public static void grow(LivingEntity mob, int intervalTicks) {
        MobInfectionSpec spec = DesignData.sporeField().mobInfection();
        if (!spec.enabled()) {
            return;
        }
        SporeExposure exposure = OvAttach.getData(mob, ModAttachments.SPORE_EXPOSURE);
        double maxDose = DesignData.sporeField().infectDose();
        // The dose rises by growPerSecond scaled to the interval. Example: growPerSecond 2 and
        // interval 40 add 4 per call, and the result never exceeds infectDose.
        exposure.dose = Math.min(maxDose, exposure.dose + spec.growPerSecond() * intervalTicks / 20.0);
    }

    /**
     * チェック後の処理。逃げる向きの更新、感染モブの胞子噴出、速度低下の同期を行う。
     */
    public static void afterCheck(ServerLevel level, LivingEntity mob, double percent, long gameTime) {
        MobInfectionSpec spec = DesignData.sporeField().mobInfection();
        if (!spec.enabled()) {
            return;
        }
        boolean infected = isInfected(mob);
        if (spec.fleeEnabled() && isFleer(mob)) {
            // fleeStartPercent が 0 以下なら被害の閾値を使う
            double threshold = spec.fleeStartPercent() > 0.0 ? spec.fleeStartPercent() : DesignData.sporeField().exposureMinPercent();
            // Infected mobs update their direction on every check, even in thin air. Uninfected
            // fleers do so only while the local percent is at or above the threshold.
            if (infected || percent >= threshold) {
                SporeExposure exposure = OvAttach.getData(mob, ModAttachments.SPORE_EXPOSURE);
                // fleeUntil is pushed forward only while the mob stands in dense spores. Once it
                // leaves, shouldFlee stays true until that time runs out.
                if (percent >= threshold) {
                    // 濃い場所を抜けてもしばらく逃げ続ける
                    exposure.fleeUntil = gameTime + spec.fleeLingerTicks();
                }
                updateFleeDirection(level, mob, exposure);
            }
        }
        if (infected && spec.particleCount() > 0) {
            // 感染モブから胞子を噴き出す
            level.m_8767_(ModParticles.SPORE_JET.get(), mob.m_20185_(),
                    mob.m_20188_() - 0.1, mob.m_20189_(), spec.particleCount(),
                    mob.m_20205_() * 0.3, 0.1, mob.m_20205_() * 0.3, 0.02);
        }
        // Runs on every check, so an uninfected mob (slowdown 0) loses any leftover modifier, and
        // a changed infectedSlowdown is applied to mobs that are already infected.
        syncWeakness(mob, infected ? spec.infectedSlowdown() : 0.0);
    }

    public static final ResourceLocation WEAKNESS_ID =
            OvergrownVegetation.id("spore_infection_weakness");

    /** 移動速度の modifier を slowdown に合わせる。量が同じなら貼り替えない。 */
    static void syncWeakness(LivingEntity mob, double slowdown) {
        // A mob without this attribute instance cannot be slowed, so it is skipped.
        AttributeInstance movement = mob.m_21051_(Attributes.f_22279_);
        if (movement == null) {
            return;
        }
        AttributeModifier existing = OvModifiers.get(movement, WEAKNESS_ID);
        if (slowdown <= 0.0) {
            if (existing != null) {
                OvModifiers.remove(movement, WEAKNESS_ID);
            }
            return;
        }
        // The modifier is stored as -slowdown, so an existing one matches when its value plus
        // slowdown is within 1e-9 of zero. This avoids re-adding it on every check.
        if (existing != null && Math.abs(existing.m_22218_() + slowdown) < 1.0e-9) {
            return;  // 量が合っているなら触らない
        }
        // Removing first keeps at most one modifier with WEAKNESS_ID on the attribute when the
        // amount changes.
        OvModifiers.remove(movement, WEAKNESS_ID);
        movement.m_22118_(OvModifiers.create(WEAKNESS_ID, -slowdown, AttributeModifier.Operation.MULTIPLY_TOTAL));
    }

    /** 逃げる対象 = 動物・水生動物・村人。座らされたペットとリードに繋がれたモブは除く。 */
    public static boolean isFleer(LivingEntity mob) {
        if (!(mob instanceof PathfinderMob creature)) {
            return false;
        }
        // These type tests match the ones in onJoin, which is where the flee goal gets installed.
        if (!(creature instanceof Animal || creature instanceof WaterAnimal
                || creature instanceof AbstractVillager)) {
            return false;
        }
        if (creature instanceof TamableAnimal tamed && tamed.m_21827_()) {
            return false;
        }
        return !creature.m_21523_();
    }

    /** 逃げる向きが決まっていて、感染済みか逃走猶予中なら逃げる。 */
    public static boolean shouldFlee(LivingEntity mob, long gameTime) {
        if (!OvAttach.hasData(mob, ModAttachments.SPORE_EXPOSURE)) {
            return false;
        }
        SporeExposure exposure = OvAttach.getData(mob, ModAttachments.SPORE_EXPOSURE);
        // A zero vector means no direction has been chosen yet. updateFleeDirection never stores
        // zero, because it writes either a unit vector or a random angle.
        if (exposure.fleeX == 0.0f && exposure.fleeZ == 0.0f) {
            return false;
        }
        // Infected mobs keep fleeing for as long as they have a direction; uninfected ones flee
        // only until fleeUntil.
        return exposure.infected || gameTime < exposure.fleeUntil;
    }

    /**
     * 周囲 8 チャンクの濃度から逃げる向きを決める(各チャンク中心から離れる単位ベクトルを
     * 濃度で重み付けして合成)。合成が 0 に近く、向きもまだ無ければランダムな向きにする。
     */
    static void updateFleeDirection(ServerLevel level, LivingEntity mob, SporeExposure exposure) {
        double mx = mob.m_20185_();
        double mz = mob.m_20189_();
        // chunkOf floors before shifting, so x = -0.5 gives floor -1, and -1 >> 4 is chunk -1, not
        // 0.
        int originX = chunkOf(mx);
        int originZ = chunkOf(mz);
        double wx = 0.0;
        double wz = 0.0;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                // The mob's own chunk is skipped because its centre gives no useful direction to
                // flee from.
                if (dx == 0 && dz == 0) {
                    continue;
                }
                double concentration = SporeConcentration.percentAt(level, new ChunkPos(originX + dx, originZ + dz));
                if (concentration <= 0.0) {
                    continue;
                }
                // Centre of the neighbour chunk: chunk 2 spans blocks 32 to 47, so its centre is
                // 40.
                double cx = (originX + dx) * 16 + 8.0;
                double cz = (originZ + dz) * 16 + 8.0;
                // Example: a mob at x 8 with a concentration of 50 in the chunk to the east
                // (centre x 24) gets vx -16, which normalises to -1, so wx gains -50 and the mob
                // heads west.
                double vx = mx - cx;
                double vz = mz - cz;
                double len = Math.sqrt(vx * vx + vz * vz);
                // Guards the division when the mob stands almost exactly on a neighbour's centre.
                if (len < 0.001) {
                    continue;
                }
                wx += concentration * vx / len;
                wz += concentration * vz / len;
            }
        }
        double mag = Math.sqrt(wx * wx + wz * wz);
        // Equal concentrations on opposite sides cancel out. The previous direction is then kept,
        // and a random one is drawn only if none exists yet.
        if (mag > 0.001) {
            exposure.fleeX = (float) (wx / mag);
            exposure.fleeZ = (float) (wz / mag);
        } else if (exposure.fleeX == 0.0f && exposure.fleeZ == 0.0f) {
            double angle = mob.m_217043_().m_188500_() * Math.PI * 2.0;
            exposure.fleeX = (float) Math.cos(angle);
            exposure.fleeZ = (float) Math.sin(angle);
        }
    }

    private static int chunkOf(double coordinate) {
        return Mth.m_14107_(coordinate) >> 4;
    }

    /** 動物・水生動物・村人がワールドに入ったら逃走ゴールを足す。 */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        // Levels for which m_5776_ is true are ignored, so goals are added only on the server
        // side.
        if (event.getLevel().m_5776_()
                || !(event.getEntity() instanceof PathfinderMob creature)) {
            return;
        }
        if (!(creature instanceof Animal || creature instanceof WaterAnimal
                || creature instanceof AbstractVillager)
                || !SporeExposureTracker.isMeasuredMob(creature)) {
            return;
        }
        // 同じエンティティが再び join したときにゴールを二重に足さない
        boolean armed = creature.f_21345_.m_148105_().stream()
                .anyMatch(wrapped -> wrapped.m_26015_() instanceof SporeFleeGoal);
        if (!armed) {
            creature.f_21345_.m_25352_(1, new SporeFleeGoal(creature));
        }
    }

    /** 飛び火クールダウン表の大きさの上限。超えたら期限切れの記録を間引く。 */
    private static final int COOLDOWN_ENTRY_CAP = 4096;

    /** 次元ごと: チャンクキー → 最後に飛び火したゲーム時刻。 */
    private static final Map<ResourceKey<Level>, Long2LongOpenHashMap> LAST_JUMP = new HashMap<>();

    /** 感染モブが死んだら死亡地点で飛び火させる。 */
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (event.isCanceled()) {
            return;  // 死がキャンセルされた
        }
        LivingEntity mob = event.getEntity();
        if (mob.m_9236_() instanceof ServerLevel level && isInfected(mob)) {
            jumpAt(level, mob.m_20183_());
        }
    }

    /** 死亡地点に胞子を飛び火させる。飛んだら true、クールダウン中なら false。 */
    public static boolean jumpAt(ServerLevel level, BlockPos deathPos) {
        MobInfectionSpec spec = DesignData.sporeField().mobInfection();
        if (!spec.enabled()) {
            return false;
        }
        long key = ChunkPos.m_45589_(deathPos.m_123341_() >> 4, deathPos.m_123343_() >> 4);
        long now = level.m_46467_();
        // チャンクごとのクールダウン(ゲーム時刻で数える)
        Long2LongOpenHashMap lastk = LAST_JUMP.computeIfAbsent(level.m_46472_(), k -> {
            var map = new Long2LongOpenHashMap();
            map.defaultReturnValue(Long.MIN_VALUE);  // 記録なし
            return map;
        });
        long last = lastk.get(key);
        // Example with jumpCooldownTicks 600 and a last jump at 1000: a death at 1300 is refused,
        // and one at 1600 goes through. If the stored time is later than now, the difference is
        // negative and the jump is allowed.
        if (last != Long.MIN_VALUE && now - last >= 0 && now - last < spec.jumpCooldownTicks()) {
            return false;
        }
        // Pruning runs only once the table holds more than COOLDOWN_ENTRY_CAP entries. Entries
        // still in their cooldown are kept, so the table can stay above the cap.
        if (lastk.size() > COOLDOWN_ENTRY_CAP) {
            // クールダウンが切れた記録と未来の時刻の記録を捨てる
            lastk.values().removeIf(t -> now - t >= spec.jumpCooldownTicks() || now < t);
        }
        // The time is recorded before spores are deposited, so later deaths in the same chunk are
        // throttled from this tick on.
        lastk.put(key, now);
        SporeFieldServer.depositPoint(level, deathPos, spec.jumpDeposit());
        SporeFieldServer.emitPoint(level, deathPos, spec.jumpEmit());
        level.m_8767_(ModParticles.SPORE_BURST_CLOUD.get(), deathPos.m_123341_() + 0.5,
                deathPos.m_123342_() + 0.6, deathPos.m_123343_() + 0.5, 4, 0.4, 0.2, 0.4, 0.0);
        jumpCount++;
        lastJumpForTests = deathPos.m_7949_();
        return true;
    }

    /** テスト用: クールダウンを全て消す。 */
    public static void clearJumpCooldownsForTests() {
        LAST_JUMP.clear();
    }

    /** サーバー停止で表とカウンタを空にする。 */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // The counters are cleared together with the table, so the command reports totals only
        // from the current server run.
        LAST_JUMP.clear();
        infectedCount = 0;
        jumpCount = 0;
        lastJumpForTests = null;
    }

    /** /ov perf infection が読むカウンタ。 */
    public static int infectedCount;
    public static int jumpCount;
    public static volatile BlockPos lastJumpForTests;
}
