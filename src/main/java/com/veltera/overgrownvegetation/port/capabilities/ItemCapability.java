package com.veltera.overgrownvegetation.port.capabilities;

import net.minecraftforge.common.capabilities.Capability;

/** アイテム ({@code ItemStack}) 関連 Capability の直参照ハンドル。NeoForge 側と API 面で揃える。 */
public record ItemCapability<T, C>(Capability<T> forge) {
}
