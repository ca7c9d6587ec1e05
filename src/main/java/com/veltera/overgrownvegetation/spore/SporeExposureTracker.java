package com.veltera.overgrownvegetation.spore;

import com.veltera.overgrownvegetation.ModTags;
import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.SporeFieldTable;
import com.veltera.overgrownvegetation.difficulty.WorldDifficultyData;
import com.veltera.overgrownvegetation.effect.SporeInfectionEffects;
import com.veltera.overgrownvegetation.gear.FilterMask;
import com.veltera.overgrownvegetation.infect.GenericInfection;
import com.veltera.overgrownvegetation.item.ProtectiveMaskItem;
import com.veltera.overgrownvegetation.network.SporeExposurePayload;
import com.veltera.overgrownvegetation.port.attachment.OvAttach;
import com.veltera.overgrownvegetation.port.entity.OvModifiers;
import com.veltera.overgrownvegetation.port.event.tick.EntityTickEvent;
import com.veltera.overgrownvegetation.port.network.PacketDistributor;
import com.veltera.overgrownvegetation.registry.ModAttachments;
import com.veltera.overgrownvegetation.registry.ModBiomes;
import com.veltera.overgrownvegetation.registry.ModDamageTypes;
import com.veltera.overgrownvegetation.survival.FatigueTracker;
import com.veltera.overgrownvegetation.survival.SurvivalSync;
import com.veltera.overgrownvegetation.survival.decon.GearDirt;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Periodically accumulates {@link SporeExposure} for living entities standing in
 * a spore cloud. A worn filter mask blocks the exposure; cloud strength is read
 * by the shared {@link SporeConcentration} gauge.
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SporeExposureTracker {

    /** Quantization steps of the exposure fraction sent to the client. */
    private static final int SEND_STEPS = 32;

    @SubscribeEvent
    public static void onEntityTick(EntityTickEvent.Post event) {
        Entity entity = event.getEntity();
        if (!(entity instanceof LivingEntity living) || !(entity.m_9236_() instanceof ServerLevel level)) return;

        boolean player = living instanceof Player;
        if (!player && !isMeasuredMob(living)) return;

        SporeFieldTable table = DesignData.sporeField();
        int interval = player ? table.exposurePlayerIntervalTicks()
                : MobInfection.intervalFor(living, table.exposureMobIntervalTicks());
        // Adding the entity id staggers work across ticks so entities with the same interval do
        // not all run together. floorMod keeps the remainder non-negative, and an interval of 1 or
        // less runs every tick.
        if (interval > 1 && Math.floorMod(living.f_19797_ + living.m_19879_(), interval) != 0) return;
        // The alive check comes after the cheap stagger test.
        if (!living.m_6084_()) return;

        // Creative and spectator players are cleared and exempted, and the warning is still sent
        // so the client sees the reset value.
        if (player && (living.m_5833_() || ((Player) living).m_7500_())) {
            if (OvAttach.hasData(living, ModAttachments.SPORE_EXPOSURE)) {
                OvAttach.getData(living, ModAttachments.SPORE_EXPOSURE).reset();
            }
            FatigueTracker.exempt((Player) living);
            GearDirt.applyModifiers((Player) living);
            sendWarning((Player) living);
            return;
        }
        tick(level, living, interval);
    }

    /** True for non-plant-side mobs whose type is not exposure-immune. */
    public static boolean isMeasuredMob(LivingEntity entity) {
        return entity instanceof Mob
                && !isPlantSide(entity)
                && !entity.m_6095_().m_204039_(ModTags.SPORE_EXPOSURE_IMMUNE);
    }

    /** Whether the entity belongs to the plant side (see {@link PlantSideRules}). */
    public static boolean isPlantSide(LivingEntity entity) {
        return PlantSideRules.isPlantSide(entity);
    }

    /** Ticks using a fresh concentration reading at the entity's position. */
    public static void tick(ServerLevel level, LivingEntity who, int interval) {
        // The concentration is read at the entity's block position; the player flag is passed to
        // the gauge.
        SporeConcentration.Reading r = SporeConcentration.reading(level, who.m_20183_(), who instanceof Player);
        tickWith(level, who, interval, r.percent(), r.roomSeepPerSecond());
    }

    /** Test entry pinning only the gauge (no room field → seep 0). */
    public static void tickWith(ServerLevel level, LivingEntity who, int interval, double level0_99) {
        // A seep of 0 means only the pinned concentration matters.
        tickWith(level, who, interval, level0_99, 0.0);
    }

    /** Ticks with an explicit concentration and room seep rate; a mob at or past
     *  the infect dose takes spore damage — see {@link #hurtMob}. */
    public static void tickWith(ServerLevel level, LivingEntity who, int interval, double level0_99,
                                double seepPerSecond) {
        long now = level.m_46467_();
        if (who instanceof Player player) {
            tickPlayer(level, player, interval, level0_99, seepPerSecond, now);
            return;
        }
        // Indoors and outside an overgrown-like biome, a mob breathes nothing.
        double conc = mobPercent(level, who, level0_99);
        /* a worn, charged mask blocks the exposure and wears out */
        boolean masked = wearMask(who, conc, interval);
        // This is captured before accumulation, so a mob already at the cap is still hurt even if
        // this interval's decay brings the dose down.
        boolean reachedBefore = dose(who) >= DesignData.sporeField().infectDose();
        // An infected mob gains dose only above the floor and never from seep, while its infection
        // keeps growing.
        if (MobInfection.isInfected(who)) {
            if (!masked && conc >= DesignData.sporeField().exposureMinPercent()) {
                accumulate(who, conc, 1.0, interval, now);
            }
            MobInfection.grow(who, interval);
        } else {
            // Seep applies only when the mob breathes some concentration. A mask zeroes both gain
            // and the exposure count.
            accumulate(who, conc, masked ? 0.0 : 1.0, interval, now,
                    conc > 0 ? seepPerSecond : 0.0);
            MobInfection.countExposure(who, masked ? 0.0 : conc, interval, now);
        }
        MobInfection.afterCheck(level, who, conc, now);
        /* at or past the infect dose, spore contact hurts the mob */
        if (OvAttach.hasData(who, ModAttachments.SPORE_EXPOSURE)) {
            SporeExposure exp = OvAttach.getData(who, ModAttachments.SPORE_EXPOSURE);
            // Hurt when the dose was at the threshold before this interval or reaches it now.
            if (reachedBefore || exp.dose >= DesignData.sporeField().infectDose()) {
                hurtMob(level, who, exp, now);
            }
        }
    }

    /** Player branch: creative and spectator players are exempt. Otherwise an
     *  uninfected player accumulates dose until infection starts, and an
     *  infected player feeds the current exposure into the infection. */
    private static void tickPlayer(ServerLevel level, Player player, int interval,
                                   double level0_99, double seepPerSecond, long now) {
        // This repeats the exemption from onEntityTick for callers that enter through tickWith
        // directly.
        if (player.m_7500_() || player.m_5833_()) {
            if (OvAttach.hasData(player, ModAttachments.SPORE_EXPOSURE)) {
                OvAttach.getData(player, ModAttachments.SPORE_EXPOSURE).reset();
            }
            FatigueTracker.exempt(player);
            GearDirt.applyModifiers(player);
            return;
        }
        SporeFieldTable table = DesignData.sporeField();
        SporeExposure exp = OvAttach.getData(player, ModAttachments.SPORE_EXPOSURE);
        // The mask wears according to the raw concentration, independently of the stage branch
        // below.
        boolean masked = wearMask(player, level0_99, interval);

        // Stage 0 is the uninfected branch.
        if (SporeInfectionEffects.stageOf(player) == 0) {
            SporeInfectionEffects.syncModifiers(player);
            // Only written when nonzero, which avoids a redundant attachment write each interval.
            if (OvAttach.hasData(player, ModAttachments.SPORE_STAGE_TICKS)
                    && OvAttach.getData(player, ModAttachments.SPORE_STAGE_TICKS) != 0) {
                OvAttach.setData(player, ModAttachments.SPORE_STAGE_TICKS, 0);
            }
            // Read before accumulating, so a dose already at the cap still starts infection even
            // if it decays this interval.
            boolean atCeiling = exp.dose >= table.infectDose();
            // The world exposure rate scales gain only; decay is unaffected.
            double exposureRate = WorldDifficultyData.exposureRate(player.m_20194_());
            accumulate(player, level0_99, masked ? 0.0 : 1.0, interval, now,
                    seepPerSecond + GearDirt.seepPerSecond(player),
                    exposureRate);
            if (atCeiling || exp.dose >= table.infectDose()) {
                // If infection does not start, the dose stays at the cap and the start is retried
                // next interval.
                if (SporeInfectionEffects.startPlayer(player)) {
                    exp.dose = 0.0;        /* accumulation stops on infection */
                    exp.atDose = false;
                    exp.reachedCount++;
                    exp.lastReachedGameTime = now;
                }
            }
        } else {
            // A concentration of 0 forces the clean-air branch, so the leftover dose only decays.
            accumulate(player, 0.0, 1.0, interval, now);   /* lets the leftover dose decay */
            // Below the floor, the combined room and gear seep stands in as the concentration.
            double conc = (level0_99 >= table.exposureMinPercent() && level0_99 > 0)
                    ? level0_99 : seepPerSecond + GearDirt.seepPerSecond(player);
            SporeInfectionEffects.tickInfected(player, exp, interval, masked ? 0.0 : conc);
        }
        // The stage is read again because infection may have started above.
        FatigueTracker.step(player, interval, level0_99, SporeInfectionEffects.stageOf(player), masked);
        GearDirt.step(level, player, interval, level0_99);
        SurvivalSync.send(player);
        sendWarning(player);
    }

    /** Applies spore damage to a mob at the infect dose. A hit that lands (or is
     *  absorbed by the infection) consumes the dose; otherwise the dose stays
     *  latched at the threshold. */
    private static void hurtMob(ServerLevel level, LivingEntity who, SporeExposure exp, long now) {
        float damage = (float) DesignData.sporeField().mobExposureDamage();
        if (damage <= 0.0F) return;
        // Absorption is included, so a hit taken entirely by absorption still counts as a drop.
        float healthBefore = who.m_21223_() + who.m_6103_();
        boolean wasTurned = GenericInfection.isTurned(who);
        // A hit lands only if hurt returns true and something observable happened: death, removal,
        // turning, or a total-health drop greater than 0.0001.
        boolean landed = who.m_6469_(ModDamageTypes.sporeInfection(level), damage)
                && (who.m_21224_() || who.m_213877_()
                    || !wasTurned && GenericInfection.isTurned(who)
                    || who.m_21223_() + who.m_6103_() < healthBefore - 0.0001F);
        if (landed) {
            // A turned or dead mob is not scarred.
            if (who.m_6084_() && !GenericInfection.isTurned(who)) {
                scarMaxHealth(who, DesignData.sporeField().mobMaxHealthLossPerHit());
            }
            exp.dose = 0.0;
            exp.atDose = false;
            exp.reachedCount++;
            exp.lastReachedGameTime = now;
        } else if (GenericInfection.onSporeHitBlocked(level, who, damage)) {
            exp.dose = 0.0;
            exp.atDose = false;
            exp.reachedCount++;
            exp.lastReachedGameTime = now;
        } else {
            // The dose is kept at the threshold, so the hit is retried next interval.
            exp.atDose = true;
        }
    }

    public static final ResourceLocation SPORE_SCAR_ID = OvergrownVegetation.id("spore_scar");

    /** Permanently lowers a non-player's max health by {@code amount}, keeping at
     *  least 1 point, and clamps current health to the new maximum. */
    public static void scarMaxHealth(LivingEntity who, double amount) {
        if (amount <= 0.0 || who instanceof Player) return;
        AttributeInstance maxHealth = who.m_21051_(Attributes.f_22276_);
        if (maxHealth == null) return;
        AttributeModifier existing = OvModifiers.get(maxHealth, SPORE_SCAR_ID);
        // The modifier is stored as a negative value; scarred is the positive total.
        double scarred = existing != null ? -existing.m_22218_() : 0.0;
        // The cap keeps at least 1 point. With a current value of 15 under a scar of 5, the cap is
        // 15+5-1=19; adding 3 gives a target of 8.
        double target = Math.min(scarred + amount, Math.max(0.0, maxHealth.m_22135_() + scarred - 1.0));
        // When the cap is already reached, nothing changes.
        if (target <= scarred) return;
        // The old modifier is replaced rather than stacked, so a single modifier with this id
        // carries the whole scar.
        OvModifiers.remove(maxHealth, SPORE_SCAR_ID);
        maxHealth.m_22125_(OvModifiers.create(SPORE_SCAR_ID, -target, AttributeModifier.Operation.ADDITION));
        // Current health is clamped to the lowered maximum.
        if (who.m_21223_() > who.m_21233_()) {
            who.m_21153_(who.m_21233_());
        }
    }

    /** Whether a charged filter mask is worn on the head. While the wearer
     *  breathes a cloud above the exposure floor the mask wears down; fractional
     *  wear is carried over in {@code maskCarry}. */
    public static boolean wearMask(LivingEntity who, double level0_99, int interval) {
        ItemStack head = who.m_6844_(EquipmentSlot.HEAD);
        // A missing or spent mask neither blocks nor wears.
        if (!FilterMask.isMask(head) || ProtectiveMaskItem.remaining(head) <= 0) return false;
        if (level0_99 >= DesignData.sporeField().exposureMinPercent() && level0_99 > 0) {
            SporeExposure exp = OvAttach.getData(who, ModAttachments.SPORE_EXPOSURE);
            // With concentration 10, interval 10 and wear 0.25, the wear is 10*0.5*0.25=1.25: 1
            // point is absorbed and 0.25 is carried.
            double dose = level0_99 * interval / 20.0 * FilterMask.wearOf(head) + exp.maskCarry;
            int whole = (int) Math.floor(dose);
            exp.maskCarry = dose - whole;
            ProtectiveMaskItem.absorb(head, whole);
        }
        // A charged mask counts as blocking even below the floor, where it does not wear.
        return true;
    }

    /** Sends the exposure fraction to the client, quantized to {@link #SEND_STEPS}
     *  steps; only changed steps are sent. Fake players and players without a
     *  connection are skipped. */
    private static void sendWarning(Player player) {
        if (!(player instanceof ServerPlayer sp)
                || player instanceof FakePlayer
                || sp.f_8906_ == null) return;
        SporeExposure exp = OvAttach.getData(player, ModAttachments.SPORE_EXPOSURE);
        // A fraction of 0.5 gives step 16, and a full dose gives 32.
        int step = (int) Math.floor(fraction(player) * SEND_STEPS);
        if (step == exp.sentStep) return;
        exp.sentStep = step;
        SporeFieldTable table = DesignData.sporeField();
        PacketDistributor.sendToPlayer(sp,
                new SporeExposurePayload(step / (float) SEND_STEPS,
                        (float) table.warnFaintFraction(),
                        (float) table.warnStrongFraction()));
    }

    /**
     * Concentration a mob actually breathes: the full value under open sky or in
     * an overgrown-like biome, otherwise none.
     */
    public static double mobPercent(ServerLevel level, LivingEntity who, double level0_99) {
        // Zero or negative concentration short-circuits before the sky scan.
        if (level0_99 <= 0) return 0;
        if (underSky(level, who)) return level0_99;
        return ModBiomes.isOvergrownLike(level.m_204166_(who.m_20183_()))
                ? level0_99
                : 0;
    }

    /** 0 while a protective mask is worn, otherwise 1. */
    public static double exposureFactor(LivingEntity who) {
        return ProtectiveMaskItem.isProtecting(who) ? 0.0 : 1.0;
    }

    public static void accumulate(LivingEntity who, double level0_99, double factor,
                                   int interval, long now) {
        accumulate(who, level0_99, factor, interval, now, 0.0);
    }

    /** @param factor 0..1 — the unmasked fraction of this interval's breaths;
     *  it scales dose gain only. */
    public static void accumulate(LivingEntity who, double level0_99, double factor,
                                   int interval, long now, double seepPerSecond) {
        accumulate(who, level0_99, factor, interval, now, seepPerSecond, 1.0);
    }

    /** {@code rateScale} scales only the gain; decay stays natural. */
    public static void accumulate(LivingEntity who, double level0_99, double factor,
                                   int interval, long now, double seepPerSecond, double rateScale) {
        SporeFieldTable t = DesignData.sporeField();
        double seconds = interval / 20.0;
        double doseRate = level0_99 * factor;
        // The negated test sends NaN into the below-floor branch as well.
        if (!(doseRate >= t.exposureMinPercent() && doseRate > 0)) {
            /* below the floor: a room seep still drips in unmasked; masked
             * breathing (factor 0) takes the clean-air branch below */
            if (seepPerSecond > 0 && factor > 0) {
                // Seep gain is also capped at the infect dose.
                SporeExposure exp = OvAttach.getData(who, ModAttachments.SPORE_EXPOSURE);
                exp.dose = Math.min(t.infectDose(), exp.dose + seepPerSecond * factor * seconds * rateScale);
                return;
            }
            /* clean air: decay toward zero, reset the latch when well below */
            if (!OvAttach.hasData(who, ModAttachments.SPORE_EXPOSURE)) return;
            SporeExposure exp = OvAttach.getData(who, ModAttachments.SPORE_EXPOSURE);
            if (exp.dose > 0) {
                // The decay halves the dose every half-life. With a 10 s half-life and a
                // multiplier of 1, one second keeps 0.5^0.1≈0.933 of the dose.
                exp.dose *= Math.pow(0.5, seconds / (t.exposureHalfLifeSeconds()
                        * FatigueTracker.exposureHalfLifeMultiplier(who)));
                if (exp.dose < 1.0) exp.dose = 0;   /* snap the tail */
            }
            // Hysteresis: the latch clears only below half the infect dose.
            if (exp.atDose && exp.dose < t.infectDose() * 0.5) exp.atDose = false;
            return;
        }
        SporeExposure exp = OvAttach.getData(who, ModAttachments.SPORE_EXPOSURE);
        // Gain is concentration*factor*seconds*rateScale, for example 40*1*1*1=40, capped at the
        // infect dose.
        exp.dose = Math.min(t.infectDose(), exp.dose + doseRate * seconds * rateScale);
    }

    /**
     * Adds a one-off dose. An inhaled dose is fully absorbed by a protecting mask,
     * which wears by it. Infected players advance their infection instead; other
     * players' doses are scaled by the world's exposure rate. Returns whether the
     * dose reached the entity.
     */
    public static boolean addExposure(LivingEntity target, double dose, boolean inhaled) {
        // The negated test also rejects NaN.
        if (!(dose > 0) || !target.m_6084_()) return false;
        if (target instanceof Player player) {
            if (player.m_7500_() || player.m_5833_()) return false;
        } else if (!isMeasuredMob(target)) {
            return false;
        }
        if (inhaled && ProtectiveMaskItem.isProtecting(target)) {
            /* mask takes the hit per dose */
            ItemStack head = target.m_6844_(EquipmentSlot.HEAD);
            // The ceiling means any positive wear takes at least one point.
            ProtectiveMaskItem.absorb(
                    head, (int) Math.ceil(dose * FilterMask.wearOf(head)));
            return false;
        }
        if (inhaled && !(dose > 0)) return false;
        // Infected players advance their stage; the exposure rate is not applied.
        if (target instanceof Player player && SporeInfectionEffects.stageOf(player) > 0) {
            SporeInfectionEffects.advance(player, dose);
            return true;
        }
        if (target instanceof Player player && player.m_20194_() != null) {
            dose *= WorldDifficultyData.exposureRate(player.m_20194_());
            // A world exposure rate of 0 drops the dose entirely.
            if (!(dose > 0)) return false;
        }
        SporeExposure exp = OvAttach.getData(target, ModAttachments.SPORE_EXPOSURE);
        // Capped at the infect dose like every other gain.
        exp.dose = Math.min(DesignData.sporeField().infectDose(), exp.dose + dose);
        return true;
    }

    /** Current accumulated dose (0 when none recorded). */
    public static double dose(LivingEntity who) {
        return OvAttach.hasData(who, ModAttachments.SPORE_EXPOSURE)
                ? OvAttach.getData(who, ModAttachments.SPORE_EXPOSURE).dose : 0;
    }

    /** Dose as a 0..1 fraction of {@code infectDose}. */
    public static double fraction(LivingEntity who) {
        // Clamped so a dose over the threshold never reports above 1.
        return Mth.m_14008_(dose(who) / DesignData.sporeField().infectDose(), 0.0, 1.0);
    }

    /**
     * Sets the dose directly (capped at {@code infectDose}) and clears the
     * {@code atDose} latch. Zero or less clears the record outright.
     */
    public static void setDose(LivingEntity who, double amount, long now) {
        if (amount <= 0) {
            if (OvAttach.hasData(who, ModAttachments.SPORE_EXPOSURE)) {
                OvAttach.getData(who, ModAttachments.SPORE_EXPOSURE).reset();
            }
            return;
        }
        SporeExposure exp = OvAttach.getData(who, ModAttachments.SPORE_EXPOSURE);
        // Setting the dose directly clears the latch even at the cap.
        exp.dose = Math.min(DesignData.sporeField().infectDose(), amount);
        exp.atDose = false;
    }

    /**
     * Whether the column from the entity's eyes up to the heightmap is open:
     * at or above the heightmap is open, more than 48 blocks below is sealed,
     * otherwise every block in between must let the sky through.
     */
    public static boolean underSky(ServerLevel level, LivingEntity who) {
        int x = who.m_146903_(), z = who.m_146907_();
        int skyY = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        // The scan starts at the block containing the eyes.
        int start = Mth.m_14107_(who.m_20188_());
        if (start >= skyY) return true;
        // The 48-block bound limits the per-interval scan cost.
        if (skyY - start > 48) return false;
        BlockPos.MutableBlockPos cur = new BlockPos.MutableBlockPos();
        for (int y = start; y < skyY; y++) {
            BlockState s = level.m_8055_(cur.m_122178_(x, y, z));
            if (s.m_60713_(Blocks.f_50375_)) continue;
            if (s.m_204336_(BlockTags.f_13035_)) continue;       /* leaves let the sky through */
            if (s.m_280555_() || !s.m_60819_().m_76178_()) return false; /* solid or fluid seals */
        }
        return true;
    }

    /**
     * Static utility; not instantiable.
     */
    private SporeExposureTracker() {}
}
