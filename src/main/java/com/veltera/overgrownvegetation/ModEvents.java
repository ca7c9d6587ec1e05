/*
 * Gives four of the mod's entity types their attribute sets when Forge fires the
 * attribute-creation event on the mod bus. The subscriber is listed for both client and dedicated
 * server, so either side gets the attributes.
 */
package com.veltera.overgrownvegetation;

import com.veltera.overgrownvegetation.entity.ArboraEntity;
import com.veltera.overgrownvegetation.entity.BlightFernEntity;
import com.veltera.overgrownvegetation.entity.FalcimnesEntity;
import com.veltera.overgrownvegetation.entity.HiveNodeEntity;
import com.veltera.overgrownvegetation.registry.ModEntities;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * エンティティの属性(最大HPなど)をMOD側の登録イベントで登録する。
 */
@Mod.EventBusSubscriber(modid = OvergrownVegetation.MODID, bus = Mod.EventBusSubscriber.Bus.MOD,
        value = {Dist.CLIENT, Dist.DEDICATED_SERVER})
public final class ModEvents {

    @SubscribeEvent
    public static void onEntityAttributeCreation(EntityAttributeCreationEvent event) {
        // Each put pairs a registered type with the result of m_22265_ on that entity's
        // createAttributes builder. The type is read with get(), so the entity registry must
        // already be filled when this event fires.
        event.put(ModEntities.BLIGHT_FERN.get(), BlightFernEntity.createAttributes().m_22265_());
        event.put(ModEntities.HIVE_NODE.get(), HiveNodeEntity.createAttributes().m_22265_());
        event.put(ModEntities.FALCIMNES.get(), FalcimnesEntity.createAttributes().m_22265_());
        event.put(ModEntities.ARBORA.get(), ArboraEntity.createAttributes().m_22265_());
    }

    private ModEvents() {
    }
}
