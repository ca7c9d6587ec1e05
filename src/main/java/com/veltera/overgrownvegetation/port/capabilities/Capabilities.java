package com.veltera.overgrownvegetation.port.capabilities;

import net.minecraft.core.Direction;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.items.IItemHandler;

/**
 * NeoForge {@code net.neoforged.neoforge.capabilities.Capabilities} の 1.20.1 直参照セット。
 * value 側には Forge 公式 {@link ForgeCapabilities} を直接貼る。スキーム差を吸収するための
 * 薄いラッパーがこの型の唯一の役割。
 *
 * <p>用意しているのは Energy と ItemHandler だけ。
 */
public final class Capabilities {

    private Capabilities() {
    }

    /**
     * エネルギー Capability。{@code EnergyStorage.BLOCK} はブロック向け
     * (NeoForge の {@code BlockCapability<IEnergyStorage, Direction>})、
     * {@code EnergyStorage.ITEM} はアイテム向け。
     */
    public static final class EnergyStorage {
        private EnergyStorage() {
        }

        /**
         * OvCaps queries match registered entries by reference to these handles, so callers must
         * pass these constants. A new BlockCapability around the same Forge capability is equal as
         * a record, but it never matches a registered entry there.
         */
        public static final BlockCapability<IEnergyStorage, Direction> BLOCK =
                new BlockCapability<>(ForgeCapabilities.ENERGY);

        public static final ItemCapability<IEnergyStorage, Void> ITEM =
                new ItemCapability<>(ForgeCapabilities.ENERGY);
    }

    /**
     * アイテムハンドラ Capability。ブロック向け / アイテム向けの両方を持つ。
     */
    public static final class ItemHandler {
        private ItemHandler() {
        }

        public static final BlockCapability<IItemHandler, Direction> BLOCK =
                new BlockCapability<>(ForgeCapabilities.ITEM_HANDLER);

        public static final ItemCapability<IItemHandler, Void> ITEM =
                new ItemCapability<>(ForgeCapabilities.ITEM_HANDLER);
    }
}
