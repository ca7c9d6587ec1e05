// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.ShearsItem (plain host stand-in, not the real class).
package net.minecraft.world.item;

public class ShearsItem extends Item {
    public ShearsItem(Properties props) { super(props); }
    @Override public boolean canPerformAction(ItemStack stack, net.minecraftforge.common.ToolAction action) {
        return net.minecraftforge.common.ToolActions.DEFAULT_SHEARS_ACTIONS.contains(action);
    }
}
