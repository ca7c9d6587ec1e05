package com.veltera.overgrownvegetation.infect;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.corpse.G1Infection;
import com.veltera.overgrownvegetation.corpse.G1Species;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.GenericInfectionSpec;
import com.veltera.overgrownvegetation.director.ForestEconomy;
import com.veltera.overgrownvegetation.director.PlantSideCall;
import com.veltera.overgrownvegetation.ecosystem.map.MapSync;
import com.veltera.overgrownvegetation.network.GenericInfectionPayload;
import com.veltera.overgrownvegetation.port.attachment.OvAttach;
import com.veltera.overgrownvegetation.port.entity.OvModifiers;
import com.veltera.overgrownvegetation.port.event.tick.EntityTickEvent;
import com.veltera.overgrownvegetation.port.network.PacketDistributor;
import com.veltera.overgrownvegetation.registry.ModAttachments;
import com.veltera.overgrownvegetation.spore.MobInfection;
import com.veltera.overgrownvegetation.spore.PlantSideRules;
import com.veltera.overgrownvegetation.spore.SporeExposure;
import com.veltera.overgrownvegetation.spore.SporeExposureTracker;

import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.Tags;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingConversionEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;

/**
 * Generic infection for mobs without a species of their own. Mobs turn on an infection death
 * ({@link #onDeathTurn}) or once enough blocked spore damage adds up, following the
 * {@link GenericInfectionSpec} in the spore field.
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class GenericInfection {
    private GenericInfection() {
    }

    /**
     * Boss health modifier id. It is removed before being applied again, so repeated turns never
     * stack it.
     */
    public static final ResourceLocation BOSS_HEALTH_ID = OvergrownVegetation.id("generic_infection_boss");

    public static GenericInfectionSpec spec() {
        return DesignData.sporeField().genericInfection();
    }

    // =============================================================================================
    // Queries
    // =============================================================================================

    public static boolean isTurned(Entity entity) {
        return OvAttach.hasData(entity, ModAttachments.GENERIC_INFECTED)
                && OvAttach.getData(entity, ModAttachments.GENERIC_INFECTED).turned;
    }

    public static boolean isTransforming(Entity entity) {
        return OvAttach.hasData(entity, ModAttachments.GENERIC_INFECTED)
                && OvAttach.getData(entity, ModAttachments.GENERIC_INFECTED)
                .transforming(entity.m_9236_().m_46467_());
    }

    public static boolean canTurn(LivingEntity entity) {
        return entity.m_6084_() && canTurnIgnoringLife(entity);
    }

    /** Whether the mob is eligible for conversion, without checking that it is alive. */
    private static boolean canTurnIgnoringLife(LivingEntity entity) {
        return refusal(entity, spec()) == null;
    }

    /** Why the generic path will not turn a mob. */
    public enum Refusal {
        DISABLED, NOT_MOB, PLAYER, REMOVED, PLANT_SIDE, HAS_G1, EXCLUDED,
        PEACEFUL,
        /** Already turned. */
        ALREADY_TURNED;

        public String key() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * The first rule that blocks turning, or {@code null} when the mob is eligible.
     */
    @Nullable
    public static Refusal refusal(LivingEntity entity, GenericInfectionSpec spec) {
        // The order decides which refusal is reported. PLAYER comes before NOT_MOB because a
        // player is not a Mob either.
        if (!spec.enabled()) return Refusal.DISABLED;
        if (entity instanceof Player) return Refusal.PLAYER;
        if (!(entity instanceof Mob)) return Refusal.NOT_MOB;
        if (entity.m_213877_()) return Refusal.REMOVED;
        if (SporeExposureTracker.isPlantSide(entity)) return Refusal.PLANT_SIDE;
        if (G1Species.ofVictim(entity) != null) return Refusal.HAS_G1;
        // The entity type's registry key is compared in its string form, namespace:path.
        if (spec.excludedEntities().contains(
                BuiltInRegistries.f_256780_
                        .m_7981_(entity.m_6095_()).toString())) return Refusal.EXCLUDED;
        return null;
    }

    /**
     * Why a death will not convert the mob: players, already turned mobs and peaceful difficulty
     * come before the general {@link #refusal} rules.
     */
    @Nullable
    public static Refusal deathTurnRefusal(LivingEntity entity) {
        // ALREADY_TURNED has to be checked here because refusal itself does not look at the turned
        // flag.
        if (entity instanceof Player) return Refusal.PLAYER;
        if (isTurned(entity)) return Refusal.ALREADY_TURNED;
        if (entity.m_9236_().m_46791_() == Difficulty.PEACEFUL) {
            return Refusal.PEACEFUL;
        }
        return refusal(entity, spec());
    }

    /**
     * @return Whether the mob is a boss for health purposes: the {@code bosses} tag plus the spec's
     * id list.
     */
    public static boolean isBossType(LivingEntity entity) {
        return entity.m_6095_().m_204039_(Tags.EntityTypes.BOSSES)
                || spec().bossEntities().contains(
                BuiltInRegistries.f_256780_
                        .m_7981_(entity.m_6095_()).toString());
    }

    // =============================================================================================
    // Turning
    // =============================================================================================

    /** Turns a mob now. Returns whether a turn actually happened. */
    public static boolean turn(LivingEntity entity, boolean instant) {
        if (!canTurn(entity)) return false;
        // The cast holds because canTurn refuses anything that is not a Mob.
        doTurn((Mob) entity, instant);
        return true;
    }

    private static void doTurn(Mob mob, boolean instant) {
        GenericInfected data = OvAttach.getData(mob, ModAttachments.GENERIC_INFECTED);
        data.turned = true;
        // A new seed on every turn. It reaches clients through the payload.
        data.seed = mob.m_217043_().m_188505_();
        if (mob.m_9236_() instanceof ServerLevel level) {
            ForestEconomy.onInfected(level, mob);
            MapSync.onRealInfected(level, mob);
        }
        data.startTick = mob.m_9236_().m_46467_();
        data.transformTicks = instant ? 0 : spec().transformTicks();
        data.boss = isBossType(mob);
        // The turn consumes the blocked total. The data is still saved afterwards because turned
        // is now set.
        data.blockedDamage = 0F;
        if (OvAttach.hasData(mob, ModAttachments.SPORE_EXPOSURE)) {
            OvAttach.getData(mob, ModAttachments.SPORE_EXPOSURE).reset();
        }
        AttributeInstance weak = mob.m_21051_(Attributes.f_22279_);
        if (weak != null) OvModifiers.remove(weak, MobInfection.WEAKNESS_ID);
        // Must run after data.boss is set, since the boss flag decides the health modifier.
        applyHealth(mob, data.boss);
        mob.m_20095_();
        GenericInfectionAi.forgetOwner(mob);
        GenericInfectionAi.install(mob);
        releaseAttackers(mob);
        turnedCount++;
        // Synced last so the payload carries the final seed, start, length and boss flag.
        sync(mob);
    }

    /**
     * Old scar and boss modifiers are removed first, so calling this again never stacks them.
     */
    static void applyHealth(Mob mob, boolean boss) {
        AttributeInstance health = mob.m_21051_(Attributes.f_22276_);
        if (health != null) {
            OvModifiers.remove(health, SporeExposureTracker.SPORE_SCAR_ID);
            OvModifiers.remove(health, BOSS_HEALTH_ID);
            // Bosses have their max health scaled by bossMaxHealthFactor.
            if (boss && spec().bossMaxHealthFactor() < 1.0) {
                health.m_22125_(OvModifiers.create(BOSS_HEALTH_ID,
                        spec().bossMaxHealthFactor() - 1.0,
                        AttributeModifier.Operation.MULTIPLY_TOTAL));
            }
        }
        mob.m_21153_(mob.m_21233_());
    }

    /**
     * Undoes an infection: clears the data, drops the boss health modifier and uninstalls the AI.
     * Returns whether the entity was turned.
     */
    public static boolean revert(LivingEntity entity) {
        // A mob that is not turned is left untouched, including any blocked damage it has built
        // up.
        if (!isTurned(entity)) return false;
        OvAttach.getData(entity, ModAttachments.GENERIC_INFECTED).clear();
        AttributeInstance health = entity.m_21051_(Attributes.f_22276_);
        // Health is only reset when the boss modifier was actually present.
        if (health != null && OvModifiers.get(health, BOSS_HEALTH_ID) != null) {
            OvModifiers.remove(health, BOSS_HEALTH_ID);
            entity.m_21153_(entity.m_21233_());
        }
        if (entity instanceof Mob mob) GenericInfectionAi.uninstall(mob);
        sync(entity);
        return true;
    }

    /**
     * HIGH priority so this listener sees the death first. Cancelling it makes later listeners
     * that check isCanceled, such as onTurnedDeath, skip a death that became a turn.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onDeathTurn(LivingDeathEvent event) {
        if (event.isCanceled()) return;
        LivingEntity victim = event.getEntity();
        if (!(victim.m_9236_() instanceof ServerLevel)) return;
        if (deathTurnRefusal(victim) != null) return;
        // Only deaths the infection caused turn the mob.
        if (!G1Infection.isInfectionDeath(victim, event.getSource())) return;

        // The death is cancelled before the turn, so the mob stays in the world to be converted.
        event.setCanceled(true);
        victim.m_21153_(1F);
        doTurn((Mob) victim, false);
    }

    /**
     * Records spore damage blocked from a turnable mob and turns it once the total reaches its
     * health plus absorption. Returns whether the hit was taken over.
     */
    public static boolean onSporeHitBlocked(ServerLevel level, LivingEntity entity, float amount) {
        // Returning false leaves the hit to normal handling.
        if (entity.m_20147_() || level.m_46791_() == Difficulty.PEACEFUL
                || !canTurn(entity)) return false;
        GenericInfected data = OvAttach.getData(entity, ModAttachments.GENERIC_INFECTED);
        data.blockedDamage += amount;
        blockedCount++;
        // The threshold is health plus absorption at the time of the hit. Example: 20 health and 4
        // absorption turn the mob once blocked hits add up to 24, such as 10 + 10 + 5.
        if (data.blockedDamage >= entity.m_21223_() + entity.m_6103_()) {
            doTurn((Mob) entity, false);
        }
        // True even when no turn happens yet, since the hit has been counted toward the total.
        return true;
    }

    /** A dying turned mob triggers a jump at its position. */
    @SubscribeEvent
    public static void onTurnedDeath(LivingDeathEvent event) {
        if (event.isCanceled()) return;
        LivingEntity dying = event.getEntity();
        if (dying.m_9236_() instanceof ServerLevel level && isTurned(dying)) {
            MobInfection.jumpAt(level, dying.m_20183_());
        }
    }

    // =============================================================================================
    // Side rules
    // =============================================================================================

    /** Turned mobs do not undergo vanilla conversion. */
    @SubscribeEvent
    public static void onConvert(LivingConversionEvent.Pre event) {
        if (isTurned(event.getEntity())) {
            event.setCanceled(true);
            event.setConversionTimer(1200);
        }
    }

    /**
     * Turned mobs and plant-side mobs never target each other.
     */
    @SubscribeEvent
    public static void onChangeTarget(LivingChangeTargetEvent event) {
        guardTarget(event);
    }

    /**
     * Makes plant-side mobs within 48 blocks let go of a turned mob.
     *
     * @return The number of mobs that dropped it as a target.
     */
    public static int releaseAttackers(Mob mob) {
        if (!(mob.m_9236_() instanceof ServerLevel level)) return 0;
        int freed = 0;
        // Only plant-side mobs other than the turned mob itself, within a box grown by 48 on every
        // side.
        for (Mob caller : level.m_6443_(Mob.class,
                mob.m_20191_().m_82400_(RELEASE_RADIUS), c -> c != mob && SporeExposureTracker.isPlantSide(c))) {
            boolean was = false;
            if (caller.m_5448_() == mob) {
                caller.m_6710_(null);
                was = true;
            }
            Brain<?> brain = caller.m_6274_();
            if (brain.m_21876_(MemoryModuleType.f_26372_, MemoryStatus.REGISTERED)
                    && brain.m_21952_(MemoryModuleType.f_26372_).orElse(null) == mob) {
                brain.m_21936_(MemoryModuleType.f_26372_);
                was = true;
            }
            // The last attacker reference is cleared as well, but does not count as a release.
            if (caller.m_21188_() == mob) caller.m_6703_(null);
            if (was) freed++;
        }
        return freed;
    }

    /**
     * Cancels attacks between turned and plant-side mobs on the server; a plant-side mob that
     * attacked a turned mob also lets go of it.
     */
    @SubscribeEvent
    public static void onIncomingDamage(LivingAttackEvent event) {
        LivingEntity victim = event.getEntity();
        // Client side, non-living sources and self-damage are ignored.
        if (victim.m_9236_().m_5776_()
                || !(event.getSource().m_7639_() instanceof LivingEntity source)
                || source == victim) return;
        boolean victimTurned = isTurned(victim);
        boolean sourceTurned = isTurned(source);
        if (!victimTurned && !sourceTurned) return;
        if ((victimTurned && SporeExposureTracker.isPlantSide(source))
                || (sourceTurned && SporeExposureTracker.isPlantSide(victim))) {
            event.setCanceled(true);
            // Only a plant-side mob that attacked a turned mob lets go. A turned attacker keeps
            // its own target.
            if (victimTurned && source instanceof Mob caller) releaseOne(caller, victim);
        }
    }

    /** @return Whether this caller had anything to let go of. */
    static boolean releaseOne(Mob caller, LivingEntity victim) {
        boolean was = false;
        if (caller.m_5448_() == victim) {
            caller.m_6710_(null);
            was = true;
        }
        Brain<?> brain = caller.m_6274_();
        if (brain.m_21876_(MemoryModuleType.f_26372_, MemoryStatus.REGISTERED)
                && brain.m_21952_(MemoryModuleType.f_26372_).orElse(null) == victim) {
            brain.m_21936_(MemoryModuleType.f_26372_);
            was = true;
        }
        if (caller.m_21188_() == victim) caller.m_6703_(null);
        return was;
    }

    private static void guardTarget(LivingChangeTargetEvent event) {
        LivingEntity target = event.getNewTarget();
        // A null target clears targeting and is always allowed.
        if (target == null) return;
        LivingEntity entity = event.getEntity();
        boolean entityTurned = isTurned(entity);
        boolean targetTurned = isTurned(target);
        if (!entityTurned && !targetTurned) return;
        if ((entityTurned && SporeExposureTracker.isPlantSide(target))
                || (targetTurned && SporeExposureTracker.isPlantSide(entity))) {
            event.setCanceled(true);
        }
    }

    // =============================================================================================
    // Controller
    // =============================================================================================

    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        // AI installation is not saved, so a turned mob needs it again every time it joins a
        // server level.
        if (!event.getLevel().m_5776_() && event.getEntity() instanceof Mob mob && isTurned(mob)) {
            GenericInfectionAi.install(mob);
        }
    }

    /**
     * Runs after the mob's own tick for living turned mobs on the server.
     */
    @SubscribeEvent
    public static void onTickPost(EntityTickEvent.Post event) {
        Entity entity = event.getEntity();
        if (!(entity instanceof Mob mob) || entity.m_9236_().m_5776_()) return;
        if (!isTurned(entity) || !mob.m_6084_()) return;
        GenericInfectionAi.afterTick(mob);
    }

    /**
     * Per-tick controller of a turned mob: holds it during the transformation window, then drives
     * the periodic releases, target acquisition, ramming and calls.
     */
    @SuppressWarnings({"null"})
    @SubscribeEvent
    public static void onTick(EntityTickEvent.Pre event) {
        Entity entity = event.getEntity();
        if (!(entity instanceof Mob mob) || entity.m_9236_().m_5776_()
                || !OvAttach.hasData(entity, ModAttachments.GENERIC_INFECTED)) return;
        GenericInfected data = OvAttach.getData(entity, ModAttachments.GENERIC_INFECTED);
        if (!data.turned || !mob.m_6084_()) return;
        long now = entity.m_9236_().m_46467_();
        // Transformation is checked before any AI step, so none of them runs during the window.
        if (data.transforming(now)) {
            // No AI yet: keep the body parked until the window ends.
            hold(mob);
            return;
        }
        // The mask 15 fires once every 16 counter values.
        if ((mob.f_19797_ & 15) == 0) GenericInfectionAi.keepOwnerless(mob);
        // Adding the entity id staggers mobs so they do not all run this on the same tick.
        // floorMod keeps the result non-negative even if the sum is negative.
        if (Math.floorMod(mob.f_19797_ + mob.m_19879_(), RELEASE_INTERVAL) == 0) {
            releaseAttackers(mob);
        }
        if (Math.floorMod(mob.f_19797_ + mob.m_19879_(), 20) == 0) {
            GenericInfectionAi.acquireIfIdle(mob, data);
        }
        if (Math.floorMod(mob.f_19797_ + mob.m_19879_(), 5) == 0) {
            GenericInfectionAi.feedBrain(mob);
        }
        GenericInfectionAi.trackTarget(mob, data);
        if (GenericInfectionAi.rammingNow(mob)) GenericInfectionAi.ramTick(mob, data, now);
        // Follow an active call.
        if (now < data.callUntil) marchTick(mob, data);
    }

    // =============================================================================================
    // Counters
    // =============================================================================================

    static final int RELEASE_INTERVAL = 60;
    static final double RELEASE_RADIUS = 48.0D;

    /**
     * Static counters shared by every level. The shown code only increments them.
     */
    public static int turnedCount;

    public static int blockedCount;

    // =============================================================================================
    // Call
    // =============================================================================================

    /**
     * Orders every living, fully transformed turned mob within {@code radius} of {@code origin}
     * to the caller's position for {@code duration} ticks.
     *
     * @return The number of mobs that answered.
     */
    public static int call(ServerLevel level, Vec3 origin, LivingEntity caller,
                           double radius, int duration) {
        int answered = 0;
        long now = level.m_46467_();
        // The box reaches the radius horizontally but a fixed 64 vertically.
        for (Mob responder : level.m_6443_(Mob.class,
                new AABB(origin, origin).m_82377_(radius, 64.0D, radius),
                GenericInfection::isTurned)) {
            if (!responder.m_6084_() || isTransforming(responder)) continue;
            // The box is only a prefilter; the call reaches a sphere of the radius.
            if (responder.m_20238_(origin) > radius * radius) continue;
            GenericInfected data = OvAttach.getData(responder, ModAttachments.GENERIC_INFECTED);
            // The destination is the caller's position, which may differ from origin.
            data.callX = caller.m_20185_();
            data.callY = caller.m_20186_();
            data.callZ = caller.m_20189_();
            // At least one tick. Example: a duration of 0 or below still gives callUntil = now +
            // 1.
            data.callUntil = now + Math.max(1, duration);
            answered++;
        }
        return answered;
    }

    /**
     * Moves the mob toward its call: pathfinding mobs use their navigation, others are nudged
     * along their velocity. The call ends once the mob is within 4 blocks horizontally.
     */
    private static void marchTick(Mob mob, GenericInfected data) {
        // A target of its own takes precedence over the call.
        if (GenericInfectionAi.targetOf(mob) != null) return;
        double dx = data.callX - mob.m_20185_();
        double dz = data.callZ - mob.m_20189_();
        // 16 is 4 squared, so arriving within 4 horizontal blocks ends the call. Height is
        // ignored.
        if (dx * dx + dz * dz < 16.0D) {
            data.callUntil = Long.MIN_VALUE / 2;
            return;
        }
        if (mob instanceof PathfinderMob) {
            // Repaths every 20 ticks, or sooner when the second check holds, rather than every
            // tick.
            if (mob.f_19797_ % 20 == 0 || mob.m_21573_().m_26571_()) {
                mob.m_21573_().m_26519_(data.callX, data.callY, data.callZ, 1.0D);
            }
        } else {
            // Aims 1 block above the call point. Keeping 0.9 of the velocity and adding 0.05 along
            // the unit vector settles at 0.05 / (1 - 0.9) = 0.5 per tick.
            Vec3 toward = new Vec3(data.callX, data.callY + 1.0D, data.callZ)
                    .m_82546_(mob.m_20182_()).m_82541_();
            mob.m_20256_(
                    mob.m_20184_().m_82490_(0.9D).m_82549_(toward.m_82490_(0.05D)));
        }
    }

    /** @return Whether this body is currently marching on a call rather than free. */
    public static boolean isCalled(Entity entity) {
        return OvAttach.hasData(entity, ModAttachments.GENERIC_INFECTED)
                && entity.m_9236_().m_46467_()
                < OvAttach.getData(entity, ModAttachments.GENERIC_INFECTED).callUntil;
    }

    /**
     * Parks the body during its transformation window: stops navigation and movement and clears
     * its target and walk memories.
     */
    private static void hold(Mob mob) {
        mob.m_21573_().m_26573_();
        if (mob.m_5448_() != null) mob.m_6710_(null);
        mob.m_20334_(0D, Math.min(0D, mob.m_20184_().f_82480_), 0D);
        mob.m_21570_(0F);
        mob.m_21564_(0F);
        mob.m_6862_(false);
        Brain<?> brain = mob.m_6274_();
        if (brain.m_21876_(MemoryModuleType.f_26370_, MemoryStatus.REGISTERED)) {
            brain.m_21936_(MemoryModuleType.f_26370_);
        }
        if (brain.m_21876_(MemoryModuleType.f_26372_, MemoryStatus.REGISTERED)) {
            brain.m_21936_(MemoryModuleType.f_26372_);
        }
    }

    public static void sync(Entity entity) {
        // Client side sends nothing. Only the server broadcasts.
        if (entity.m_9236_().m_5776_()) return;
        PacketDistributor.sendToPlayersTrackingEntity(entity, payloadOf(entity));
    }

    public static GenericInfectionPayload payloadOf(Entity entity) {
        // A mob that is not turned gets a removed payload, so a revert also clears client state.
        if (!isTurned(entity)) return GenericInfectionPayload.removed(entity.m_19879_());
        GenericInfected data = OvAttach.getData(entity, ModAttachments.GENERIC_INFECTED);
        return new GenericInfectionPayload(entity.m_19879_(), true,
                data.seed, data.startTick, data.transformTicks, data.boss);
    }

    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        Entity tracked = event.getTarget();
        // Only turned entities are sent when tracking starts. Other entities send nothing.
        if (event.getEntity() instanceof ServerPlayer player
                && isTurned(tracked)) {
            PacketDistributor.sendToPlayer(player, payloadOf(tracked));
        }
    }

    /** Hooks the generic infection into the plant-side rules and calls. */
    @Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Setup {
        @SubscribeEvent
        public static void onCommonSetup(FMLCommonSetupEvent event) {
            // enqueueWork runs these assignments on the main thread after parallel setup.
            event.enqueueWork(() -> {
                // Makes the plant-side rules treat turned mobs as transformed, and routes
                // plant-side calls to call.
                PlantSideRules.TRANSFORMED = GenericInfection::isTurned;
                PlantSideCall.registerListener(GenericInfection::call);
            });
        }

        private Setup() {
        }
    }
}
