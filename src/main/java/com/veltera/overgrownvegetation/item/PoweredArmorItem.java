/*
 * An armor item rendered through GeckoLib whose per-stack state lives in data components: a growth
 * tree, an mk number and an optional cartridge. The static accessors read these with fallbacks
 * (the NONE tree, mk 1, a null cartridge), so callers such as the damage handler can read any
 * stack. The tree's durability level raises the max damage. The tooltip shows each branch's level
 * with a percentage from the gear table coefficients. The render provider lazily builds one
 * PoweredArmorRenderer and prepares it again on every model request.
 */
package com.veltera.overgrownvegetation.item;

import com.veltera.overgrownvegetation.port.component.OvItemData;
import com.veltera.overgrownvegetation.client.PoweredArmorRenderer;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.GearTable;
import com.veltera.overgrownvegetation.registry.ModDataComponents;

import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.animatable.client.RenderProvider;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * 实装动力装甲件。每件自带一份成长树、一张药筒、一个制作等级。
 */
public class PoweredArmorItem extends ArmorItem implements GeoItem {
    /**
     * Per-item animation cache handed back to GeckoLib by getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Built once per item by GeoItem.makeRenderer and handed back by getRenderProvider.
     */
    private final Supplier<Object> renderProvider = GeoItem.makeRenderer(this);

    public PoweredArmorItem(Holder<ArmorMaterial> material, Type type, Properties properties) {
        super(material, type, properties);
    }

    public static PoweredArmorTree tree(ItemStack stack) {
        // A stack without the component reads as NONE, so all its levels are zero.
        return OvItemData.getOrDefault(stack, ModDataComponents.POWERED_ARMOR_TREE.get(), PoweredArmorTree.NONE);
    }

    public static void setTree(ItemStack stack, PoweredArmorTree tree) {
        // An all-zero tree removes the component rather than storing it, so an empty tree and no
        // component read the same through tree.
        if (tree.isEmpty()) {
            OvItemData.remove(stack, ModDataComponents.POWERED_ARMOR_TREE.get());
        } else {
            OvItemData.set(stack, ModDataComponents.POWERED_ARMOR_TREE.get(), tree);
        }
    }

    public static int mk(ItemStack stack) {
        // With no stored mk the name shows "Mk.1".
        return OvItemData.getOrDefault(stack, ModDataComponents.POWERED_ARMOR_MK.get(), 1);
    }

    /**
     * Null when no cartridge is stored; damageFactor and the tooltip both handle null.
     */
    public static @Nullable CartridgeContents cartridge(ItemStack stack) {
        return OvItemData.get(stack, ModDataComponents.POWERED_ARMOR_CARTRIDGE.get());
    }

    /** 耐久上限按耐久等级线性拔高. */
    @Override
    public int getMaxDamage(ItemStack stack) {
        int base = super.getMaxDamage(stack);
        int durability = tree(stack).durability();
        // Zero or negative durability levels leave the base maximum unchanged.
        if (durability <= 0) {
            return base;
        }
        double perLevel = DesignData.gear().poweredArmor().durabilityPerLevel();
        // For example, base 500 with durability 3 and perLevel 0.1 gives round(500 × 1.3) = 650.
        return (int) Math.round(base * (1.0 + durability * perLevel));
    }

    @Override
    public Component getName(ItemStack stack) {
        // The mk suffix is appended as a literal string and is not translated.
        return Component.translatable(getDescriptionId(stack)).append(" Mk." + mk(stack));
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        PoweredArmorTree tree = tree(stack);
        GearTable.PoweredArmor gear = DesignData.gear().poweredArmor();
        // Each percentage is this piece's level times its coefficient, without the CAP that
        // PoweredArmorEffects applies to the whole-body sum.
        tooltip.add(line("defense", tree.defense(), percent(tree.defense() * gear.defensePerLevel())));
        // Toughness is paired with piercingPerLevel, the same coefficient damageFactor uses for
        // toughness.
        tooltip.add(line("toughness", tree.toughness(), percent(tree.toughness() * gear.piercingPerLevel())));
        tooltip.add(line("durability", tree.durability(), percent(tree.durability() * gear.durabilityPerLevel())));

        CartridgeContents cartridge = cartridge(stack);
        if (cartridge != null) {
            tooltip.add(Component.translatable("tooltip.overgrown_vegetation.powered_armor.cartridge")
                    .withStyle(ChatFormatting.AQUA));
            CartridgeItem.appendContents(cartridge, tooltip);
        }
        // The closing hint line is added whether or not a cartridge is present.
        tooltip.add(Component.translatable("tooltip.overgrown_vegetation.powered_armor.where")
                .withStyle(ChatFormatting.DARK_GRAY));
        super.appendHoverText(stack, context, tooltip, flag);
    }

    private static Component line(String key, int levels, String percent) {
        // Branches with a level above zero show green, and zero levels show gray.
        return Component.translatable("tooltip.overgrown_vegetation.powered_armor." + key, levels, percent)
                .withStyle(levels > 0 ? ChatFormatting.GREEN : ChatFormatting.GRAY);
    }

    public static String percent(double value) {
        double whole = value * 100.0;
        // Values within 1e-6 of a whole percent print without decimals, otherwise with one
        // decimal: 0.05 gives "5" and 0.125 gives "12.5". Locale.ROOT keeps the decimal point a
        // dot.
        return Math.abs(whole - Math.rint(whole)) < 1e-6
                ? String.valueOf((long) Math.rint(whole))
                : String.format(Locale.ROOT, "%.1f", whole);
    }

    @Override
    public void createRenderer(Consumer<Object> consumer) {
        consumer.accept(new RenderProvider() {
            // One model per provider, created on the first request and reused afterwards.
            private HumanoidModel<?> renderer;

            @Override
            public HumanoidModel<?> getHumanoidArmorModel(@Nullable LivingEntity livingEntity,
                                                                                 ItemStack stack,
                                                                                 @Nullable EquipmentSlot slot,
                                                                                 @Nullable HumanoidModel<?> original) {
                if (this.renderer == null) {
                    this.renderer = new PoweredArmorRenderer();
                }
                ((PoweredArmorRenderer) this.renderer).prepForRender(livingEntity, stack, slot, original);
                return this.renderer;
            }
        });
    }

    @Override
    public Supplier<Object> getRenderProvider() {
        return renderProvider;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return geoCache;
    }
}
