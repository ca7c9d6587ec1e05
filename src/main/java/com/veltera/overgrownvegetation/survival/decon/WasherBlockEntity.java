package com.veltera.overgrownvegetation.survival.decon;

import com.veltera.overgrownvegetation.data.DeconSpec;
import com.veltera.overgrownvegetation.ley.LeyText;
import com.veltera.overgrownvegetation.registry.ModDecon;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Containers;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemHandlerHelper;
import net.minecraftforge.items.ItemStackHandler;
import net.minecraftforge.items.wrapper.RangedWrapper;

import software.bernie.geckolib.animatable.GeoBlockEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

/** The 洗瓶器. Receives Forge Energy through its {@link #energyPort energy handler}. Items queue in
 *  input slots 0..8 (inserted by hand, by pickup from above, or by automation) and come out in
 *  output slots 9..17, which automation can extract from but not insert into.
 *
 *  The front input washes for the machine's ticks per item; its washed results must each fit the
 *  outputs, else the item waits. Energy is spent only on ticks with actual work. The running state
 *  lingers for {@link #RUNNING_GRACE_TICKS} after the last work. The first few input stacks are
 *  synced to clients ({@link #shown}). */
public class WasherBlockEntity extends BlockEntity implements GeoBlockEntity {

    private static final RawAnimation RUN = RawAnimation.begin().thenLoop("animation.ley_washer.run");

    /** How many input stacks are synced for display. */
    public static final int SHOWN_MAX = 3;

    /** input slots 0..INPUTS-1, outputs follow them. */
    public static final int INPUTS = 9;

    public static final int OUTPUTS = 9;

    /** Ticks the running state lingers after the last bit of work. */
    static final int RUNNING_GRACE_TICKS = 10;

    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

    private int energy; // stored Forge Energy
    private int progress; // ticks spent on the front input item
    private long lastRunTick = Long.MIN_VALUE; // last game-time any work happened, for the running grace
    private List<ItemStack> shown = List.of(); // synced to clients; copies of the first input stacks

    /**
     * Every change marks the entity dirty. Only input slots feed the shown list, so only their
     * changes refresh it.
     */
    private final ItemStackHandler items = new ItemStackHandler(INPUTS + OUTPUTS) {
        @Override
        protected void onContentsChanged(int slot) {
            WasherBlockEntity.this.m_6596_();
            if (slot < INPUTS) {
                WasherBlockEntity.this.refreshShown();
            }
        }
    };

    static DeconSpec spec() {
        return Decon.spec();
    }

    private final IEnergyStorage port = new IEnergyStorage() {
        @Override
        public int receiveEnergy(int amount, boolean simulate) {
            // Space is clamped at 0, so energy stored above the buffer accepts nothing, and a
            // negative offer takes 0. With a buffer of 10000 and 9500 stored, offering 1000 takes
            // 500.
            int space = Math.max(0, spec().machineEnergyBuffer() - energy);
            int accepted = Math.max(0, Math.min(amount, space));
            if (!simulate && accepted > 0) {
                energy += accepted;
                WasherBlockEntity.this.m_6596_();
            }
            return accepted;
        }

        @Override
        public int extractEnergy(int amount, boolean simulate) {
            return 0; // the washer eats power, it doesn't give it back
        }

        @Override
        public int getEnergyStored() {
            return energy;
        }

        @Override
        public int getMaxEnergyStored() {
            return spec().machineEnergyBuffer();
        }

        @Override
        public boolean canExtract() {
            return false;
        }

        @Override
        public boolean canReceive() {
            return true;
        }
    };

