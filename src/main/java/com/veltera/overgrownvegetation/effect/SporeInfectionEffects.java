package com.veltera.overgrownvegetation.effect;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.EffectTable;
import com.veltera.overgrownvegetation.difficulty.WorldDifficultyData;
import com.veltera.overgrownvegetation.entity.BlightFernPlacement;
import com.veltera.overgrownvegetation.perf.ChunkEdgeGuard;
import com.veltera.overgrownvegetation.port.attachment.OvAttach;
import com.veltera.overgrownvegetation.port.entity.OvModifiers;
import com.veltera.overgrownvegetation.registry.ModAttachments;
import com.veltera.overgrownvegetation.registry.ModDamageTypes;
import com.veltera.overgrownvegetation.registry.ModMobEffects;
import com.veltera.overgrownvegetation.spore.SporeExposure;
import com.veltera.overgrownvegetation.survival.FatigueTracker;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

/**
 * Core player infection state machine.
 *
 * <p>The stage is stored as the amplifier of the spore infection mob effect
 * (stage = amplifier + 1). Progress within a stage is an integrated dose;
 * reaching the stage's dose raises the stage, and going past the last stage
 * kills the player. Also handles the XP drain timer and the armor / max
 * health modifiers of each stage, synced via {@link #syncModifiers(LivingEntity)}.
 */
public final class SporeInfectionEffects {

    private static final ResourceLocation ARMOR_ID =
            OvergrownVegetation.id("effect.spore_infection.armor");
    private static final ResourceLocation MAX_HEALTH_ID =
            OvergrownVegetation.id("effect.spore_infection.max_health");
    private SporeInfectionEffects() {}

    public static int levelOf(LivingEntity entity) {
        MobEffectInstance inst = entity.m_21124_(ModMobEffects.SPORE_INFECTION.get());
        // -1 means no effect, so stageOf gives 0 for an uninfected entity.
        return inst == null ? -1 : inst.m_19564_();
    }

    public static int stageOf(LivingEntity entity) {
        return levelOf(entity) + 1;
    }

    public static boolean startPlayer(Player player) {
        // Returns true only when infection begins here at stage 1. Infected players are left as
        // they are.
        if (stageOf(player) > 0) return false;
        setPlayerStage(player, 1);
        return true;
    }

    /**
     * Timed infection at {@code amplifier} (0..{@link EffectTable#MAX_LEVEL_INDEX}), lasting that
     * level's player or mob duration. Never lowers a higher infection: renewing the same level or
     * raising it succeeds. Dead entities and creative or spectator players are not infected.
     * Returns whether the effect was applied.
     */
    public static boolean infect(LivingEntity entity, int amplifier) {
        if (!entity.m_6084_()) return false;
        if (entity instanceof Player player && (player.m_7500_() || player.m_5833_())) return false;
        int amp = Math.max(0, Math.min(EffectTable.MAX_LEVEL_INDEX, amplifier));
        if (levelOf(entity) > amp) return false;
        return setLevel(entity, amp);
    }

    /** Drops a player's infection to {@code amplifier}, with that level's duration; never cures. */
    public static boolean downgrade(Player player, int amplifier) {
        if (!player.m_6084_()) return false;
        return setLevel(player, Math.max(0, Math.min(EffectTable.MAX_LEVEL_INDEX, amplifier)));
    }

    /**
     * Sets the infection to exactly {@code amplifier}, up or down, whatever the game mode (the
     * creative syringe). Returns false for a dead player or a level outside the table.
     */
    public static boolean forceSet(Player player, int amplifier) {
        if (!player.m_6084_() || amplifier < 0 || amplifier > EffectTable.MAX_LEVEL_INDEX) return false;
        return setLevel(player, amplifier);
    }

    private static boolean setLevel(LivingEntity entity, int amp) {
        EffectTable.LevelSpec spec = DesignData.effects().level(amp);
        int duration = entity instanceof Player ? spec.playerDurationTicks() : spec.mobDurationTicks();
        if (duration <= 0) return false;
        // The old instance goes first, because adding a lower amplifier would not replace a higher
        // one.
        entity.m_21195_(ModMobEffects.SPORE_INFECTION.get());
        entity.m_7292_(new MobEffectInstance(ModMobEffects.SPORE_INFECTION.get(), duration, amp, false, true, true));
        syncModifiers(entity);
        return true;
    }

