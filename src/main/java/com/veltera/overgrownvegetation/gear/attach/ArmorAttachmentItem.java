/*
 * Gives an attachment item a GeckoLib model with no animation, and builds its hover text from the
 * item's own attachment table entry rather than fixed text. The first line is a grey description
 * keyed off the item's translation key. When the table lists the item, a dark grey line follows
 * that names every armor part the entry allows, joined with a middle dot.
 */
package com.veltera.overgrownvegetation.gear.attach;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * 装甲附件物品。可装部位等数值见 {@link AttachTable.Entry}，存储与查询见 {@link ArmorAttachments}。
 */
public class ArmorAttachmentItem extends Item implements GeoItem {
    /**
     * One cache per item instance, created from this item and returned unchanged by the cache
     * getter below.
     */
    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

    public ArmorAttachmentItem(Properties properties) {
        super(properties);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar registrar) {
        // 静态模型，无动画。
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return geoCache;
    }

    /** 描述 + 可装部位——按这件堆叠的表条目动态生成，而不是写死。 */
    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level,
                                List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237115_(m_5524_() + ".desc").m_130940_(ChatFormatting.GRAY));
        // Null when the stack is not in the attachment table, and then only the description line
        // is shown.
        AttachTable.Entry entry = ArmorAttachments.entry(stack);
        if (entry != null) {
            MutableComponent parts = Component.m_237119_();
            boolean first = true;
            for (String part : entry.parts) {
                // The separator goes before every part except the first, so the parts head and
                // chest render as head・chest with no leading dot.
                if (!first) parts = parts.m_6881_().m_130946_("・");
                parts = parts.m_6881_().m_7220_(Component.m_237115_("armor_attachment.overgrown_vegetation.part." + part));
                first = false;
            }
            tooltip.add(Component.m_237110_("armor_attachment.overgrown_vegetation.fits", parts)
                    .m_130940_(ChatFormatting.DARK_GRAY));
        }
    }
}
