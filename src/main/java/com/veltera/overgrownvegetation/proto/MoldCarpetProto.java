/*
 * Registers the mold carpet entity type on the mod event bus and supplies its attributes. The
 * `register` method fills `TYPE` inside the entity-type registry callback. The `attributes` method
 * then passes that `TYPE` to the attribute event, so it depends on `register` having already run.
 */
package com.veltera.overgrownvegetation.proto;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.registries.RegisterEvent;

/**
 * 原型：可攀墙的网状霉菌实体的注册。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class MoldCarpetProto {

    /**
     * The same ID serves as the registry key and, as a string, as the type name passed to `build`.
     */
    public static final ResourceLocation ID =
            ResourceLocation.fromNamespaceAndPath("overgrown_vegetation", "mold_carpet_proto");

    /**
     * This stays null until the registry callback assigns it, and both the attribute event and the
     * client renderer registration read it.
     */
    public static EntityType<MoldCarpetProtoEntity> TYPE;

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        event.register(Registries.ENTITY_TYPE, helper -> {
            // The hitbox is 0.35 wide and 0.2 tall, and the client tracking range is 8 chunks.
            TYPE = EntityType.Builder.of(MoldCarpetProtoEntity::new, MobCategory.MISC)
                    .sized(0.35F, 0.2F)
                    .clientTrackingRange(8)
                    .build(ID.toString());
            helper.register(ID, TYPE);
        });
    }

    /** 网的贴图。 */
    public static final ResourceLocation NET_SPRITE =
            ResourceLocation.fromNamespaceAndPath("overgrown_vegetation", "block/mold_net_proto");

    @SubscribeEvent
    public static void attributes(EntityAttributeCreationEvent event) {
        event.put(TYPE, MoldCarpetProtoEntity.attributes().build());
    }

    private MoldCarpetProto() {
    }
}
