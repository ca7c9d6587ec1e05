// Stand-in for GeckoLib 4's software.bernie.geckolib.constant.DataTickets (plain host stand-in, not the real class).
package software.bernie.geckolib.constant;

import net.minecraft.world.item.ItemStack;
import software.bernie.geckolib.core.object.DataTicket;

public final class DataTickets {
    public static final DataTicket<Double> TICK = new DataTicket<>("tick", Double.class);
    public static final DataTicket<ItemStack> ITEMSTACK = new DataTicket<>("itemstack", ItemStack.class);

    private DataTickets() {
    }
}
