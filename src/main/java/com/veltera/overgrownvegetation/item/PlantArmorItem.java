/*
 * Defines the growing plant chestplate, whose stats and looks are read from the stage stored on
 * each stack. Attribute modifiers, durability and the tooltip all come from PlantArmor.stageOf.
 * damageItem caps wear so the item cannot reach its maximum damage. GeckoLib renders it:
 * createRenderer makes the armor and item renderers lazily, and registerControllers picks an idle
 * loop from the stage.
 */
package com.veltera.overgrownvegetation.item;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.client.PlantArmorClientTooltip;
import com.veltera.overgrownvegetation.client.PlantArmorItemRenderer;
import com.veltera.overgrownvegetation.client.PlantArmorRenderer;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.ItemAttributeModifiers;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.animatable.client.RenderProvider;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.renderer.GeoArmorRenderer;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * The growing plant chestplate. Its protection, health bonus and durability come
 * from the stage stored on the stack ({@link PlantArmor}); growth and upkeep are
 * handled in {@link PlantArmorEvents}.
 */
public class PlantArmorItem extends ArmorItem implements GeoItem {

    // One idle loop per stage.
    private static final RawAnimation[] IDLE = {
            RawAnimation.begin().thenLoop("idle"),
            RawAnimation.begin().thenLoop("idle2"),
            RawAnimation.begin().thenLoop("idle3"),
    };

    /**
     * GeckoLib cache of animation state for this item.
     */
    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Holds the supplier GeckoLib builds from this item's createRenderer.
     */
    private final Supplier<Object> renderProvider = GeoItem.makeRenderer(this);

    /**
     * Fixed to the chestplate slot; the material is passed in by the caller.
     */
    public PlantArmorItem(Holder<ArmorMaterial> material, Properties properties) {
        super(material, Type.CHESTPLATE, properties);
    }

    /** Armor and max health scale with the stored stage. */
    @Override
    public ItemAttributeModifiers getDefaultAttributeModifiers(ItemStack stack) {
        // Built per stack because each stack carries its own stage.
        PlantArmor.Stage stage = PlantArmor.stageOf(stack);
        // The health modifier is stage.maxHealth minus the 20-point base, so a stage with
        // maxHealth 30 adds 10 and the total becomes 30.
        return ItemAttributeModifiers.builder()
                .add(Attributes.ARMOR,
                        new AttributeModifier(OvergrownVegetation.id("plant_armor_defense"),
                                stage.defense, AttributeModifier.Operation.ADD_VALUE),
                        EquipmentSlotGroup.CHEST)
                .add(Attributes.MAX_HEALTH,
                        new AttributeModifier(OvergrownVegetation.id("plant_armor_health"),
                                stage.maxHealth - 20.0D, AttributeModifier.Operation.ADD_VALUE),
                        EquipmentSlotGroup.CHEST)
                .build();
    }

    /** Durability depends on the stage. */
    @Override
    public int getMaxDamage(ItemStack stack) {
        // The maximum damage changes with the stage, so the same damage value leaves more or less
        // durability left.
        PlantArmor.Stage stage = PlantArmor.stageOf(stack);
        return stage.durability;
    }

    /** Caps incoming damage so the armor is left with at least one point and never breaks. */
    @Override
    public <T extends LivingEntity> int damageItem(ItemStack stack, int amount, @Nullable T owner,
                                                   Consumer<Item> onBroken) {
        // Allows at most max minus one damage. For example, max 100, damage 97 and amount 5 gives
        // min(5, 2) = 2, so the stack ends at 99. Math.max returns 0 when damage is already at or
        // past max minus one; onBroken is never called.
        return Math.max(0, Math.min(amount, getMaxDamage(stack) - 1 - stack.getDamageValue()));
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        // No enchantment glint, whatever the stack holds.
        return false;
    }

    @Override
    public boolean isEnchantable(ItemStack stack) {
        // Enchanting tables will not take it.
        return false;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext ctx, List<Component> tooltip,
                                TooltipFlag flag) {
        PlantArmor.Stage stage = PlantArmor.stageOf(stack);
        tooltip.add(Component.translatable("tooltip.overgrown_vegetation.plant_armor.stage", stage.number)
                .withStyle(ChatFormatting.GREEN));
        tooltip.add(Component.translatable("tooltip.overgrown_vegetation.plant_armor.bound")
                .withStyle(ChatFormatting.DARK_GRAY));
        // Next-stage hint, client side only.
        if (ctx.level() != null && ctx.level().isClientSide()) {
            // Only on a client level, since PlantArmorClientTooltip is a client class; a null
            // level is skipped.
            PlantArmorClientTooltip.appendNextStage(stack, stage, tooltip);
        }
        // The stage lines come before any lines the parent class adds.
        super.appendHoverText(stack, ctx, tooltip, flag);
    }

    @Override
    public void createRenderer(Consumer<Object> consumer) {
        // Renderers are created on first use, so client rendering classes are only built when
        // something is drawn.
        consumer.accept(new RenderProvider() {
            private HumanoidModel<?> renderer;
            private BlockEntityWithoutLevelRenderer itemRenderer;

            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                // One PlantArmorItemRenderer is reused for every item draw.
                if (this.itemRenderer == null) {
                    this.itemRenderer = new PlantArmorItemRenderer();
                }
                return this.itemRenderer;
            }

            @Override
            public HumanoidModel<?> getHumanoidArmorModel(
                    @Nullable LivingEntity livingEntity, ItemStack itemStack, @Nullable EquipmentSlot slot,
                    @Nullable HumanoidModel<?> original) {
                // The armor renderer is built once, then prepared with the current entity, stack,
                // slot and model before every return.
                if (this.renderer == null) {
                    this.renderer = new PlantArmorRenderer();
                }
                ((GeoArmorRenderer<?>) this.renderer).prepForRender(livingEntity, itemStack, slot, original);
                return this.renderer;
            }
        });
    }

    @Override
    public Supplier<Object> getRenderProvider() {
        return renderProvider;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar registrar) {
        // One controller named idle with a transition of 0 ticks.
        registrar.add(new AnimationController(this, "idle", 0, state -> {
            ItemStack stack = (ItemStack) state.getData(DataTickets.ITEMSTACK);
            // With no stack in the animation data, it falls back to stage 1.
            int stage = stack == null ? 1 : PlantArmor.stageOf(stack).number;
            // IDLE is indexed from zero, so stage 1 plays idle, 2 plays idle2 and 3 plays idle3.
            return state.setAndContinue(IDLE[stage - 1]);
        }));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.geoCache;
    }
}
