/*
 * Shared behaviour for blocks that hold one ley fuel cell. Implementers keep only the stack,
 * through battery() and setBatteryRaw, while the static helpers handle insertion on right-click,
 * removal into the player's inventory, dropping when the block goes, and NBT persistence. insert
 * and takeOut change the stack only on the server, then set the BATTERY block-state property to
 * match and play a sound. On the client they only report that the click was handled. save and load
 * share the single "battery" key, so an empty cell writes nothing and a missing key reads back as
 * empty.
 */
package com.veltera.overgrownvegetation.ley;

import com.veltera.overgrownvegetation.gear.LeyCharge;
import com.veltera.overgrownvegetation.port.capabilities.Capabilities;
import com.veltera.overgrownvegetation.port.capabilities.OvCaps;
import com.veltera.overgrownvegetation.registry.ModLey;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Containers;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraftforge.energy.IEnergyStorage;

/** 地脈燃料セルを装着する器。挿抜やドロップの処理はここのデフォルト実装にまとまる。 */
public interface LeyBatteryHolder {

    /** 電池の在不在を示すブロック状態。 */
    BooleanProperty BATTERY = BooleanProperty.m_61465_("battery");

    /**
     * The helpers treat an empty stack as "no cell"; they do not check for null.
     */
    ItemStack battery();

    /** 電池をそのまま置き換える（状態の更新や音は伴わない）。 */
    void setBatteryRaw(ItemStack stack);

    /** 装着中セルのエネルギ受け口（無ければ null）。 */
    default IEnergyStorage batteryStorage() {
        ItemStack stack = battery();
        // Null for an empty slot; otherwise whatever the capability lookup gives, which may itself
        // be null.
        return stack.m_41619_() ? null : OvCaps.getCapability(stack, Capabilities.EnergyStorage.ITEM);
    }

    /** セルの充填率（0..1・空や受け口無しは0）。 */
    static double fraction(ItemStack stack) {
        IEnergyStorage storage = stack.m_41619_() ? null : OvCaps.getCapability(stack, Capabilities.EnergyStorage.ITEM);
        // The max <= 0 guard avoids dividing by zero. For example, 2500 stored of 10000 gives
        // 0.25.
        return (storage == null || storage.getMaxEnergyStored() <= 0)
                ? 0.0 : (double) storage.getEnergyStored() / storage.getMaxEnergyStored();
    }

    /**
     * 空の器の右クリック＝セルの装着。積み上げても1個だけ差して、残りは手に残す。
     * @return 装着の対象になったか
     */
    static boolean insert(Level level, BlockPos pos, BlockState state, Player player,
            ItemStack held, LeyBatteryHolder holder) {
        // Accepts the dedicated battery item or any stack LeyCharge.has accepts; an occupied
        // holder refuses, so a seated cell is never overwritten.
        boolean chargeCell = held.m_150930_(ModLey.BATTERY.get()) || LeyCharge.has(held);
        if (!chargeCell || !holder.battery().m_41619_()) return false;
        if (!level.f_46443_) {
            // The single-count copy is taken before shrinking, so a held stack of 16 seats one
            // cell and leaves 15; creative players keep all 16.
            ItemStack one = held.m_255036_(1);
            if (!player.m_150110_().f_35937_) held.m_41774_(1);
            holder.setBatteryRaw(one);
            level.m_7731_(pos, state.m_61124_(BATTERY, true), 3);
            level.m_5594_(null, pos, SoundEvents.f_144119_, SoundSource.BLOCKS, 0.8F, 1.3F);
        }
        // Also true on the client, so the click counts as handled on both sides.
        return true;
    }

    /** 空の手での右クリック＝セルの取り外し。 */
    static boolean takeOut(Level level, BlockPos pos, BlockState state, Player player, LeyBatteryHolder holder) {
        if (holder.battery().m_41619_()) return false;
        if (!level.f_46443_) {
            // The stack is captured before the slot is cleared, and that same stack is handed to
            // the player.
            ItemStack out = holder.battery();
            holder.setBatteryRaw(ItemStack.f_41583_);
            // If the inventory cannot take it, the cell is dropped at the player instead.
            if (!player.m_150109_().m_36054_(out)) player.m_36176_(out, false);
            level.m_7731_(pos, state.m_61124_(BATTERY, false), 3);
            level.m_5594_(null, pos, SoundEvents.f_144117_, SoundSource.BLOCKS, 0.8F, 1.3F);
        }
        return true;
    }

    /** ブロックが消える時のドロップ。 */
    static void drop(Level level, BlockPos pos, LeyBatteryHolder holder) {
        if (!holder.battery().m_41619_()) {
            // Spawns at the block centre; clearing afterwards keeps a second call from dropping it
            // again.
            Containers.m_18992_(level, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5, holder.battery());
            holder.setBatteryRaw(ItemStack.f_41583_);
        }
    }

    /** 電池のNBT読み書き（電池キー名はここ1ヶ所）。 */
    static void save(CompoundTag tag, ItemStack battery) {
        // An empty cell writes no key, which load then reads back as empty.
        if (!battery.m_41619_()) tag.m_128365_("battery", battery.m_41739_(new CompoundTag()));
    }

    static ItemStack load(CompoundTag tag) {
        return tag.m_128441_("battery") ? ItemStack.m_41712_(tag.m_128469_("battery")) : ItemStack.f_41583_;
    }
}
