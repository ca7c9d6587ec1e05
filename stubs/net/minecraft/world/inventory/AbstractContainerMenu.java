// Stand-in for Minecraft 1.20.1's net.minecraft.world.inventory.AbstractContainerMenu (plain host stand-in, not the real class).
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public final NonNullList<Slot> slots = NonNullList.create();
    public final NonNullList<Slot> f_38839_ = slots;
    private final List<DataSlot> dataSlots = new ArrayList<>();
    private final MenuType<?> menuType;
    public final int containerId;
    public final int f_38840_;
    private ItemStack carried = ItemStack.EMPTY;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) { this.menuType = menuType; this.containerId = containerId; this.f_38840_ = containerId; }

    public MenuType<?> getType() { return menuType; }
    protected Slot addSlot(Slot slot) { return m_38897_(slot); }
    protected Slot m_38897_(Slot slot) { slot.index = slots.size(); slots.add(slot); return slot; }
    protected DataSlot addDataSlot(DataSlot d) { dataSlots.add(d); return d; }
    protected void addDataSlots(ContainerData data) { m_38884_(data); }
    protected void m_38884_(ContainerData data) { for (int i = 0; i < data.getCount(); i++) addDataSlot(DataSlot.forContainer(data, i)); }
    public Slot getSlot(int i) { return m_38853_(i); }
    public Slot m_38853_(int i) { return slots.get(i); }
    public ItemStack getCarried() { return carried; }
    public boolean stillValid(Player player) { return m_6875_(player); }
    /**
     * Every player passes in this stub; in Minecraft this check is abstract and each menu must
     * decide it.
     */
    public boolean m_6875_(Player player) { return true; }
    public ItemStack quickMoveStack(Player player, int index) { return m_7648_(player, index); }
    /**
     * Shift-clicking moves nothing here unless a subclass overrides it; in Minecraft this method
     * is abstract and each menu must supply it.
     */
    public ItemStack m_7648_(Player player, int index) { return ItemStack.EMPTY; }
    public void removed(Player player) { m_6877_(player); }
    public void m_6877_(Player player) { }
    public void broadcastChanges() { m_38946_(); }
    /** Sends every slot and data value again (the stand-in has no remote side to send to). */
    public void m_150429_() { broadcastChanges(); }
    /**
     * This stub only refreshes the remembered data values; Minecraft also compares every slot and
     * sends changed slots and data to the client.
     */
    public void m_38946_() { for (DataSlot d : dataSlots) d.checkAndClearUpdateFlag(); }
    public void slotsChanged(Container container) { m_6199_(container); }
    public void m_6199_(Container container) { broadcastChanges(); }
    public boolean clickMenuButton(Player player, int id) { return m_6366_(player, id); }
    public boolean m_6366_(Player player, int id) { return false; }
    protected static boolean m_38889_(ContainerLevelAccess access, Player player, net.minecraft.world.level.block.Block block) { return stillValid(access, player, block); }
    protected static boolean stillValid(ContainerLevelAccess access, Player player, net.minecraft.world.level.block.Block block) {
        return access.evaluate((level, pos) -> level.getBlockState(pos).is(block) && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64.0, true);
    }
    /** Moves the stack into the first slots of the range that take it; true if anything moved. */
    private int stateId;
    public int incrementStateId() { stateId = stateId + 1 & 32767; return stateId; }
    public void setRemoteSlot(int slot, ItemStack stack) { }
    protected static void checkContainerDataCount(ContainerData data, int min) {
        if (data.getCount() < min) throw new IllegalArgumentException("Container data count " + data.getCount() + " is smaller than expected " + min);
    }
    /** Gives the container's items back to the player (dropped when the inventory is full or the player is gone). */
    protected void clearContainer(Player player, Container container) { m_150411_(player, container); }
    protected void m_150411_(Player player, Container container) {
        for (int i = 0; i < container.getContainerSize(); i++) {
            ItemStack s = container.removeItemNoUpdate(i);
            if (s.isEmpty()) continue;
            if (!player.isAlive() || !player.getInventory().add(s)) player.drop(s, false);
        }
    }
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) { return m_38903_(stack, start, end, reverse); }
    protected boolean m_38903_(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        // Unlike Minecraft, this stub merges into matching stacks even when the item cannot stack,
        // and keeps filling further empty slots rather than stopping after the first one.
        for (int pass = 0; pass < 2 && !stack.isEmpty(); pass++) {
            for (int n = 0; n < end - start && !stack.isEmpty(); n++) {
                int i = reverse ? end - 1 - n : start + n;
                Slot slot = slots.get(i);
                ItemStack in = slot.getItem();
                if (pass == 0 && !in.isEmpty() && ItemStack.isSameItemSameTags(stack, in)) {
                    int max = slot.getMaxStackSize(stack);
                    int move = Math.min(stack.getCount(), max - in.getCount());
                    if (move > 0) { in.grow(move); stack.shrink(move); slot.setChanged(); moved = true; }
                } else if (pass == 1 && in.isEmpty() && slot.mayPlace(stack)) {
                    int move = Math.min(stack.getCount(), slot.getMaxStackSize(stack));
                    slot.set(stack.split(move));
                    moved = true;
                }
            }
        }
        return moved;
    }
}
