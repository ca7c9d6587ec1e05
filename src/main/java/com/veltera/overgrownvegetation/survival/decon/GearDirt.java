package com.veltera.overgrownvegetation.survival.decon;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.DirtSpec;
import com.veltera.overgrownvegetation.gear.FilterMask;
import com.veltera.overgrownvegetation.port.component.OvItemData;
import com.veltera.overgrownvegetation.port.entity.OvModifiers;
import com.veltera.overgrownvegetation.registry.ModDecon;
import com.veltera.overgrownvegetation.survival.room.RoomAir;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Gear dirt and the seep. The cap, the commit steps and every per-stage value are {@link DirtSpec} fields.
 * <p>
 * Dirt collected in spore air accumulates in a server-only carry tracker and is committed to the items in
 * whole units. The stored dirt drives the armour and toughness loss, the break-speed loss, the extra wear and
 * the room seep; creative and spectator players are excluded.
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class GearDirt {

    private GearDirt() {}

    /** The four armour slots first, then the hands — the order the carry accumulator walks. */
    public static final EquipmentSlot[] SLOTS = {
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET,
            EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND};

    /** The modifier ids for the dirt-driven armour and toughness loss. */
    public static final ResourceLocation ARMOR_ID = OvergrownVegetation.id("gear_dirt_armor");
    public static final ResourceLocation TOUGHNESS_ID = OvergrownVegetation.id("gear_dirt_toughness");

    /** Server-only per-player carry accumulation, weak-keyed so gone players take their fractions with them. */
    private static final Map<Player, double[]> CARRY = new WeakHashMap<>();

    public static DirtSpec spec() {
        return DesignData.sporeField().dirt();
    }

    // ---------------------------------------------------------------------------------------- the item data

    /** The stored dirt on this stack (0 for clean/plain stacks — the component defaults to 0). */
    public static int dirt(ItemStack stack) {
        // An empty stack always reads as 0, whatever its data holds.
        return stack.m_41619_() ? 0
                : OvItemData.getOrDefault(stack, ModDecon.GEAR_DIRT.get(), 0);
    }

    /** The dirt stage of this stack. */
    public static int stage(ItemStack stack) {
        return spec().stageOf(dirt(stack));
    }

    /** Store the dirt (clamped to the cap; 0 removes the component). */
    public static void setDirt(ItemStack stack, int value) {
        // For example, with full 100, a value of 130 stores 100, and -5 or 0 removes the
        // component.
        int clamped = Math.max(0, Math.min(spec().full(), value));
        if (clamped <= 0) {
            OvItemData.remove(stack, ModDecon.GEAR_DIRT.get());
        } else {
            OvItemData.set(stack, ModDecon.GEAR_DIRT.get(), clamped);
        }
    }

    /** Lower the stored dirt by {@code points} (floored at 0). */
    public static void wash(ItemStack stack, int points) {
        // Stacks with no dirt are never written to, so clean stacks don't gain a component.
        if (points <= 0 || dirt(stack) <= 0) return;
        setDirt(stack, dirt(stack) - points);
    }

    /** The hand-wash decrement. */
    public static int handStep() {
        return spec().handWashAmount();
    }

    /** The machine wash decrement. */
    public static int machineStep() {
        return spec().machineWashAmount();
    }

    /** Whether a stack collects dirt at all: unstackable armour or damageable items only. */
    public static boolean canGetDirty(ItemStack stack) {
        // Only single-item stacks qualify, so stackable items never hold dirt.
        return !stack.m_41619_() && stack.m_41741_() == 1
                && (stack.m_41720_() instanceof ArmorItem || stack.m_41763_());
    }

    /** Hand slot vs armour slot — the two commit granularities. */
    static boolean isHand(EquipmentSlot slot) {
        return slot.m_20743_() == EquipmentSlot.Type.HAND;
    }

    // ---------------------------------------------------------------------------------------- the room tick

    /**
     * One update for a player covering {@code ticks} game ticks at spore level {@code sporePercent} (percent).
     * Creative and spectator players collect nothing and leak nothing. Accumulates the dirt, re-derives the
     * modifiers and pushes the carried points into the room air.
     */
    public static void step(ServerLevel sl, Player player, int ticks, double sporePercent) {
        // The modifiers are still re-derived, so losses applied before switching to creative or
        // spectator are cleared.
        if (player.m_5833_() || player.m_7500_()) {
            applyModifiers(player);
            return;
        }
        DirtSpec spec = spec();
        // 20 game ticks make one second, so 40 ticks give 2 seconds.
        double dtSeconds = ticks / 20.0;
        if (sporePercent >= spec.minPercent() && spec.perSecondAt100() > 0.0) {
            // For example, sporePercent 50, perSecondAt100 0.2 and 2 seconds give 0.5 × 0.2 × 2 = 0.2
            // points per slot.
            accumulate(player, (sporePercent / 100.0) * spec.perSecondAt100() * dtSeconds);
        }
        applyModifiers(player);
        double carried = carriedPoints(player);
        if (carried > 0.0) RoomAir.contaminateFrom(sl, player, carried, dtSeconds);
    }

    /** Add {@code points} of collected dirt to the per-slot fractions and commit whole units. */
    static void accumulate(Player player, double points) {
        DirtSpec spec = spec();
        // Array index i matches SLOTS[i]. Every eligible slot receives the full points, not a
        // share.
        double[] pending = CARRY.computeIfAbsent(player, p -> new double[SLOTS.length]);
        for (int i = 0; i < SLOTS.length; i++) {
            ItemStack stack = player.m_6844_(SLOTS[i]);
            if (!canGetDirty(stack) || dirt(stack) >= spec.full()) {
                pending[i] = 0.0; // full or can't-get-dirty gear collects nothing (no banking)
                continue;
            }
            pending[i] += points;
            int commit = isHand(SLOTS[i]) ? spec.commitStepHand() : spec.commitStepArmor();
            // Once the threshold is reached, all whole units are committed. For example, commit 3
            // and pending 3.4 write 3 and keep 0.4.
            if (pending[i] >= commit) {
                int whole = (int) Math.floor(pending[i]);
                pending[i] -= whole;
                // setDirt clamps to the cap, so units past full are lost.
                setDirt(stack, dirt(stack) + whole);
            }
        }
    }

    /** The room seep from the player's dirty armour, summed per slot by stage. */
    public static double seepPerSecond(Player player) {
        if (player.m_5833_() || player.m_7500_()) return 0.0;
        // Rates are indexed by stage - 1, so the array needs an entry for every stage stageOf can
        // return.
        double[] rates = spec().seepPerStage();
        double sum = 0.0;
        // Indices 0..3 rely on SLOTS listing the armour slots first.
        for (int i = 0; i < 4; i++) { // the four armour slots only
            int stage = stage(player.m_6844_(SLOTS[i]));
            if (stage > 0) sum += rates[stage - 1];
        }
        return sum;
    }

    /** The carried term: dirty stacks carry their stage as points, items with a decon recipe 1 point. */
    public static double carriedPoints(Player player) {
        double sum = 0.0;
        Inventory inventory = player.m_150109_();
        for (int i = 0; i < inventory.m_6643_(); i++) {
            ItemStack stack = inventory.m_8020_(i);
            if (stack.m_41619_()) continue;
            int stage = stage(stack);
            // A dirty stack that also has a decon recipe counts only its stage, not both.
            if (stage > 0) sum += stage;
            else if (Decon.recipe(player.m_9236_(), stack).isPresent()) sum += 1.0;
        }
        return sum;
    }

    // ---------------------------------------------------------------------------------------- the modifiers

    /**
     * Re-derive the armour + toughness loss from the stored dirt on the worn armour as ADDITION modifiers on
     * the player; they are removed when nothing carries dirt, and always for creative and spectator players.
     */
    public static void applyModifiers(Player player) {
        double[] losses = spec().armorLossPerStage();
        double armor = 0.0;
        double toughness = 0.0;
        if (!(player.m_5833_() || player.m_7500_())) {
            for (int i = 0; i < 4; i++) {
                EquipmentSlot slot = SLOTS[i];
                ItemStack stack = player.m_6844_(slot);
                int stage = stage(stack);
                if (stage == 0) continue;
                // Losses are indexed by stage - 1. For example, a factor of 0.25 on a piece
                // declaring 8 armour removes 2.
                double lossFactor = losses[stage - 1];
                // the piece's own ADDITION contribution on that slot times the stage loss
                armor += lossFactor * itemValue(stack, slot, Attributes.f_22284_);
                toughness += lossFactor * itemValue(stack, slot, Attributes.f_22285_);
            }
        }
        // This always runs, so zero totals remove modifiers left over from earlier dirt.
        setModifier(player, Attributes.f_22284_, ARMOR_ID, -armor);
        setModifier(player, Attributes.f_22285_, TOUGHNESS_ID, -toughness);
    }

    /** The summed ADDITION amount the stack declares for the attribute on the slot. */
    static double itemValue(ItemStack stack, EquipmentSlot slot, Attribute attribute) {
        // A one-element array holds the sum because the lambda cannot assign a local.
        final double[] sum = {0.0};
        stack.m_41638_(slot).forEach((attr, modifier) -> {
            if (attr.equals(attribute) && modifier.m_22217_() == AttributeModifier.Operation.ADDITION) {
                sum[0] += modifier.m_22218_();
            }
        });
        return sum[0];
    }

    /** Keep one ADDITION modifier on the instance in sync — removed when the amount is zero. */
    private static void setModifier(Player player, Attribute attribute,
                                    ResourceLocation id, double amount) {
        AttributeInstance instance = player.m_21051_(attribute);
        if (instance == null) return;
        AttributeModifier existing = OvModifiers.get(instance, id);
        // The tolerance treats floating-point noise as zero, so a clean player carries no
        // modifier.
        if (Math.abs(amount) < 1e-6) {
            if (existing != null) OvModifiers.remove(instance, id);
            return;
        }
        // An unchanged amount skips the remove-and-add, so the instance isn't touched every
        // update.
        if (existing != null && Math.abs(existing.m_22218_() - amount) < 1e-6) return;
        if (existing != null) OvModifiers.remove(instance, id);
        instance.m_22118_(OvModifiers.create(id, amount, AttributeModifier.Operation.ADDITION));
    }

    // ---------------------------------------------------------------------------------------- the effects

    /** The break-speed multiplier from the held item's stage, 1.0 when clean, never below 0. */
    public static double breakSpeedFactor(Player player) {
        if (player.m_7500_() || player.m_5833_()) return 1.0;
        int stage = stage(player.m_21205_());
        if (stage == 0) return 1.0;
        // A stage loss of 0.3 gives a factor of 0.7. Losses of 1 or more clamp to 0 instead of
        // going negative.
        return Math.max(0.0, 1.0 - spec().breakSpeedLossPerStage()[stage - 1]);
    }

    /**
     * Wear uses this shared static random, not the level's random.
     */
    private static final RandomSource WEAR_RANDOM =
            RandomSource.m_216327_();

    /**
     * The durability damage for one use of a dirty stack: the base damage plus the stage's extra fraction,
     * with the fractional part rounded probabilistically. Stage 0 and non-positive damage pass through.
     */
    public static int wearAmount(ItemStack stack, int damageOnBreak) {
        if (damageOnBreak <= 0) return damageOnBreak;
        int stage = stage(stack);
        if (stage == 0) return damageOnBreak;
        // For example, base damage 1 with extra 0.5 gives 1, or 2 on about half the uses.
        double expected = damageOnBreak * spec().wearExtraPerStage()[stage - 1];
        int extra = (int) Math.floor(expected);
        if (WEAR_RANDOM.m_188500_() < expected - extra) extra++;
        return damageOnBreak + extra;
    }

    /** The held item's stage scales the break speed down. */
    @SubscribeEvent
    public static void onBreakSpeed(PlayerEvent.BreakSpeed event) {
        double factor = breakSpeedFactor(event.getEntity());
        // The speed is only written when the dirt lowers it, so clean gear leaves other handlers'
        // values alone.
        if (factor < 1.0) {
            event.setNewSpeed((float) (event.getNewSpeed() * factor));
        }
    }

    /** Whether the stack is a filter mask. */
    static boolean isMask(ItemStack stack) {
        return FilterMask.isMask(stack);
    }
}
