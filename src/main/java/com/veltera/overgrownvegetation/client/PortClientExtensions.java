/*
 * Puts a client item extension straight into each item's private renderProperties field through
 * reflection. The field lookup is cached in a static after the first call, and failures are logged
 * instead of thrown.
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.OvergrownVegetation;

import java.lang.reflect.Field;

import net.minecraft.world.item.Item;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

public final class PortClientExtensions {

    private static Field renderPropertiesField;

    /**
     * アイテムの描き方の拡張をリフレクションで直接差し込む。既にあれば警告して上書きする。
     */
    public void registerItem(IClientItemExtensions props, Item... items) {
        try {
            if (renderPropertiesField == null) {
                renderPropertiesField = Item.class.getDeclaredField("renderProperties");
                renderPropertiesField.setAccessible(true);
            }

            for (Item item : items) {
                Object old = renderPropertiesField.get(item);
                // Only a different existing object triggers the warning; registering the same
                // props again is silent.
                if (old != null && old != props) {
                    OvergrownVegetation.LOGGER.warn("{} はもう描き方の拡張を持っている。上書きする", item);
                }
                renderPropertiesField.set(item, props);
            }
        } catch (ReflectiveOperationException e) {
            // The whole loop shares one try, so a failure skips the remaining items.
            OvergrownVegetation.LOGGER.error("アイテムの描き方の拡張を入れられなかった(スポーンエッグ・チェストのアイテムは平たい絵になる)", e);
        }
    }
}
