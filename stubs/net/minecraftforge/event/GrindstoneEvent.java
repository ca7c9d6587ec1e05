// Stand-in for Forge 1.20.1's net.minecraftforge.event.GrindstoneEvent (plain host stand-in, not the real class).
package net.minecraftforge.event;

import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

public abstract class GrindstoneEvent extends Event {
    private final ItemStack top;
    private final ItemStack bottom;

    protected GrindstoneEvent(ItemStack top, ItemStack bottom, int xp) {
        this.top = top;
        this.bottom = bottom;
    }

    public ItemStack getTopItem() {
        return top;
    }

    public ItemStack getBottomItem() {
        return bottom;
    }

    /** Posted when the result is taken out of a grindstone; cancelling keeps it in. */
    @Cancelable
    public static class OnTakeItem extends GrindstoneEvent {
        public OnTakeItem(ItemStack top, ItemStack bottom, int xp) {
            super(top, bottom, xp);
        }
    }
}