    /** Plant attack entrypoint: roll chance and either infect or no-op. */
    public static void plantAttack(Player player) {
        EffectTable.PlayerInfectionSpec s = DesignData.effects().playerInfection();
        // Only uninfected players roll. With a chance of 0.3, about 30% of hits start the
        // infection.
        if (stageOf(player) == 0
                && player.m_217043_().m_188500_() < s.attackInfectChance()) {
            startPlayer(player);
        }
    }

    /** Advances an infected player by the given ticks: XP drain, dose growth and modifier sync. */
    public static void tickInfected(Player player, SporeExposure data, int ticks, double speedBonus) {
        EffectTable.PlayerInfectionSpec s = DesignData.effects().playerInfection();
        // The drain timer keeps its remainder: with interval 100, a timer at 95 plus 20 ticks
        // drains once and leaves 15.
        data.xpDrainTicks += ticks;
        if (data.xpDrainTicks >= s.xpDrainIntervalTicks()) {
            data.xpDrainTicks -= s.xpDrainIntervalTicks();
            if (s.xpDrainPoints() > 0
                    && (player.f_36079_ > 0 || player.f_36078_ > 0 || player.f_36080_ > 0.0f)) {
                player.m_6756_(-s.xpDrainPoints());
            }
        }
        // Dose = (stage rate × fatigue multiplier + bonus) × seconds. A negative bonus counts as
        // 0. Example: rate 2, multiplier 1.5, bonus 1 and 20 ticks give 4.0.
        advance(player, (s.growPerSecond(stageOf(player)) * FatigueTracker.infectionMultiplier(player) + Math.max(0.0, speedBonus)) * (ticks / 20.0));
        if (player.m_6084_()) syncModifiers(player);
    }

    /**
     * Promote player to the next stage, or kill them by infection if the
     * stage was already the maximum.
     */
    public static void raisePlayerStage(Player player) {
        int stage = stageOf(player);
        // Stage 0 is started instead of raised and takes no stage damage.
        if (stage == 0) {
            setPlayerStage(player, 1);
            return;
        }
        EffectTable.PlayerInfectionSpec s = DesignData.effects().playerInfection();
        // At the max stage the next raise kills instead of capping.
        if (stage >= s.maxStage()) {
            if (player.m_9236_() instanceof ServerLevel level) killByInfection(level, player);
            return;
        }
        setPlayerStage(player, stage + 1);
        // The stage damage comes after the stage change, so the new stage's max-health modifier is
        // already applied.
        if (player.m_9236_() instanceof ServerLevel level && s.damagePerStage() > 0) {
            player.m_6469_(ModDamageTypes.sporeInfection(level), (float) s.damagePerStage());
        }
    }

    // ===== Player plumbing =====

    public static void setPlayerStage(Player player, int stage) {
        EffectTable.PlayerInfectionSpec s = DesignData.effects().playerInfection();
        // Every stage change, clearing included, restarts progress at 0. Callers that keep
        // progress must write it afterwards.
        OvAttach.setData(player, ModAttachments.SPORE_STAGE_TICKS, 0);
        if (stage <= 0) {
            player.m_21195_(ModMobEffects.SPORE_INFECTION.get());
            syncModifiers(player);
            return;
        }
        // Stages above maxStage are stored as maxStage.
        int capped = Math.min(stage, s.maxStage());
        MobEffectInstance existing = player.m_21124_(ModMobEffects.SPORE_INFECTION.get());
        // The effect is re-added only when the amplifier changes. Duration -1 keeps it until it is
        // removed.
        if (existing == null || existing.m_19564_() != capped - 1) {
            // The old instance goes first, because adding a lower amplifier would not replace a
            // higher one.
            player.m_21195_(ModMobEffects.SPORE_INFECTION.get());
            player.m_7292_(new MobEffectInstance(ModMobEffects.SPORE_INFECTION.get(), -1, capped - 1, false, true, true));
        }
        syncModifiers(player);
    }

