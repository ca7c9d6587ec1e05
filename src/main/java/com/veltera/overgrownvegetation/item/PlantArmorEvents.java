/*
 * Runs the server-side rules for a worn plant chestplate, driven by Forge events on the game event
 * bus. onPlayerTick is the core: each tick it adds growth ticks, raises the stage stored on the
 * item, rescales hunger, repairs the armor and, at later stages, applies Hunger pulses, corrupts
 * blocks while walking and toggles photosynthesis. Per-player runtime values live in the
 * PlantArmorState attachment, which deactivate and onEquipmentChange reset. Death is handled as a
 * pair: onDrops saves the armor into the PLANT_ARMOR_KEPT attachment, and onClone gives it back
 * after respawn. Other handlers add growth from kills and fruit, change how mobs target wearers,
 * and speed up mining while photosynthesizing.
 */
package com.veltera.overgrownvegetation.item;

import com.veltera.overgrownvegetation.port.component.OvItemData;
import com.veltera.overgrownvegetation.port.attachment.OvAttach;
import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.config.OvergrownVegetationConfig;
import com.veltera.overgrownvegetation.corruption.CorruptionSpreader;
import com.veltera.overgrownvegetation.network.PlantArmorGrowthPayload;
import com.veltera.overgrownvegetation.phase.MobGroup;
import com.veltera.overgrownvegetation.registry.ModAttachments;
import com.veltera.overgrownvegetation.registry.ModBiomes;
import com.veltera.overgrownvegetation.registry.ModDataComponents;
import com.veltera.overgrownvegetation.registry.ModItems;
import com.veltera.overgrownvegetation.registry.ModMobEffects;
import com.veltera.overgrownvegetation.registry.ModPhyllosens;

import java.util.Iterator;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.animal.SnowGolem;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.living.LivingEquipmentChangeEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import com.veltera.overgrownvegetation.port.event.tick.PlayerTickEvent;
import com.veltera.overgrownvegetation.port.network.PacketDistributor;

