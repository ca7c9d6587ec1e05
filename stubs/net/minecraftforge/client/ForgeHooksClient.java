// Stand-in for Forge 1.20.1's net.minecraftforge.client.ForgeHooksClient (plain host stand-in, not the real class).
package net.minecraftforge.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

public class ForgeHooksClient {
    /** The armor texture for the stack; the stand-in's items choose none of their own, so the default path. */
    public static String getArmorTexture(Entity entity, ItemStack armor, String defaultTexture, EquipmentSlot slot, String type) {
        return defaultTexture;
    }
}
