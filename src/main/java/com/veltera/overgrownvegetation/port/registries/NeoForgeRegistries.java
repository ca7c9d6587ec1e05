/*
 * Holds the registry keys for three custom registries (attachment types, armor materials and data
 * component types), each under the overgrown_vegetation namespace with its own port_ path. Both
 * the outer class and the nested Keys class have private constructors, so the keys are reached
 * only as static constants.
 */
package com.veltera.overgrownvegetation.port.registries;

import com.veltera.overgrownvegetation.port.attachment.AttachmentType;
import com.veltera.overgrownvegetation.port.component.DataComponentType;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ArmorMaterial;

public final class NeoForgeRegistries {
    private NeoForgeRegistries() {}

    public static final class Keys {
        private Keys() {}

        /**
         * m_135788_ builds a key that names a registry itself rather than an entry in one, so each
         * constant is the root key other code uses to register into or look up that registry.
         */
        public static final ResourceKey<Registry<AttachmentType<?>>> ATTACHMENT_TYPES =
                ResourceKey.m_135788_(ResourceLocation.fromNamespaceAndPath("overgrown_vegetation", "port_attachment_types"));

        public static final ResourceKey<Registry<ArmorMaterial>> ARMOR_MATERIAL =
                ResourceKey.m_135788_(ResourceLocation.fromNamespaceAndPath("overgrown_vegetation", "port_armor_materials"));

        public static final ResourceKey<Registry<DataComponentType<?>>> DATA_COMPONENT_TYPE =
                ResourceKey.m_135788_(ResourceLocation.fromNamespaceAndPath("overgrown_vegetation", "port_data_component_types"));
    }
}