    public static void advance(Player player, double ticks) {
        // The negated test also rejects NaN.
        if (!(ticks > 0) || stageOf(player) == 0) return;
        // The infection rate scales with the world difficulty setting.
        if (player.m_20194_() != null) {
            ticks *= WorldDifficultyData.infectionRate(
                    player.m_20194_());
            if (!(ticks > 0)) return;
        }
        SporeExposure data = OvAttach.getData(player, ModAttachments.SPORE_EXPOSURE);
        EffectTable.PlayerInfectionSpec s = DesignData.effects().playerInfection();
        // The fraction carries over in rateCarry. Example: stored 10, carry 0.4 and 0.9 new give
        // 11.3, so 11 is stored and 0.3 is carried.
        double dose = OvAttach.getData(player, ModAttachments.SPORE_STAGE_TICKS) + data.rateCarry + ticks;
        long whole = (long) Math.floor(dose);
        data.rateCarry = dose - whole;
        // One call can pass several stages, and the leftover dose goes into the new stage. The
        // loop stops once the player dies or the stage is cleared.
        while (stageOf(player) > 0 && player.m_6084_()
                && whole >= stageDoseOf(s, stageOf(player))) {
            whole -= stageDoseOf(s, stageOf(player));
            raisePlayerStage(player);
        }
        if (stageOf(player) > 0 && player.m_6084_()) {
            // This is written after the loop because raisePlayerStage zeroes the stored ticks.
            OvAttach.setData(player, ModAttachments.SPORE_STAGE_TICKS, (int) Math.min(Integer.MAX_VALUE, whole));
        }
    }

    public static int progressOf(Player player) {
        return OvAttach.getData(player, ModAttachments.SPORE_STAGE_TICKS);
    }

    public static float stageFraction(Player player) {
        if (stageOf(player) <= 0) return 0.0f;
        EffectTable.PlayerInfectionSpec s = DesignData.effects().playerInfection();
        double threshold = stageDoseOf(s, stageOf(player));
        // Example: 45 of a 60 threshold gives 0.75.
        return (float) Math.max(0.0, Math.min(1.0, progressOf(player) / threshold));
    }

    public static int stageDoseOf(EffectTable.PlayerInfectionSpec s, int stage) {
        // Rounded up, so a dose of 99.2 needs 100 whole ticks.
        return (int) Math.ceil(s.stageDose(stage));
    }

    public static void killByInfection(ServerLevel level, LivingEntity entity) {
        // The position is read before the damage, so the fern spawns where the entity died.
        BlockPos pos = entity.m_20183_();
        // Use MAX_VALUE so death is guaranteed.
        entity.m_6469_(ModDamageTypes.sporeInfection(level), Float.MAX_VALUE);
        // The fern spawns only if the entity really died and its chunk is loaded.
        if (entity.m_21224_() && ChunkEdgeGuard.isLoaded(level, pos)) {
            BlightFernPlacement.spawnFromDeath(level, pos);
        }
    }

    // ===== Modifier sync =====

    public static void syncModifiers(LivingEntity entity) {
        // Non-players always end with both modifiers removed.
        int lvl = entity instanceof Player ? levelOf(entity) : -1;
        double armorReductionPct = 0.0;
        double maxHealthBonus = 0.0;
        if (lvl >= 0) {
            EffectTable.PlayerInfectionSpec s = DesignData.effects().playerInfection();
            armorReductionPct = s.stage(lvl + 1).armorReduction();
            // Max health drops by amplifier × per-stage value. Stage 1 removes nothing, and stage
            // 3 at 2 per stage removes 4.
            maxHealthBonus = s.maxHealthPerStage() * lvl;
        }

        // A negative multiply-total modifier scales armor down: a reduction of 0.25 leaves 0.75 of
        // it.
        apply(entity, Attributes.f_22284_, ARMOR_ID, -armorReductionPct, AttributeModifier.Operation.MULTIPLY_TOTAL);
        apply(entity, Attributes.f_22276_, MAX_HEALTH_ID, -maxHealthBonus, AttributeModifier.Operation.ADDITION);
    }

    private static void apply(LivingEntity entity, Attribute attribute,
                              ResourceLocation id, double amount,
                              AttributeModifier.Operation operation) {
        AttributeInstance inst = entity.m_21051_(attribute);
        if (inst == null) return;
        AttributeModifier existing = OvModifiers.get(inst, id);
        // Near-zero amounts remove the modifier instead of storing a no-op.
        if (Math.abs(amount) < 1e-6) {
            if (existing != null) OvModifiers.remove(inst, id);
            return;
        }
        // An unchanged amount returns early, so the modifier isn't re-added on every sync.
        if (existing != null && Math.abs(existing.m_22218_() - amount) < 1e-6) return;
        // The old modifier goes first so only one with this id is ever present.
        OvModifiers.remove(inst, id);
        inst.m_22118_(OvModifiers.create(id, amount, operation));
        // Clamp current health when max shrinks (otherwise current > max looks broken).
        if (attribute == Attributes.f_22276_ && entity.m_21223_() > entity.m_21233_()) {
            entity.m_21153_(entity.m_21233_());
        }
    }
}