    private final IItemHandler itemPort = new IItemHandler() {
        @Override
        public int getSlots() {
            return INPUTS + OUTPUTS;
        }

        @Override
        public ItemStack getStackInSlot(int slot) {
            return items.getStackInSlot(slot);
        }

        @Override
        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            // Inputs take only what accepts() allows, and output slots refuse every insert.
            if (slot < INPUTS && accepts(stack)) {
                return items.insertItem(slot, stack, simulate);
            }
            return stack; // outputs (and foreign items) are rejected outright
        }

        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            // Input stacks can't be pulled out here; only the outputs drain through this handler.
            return slot < INPUTS ? ItemStack.f_41583_ : items.extractItem(slot, amount, simulate);
        }

        @Override
        public int getSlotLimit(int slot) {
            return items.getSlotLimit(slot);
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return slot < INPUTS && accepts(stack);
        }
    };

    public WasherBlockEntity(BlockPos pos, BlockState state) {
        super(ModDecon.WASHER_BE.get(), pos, state);
    }

    /** Receive-only energy handler. */
    public IEnergyStorage energyPort() {
        return port;
    }

    public IItemHandler itemPort() {
        return itemPort;
    }

    public int energy() {
        return energy;
    }

    public ItemStackHandler items() {
        return items;
    }

    /** Whether this machine can wash the stack at all. */
    boolean accepts(ItemStack stack) {
        // This is false while no level is attached, so nothing is accepted before then.
        return f_58857_ != null && Decon.kind(f_58857_, stack) != Decon.Kind.NONE;
    }

    /** Append as much of the stack as the input slots take. Returns the unaccepted remainder. */
    public ItemStack insert(ItemStack stack) {
        if (!accepts(stack)) {
            return stack;
        }
        // Matching stacks are filled before empty slots, and only within inputs 0..8.
        return ItemHandlerHelper.insertItemStacked(new RangedWrapper(items, 0, INPUTS), stack, false);
    }

    /** True while there was work recently enough to keep the running state up. */
    public boolean running() {
        // The MIN_VALUE check is required, because game time minus Long.MIN_VALUE overflows to a
        // negative number and would read as running. With work at tick 100, this holds through
        // tick 109 and ends at 110.
        return f_58857_ != null
                && lastRunTick != Long.MIN_VALUE
                && f_58857_.m_46467_() - lastRunTick < RUNNING_GRACE_TICKS;
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, WasherBlockEntity be) {
        be.tickOnce();
    }

    /** One server tick: pick up items from above every 10 ticks, spend energy on washing, and keep the
     *  RUNNING blockstate in step. Returns whether any work was done. */
    public boolean tickOnce() {
        if (!(f_58857_ instanceof ServerLevel sl)) {
            return false;
        }
        DeconSpec s = spec();
        // The position offset spreads the pickups of many washers over the 10-tick cycle. Java's %
        // can give a negative remainder, but only 0 matches, which still happens once every 10
        // ticks.
        if (s.machinePickup() && (sl.m_46467_() + f_58858_.m_121878_()) % 10L == 0L) {
            pickUp(sl);
        }
        boolean worked = false;
        // Each source of work checks energy on its own, but the cost is paid once per tick however
        // many worked. It is only charged after an energy >= cost check, so energy never drops
        // below 0.
        if (energy >= s.machineFePerTick() && GearShower.washStanding(sl, f_58858_, this)) {
            worked = true;
        }
        int idx = nextInput();
        if (idx < 0) {
            progress = 0; // nothing to wash
        } else if (energy >= s.machineFePerTick() && progress < s.machineTicksPerItem()) {
            progress++;
            worked = true;
        }
        // Washing happens in the tick the last progress step lands: with 40 ticks per item, the
        // 40th working tick both counts and washes. Progress resets only when the wash went
        // through.
        if (idx >= 0 && progress >= s.machineTicksPerItem() && washSlot(sl, idx)) {
            progress = 0;
        }
        if (worked) {
            energy -= s.machineFePerTick();
            lastRunTick = sl.m_46467_();
            this.m_6596_();
        }
        // mirror running() into the blockstate
        boolean run = running();
        // The blockstate is written only when it differs and has RUNNING. Clients animate from it,
        // since lastRunTick is never sent.
        BlockState st = this.m_58900_();
        if (st.m_61138_(WasherBlock.RUNNING) && st.m_61143_(WasherBlock.RUNNING) != run) {
            sl.m_7731_(this.f_58858_, st.m_61124_(WasherBlock.RUNNING, run), 2);
        }
        return worked;
    }

    /** Index of the first washable input slot, or -1. Unwashable stacks met on the way are moved to
     *  the outputs as far as they fit. */
    private int nextInput() {
        for (int i = 0; i < INPUTS; i++) {
            ItemStack here = items.getStackInSlot(i);
            if (here.m_41619_()) {
                continue;
            }
            // If the outputs are full, the remainder stays in the slot and the scan goes on past
            // it.
            if (Decon.kind(f_58857_, here) == Decon.Kind.NONE) {
                // a foreign item in the queue: move it aside so it doesn't block the inputs behind it
                items.setStackInSlot(i, moveToOutputs(here.m_41777_(), false));
                continue;
            }
            return i;
        }
        return -1;
    }

    /** Wash one item of the slot into the outputs. If any result doesn't fit the outputs the item
     *  keeps waiting; leftovers of the real move are dropped above the block. Returns whether the
     *  item was washed. */
    private boolean washSlot(ServerLevel level, int slot) {
        // One call washes a single item of the slot.
        List<ItemStack> outs = Decon.washOne(level, items.getStackInSlot(slot).m_255036_(1),
                level.f_46441_, GearDirt.machineStep());
        // Each result is checked alone against the current outputs, not together, so results that
        // fit one by one can still overflow in the real move below. An empty result list consumes
        // the input and produces nothing.
        for (ItemStack out : outs) {
            if (!moveToOutputs(out.m_41777_(), true).m_41619_()) {
                return false; // these outputs can't take it whole — hold the input
            }
        }
        // The input item is taken before any result is inserted.
        items.extractItem(slot, 1, false);
        for (ItemStack out : outs) {
            ItemStack rem = moveToOutputs(out, false);
            if (!rem.m_41619_()) {
                Containers.m_18992_(level,
                        f_58858_.m_123341_() + 0.5, f_58858_.m_123342_() + 1.0, f_58858_.m_123343_() + 0.5, rem);
            }
        }
        return true;
    }

    private ItemStack moveToOutputs(ItemStack stack, boolean simulate) {
        return ItemHandlerHelper.insertItemStacked(new RangedWrapper(items, INPUTS, INPUTS + OUTPUTS), stack, simulate);
    }

    /** Pull live item entities in the block space above (grown by 0.25 vertically) into the inputs;
     *  whatever isn't accepted stays in the world. */
    private void pickUp(ServerLevel level) {
        AABB aabb = new AABB(f_58858_.m_7494_()).m_82377_(0, 0.25, 0);
        // Only entities that pass m_6084_ are returned, and those with m_32063_ set are skipped.
        for (ItemEntity entity : level.m_6443_(ItemEntity.class, aabb, Entity::m_6084_)) {
            if (entity.m_32063_()) {
                continue;
            }
            // A copy is inserted. The entity is removed when all of it fit; otherwise its stack is
            // cut to the remainder.
            ItemStack rem = insert(entity.m_32055_().m_41777_());
            if (rem.m_41619_()) {
                entity.m_146870_();
            } else {
                entity.m_32045_(rem);
            }
        }
    }

    /** Take all outputs; if there are none, take all inputs instead and reset the progress. */
    public List<ItemStack> takeAll() {
        List<ItemStack> out = new ArrayList<>();
        // Outputs take priority. Inputs are handed back, and progress reset, only when no output
        // slot held anything.
        for (int i = INPUTS; i < INPUTS + OUTPUTS; i++) {
            ItemStack stack = items.getStackInSlot(i);
            if (!stack.m_41619_()) {
                out.add(stack);
                items.setStackInSlot(i, ItemStack.f_41583_);
            }
        }
        if (out.isEmpty()) {
            for (int i = 0; i < INPUTS; i++) {
                ItemStack stack = items.getStackInSlot(i);
                if (!stack.m_41619_()) {
                    out.add(stack);
                    items.setStackInSlot(i, ItemStack.f_41583_);
                }
            }
            progress = 0;
        }
        return out;
    }

    /** The status readout: the power state, how much sits waiting, what's been processed, and the
     *  stored energy against the buffer. */
    public Component info() {
        int waiting = 0;
        for (int i = 0; i < INPUTS; i++) {
            waiting += items.getStackInSlot(i).m_41613_();
        }
        int done = 0;
        for (int i = INPUTS; i < INPUTS + OUTPUTS; i++) {
            done += items.getStackInSlot(i).m_41613_();
        }
        // The order of precedence is running, then no_power, then idle. Both waiting and done
        // count items, not stacks.
        String state = running() ? "running" : (energy < spec().machineFePerTick() ? "no_power" : "idle");
        return Component.m_237115_("message.overgrown_vegetation.ley_washer." + state).m_6881_()
                .m_7220_(Component.m_237110_("message.overgrown_vegetation.ley_washer.info",
                        waiting, done, LeyText.fe(energy), LeyText.fe(spec().machineEnergyBuffer())));
    }

    /** Single-item copies of the first non-empty input stacks, as last synced. */
    public List<ItemStack> shown() {
        return shown;
    }

    public List<ItemStack> computeShown() {
        List<ItemStack> result = new ArrayList<>(SHOWN_MAX);
        for (int i = 0; i < INPUTS && result.size() < SHOWN_MAX; i++) {
            ItemStack stack = items.getStackInSlot(i);
            if (!stack.m_41619_()) {
                result.add(stack.m_255036_(1));
            }
        }
        return result;
    }

    /** Re-derive {@link #shown} on the server after an input slot changed, and send a block update
     *  only when it actually changed. */
    private void refreshShown() {
        // Only the server sends updates; clients take shown from the packet.
        if (f_58857_ == null || f_58857_.f_46443_) {
            return;
        }
        List<ItemStack> next = computeShown();
        // An input change that leaves the shown items equal sends nothing.
        if (sameItems(shown, next)) {
            return;
        }
        shown = next;
        BlockState state = this.m_58900_();
        f_58857_.m_7260_(this.f_58858_, state, state, 2);
    }

    public static boolean sameItems(List<ItemStack> a, List<ItemStack> b) {
        // Order matters, and lists of different lengths never match.
        if (a.size() != b.size()) {
            return false;
        }
        for (int i = 0; i < a.size(); i++) {
            if (!ItemStack.m_150942_(a.get(i), b.get(i))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public CompoundTag m_5995_() {
        CompoundTag tag = new CompoundTag();
        ListTag list = new ListTag();
        // On a client, the last received list is sent back as it is.
        List<ItemStack> outgoing = shown;
        if (f_58857_ != null && !f_58857_.f_46443_) {
            outgoing = computeShown();
            shown = outgoing; // keep the server's baseline and the packet in lockstep
        }
        for (ItemStack stack : outgoing) {
            list.add(stack.m_41739_(new CompoundTag()));
        }
        tag.m_128365_("shown", list);
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> m_58483_() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    @Override
    public void handleUpdateTag(CompoundTag tag) {
        readShown(tag);
    }

    @Override
    public void onDataPacket(Connection net, ClientboundBlockEntityDataPacket pkt) {
        readShown(pkt.m_131708_());
    }

    private void readShown(CompoundTag tag) {
        // 9 = list tag, 10 = compound tag
        if (!tag.m_128425_("shown", 9)) {
            return;
        }
        ListTag list = tag.m_128437_("shown", 10);
        List<ItemStack> next = new ArrayList<>(list.size());
        // The list is capped at SHOWN_MAX and empty stacks are dropped, whatever the packet holds.
        // It ends up unmodifiable.
        for (int i = 0; i < list.size() && next.size() < SHOWN_MAX; i++) {
            Optional.of(ItemStack.m_41712_(list.m_128728_(i)))
                    .filter(stack -> !stack.m_41619_())
                    .ifPresent(next::add);
        }
        shown = List.copyOf(next);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The RUNNING blockstate is the only running signal a client has.
        controllers.add(new AnimationController<>(this, "run", 0, state -> {
            BlockState blockState = this.m_58900_();
            if (blockState.m_61138_(WasherBlock.RUNNING) && blockState.m_61143_(WasherBlock.RUNNING)) {
                return state.setAndContinue(RUN);
            }
            return PlayState.STOP;
        }));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return geoCache;
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        // shown is not saved; it is rebuilt from the inputs whenever the update tag is made.
        tag.m_128405_("energy", energy);
        tag.m_128405_("progress", progress);
        tag.m_128365_("items", items.serializeNBT());
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // Negative saved values are clamped to 0. After a load, running() stays false until new
        // work happens, and the next idle tick clears RUNNING.
        energy = Math.max(0, tag.m_128451_("energy"));
        progress = Math.max(0, tag.m_128451_("progress"));
        // lastRunTick is not saved
        if (tag.m_128441_("items")) {
            items.deserializeNBT(tag.m_128469_("items"));
        }
    }
}
