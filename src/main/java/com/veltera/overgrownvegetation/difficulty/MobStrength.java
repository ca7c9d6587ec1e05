package com.veltera.overgrownvegetation.difficulty;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.phase.MobClassTable;
import com.veltera.overgrownvegetation.port.entity.OvModifiers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The world's per-mob multipliers. Health, defence and toughness are held as
 * {@link AttributeModifier.Operation#MULTIPLY_TOTAL} attribute modifiers; attack
 * ({@link DifficultySetting#MOB_ATTACK}) scales the damage a target mob deals.
 *
 * Modifiers are applied when a target mob joins a level and, for every loaded mob, by {@link #reapplyAll}.
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class MobStrength {

    /**
     * put and appliedMultiplier find modifiers only by these ids, so a renamed id no longer finds
     * modifiers already on a mob.
     */
    private static final ResourceLocation HEALTH_ID = OvergrownVegetation.id("difficulty_health");
    private static final ResourceLocation DEFENSE_ID = OvergrownVegetation.id("difficulty_defense");
    private static final ResourceLocation TOUGHNESS_ID = OvergrownVegetation.id("difficulty_toughness");

    private MobStrength() {
    }

    // ── Target judgement: "which entities do the mob stats multiply" ──

    /** Whether a type is a target of the mob stats: classified in the {@link MobClassTable} with a
     * lineage other than {@link MobClassTable.Lineage#CRITTER}. */
    public static boolean isTarget(EntityType<?> type) {
        MobClassTable.Entry entry = DesignData.mobClass().get(type);
        // A type missing from the table, or listed without a lineage, is not a target.
        return entry != null && entry.lineage() != null && entry.lineage() != MobClassTable.Lineage.CRITTER;
    }

    /** The design table's non-critter mobs as entity ids, the candidate list for the mob tab. */
    public static List<String> roster() {
        List<String> ids = new ArrayList<>();
        Map<String, MobClassTable.Entry> table = DesignData.mobClass().mobs;
        // With no table the list is empty, never null.
        if (table == null) return ids;
        table.forEach((id, entry) -> {
            if (entry == null || entry.lineage() == null || entry.lineage() == MobClassTable.Lineage.CRITTER) return;
            // Table keys go through OvergrownVegetation.id, so the list holds the ResourceLocation
            // string form rather than the raw key.
            ResourceLocation rl = OvergrownVegetation.id(id);
            // Only ids the entity registry knows are listed.
            if (BuiltInRegistries.f_256780_.m_7804_(rl)) ids.add(rl.toString());
        });
        return ids;
    }

    public static String idOf(Entity entity) {
        return BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_()).toString();
    }

    // ── Apply ──

    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        // Client levels, entities that are not a Mob and non-target types return before any work.
        if (!(event.getLevel() instanceof ServerLevel level) || !(event.getEntity() instanceof Mob mob)
                || !isTarget(mob.m_6095_())) return;
        // A mob loaded from disk passes false and a fresh one passes true.
        apply(level.m_7654_(), mob, !event.loadedFromDisk());
    }

    /** Bring every loaded, living target mob up to the current multipliers. Returns the number of
     * mobs processed. */
    public static int reapplyAll(MinecraftServer server) {
        // Counts every matching mob, including those whose modifiers were already right and were
        // left untouched.
        int changed = 0;
        for (ServerLevel level : server.m_129785_()) {
            for (Entity entity : level.m_8583_()) {
                if (entity instanceof Mob mob && mob.m_6084_() && isTarget(mob.m_6095_())) {
                    apply(server, mob, false);
                    changed++;
                }
            }
        }
        return changed;
    }

    /**
     * The three multiplications to one mob. A multiplier of 1 removes the modifier, so the disabled
     * settings need no code path of their own.
     */
    public static void apply(MinecraftServer server, Mob mob, boolean spawnFill) {
        String mobId = idOf(mob);
        // Keep health at the same fraction of maximum health across the change.
        float healthRatio = mob.m_21233_() > 0 ? mob.m_21223_() / mob.m_21233_() : 1f;
        // Health is only rescaled when the health modifier actually changed.
        boolean healthChanged = put(mob, Attributes.f_22276_, HEALTH_ID,
                WorldDifficultyData.mobStat(server, mobId, DifficultySetting.MOB_HEALTH));
        put(mob, Attributes.f_22284_, DEFENSE_ID,
                WorldDifficultyData.mobStat(server, mobId, DifficultySetting.MOB_DEFENSE));
        put(mob, Attributes.f_22285_, TOUGHNESS_ID,
                WorldDifficultyData.mobStat(server, mobId, DifficultySetting.MOB_TOUGHNESS));
        // The result stays between 0.5 and the new maximum, so the rescale never sets health to 0
        // or above the maximum.
        if (healthChanged && mob.m_6084_()) mob.m_21153_(Math.max(0.5f, Math.min(mob.m_21233_(), healthRatio * mob.m_21233_())));
    }

    /** Sets the modifier to exactly {@code scaleFactor - 1}; idempotent, removed at 1. Returns whether
     * the attribute actually changed — an unchanged amount, or no modifier to remove, returns false. */
    private static boolean put(Mob mob, Attribute attribute,
                               ResourceLocation id, double scaleFactor) {
        var instance = mob.m_21051_(attribute);
        if (instance == null) return false;
        double amount = scaleFactor - 1;
        AttributeModifier current = OvModifiers.get(instance, id);
        // An amount within 1e-9 of zero counts as multiplier 1. The modifier is removed, and the
        // method returns false if there was none.
        if (Math.abs(amount) < 1e-9) {
            return current != null && instance.m_22127_(OvModifiers.uuid(id));
        }
        // Example: scaleFactor 1.5 gives amount 0.5, and MULTIPLY_TOTAL then scales the total by
        // 1.5.
        if (current != null && Math.abs(current.m_22218_() - amount) < 1e-9) return false;      // already right — no churn
        // The old modifier is removed first because an instance will not hold two modifiers under
        // the same id.
        if (current != null) instance.m_22130_(current);
        instance.m_22125_(OvModifiers.create(id, amount, AttributeModifier.Operation.MULTIPLY_TOTAL));
        return true;
    }

    /** The multiplier currently applied through the modifier; a mob without the modifier reads 1. */
    public static double appliedMultiplier(Mob mob, DifficultySetting setting) {
        var attribute = switch (setting) {
            case MOB_HEALTH -> Attributes.f_22276_;
            case MOB_DEFENSE -> Attributes.f_22284_;
            case MOB_TOUGHNESS -> Attributes.f_22285_;
            default -> (Attribute) null;
        };
        if (attribute == null) return 1;
        // Only the three mob stats get this far, so the last branch is toughness.
        ResourceLocation id = setting == DifficultySetting.MOB_HEALTH ? HEALTH_ID
                : setting == DifficultySetting.MOB_DEFENSE ? DEFENSE_ID : TOUGHNESS_ID;
        var instance = mob.m_21051_(attribute);
        AttributeModifier mod = instance == null ? null : OvModifiers.get(instance, id);
        // This is the inverse of put: a stored amount of 0.5 reads as 1.5.
        return mod == null ? 1 : 1 + mod.m_22218_();
    }

    // ── Incoming damage: attack scaling ──

    /** Scales the damage dealt by a target mob by its {@link DifficultySetting#MOB_ATTACK} multiplier. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onIncomingDamage(LivingHurtEvent event) {
        // Only server-side hits are scaled.
        if (!(event.getEntity().m_9236_() instanceof ServerLevel level)) return;
        // Only the entity from the source's m_7639_ is checked, and it must be a mob of a target
        // type.
        net.minecraft.world.entity.Mob attacker = attackerOf(event.getSource().m_7639_());
        if (attacker == null) return;
        double factor = WorldDifficultyData.mobStat(level.m_7654_(), idOf(attacker), DifficultySetting.MOB_ATTACK);
        // A factor of exactly 1 leaves the amount untouched. At HIGH priority, listeners of lower
        // priority see the scaled amount.
        if (factor != 1) event.setAmount((float) (event.getAmount() * factor));
    }

    private static @Nullable net.minecraft.world.entity.Mob attackerOf(@Nullable Entity direct) {
        // Null, a non-mob or a non-target returns null.
        return direct instanceof net.minecraft.world.entity.Mob attacker && isTarget(attacker.m_6095_()) ? attacker : null;
    }
}
