/*
 * Armor item drawn through GeckoLib. It keeps a per-item animation cache and a supplier made from
 * createRenderer, whose RenderProvider builds one worn-model renderer and one item renderer on
 * first request and reuses them. Each worn draw first prepares the shared armor model with that
 * call's wearer, stack, slot and vanilla model. No animation controllers are registered.
 */
package com.veltera.overgrownvegetation.item;

import com.veltera.overgrownvegetation.client.ScaturiumExoskeletonArmorItemRenderer;
import com.veltera.overgrownvegetation.client.ScaturiumExoskeletonArmorRenderer;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.core.Holder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.animatable.client.RenderProvider;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * A piece of the scaturium exoskeleton armor, drawn by GeckoLib both when worn ({@link ScaturiumExoskeletonArmorRenderer}) and as an
 * item ({@link ScaturiumExoskeletonArmorItemRenderer}).
 */
public class ScaturiumExoskeletonArmorItem extends ArmorItem implements GeoItem {
    /**
     * Per-item cache where GeckoLib keeps this armor's animation state, returned by
     * getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Built by GeoItem.makeRenderer from createRenderer below; getRenderProvider returns this same
     * supplier on every call.
     */
    private final Supplier<Object> renderProvider = GeoItem.makeRenderer(this);

    /**
     * Material, armor slot type and properties pass straight to ArmorItem.
     */
    public ScaturiumExoskeletonArmorItem(Holder<ArmorMaterial> material, Type type, Properties properties) {
        super(material, type, properties);
    }

    @Override
    public void createRenderer(Consumer<Object> consumer) {
        consumer.accept(new RenderProvider() {
            // Both fields stay null until first requested, and each RenderProvider keeps its own
            // pair.
            private HumanoidModel<?> renderer;
            private BlockEntityWithoutLevelRenderer itemRenderer;

            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                // Both renderers are built on first request and reused afterwards.
                if (this.itemRenderer == null) {
                    this.itemRenderer = new ScaturiumExoskeletonArmorItemRenderer();
                }
                return this.itemRenderer;
            }

            // Called for worn armor; entity, slot and original model may be null.
            @Override
            public HumanoidModel<?> getHumanoidArmorModel(@Nullable LivingEntity livingEntity,
                                                                                 ItemStack stack,
                                                                                 @Nullable EquipmentSlot slot,
                                                                                 @Nullable HumanoidModel<?> original) {
                // Only a ScaturiumExoskeletonArmorRenderer is ever stored here, so the cast below
                // is valid. prepForRender runs on every call, binding this draw's wearer, stack,
                // slot and vanilla model.
                if (this.renderer == null) {
                    this.renderer = new ScaturiumExoskeletonArmorRenderer();
                }
                ((ScaturiumExoskeletonArmorRenderer) this.renderer).prepForRender(livingEntity, stack, slot, original);
                // The same instance is returned for every wearer, carrying the state of the latest
                // prepForRender.
                return this.renderer;
            }
        });
    }

    @Override
    public Supplier<Object> getRenderProvider() {
        // GeckoLib reaches both renderers through this supplier.
        return renderProvider;
    }

    /**
     * No animation controllers are registered.
     */
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return geoCache;
    }
}
