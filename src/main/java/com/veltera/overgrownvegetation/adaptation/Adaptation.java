package com.veltera.overgrownvegetation.adaptation;

import com.veltera.overgrownvegetation.data.AdaptationTable;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.difficulty.DifficultySetting;
import com.veltera.overgrownvegetation.difficulty.WorldDifficultyData;
import com.veltera.overgrownvegetation.phase.MobGroup;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The kill-resistance feature: adaptive species shrug off the weapon classes that have
 * killed their kind before. This class wires the bookkeeping ({@link AdaptationData},
 * {@link WeaponClassifier}) to two events —
 *
 * <ul>
 *   <li>{@link LivingDamageEvent}: scale the incoming amount down by the species'
 *       resistance to this weapon class.</li>
 *   <li>{@link LivingDeathEvent}: attribute the kill to a weapon class and reinforce.
 *       Only killing blows count — ignored damage types never teach resistance.</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class Adaptation {

    /** Only the adaptive-group species learn from deaths. */
    public static boolean isAdaptive(EntityType<?> type) {
        return MobGroup.GROUP_3.contains(type);
    }

    /**
     * The effective saturation cap: 0 when the adaptation difficulty setting is off,
     * the configured value otherwise.
     */
    public static double cap(@Nullable MinecraftServer server) {
        // A null server skips the setting check and yields the configured cap, so adaptation
        // counts as on.
        boolean off = server != null && !WorldDifficultyData.on(server, DifficultySetting.ADAPTATION);
        return off ? 0.0 : DesignData.adaptation().cap();
    }

    /**
     * The resistance of one species against one incoming source:
     * 0 when the weapon class has never been learned.
     */
    public static double resistance(MinecraftServer server, EntityType<?> type, DamageSource source) {
        String weaponClass = WeaponClassifier.classify(source, DesignData.adaptation());
        if (weaponClass == null) return 0.0; // ignored damage types teach nothing
        // The current cap is passed on every read, so lowering the cap or turning the setting off
        // takes effect on units already stored.
        return AdaptationData.get(server).resistance(speciesId(type), weaponClass, cap(server));
    }

    /** Records one killing blow against an adaptive species, if the source is attributable. */
    public static void recordKill(MinecraftServer server, EntityType<?> type, DamageSource source) {
        AdaptationTable table = DesignData.adaptation();
        String weaponClass = WeaponClassifier.classify(source, table);
        if (weaponClass == null) return; // ignored damage types teach nothing
        // While the setting is off nothing is learned and stored units are left as they are.
        if (server != null && !WorldDifficultyData.on(server, DifficultySetting.ADAPTATION)) return;
        AdaptationData.get(server).record(speciesId(type), weaponClass,
                table.perKill(), cap(server), table.forgetBelow());
    }

    /** The persistence key of a species: its registry id. */
    public static String speciesId(EntityType<?> type) {
        return BuiltInRegistries.f_256780_.m_7981_(type).toString();
    }

    @SubscribeEvent
    public static void onDamagePre(LivingDamageEvent event) {
        LivingEntity entity = event.getEntity();
        // Only server levels keep adaptation data, and only adaptive species are touched;
        // client-side events pass through unchanged.
        if (!(entity.m_9236_() instanceof ServerLevel level) || !isAdaptive(entity.m_6095_())) return;
        double resistance = resistance(level.m_7654_(), entity.m_6095_(), event.getSource());
        if (resistance > 0.0) {
            // The resistance is clamped to 1 so the amount can reach zero but never go negative.
            // Resistance 0.25 turns 8 damage into 6.
            event.setAmount((float) (event.getAmount() * (1.0 - Math.min(1.0, resistance))));
        }
    }

    /**
     * Runs last so that any listener cancelling the death has already done so before the kill is
     * recorded.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeath(LivingDeathEvent event) {
        if (event.isCanceled()) return; // a canceled death is not a kill
        LivingEntity entity = event.getEntity();
        if (!(entity.m_9236_() instanceof ServerLevel level) || !isAdaptive(entity.m_6095_())) return;
        recordKill(level.m_7654_(), entity.m_6095_(), event.getSource());
    }

    private Adaptation() {}
}
