// Stand-in for Forge 1.20.1's net.minecraftforge.common.extensions.IForgeMenuType (plain host stand-in, not the real class).
package net.minecraftforge.common.extensions;

import io.netty.buffer.Unpooled;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraftforge.network.IContainerFactory;

public interface IForgeMenuType<T> {
    /** A menu type whose client side is made from extra data; without data it reads an empty buffer. */
    static <T extends AbstractContainerMenu> MenuType<T> create(IContainerFactory<T> factory) {
        return new MenuType<>((id, inv) -> factory.create(id, inv, new FriendlyByteBuf(Unpooled.buffer())), FeatureFlags.f_244377_);
    }
}