/**
 * Server-side handling of the worn plant armor: growth, upkeep and photosynthesis
 * while ticking, plus the hooks around death, eating, targeting and mining.
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class PlantArmorEvents {

    /**
     * Fixed ids for the two photosynthesis modifiers, so setPhotosynthesis can replace or remove
     * exactly the modifiers it added.
     */
    private static final ResourceLocation SPEED_ID = OvergrownVegetation.id("plant_armor_photosynthesis_speed");
    private static final ResourceLocation ATTACK_ID = OvergrownVegetation.id("plant_armor_photosynthesis_attack");

    /** Absorption cap granted while standing in an overgrown biome. */
    private static final float BIOME_ABSORPTION = 10.0F;

    private PlantArmorEvents() {
    }

    /** Sends the current growth ticks and stage to the wearer's client. */
    private static void sendGrowth(ServerPlayer player, int ticks, PlantArmor.Stage stage) {
        // Only the stage number is sent, not the enum, together with the running tick total.
        PacketDistributor.sendToPlayer(player, new PlantArmorGrowthPayload(ticks, stage.number));
    }

    /**
     * Called for every player tick. Exits early for non-server or spectating players, so none of
     * the state below changes for them.
     */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || player.isSpectator()) {
            return;
        }
        // The state attachment is fetched before the empty check because taking the armor off
        // still needs it to be deactivated.
        ItemStack armor = PlantArmor.worn(player);
        PlantArmorState state = OvAttach.getData(player, ModAttachments.PLANT_ARMOR_STATE);

        // The state is only reset once, on the first tick without the armor, since deactivate
        // clears active.
        if (armor.isEmpty()) {
            if (state.active) {
                deactivate(player, state);
            }
            return;
        }

        OvergrownVegetationConfig.Common config = OvergrownVegetationConfig.COMMON;
        ServerLevel level = player.serverLevel();
        FoodData food = player.getFoodData();
        // Marks the state so the next tick without armor knows to deactivate.
        state.active = true;

        // Wearing the armor clears the Phyllosens Watch effect.
        if (player.hasEffect(ModPhyllosens.PHYLLOSENS_WATCH)) {
            player.removeEffect(ModPhyllosens.PHYLLOSENS_WATCH);
        }

        // --- Growth, sped up by sporophyll spores; fractions carry over ---
        double speed = player.hasEffect(ModMobEffects.SPOROPHYLL_SPORES)
                ? config.plantArmorSporophyllGrowthMultiplier.get() : 1.0D;
        // growthCarry holds the fractional part between ticks. With a multiplier of 1.5, the first
        // tick gives carry 1.5, gain 1, leftover 0.5; the next gives 2.0, gain 2, leftover 0, so
        // two ticks add three growth ticks.
        state.growthCarry += (float) speed;
        int gain = (int) state.growthCarry;
        state.growthCarry -= gain;
        // The tick total is stored on the player, not on the item, and also grows from
        // onFinishEating and onDeath.
        int ticks = OvAttach.getData(player, ModAttachments.PLANT_ARMOR_TICKS) + gain;
        OvAttach.setData(player, ModAttachments.PLANT_ARMOR_TICKS, ticks);

        PlantArmor.Stage stage = PlantArmor.stageOf(armor);

        // --- Stage-up: persist in the component, sync, announce ---
        PlantArmor.Stage reached = PlantArmor.stageForTicks(ticks);
        // The stage can only rise here. A lower stageForTicks result never writes the component,
        // so the stored stage never drops from this code.
        if (reached.number > stage.number) {
            // Writing the stage component is what changes the item's armor, health bonus and
            // durability, since PlantArmorItem reads them from it.
            OvItemData.set(armor, ModDataComponents.PLANT_ARMOR_STAGE.get(), reached.number);
            stage = reached;
            sendGrowth(player, ticks, reached);
            player.displayClientMessage(
                    Component.translatable("message.overgrown_vegetation.plant_armor.stage." + reached.number),
                    false);
            level.playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.SCULK_CATALYST_BLOOM, SoundSource.PLAYERS, 1.5F, 0.6F);
        }
        // Resync once a second.
        if (player.f_19797_ % 20 == 0) {
            sendGrowth(player, ticks, stage);
        }

        // Decides both the hunger scaling and the free repair and absorption below.
        boolean inBiome = ModBiomes.isOvergrownLike(level.getBiome(player.blockPosition()));

        // --- Hunger relief: only the increase during this tick is biome-induced ---
        float exhaustion = food.getExhaustionLevel();
        // lastExhaustion is -1 after deactivation, so the first tick has no baseline and gets no
        // relief. Only a rise since last tick is scaled; a fall skips the block.
        if (inBiome && exhaustion > state.lastExhaustion && state.lastExhaustion >= 0.0F) {
            float gained = exhaustion - state.lastExhaustion;
            // For example, last 1.0, now 1.4 and a factor of 0.5: the 0.4 rise becomes 0.2, so
            // exhaustion is set to 1.2.
            food.setExhaustion(state.lastExhaustion + gained * (float) stage.biomeHungerFactor);
        }
        // --- The armor's own appetite: a constant drain, lower in the biome ---
        float appetite = (float) (config.plantArmorExhaustionPerSecond.get() / 20.0D)
                * (inBiome ? (float) stage.biomeHungerFactor : 1.0F);
        // The config value is per second, so it is divided by 20 per tick. For example, 0.2 per
        // second becomes 0.01 per tick, halved in the biome if the factor is 0.5. A zero or
        // negative result adds nothing.
        if (appetite > 0.0F) {
            food.addExhaustion(appetite);
        }
        // Recorded after the armor's own drain, so that drain is not counted as a rise and scaled
        // again on the next tick.
        state.lastExhaustion = food.getExhaustionLevel();

        // --- Self-repair ---
        int repairInterval = Math.max(1, config.plantArmorRepairIntervalTicks.get());
        // Math.max keeps the modulo divisor at least 1 if the config is 0 or negative. Repair
        // removes one damage point per interval, and only while the item is damaged.
        if (player.f_19797_ % repairInterval == 0 && armor.getDamageValue() > 0) {
            // Repair inside the biome costs nothing.
            if (inBiome) {
                armor.setDamageValue(armor.getDamageValue() - 1);
            } else if (food.getFoodLevel() > 0) {
                // Outside the biome, repair needs food above zero and charges the stage's
                // repairExhaustion.
                armor.setDamageValue(armor.getDamageValue() - 1);
                food.addExhaustion((float) stage.repairExhaustion);
            }
        }

        // --- Stage 2+: periodic Hunger on the wearer ---
        if (stage.number >= 2) {
            // The interval is floored at 20 ticks, so a zero or negative config still gives one
            // pulse a second at most.
            int pulseInterval = Math.max(20, config.plantArmorHungerEffectIntervalSeconds.get() * 20);
            if (player.f_19797_ % pulseInterval == 0) {
                // Hunger with amplifier 1 (level II) for 280 ticks, not ambient, with particles
                // shown.
                player.addEffect(new MobEffectInstance(MobEffects.HUNGER, 14 * 20, 1, false, true));
            }
        }

        // --- Stage 3+: walking corrupts, daylight under open sky photosynthesizes ---
        if (stage.number >= 3) {
            BlockPos pos = player.blockPosition();
            // Rolls only once per new block stood on, not every tick on the same block. The
            // position is stored as an immutable copy.
            if (player.onGround() && !pos.equals(state.lastGroundPos)) {
                state.lastGroundPos = pos.immutable();
                if (level.random.nextDouble() < config.plantArmorWalkCorruptionChance.get()) {
                    // Corrupts the block under the feet, not the block the player occupies.
                    CorruptionSpreader.corruptSingle(level, pos.below());
                }
            }
            // Daytime, no rain, and open sky above the block at head height. All three must hold.
            boolean photosynthesis = level.isDay() && !level.isRaining()
                    && level.canSeeSky(pos.above());
            // setPhotosynthesis returns early when nothing changes, so calling it every tick does
            // not re-add modifiers or repeat the message.
            setPhotosynthesis(player, state, photosynthesis);
            // Absorption refills by one point a second while in the biome.
            if (inBiome && player.f_19797_ % 20 == 0 && player.getAbsorptionAmount() < BIOME_ABSORPTION) {
                // Capped at BIOME_ABSORPTION. For example, 9.5 becomes 10, not 10.5.
                player.setAbsorptionAmount(Math.min(BIOME_ABSORPTION, player.getAbsorptionAmount() + 1.0F));
            }
        } else if (state.photosynthesis) {
            // Below stage 3, the bonus is switched off if it was left on.
            setPhotosynthesis(player, state, false);
        }
    }

    /** Per-player runtime state of the worn armor. */
    public static final class PlantArmorState {
        /**
         * Set by onPlayerTick while armor is worn; cleared by deactivate.
         */
        boolean active;
        /**
         * -1 means no baseline yet, which makes the hunger relief skip one tick.
         */
        float lastExhaustion = -1.0F;
        /**
         * Fraction of a growth tick carried into the next tick, kept in [0, 1) after each update.
         */
        float growthCarry;
        /**
         * Last block position stood on at stage 3 or higher. Null after deactivation, so the next
         * grounded tick counts as a new block.
         */
        BlockPos lastGroundPos;
        /**
         * Public because isPhotosynthesizing and onBreakSpeed read it.
         */
        public boolean photosynthesis;
    }

    /**
     * Turns the photosynthesis bonus on or off only when the flag actually changes. On: adds 10%
     * to movement and attack speed and shows an action-bar message. Off: removes both modifiers by
     * id.
     */
    private static void setPhotosynthesis(ServerPlayer player, PlantArmorState state, boolean on) {
        if (state.photosynthesis == on) {
            return;
        }
        state.photosynthesis = on;
        var speed = player.getAttribute(Attributes.MOVEMENT_SPEED);
        var attack = player.getAttribute(Attributes.ATTACK_SPEED);
        if (on) {
            if (speed != null) {
                // ADD_MULTIPLIED_TOTAL with 0.10 multiplies the final value by 1.10. Transient
                // modifiers are not saved with the player, so a reload drops them.
                speed.addOrUpdateTransientModifier(new AttributeModifier(
                        SPEED_ID, 0.10D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            }
            if (attack != null) {
                attack.addOrUpdateTransientModifier(new AttributeModifier(
                        ATTACK_ID, 0.10D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            }
            // The true flag shows the message on the action bar instead of in chat.
            player.displayClientMessage(Component.translatable(
                    "message.overgrown_vegetation.plant_armor.photosynthesis"), true);
        } else {
            if (speed != null) {
                // Removal goes by id, matching the fixed ids declared at the top.
                speed.removeModifier(SPEED_ID);
            }
            if (attack != null) {
                attack.removeModifier(ATTACK_ID);
            }
        }
    }

    /**
     * Returns the state to its unworn defaults and removes any photosynthesis modifiers. Used both
     * when the armor slot is found empty and when the chestplate is swapped out.
     */
    private static void deactivate(ServerPlayer player, PlantArmorState state) {
        setPhotosynthesis(player, state, false);
        state.active = false;
        // Restores the no-baseline sentinel so relief waits a tick after re-equipping.
        state.lastExhaustion = -1.0F;
        // pos.equals(null) is false, so the first grounded tick after re-equipping always counts
        // as a new block.
        state.lastGroundPos = null;
    }

    /**
     * Reacts to chest-slot changes on server players. It deactivates immediately when the armor
     * leaves the slot, without waiting for the next player tick.
     */
    @SubscribeEvent
    public static void onEquipmentChange(LivingEquipmentChangeEvent event) {
        if (event.getSlot() != EquipmentSlot.CHEST
                || !(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        boolean wasWearing = event.getFrom().getItem() instanceof PlantArmorItem;
        boolean wearing = event.getTo().getItem() instanceof PlantArmorItem;
        // Putting the armor on does nothing here; onPlayerTick sets active on its next run.
        if (wasWearing && !wearing) {
            deactivate(player, OvAttach.getData(player, ModAttachments.PLANT_ARMOR_STATE));
        }
    }

    /**
     * Keeps the armor through death: it is taken out of the drops and stored in an
     * attachment, to be given back in {@link #onClone}.
     */
    @SubscribeEvent
    public static void onDrops(LivingDropsEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer)) {
            return;
        }
        var drops = event.getDrops();
        for (Iterator<ItemEntity> iterator = drops.iterator(); iterator.hasNext();) {
            var drop = iterator.next();
            if (drop.getItem().getItem() instanceof PlantArmorItem) {
                // A copy of the stack is stored in the player attachment for onClone to return.
                OvAttach.setData(((ServerPlayer) event.getEntity()),
                        ModAttachments.PLANT_ARMOR_KEPT, drop.getItem().copy());
                // Removing the drop keeps the armor from landing on the ground. Only the first
                // plant armor found is kept, then the loop stops.
                iterator.remove();
                return;
            }
        }
    }

    /** Eating a large undeveloped fruit advances the worn armor's growth. */
    @SubscribeEvent
    public static void onFinishEating(LivingEntityUseItemEvent.Finish event) {
        // Only server players finishing the large undeveloped fruit count, and only while wearing
        // the armor.
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !event.getItem().is(ModItems.LARGE_UNDEVELOPED_FRUIT_ITEM)) {
            return;
        }
        ItemStack armor = PlantArmor.worn(player);
        if (armor.isEmpty()) {
            return;
        }
        // Config seconds are converted to ticks, e.g. 30 seconds adds 600.
        int gained = OvAttach.getData(player, ModAttachments.PLANT_ARMOR_TICKS)
                + OvergrownVegetationConfig.COMMON.plantArmorFruitGrowthSeconds.get() * 20;
        OvAttach.setData(player, ModAttachments.PLANT_ARMOR_TICKS, gained);
        // Sends the unchanged stored stage. Any stage-up from these ticks happens on the next
        // onPlayerTick.
        sendGrowth(player, gained, PlantArmor.stageOf(armor));
    }

    /** Gives the armor kept on death back to the respawned player. */
    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        // Only respawns after death matter; returning from the End also clones but keeps the
        // items.
        if (!event.isWasDeath() || !(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Prefer the new player's copy, fall back to the original's.
        ItemStack kept = OvAttach.getData(player, ModAttachments.PLANT_ARMOR_KEPT);
        // The attachment may be on the new player or still on the original, depending on whether
        // it was carried over.
        if (kept.isEmpty()) {
            kept = OvAttach.getData(event.getOriginal(), ModAttachments.PLANT_ARMOR_KEPT);
        }
        if (kept.isEmpty()) {
            return;
        }
        // Clearing it from both players stops the same armor from being given back twice.
        OvAttach.removeData(player, ModAttachments.PLANT_ARMOR_KEPT);
        OvAttach.removeData(event.getOriginal(), ModAttachments.PLANT_ARMOR_KEPT);
        // Chest slot first, then the inventory, and if that is full the stack is dropped at the
        // player.
        if (player.getItemBySlot(EquipmentSlot.CHEST).isEmpty()) {
            player.setItemSlot(EquipmentSlot.CHEST, kept);
        } else if (!player.getInventory().add(kept)) {
            player.drop(kept, false);
        }
    }

    /** Killing a non-player mob while wearing the armor feeds the wearer and grows the armor. */
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        // The damage source's entity is the killer. Player victims are ignored, so only mob kills
        // count.
        if (!(event.getSource().getEntity() instanceof ServerPlayer player)
                || event.getEntity() instanceof Player) {
            return;
        }
        if (PlantArmor.worn(player).isEmpty()) {
            return;
        }
        int hunger = OvergrownVegetationConfig.COMMON.plantArmorKillFood.get();
        if (hunger > 0) {
            // Adds the configured food points with a saturation modifier of 0.4.
            player.getFoodData().eat(hunger, 0.4F);
        }
        // Growth only from ungrouped mobs or groups numbered 3 or lower.
        MobGroup group = MobGroup.of(event.getEntity());
        // MobGroup.of returns null for mobs outside any group; those always grant growth.
        if (group == null || group.number() <= 3) {
            int ticks = OvergrownVegetationConfig.COMMON.plantArmorKillGrowthSeconds.get() * 20;
            OvAttach.setData(player, ModAttachments.PLANT_ARMOR_TICKS,
                    OvAttach.getData(player, ModAttachments.PLANT_ARMOR_TICKS) + ticks);
        }
    }

    /** Grouped mobs do not target a player hosting the armor. */
    @SubscribeEvent
    public static void onChangeTarget(LivingChangeTargetEvent event) {
        // Player targeters are ignored, as are new targets for which PlantArmor.isHost is false.
        if (event.getEntity() instanceof Player || !PlantArmor.isHost(event.getNewTarget())) {
            return;
        }
        if (MobGroup.of(event.getEntity()) != null) {
            // Cancelling keeps the mob on its old target, so grouped mobs never switch onto the
            // host.
            event.setCanceled(true);
        }
    }

    /** Photosynthesis speeds up mining by 10%. */
    @SubscribeEvent
    public static void onBreakSpeed(PlayerEvent.BreakSpeed event) {
        // Multiplies whatever speed earlier handlers set, e.g. 2.0 becomes 2.2.
        if (OvAttach.getData(event.getEntity(), ModAttachments.PLANT_ARMOR_STATE).photosynthesis) {
            event.setNewSpeed(event.getNewSpeed() * 1.10F);
        }
    }

    /** Iron and snow golems and untamed neutral mobs hunt players hosting the armor. */
    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        // Server only; hostile mobs (Enemy) are skipped, as are non-mob entities.
        if (event.getLevel().isClientSide() || !(event.getEntity() instanceof Mob mob) || mob instanceof Enemy) {
            return;
        }
        boolean golem = mob instanceof IronGolem || mob instanceof SnowGolem;
        // Neutral mobs count unless they are a tamed TamableAnimal.
        boolean untamedNeutral = mob instanceof NeutralMob
                && (!(mob instanceof TamableAnimal tamable) || !tamable.isTame());
        if (!golem && !untamedNeutral) {
            return;
        }
        // Priority 2, a random check interval of 10, needing line of sight but not a reachable
        // path. The predicate checks tameness again because a pet may be tamed after it joined the
        // level.
        mob.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(
                mob, Player.class, 10, true, false,
                entity -> entity instanceof Player player
                        && !player.isCreative() && !player.isSpectator()
                        && PlantArmor.isHost(player)
                        && (!(mob instanceof TamableAnimal pet) || !pet.isTame())));
    }

    /** Whether the player is currently photosynthesizing. */
    public static boolean isPhotosynthesizing(LivingEntity entity) {
        // Non-players always give false; players read the photosynthesis flag from their state
        // attachment.
        return entity instanceof Player player
                && OvAttach.getData(player, ModAttachments.PLANT_ARMOR_STATE).photosynthesis;
    }
}
