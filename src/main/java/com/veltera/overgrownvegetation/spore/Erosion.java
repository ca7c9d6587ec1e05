package com.veltera.overgrownvegetation.spore;

import com.veltera.overgrownvegetation.port.attachment.OvAttach;
import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.data.ClimaxTable;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.network.ErosionPayload;
import com.veltera.overgrownvegetation.registry.ModAttachments;
import com.veltera.overgrownvegetation.registry.ModBiomes;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerXpEvent;
import com.veltera.overgrownvegetation.port.event.tick.PlayerTickEvent;
import com.veltera.overgrownvegetation.port.network.PacketDistributor;

/**
 * A player's erosion percent and its single-formula effects. HP reduces through an attribute
 * modifier; hunger reduces via the cap in {@link ErosionFood}.
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class Erosion {

    /**
     * One fixed id, so re-applying replaces the modifier rather than stacking it.
     */
    private static final ResourceLocation MAX_HEALTH_ID = OvergrownVegetation.id("erosion_max_health");
    private static final float EPSILON = 1.0E-4F;

    public static float percent(Player player) {
        return OvAttach.getData(player, ModAttachments.EROSION);
    }

    /** Climax effect scale for the player's current percent. */
    public static float scale(Player player) {
        return (float) DesignData.climax().scale(percent(player));
    }

    /** Sets the percent (clamped) and re-applies the derived effects. */
    public static void set(ServerPlayer player, float percent) {
        ClimaxTable config = DesignData.climax();
        // Percent is kept within [0, maxPercent].
        float clamped = Mth.clamp(percent, 0.0F, (float) config.maxPercent());
        float old = percent(player);
        // Changes under 1e-4 skip the write, the attribute update and the sync, unless they clear erosion.
        if (Math.abs(old - clamped) < EPSILON && (clamped > 0.0F || old <= 0.0F)) {
            return;
        }
        OvAttach.setData(player, ModAttachments.EROSION, clamped);
        applyAttributes(player, clamped, config);
        // Sync only when the whole-percent value changes or erosion clears.
        if (Mth.floor(old) != Mth.floor(clamped) || clamped <= 0.0F) {
            sync(player);
        }
    }

    /**
     * Goes through set(), so the clamp and the epsilon skip apply to every delta.
     */
    public static void add(ServerPlayer player, float delta) {
        set(player, percent(player) + delta);
    }

    /** Gear-contamination multiplier: {@code 1 + bonus * scale(percent)}. */
    public static double gearContaminationFactor(Player player) {
        ClimaxTable config = DesignData.climax();
        return 1.0 + config.gearContaminationBonus() * config.scale(percent(player));
    }

    // ================= event handling =================

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Client copies and spectators neither gain, decay nor get their food clamped.
        if (!(event.getEntity() instanceof ServerPlayer player) || player.isSpectator()) {
            return;
        }
        // Keep food within the eroded cap every tick.
        ErosionFood.clamp(player);
        ClimaxTable config = DesignData.climax();
        long gameTime = player.level().getGameTime();
        if (ModBiomes.isClimax(player.level().getBiome(player.blockPosition()))) {
            // Uses world game time, so all players in the level tick on the same interval;
            // intervals must be positive or modulo throws.
            if (gameTime % config.gainIntervalTicks() == 0L) {
                add(player, (float) config.gainPerInterval());
            }
            // Inside a climax biome there is never decay, even on ticks with no gain.
            return;
        }
        // Fully cleared players are skipped so no set() call is made.
        if (percent(player) > 0.0F && gameTime % config.decayIntervalTicks() == 0L) {
            add(player, -(float) config.decayPerInterval());
        }
    }

    /**
     * Experience reduction; only positive gains are reduced.
     */
    @SubscribeEvent
    public static void onXpChange(PlayerXpEvent.XpChange event) {
        int amount = event.getAmount();
        // Only positive gains on the server are reduced; losses pass unchanged.
        if (amount <= 0 || !(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        ClimaxTable config = DesignData.climax();
        double reduction = config.xpReduction() * config.scale(percent(player));
        if (reduction <= 0.0) {
            return;
        }
        // For example, 10 XP at reduction 0.25 gives 7.5, rounded to 8; 1 XP at 0.4 still rounds
        // to 1.
        event.setAmount((int) Math.round(amount * (1.0 - reduction)));
    }

    private static void applyAttributes(ServerPlayer player, float percent, ClimaxTable config) {
        // Applied as ADD_MULTIPLIED_BASE, so a 0.3 reduction on a 20 base removes 6 max health.
        double health = config.maxHealthReduction() * config.scale(percent);
        applyModifier(player, Attributes.MAX_HEALTH, MAX_HEALTH_ID, -health);
    }

    /**
     * Adds, replaces or removes one dynamic modifier on the entity's own attribute instance.
     */
    private static void applyModifier(
            LivingEntity player, Holder<Attribute> attribute, ResourceLocation id, double amount) {
        AttributeInstance instance = player.getAttribute(attribute);
        // Entities without this attribute are left alone.
        if (instance == null) {
            return;
        }
        AttributeModifier existing = instance.getModifier(id);
        if (Math.abs(amount) < EPSILON) {
            if (existing != null) {
                instance.removeModifier(id); // percent extremely close to 0: remove completely
            }
            return;
        }
        if (existing != null) {
            // An amount within epsilon of the current one is not re-applied.
            if (Math.abs(existing.amount() - amount) < EPSILON) {
                return;
            }
            instance.removeModifier(id); // remove first, then add: don't update in place
        }
        // Transient: recomputed from the stored percent on login, respawn and dimension change.
        instance.addOrUpdateTransientModifier(
                new AttributeModifier(id, amount, AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
    }

    private static void sync(ServerPlayer player) {
        // Reaches every tracking player plus the player themselves.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(
                player, new ErosionPayload(player.getId(), percent(player)));
    }

    // ================= lifecycle =================

    private static void restore(Player player) {
        // Only server players hold authoritative state; client instances are ignored.
        if (player instanceof ServerPlayer serverPlayer) {
            applyAttributes(serverPlayer, percent(serverPlayer), DesignData.climax());
            // Attributes are always re-applied, but only a non-zero percent is sent.
            if (percent(serverPlayer) > 0.0F) {
                sync(serverPlayer);
            }
        }
    }

    @SubscribeEvent
    public static void onLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        restore(event.getEntity());
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        restore(event.getEntity());
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        restore(event.getEntity());
    }

    /** Sends the eroded state to a player who just came into view range. */
    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        // Only fires when a player starts tracking another player.
        if (event.getTarget() instanceof ServerPlayer target && event.getEntity() instanceof ServerPlayer viewer) {
            float percent = percent(target);
            if (percent > 0.0F) {
                PacketDistributor.sendToPlayer(viewer, new ErosionPayload(target.getId(), percent));
            }
        }
    }

    private Erosion() {}
}
