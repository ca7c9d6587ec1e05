/*
 * Registers the mod's one entity type, the organ tentacle, through a DeferredRegister bound to
 * Registries.f_256939_ under the overgrown_vegetation namespace. TENTACLE's builder is a supplier,
 * so the type is built when the register runs rather than when this class loads. register(bus)
 * attaches the register to the given event bus.
 */
package com.veltera.overgrownvegetation.organ;

import com.veltera.overgrownvegetation.port.entity.OvEntityType;
import com.veltera.overgrownvegetation.port.registries.DeferredHolder;
import com.veltera.overgrownvegetation.port.registries.DeferredRegister;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.eventbus.api.IEventBus;

/**
 * 器官のエンティティ(触手)の登録。
 * サイズ 0.8・追跡距離 10・20 tick 更新・火に強い。
 */
public final class OrganEntities
{
    private OrganEntities()
    {
    }

    /**
     * Holds every entity type of this class; TENTACLE is its only entry.
     */
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(Registries.f_256939_, "overgrown_vegetation");

    /** 器官の触手 */
    public static final DeferredHolder<EntityType<?>, EntityType<OrganTentacle>> TENTACLE =
            ENTITY_TYPES.register("organ_tentacle", () -> OvEntityType.Builder
                    .of(OrganTentacle::new, MobCategory.MISC)
                    .sized(0.8F, 0.8F)
                    .clientTrackingRange(10)
                    .updateInterval(20)
                    .fireImmune()
                    .build("organ_tentacle"));

    /**
     * Package-private, so it is called from inside this package with the bus the register should
     * listen on.
     */
    static void register(IEventBus bus)
    {
        ENTITY_TYPES.register(bus);
    }
}
