// Stand-in for Forge 1.20.1's net.minecraftforge.event.entity.player.AnvilRepairEvent (plain host stand-in, not the real class).
package net.minecraftforge.event.entity.player;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** Posted when a player takes the result out of an anvil. */
public class AnvilRepairEvent extends PlayerEvent {
    private final ItemStack left;
    private final ItemStack right;
    private final ItemStack output;

    public AnvilRepairEvent(Player player, ItemStack left, ItemStack right, ItemStack output) {
        super(player);
        this.output = output;
        this.left = left;
        this.right = right;
    }

    public ItemStack getOutput() {
        return output;
    }

    public ItemStack getLeft() {
        return left;
    }

    public ItemStack getRight() {
        return right;
    }
}
