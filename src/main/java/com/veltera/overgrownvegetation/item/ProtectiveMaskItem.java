package com.veltera.overgrownvegetation.item;

import com.veltera.overgrownvegetation.client.ProtectiveMaskArmorRenderer;
import com.veltera.overgrownvegetation.client.ProtectiveMaskItemRenderer;
import com.veltera.overgrownvegetation.gear.FilterMask;
import com.veltera.overgrownvegetation.registry.ModArmorMaterials;
import com.veltera.overgrownvegetation.survival.vent.AirFilters;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.SlotAccess;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickAction;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Protective mask — a worn helmet built on the shared {@link FilterMask}
 * contract. Its filter charge is kept by {@link AirFilters} and shown in the
 * item bar; a fresh filter can be swapped in from the inventory.
 */
public class ProtectiveMaskItem extends ArmorItem implements GeoItem, FilterMask {

    public ProtectiveMaskItem(Item.Properties props) {
        super(ModArmorMaterials.PROTECTIVE_MASK.get(), ArmorItem.Type.HELMET, props);
    }

    @Override
    public double filterWear() {
        // Constant for every stack of this mask.
        return 1.0;
    }

    // ── Filter API ──────────────────────────────────────────────────────────

    public static boolean isWearing(LivingEntity entity) { return FilterMask.isWearing(entity); }

    /** Wearing a mask with filter left. */
    public static boolean isProtecting(LivingEntity entity) {
        // Only the head slot counts. A worn mask with no charge left is wearing but not
        // protecting, since remaining must be strictly above zero.
        ItemStack head = entity.m_6844_(EquipmentSlot.HEAD);
        return FilterMask.isMask(head) && remaining(head) > 0;
    }

    /** Filter charge spent. */
    public static int used(ItemStack stack) { return AirFilters.used(stack); }

    /** Filter charge left. */
    public static double remaining(ItemStack stack) { return AirFilters.remaining(stack); }

    /** Spends {@code cost} filter charge. */
    public static void absorb(ItemStack stack, int cost) { AirFilters.absorb(stack, cost); }

    /** The item bar shows the filter charge. */
    @Override
    public boolean m_142522_(ItemStack stack) { return AirFilters.barVisible(stack); }

    @Override
    public int m_142158_(ItemStack stack) { return AirFilters.barWidth(stack); }

    @Override
    public int m_142159_(ItemStack stack) { return AirFilters.barColor(stack); }

    /** Right-clicking the mask's slot ({@link ClickAction#SECONDARY}) while
     *  carrying a filter that isn't clogged swaps that filter in. */
    @Override
    public boolean m_142305_(ItemStack stack, ItemStack carried, Slot slot, ClickAction action,
                             Player player, SlotAccess access) {
        // Any other click, or a carried stack that isn't a usable filter, returns false so normal
        // slot handling runs unchanged.
        if (action != ClickAction.SECONDARY
                || !AirFilters.isFilter(carried) || AirFilters.clogged(carried))
            return false;
        // The slot's own check on the player must also pass; otherwise nothing is swapped and no
        // sound plays.
        if (!slot.m_150651_(player)) return false;
        swapFilter(stack, carried, player, access);
        player.m_5496_(SoundEvents.f_11678_, 0.8F, 1.2F);
        return true;
    }

    /** Moves {@code carried}'s filter state onto the mask. The old filter
     *  replaces the carried stack if it was the last one; otherwise one is
     *  taken from the stack and the old filter goes to the inventory, or is
     *  dropped if there's no room. */
    public static void swapFilter(ItemStack mask, ItemStack carried, Player player,
                                  SlotAccess slot) {
        // The old filter item must be built from the mask before copyState overwrites the mask's
        // state, or its remaining charge would be lost.
        ItemStack old = AirFilters.asFilterItem(mask);
        AirFilters.copyState(carried, mask);
        // Runs after the copy, so the mask already holds the carried filter's state whichever
        // branch is taken.
        if (carried.m_41613_() <= 1) {
            slot.m_142104_(old);
        } else {
            carried.m_41774_(1);
            // When the inventory can't take the old filter it is dropped, so it is never
            // destroyed.
            if (!player.m_150109_().m_36054_(old)) player.m_36176_(old, false);
        }
    }

    // ── Tooltip ─────────────────────────────────────────────────────────────

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        // A clogged mask shows only the spent line, not a percentage; the swap hint is always
        // added.
        if (AirFilters.clogged(stack)) {
            tooltip.add(Component.m_237115_("item.overgrown_vegetation.protective_mask.spent")
                    .m_130940_(ChatFormatting.RED));
        } else {
            tooltip.add(Component.m_237110_("item.overgrown_vegetation.protective_mask.filter",
                    AirFilters.percentLeft(stack)).m_130940_(ChatFormatting.GRAY));
        }
        tooltip.add(Component.m_237115_("item.overgrown_vegetation.protective_mask.swap_hint")
                .m_130940_(ChatFormatting.DARK_GRAY));
    }

    // ── GeckoLib + client renderer hookup ───────────────────────────────────

    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(new IClientItemExtensions() {
            private ProtectiveMaskArmorRenderer renderer;
            private BlockEntityWithoutLevelRenderer itemRenderer;

            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                // Each renderer is created on first use and then reused for the life of this
                // extensions object.
                if (itemRenderer == null)
                    itemRenderer = new ProtectiveMaskItemRenderer();
                return itemRenderer;
            }

            @Override
            public HumanoidModel<?> getHumanoidArmorModel(LivingEntity livingEntity, ItemStack itemStack,
                                                          EquipmentSlot equipmentSlot, HumanoidModel<?> original) {
                if (renderer == null)
                    renderer = new ProtectiveMaskArmorRenderer();
                // The reused renderer is prepared again on every call, so it reflects the current
                // entity, stack and slot rather than the previous one.
                renderer.prepForRender(livingEntity, itemStack, equipmentSlot, original);
                return renderer;
            }
        });
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // No animations.
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        // Always the same cache, created once per item instance.
        return geoCache;
    }
}
