/*
 * Spawn egg item that accepts an entity-type supplier for any Mob subtype and hands it to Forge's
 * supplier-based spawn egg, so the entity type is read through the supplier rather than fixed when
 * the item is built.
 */
package com.veltera.overgrownvegetation.port.registries;

import java.util.function.Supplier;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;
import net.minecraftforge.common.ForgeSpawnEggItem;

public class DeferredSpawnEggItem extends ForgeSpawnEggItem {
    public DeferredSpawnEggItem(Supplier<? extends EntityType<? extends Mob>> supplier, int primaryColor, int secondaryColor, Item.Properties properties) {
        // The unchecked cast only widens the generic type the parent constructor expects; the same
        // supplier object is passed on.
        super((Supplier<EntityType<? extends Mob>>) supplier, primaryColor, secondaryColor, properties);
    }
}
