/*
 * Declares the custom item data components and their register. Each component pairs a Codec for
 * saving the value with the item and a stream codec for sending it to clients, and every entry
 * here declares both. The holders are static fields that share the single COMPONENTS register, and
 * they become usable once register has attached that register to the mod event bus.
 */
package com.veltera.overgrownvegetation.registry;

import com.mojang.serialization.Codec;
import com.veltera.overgrownvegetation.item.CartridgeContents;
import com.veltera.overgrownvegetation.item.PoweredArmorBlueprint;
import com.veltera.overgrownvegetation.item.PoweredArmorTree;

import net.minecraft.core.GlobalPos;
import com.veltera.overgrownvegetation.port.component.DataComponentType;
import com.veltera.overgrownvegetation.port.network.ByteBufCodecs;
import net.minecraftforge.eventbus.api.IEventBus;
import com.veltera.overgrownvegetation.port.registries.DeferredHolder;
import com.veltera.overgrownvegetation.port.registries.DeferredRegister;

/** Custom item data components. */
public final class ModDataComponents {
    /**
     * Every component name below is registered under this one namespace, so renaming it changes
     * the id of every component already saved on items.
     */
    public static final DeferredRegister.DataComponents COMPONENTS =
            DeferredRegister.createDataComponents("overgrown_vegetation");

    /**
     * A float in both forms, with no range enforced here.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Float>> SPORE_CONTAMINATION =
            COMPONENTS.registerComponentType("spore_contamination", builder -> builder
                    .persistent(Codec.FLOAT)
                    .networkSynchronized(ByteBufCodecs.FLOAT));

    /**
     * VAR_INT keeps small non-negative stages short on the wire, but a negative value still
     * encodes, in five bytes.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Integer>> PLANT_ARMOR_STAGE =
            COMPONENTS.registerComponentType("plant_armor_stage", builder -> builder
                    .persistent(Codec.INT)
                    .networkSynchronized(ByteBufCodecs.VAR_INT));

    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Boolean>> SAP_CRYSTAL_TREATED =
            COMPONENTS.registerComponentType("sap_crystal_treated", builder -> builder
                    .persistent(Codec.BOOL)
                    .networkSynchronized(ByteBufCodecs.BOOL));

    /**
     * GlobalPos carries the dimension as well as the block position, so an anchor stays tied to
     * the dimension it was set in.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<GlobalPos>> LIANA_ANCHOR =
            COMPONENTS.registerComponentType("liana_anchor", builder -> builder
                    .persistent(GlobalPos.CODEC)
                    .networkSynchronized(ByteBufCodecs.GLOBAL_POS));

    /**
     * The persistent and network forms come from PoweredArmorTree's own CODEC and STREAM_CODEC, so
     * changes to that type's fields must keep both codecs in step.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<PoweredArmorTree>> POWERED_ARMOR_TREE =
            COMPONENTS.registerComponentType("powered_armor_tree", builder -> builder
                    .persistent(PoweredArmorTree.CODEC)
                    .networkSynchronized(PoweredArmorTree.STREAM_CODEC));

    /**
     * Saved as a plain integer and sent as a VAR_INT, like the plant armor stage.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Integer>> POWERED_ARMOR_MK =
            COMPONENTS.registerComponentType("powered_armor_mk", builder -> builder
                    .persistent(Codec.INT)
                    .networkSynchronized(ByteBufCodecs.VAR_INT));

    public static final DeferredHolder<DataComponentType<?>, DataComponentType<PoweredArmorBlueprint>>
            POWERED_ARMOR_BLUEPRINT = COMPONENTS.registerComponentType("powered_armor_blueprint", builder -> builder
                    .persistent(PoweredArmorBlueprint.CODEC)
                    .networkSynchronized(PoweredArmorBlueprint.STREAM_CODEC));

    /**
     * This and POWERED_ARMOR_CARTRIDGE share the CartridgeContents type and codecs but have
     * distinct ids, so one item can hold both values without either overwriting the other.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<CartridgeContents>>
            CARTRIDGE_FACTORS = COMPONENTS.registerComponentType("cartridge_factors", builder -> builder
                    .persistent(CartridgeContents.CODEC)
                    .networkSynchronized(CartridgeContents.STREAM_CODEC));

    public static final DeferredHolder<DataComponentType<?>, DataComponentType<CartridgeContents>>
            POWERED_ARMOR_CARTRIDGE = COMPONENTS.registerComponentType("powered_armor_cartridge", builder -> builder
                    .persistent(CartridgeContents.CODEC)
                    .networkSynchronized(CartridgeContents.STREAM_CODEC));

    /**
     * A free-form string saved with Codec.STRING and sent as UTF-8; nothing here limits which
     * values are accepted.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<String>>
            ARMOR_ACCESSORY = COMPONENTS.registerComponentType("armor_accessory", builder -> builder
                    .persistent(Codec.STRING)
                    .networkSynchronized(ByteBufCodecs.STRING_UTF8));

    public static final DeferredHolder<DataComponentType<?>, DataComponentType<String>>
            ARMOR_EXTENSION = COMPONENTS.registerComponentType("armor_extension", builder -> builder
                    .persistent(Codec.STRING)
                    .networkSynchronized(ByteBufCodecs.STRING_UTF8));

    /** Filter wear used up on a mask: whole units, saved with the item. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Integer>>
            MASK_FILTER_USED = COMPONENTS.registerComponentType("mask_filter_used", builder -> builder
                    .persistent(Codec.INT)
                    .networkSynchronized(ByteBufCodecs.VAR_INT));

    /**
     * Attaches the register to the mod bus; the holders above resolve only after this runs, so
     * call it once during mod construction, before any holder is read.
     */
    public static void register(IEventBus modEventBus) {
        COMPONENTS.register(modEventBus);
    }

    /**
     * The private constructor blocks instances, since the class only carries static holders.
     */
    private ModDataComponents() {
    }
}
