package com.veltera.overgrownvegetation.entity;

import com.veltera.overgrownvegetation.config.OvergrownVegetationConfig;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.EffectTable;
import com.veltera.overgrownvegetation.item.PlantArmor;
import com.veltera.overgrownvegetation.phase.MobGroup;
import com.veltera.overgrownvegetation.registry.ModMobEffects;
import com.veltera.overgrownvegetation.spore.GearContamination;
import com.veltera.overgrownvegetation.spore.SporeDeviceData;

import it.unimi.dsi.fastutil.longs.Long2LongMap;
import it.unimi.dsi.fastutil.longs.Long2LongMaps;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.event.server.ServerStoppedEvent;

/**
 * The Sporophyll's spore aura: within the configured range it buffs allies (regeneration / strength /
 * resistance, each optional) and applies {@link
 * com.veltera.overgrownvegetation.registry.ModMobEffects#CLINGING_SPORES} to victims.
 *
 * <p>Actively casting Sporophylls are also remembered per dimension, so callers can ask whether a
 * position lies inside a recent aura ({@link #isInside(ServerLevel, BlockPos)}) and how much it boosts
 * a chunk's concentration ({@link #concentrationBoostAt(ServerLevel, ChunkPos)}).
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SporophyllAura {
    /** How long an active-cast mark stays "hot" without a fresh {@link #mark}. */
    private static final int EXPIRE_TICKS = 60;
    /** How often (in game ticks) the mark map of a dimension is swept of stale entries when marking. */
    private static final long SWEEP_INTERVAL = 20L;

    /** Per-dimension {@code (posLong → lastActiveGameTime)} marks. Server-thread only. Keyed by
     *  dimension so Sporophylls in different dimensions don't affect each other. */
    private static final Map<ResourceKey<Level>, Long2LongMap> ACTIVE = new HashMap<>();
    /** Last {@code getGameTime} the given dimension was swept. */
    private static final Map<ResourceKey<Level>, Long> LAST_SWEEP = new HashMap<>();

    /**
     * Holds only static state and helpers, so it is never instantiated.
     */
    private SporophyllAura() {}

    /** Records that a Sporophyll at {@code pos} in {@code level} is actively casting now. */
    public static void mark(ServerLevel level, BlockPos pos) {
        long now = level.getGameTime();
        Long2LongMap m = ACTIVE.computeIfAbsent(level.dimension(), d -> new Long2LongOpenHashMap());
        // Sweeping happens here rather than in the queries, so the queries stay read-only.
        sweep(level.dimension(), m, now); // at most once per SWEEP_INTERVAL per dimension
        m.put(pos.asLong(), now);
    }

    /** {@code true} iff a non-stale active-cast Sporophyll within aura range covers {@code pos} in
     *  {@code level}'s dimension. Pure query — no sweep (sweeping belongs to {@link #mark}). Always
     *  {@code false} when clinging escalation is disabled. */
    public static boolean isInside(ServerLevel level, BlockPos pos) {
        // With clinging escalation switched off the aura is inert, so nothing counts as inside it.
        if (!DesignData.effects().clingingEscalatesInfection()) return false;
        double r = OvergrownVegetationConfig.COMMON.sporophyllAuraRange.get();
        // The helper takes its coordinates in x, z, y order, so the Z argument comes second here.
        // The block is measured from its centre.
        return nearest(level, pos.getX() + 0.5, pos.getZ() + 0.5, pos.getY() + 0.5, r) >= 0;
    }

    /** Concentration boost at chunk {@code cp} from all non-stale active Sporophylls in this dimension:
     *  {@code boostPct * (1 - horizontalDist/range)} summed across casters within range. {@code 0} if
     *  none reaches this chunk or the boost is disabled {@code (<= 0)}. Only horizontal distance is
     *  used, and the chunk is treated as a point at its centre {@code (x<<4)+8}. */
    public static double concentrationBoostAt(ServerLevel level, ChunkPos cp) {
        Long2LongMap m = ACTIVE.get(level.dimension());
        // No map means nothing has ever been marked in this dimension.
        if (m == null || m.isEmpty()) return 0D;
        OvergrownVegetationConfig.Common c = OvergrownVegetationConfig.COMMON;
        double boostPct = c.sporophyllConcentrationBoostPercent.get();
        // A non-positive percentage turns the boost off entirely.
        if (boostPct <= 0D) return 0D;
        double range = c.sporophyllAuraRange.get();
        // The chunk centre in block coordinates: chunk x 3 gives 48 + 8 = 56.
        double cx = (cp.x << 4) + 8D;
        double cz = (cp.z << 4) + 8D;
        long now = level.getGameTime();
        double sum = 0D;
        for (Long2LongMap.Entry e : Long2LongMaps.fastIterable(m)) {
            // Stale marks can stay in the map between sweeps, so every query filters by age. A
            // mark set at tick 100 still counts at 160 and is ignored from 161.
            if (now - e.getLongValue() > EXPIRE_TICKS) continue;
            long posLong = e.getLongKey();
            double dx = BlockPos.getX(posLong) + 0.5 - cx;
            double dz = BlockPos.getZ(posLong) + 0.5 - cz;
            double d = Math.sqrt(dx * dx + dz * dz);
            // The boost falls off linearly and sums across casters. With boostPct 20, range 16 and
            // d 8, one caster adds 10. Casters at or beyond range add nothing.
            if (d < range) sum += boostPct * (1D - d / range);
        }
        return sum;
    }

    /** Removes marks older than {@link #EXPIRE_TICKS}, at most once per {@link #SWEEP_INTERVAL} ticks
     *  per dimension; a no-op on intermediate ticks. */
    private static void sweep(ResourceKey<Level> dim, Long2LongMap m, long now) {
        Long lastSweep = LAST_SWEEP.get(dim);
        // A negative gap means game time went backwards, for example in a different world. That
        // case is swept instead of being skipped until the clock catches up.
        if (lastSweep != null && now - lastSweep >= 0 && now - lastSweep < SWEEP_INTERVAL) return;
        LAST_SWEEP.put(dim, now);
        m.values().removeIf(t -> now - t > EXPIRE_TICKS);
    }

    /** Drop the whole mark cache when the server stops, so a later world can't be sampled against the
     *  previous world's stale marks. */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Both maps are cleared together, so the sweep timing of a previous world cannot suppress
        // the first sweep in a new one.
        ACTIVE.clear();
        LAST_SWEEP.clear();
    }

    /** Removes the mark of a Sporophyll at {@code pos}, if any. */
    public static void forget(ServerLevel level, BlockPos pos) {
        Long2LongMap m = ACTIVE.get(level.dimension());
        if (m != null) {
            // Removing the mark stops queries from counting this position at once, instead of
            // after up to EXPIRE_TICKS.
            m.remove(pos.asLong());
        }
    }

    /** Squared distance from {@code (x, y, z)} to the nearest non-stale active-cast Sporophyll in
     *  {@code level}'s dimension that lies within {@code range}, or {@code -1} if there is none. */
    private static double nearest(ServerLevel level, double x, double z, double y, double range) {
        Long2LongMap m = ACTIVE.get(level.dimension());
        if (m == null || m.isEmpty()) return -1D;
        long now = level.getGameTime();
        double best = -1D;
        // Squared values are compared so no square root is needed. The result is therefore a
        // squared distance.
        double range2 = range * range;
        for (Long2LongMap.Entry e : Long2LongMaps.fastIterable(m)) {
            // Stale marks can stay in the map between sweeps, so every query filters by age, as in
            // concentrationBoostAt.
            if (now - e.getLongValue() > EXPIRE_TICKS) continue;
            long posLong = e.getLongKey();
            double dx = BlockPos.getX(posLong) + 0.5 - x;
            double dy = BlockPos.getY(posLong) + 0.5 - y;
            double dz = BlockPos.getZ(posLong) + 0.5 - z;
            double d2 = dx * dx + dy * dy + dz * dz;
            // Range is inclusive here, unlike the strict check in concentrationBoostAt.
            if (d2 <= range2 && (best < 0D || d2 < best)) best = d2;
        }
        return best;
    }

    /** One aura pass around {@code source}: buffs allies and debuffs victims within the aura range.
     *  When {@code contaminate} is set, victims' gear is contaminated as well. If the config lets the
     *  Spore Purifier clear the aura, entities standing inside a purifier instead lose the aura's
     *  buffs or debuffs. */
    public static void apply(ServerLevel level, SporophyllEntity source, boolean contaminate) {
        OvergrownVegetationConfig.Common c = OvergrownVegetationConfig.COMMON;
        double range = c.sporophyllAuraRange.get();
        double r2 = range * range;
        AABB box = source.getBoundingBox().inflate(range);
        List<LivingEntity> targets = level.getEntitiesOfClass(LivingEntity.class, box);
        EffectTable eff = DesignData.effects();
        int buffTicks = eff.sporophyllBuffTicks();
        int debuffTicks = eff.clingingDebuffTicks();
        int debuffAmp = eff.clingingDebuffAmplifier();
        boolean purifierClears = c.sporophyllPurifierClearsAura.get();
        // Lazily computed once per pass: 0 = not checked yet, 1 = a purifier may reach the area, -1 = none.
        int purifierNearby = 0;
        for (LivingEntity t : targets) {
            if (t == source || !t.isAlive()) continue;
            // The inflated box is a cube, so this trims the corners to a sphere around the source.
            if (t.distanceToSqr(source) > r2) continue;
            boolean ally = isAlly(t);
            // Allies go straight through. Others are kept only if they pass the victim test.
            if (!ally && !isVictim(t, ally)) continue;
            // The purifier lookup runs at most once per pass, and only when some target would
            // actually be affected. The queried area is the aura's horizontal square padded by one
            // block.
            if (purifierClears && purifierNearby == 0) {
                purifierNearby = SporeDeviceData.purifierMayReach(level,
                        Mth.floor(source.getX() - range) - 1, Mth.floor(source.getZ() - range) - 1,
                        Mth.floor(source.getX() + range) + 1, Mth.floor(source.getZ() + range) + 1) ? 1 : -1;
            }
            // Inside a purifier the aura's effects are removed rather than applied. Gear
            // contamination is skipped too.
            if (purifierClears && purifierNearby > 0 && SporeDeviceData.insidePurifier(level, t.blockPosition())) {
                if (ally) purgeBuffs(t);
                else      purgeDebuffs(t);
                continue;
            }
            if (ally) buff(t, buffTicks, eff);
            else {
                debuff(t, debuffTicks, debuffAmp);
                if (contaminate) {
                    contaminateGear(t, c.sporophyllGearContaminationPercent.get());
                }
            }
        }
    }

    // --- Ally / victim predicates ---

    /** Sporophyll's ally test: entities whose {@link MobGroup} number is at least that of
     *  {@link MobGroup#GROUP_4}. */
    private static boolean isAlly(LivingEntity e) {
        MobGroup g = MobGroup.of(e);
        // Entities with no group are never allies.
        return g != null && g.number() >= MobGroup.GROUP_4.number();
    }

    /** Victim test: players that are not in creative or spectator mode and are not Plant Armor hosts;
     *  any other entity only if it is not an ally. */
    private static boolean isVictim(LivingEntity e, boolean isAlly) {
        if (e instanceof Player p) {
            // Creative and spectator players are never victims.
            if (p.isCreative() || p.isSpectator()) return false;
            // Plant Armor hosts are spared as well.
            if (PlantArmor.isHost(p)) return false;
            return true;                                   // survival player
        }
        return !isAlly;                                   // mob not allied with the Sporophyll
    }

    /** Does {@code e} carry either aura effect (spore buff or clinging debuff)? */
    public static boolean hasAuraEffect(LivingEntity e) {
        return e.hasEffect(ModMobEffects.SPOROPHYLL_SPORES) || e.hasEffect(ModMobEffects.CLINGING_SPORES);
    }

    // --- Purging ---

    /** Strip the ally-side buff stack — the configured regen / strength / resist effects and the
     *  {@link ModMobEffects#SPOROPHYLL_SPORES} marker. */
    public static void purgeBuffs(LivingEntity e) {
        EffectTable eff = DesignData.effects();
        // Only effects the current config grants are removed. An effect with a negative amplifier
        // is left alone, since the aura never gave it.
        if (eff.sporophyllRegenerationAmplifier() >= 0)  e.removeEffect(MobEffects.REGENERATION);
        if (eff.sporophyllStrengthAmplifier()    >= 0)  e.removeEffect(MobEffects.DAMAGE_BOOST);
        if (eff.sporophyllResistanceAmplifier()  >= 0)  e.removeEffect(MobEffects.DAMAGE_RESISTANCE);
        e.removeEffect(ModMobEffects.SPOROPHYLL_SPORES);
    }

    /** Strip the debuff stack — single {@link ModMobEffects#CLINGING_SPORES}. */
    public static void purgeDebuffs(LivingEntity e) { e.removeEffect(ModMobEffects.CLINGING_SPORES); }

    // --- Effect application helpers ---

    /** Stamp the buff set onto an ally. */
    private static void buff(LivingEntity e, int ticks, EffectTable eff) {
        addIfGiven(e, MobEffects.REGENERATION,   ticks, eff.sporophyllRegenerationAmplifier());
        addIfGiven(e, MobEffects.DAMAGE_BOOST,   ticks, eff.sporophyllStrengthAmplifier());
        addIfGiven(e, MobEffects.DAMAGE_RESISTANCE, ticks, eff.sporophyllResistanceAmplifier());
        addOrRefresh(e, ModMobEffects.SPOROPHYLL_SPORES, ticks, 0);
    }

    /** Gate wrapper — skip the add entirely if the amplifier is negative (amplifier {@code -1}
     *  means "not wanted"). */
    private static void addIfGiven(LivingEntity e, Holder<MobEffect> effect, int ticks, int amplifier) {
        if (amplifier < 0) return;
        addOrRefresh(e, effect, ticks, amplifier);
    }

    /** Apply the victim debuff (the clinging-spore effect) at the configured amplifier. */
    private static void debuff(LivingEntity e, int ticks, int amplifier) {
        addOrRefresh(e, ModMobEffects.CLINGING_SPORES, ticks, amplifier);
    }

    /** Re-apply an effect only if it is absent, weaker, or has at most half of {@code ticks} left, so a
     *  new {@code MobEffectInstance} is only created when needed. */
    private static void addOrRefresh(LivingEntity e, Holder<MobEffect> effect, int ticks, int amp) {
        MobEffectInstance cur = e.getEffect(effect);
        // The clamped value is used only for the strength comparison.
        int amplifier = Mth.clamp(amp, 0, 255);
        // A refresh happens only when the effect is missing, weaker, or at half duration or less.
        // With ticks 100, 60 ticks left keeps the current effect and 50 ticks left re-applies it.
        // Odd values round down, so 101 gives a threshold of 50.
        if (cur != null && cur.getAmplifier() >= amplifier && cur.getDuration() > ticks / 2) return;
        // The flags make the effect ambient, visible, and shown with an icon.
        e.addEffect(new MobEffectInstance(effect, ticks, amp, true, true, true));
    }

    /** Add {@code percent} contamination to every contaminable item the victim has equipped. */
    private static void contaminateGear(LivingEntity e, double percent) {
        // A non-positive percentage turns contamination off.
        if (percent <= 0D) return;
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            // Every equipment slot is checked, and stacks that cannot be contaminated are skipped.
            ItemStack stack = e.getItemBySlot(slot);
            if (!GearContamination.isContaminable(stack)) continue;
            GearContamination.add(stack, percent);
        }
    }
}
