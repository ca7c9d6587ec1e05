package com.veltera.overgrownvegetation.port.energy;

import com.veltera.overgrownvegetation.port.component.DataComponentType;
import com.veltera.overgrownvegetation.port.component.OvItemData;

import net.minecraft.world.item.ItemStack;
import net.minecraftforge.energy.IEnergyStorage;

/**
 * スタックの {@code Integer} データ（{@link OvItemData}）にエネルギーを持つ
 * {@link IEnergyStorage}。値はスタックに残るので、このオブジェクトは使い捨てでよい。
 *
 * <p>未設定は 0。読み出しは {@code 0..capacity} に収める。
 */
public class ComponentEnergyStorage implements IEnergyStorage {

    protected final ItemStack stack;
    protected final DataComponentType<Integer> component;
    protected final int capacity;
    protected final int maxReceive;
    protected final int maxExtract;

    /** A zero maxReceive or maxExtract turns that direction off. */
    public ComponentEnergyStorage(ItemStack stack, DataComponentType<Integer> component,
                                  int capacity, int maxReceive, int maxExtract) {
        this.stack = stack;
        this.component = component;
        this.capacity = capacity;
        this.maxReceive = maxReceive;
        this.maxExtract = maxExtract;
    }

    /** 受け入れも取り出しも {@code maxTransfer} まで。 */
    public ComponentEnergyStorage(ItemStack stack, DataComponentType<Integer> component,
                                  int capacity, int maxTransfer) {
        this(stack, component, capacity, maxTransfer, maxTransfer);
    }

    @Override
    public int receiveEnergy(int toReceive, boolean simulate) {
        if (!canReceive() || toReceive <= 0) return 0;
        int stored = getEnergyStored();
        // Limited by the free room and by maxReceive. For example, capacity 100, stored 90 and
        // maxReceive 50 take 10.
        int received = Math.min(capacity - stored, Math.min(maxReceive, toReceive));
        if (!simulate && received > 0) {
            OvItemData.set(stack, component, stored + received);
        }
        return received;
    }

    @Override
    public int extractEnergy(int toExtract, boolean simulate) {
        if (!canExtract() || toExtract <= 0) return 0;
        int stored = getEnergyStored();
        int extracted = Math.min(stored, Math.min(maxExtract, toExtract));
        if (!simulate && extracted > 0) {
            OvItemData.set(stack, component, stored - extracted);
        }
        return extracted;
    }

    @Override
    public int getEnergyStored() {
        // A stored value outside 0..capacity (say, after the capacity was lowered) reads clamped.
        int stored = OvItemData.getOrDefault(stack, component, 0);
        return Math.max(0, Math.min(capacity, stored));
    }

    @Override
    public int getMaxEnergyStored() {
        return capacity;
    }

    @Override
    public boolean canExtract() {
        return maxExtract > 0;
    }

    @Override
    public boolean canReceive() {
        return maxReceive > 0;
    }
}
