// Stand-in for Minecraft 1.20.1's net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket (plain host stand-in, not the real class).
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

/** A block entity's update tag for clients. */
public class ClientboundBlockEntityDataPacket implements Packet<ClientGamePacketListener> {
    private final BlockPos pos;
    private final BlockEntityType<?> type;
    private final CompoundTag tag;

    private ClientboundBlockEntityDataPacket(BlockPos pos, BlockEntityType<?> type, CompoundTag tag) {
        this.pos = pos;
        this.type = type;
        this.tag = tag.isEmpty() ? null : tag;
    }

    public static ClientboundBlockEntityDataPacket create(BlockEntity be) {
        return new ClientboundBlockEntityDataPacket(be.getBlockPos(), be.getType(), be.getUpdateTag());
    }
    public static ClientboundBlockEntityDataPacket m_195640_(BlockEntity be) { return create(be); }
    /** The packet with the tag the function makes from the block entity and the registries. */
    public static ClientboundBlockEntityDataPacket create(BlockEntity be,
            java.util.function.BiFunction<BlockEntity, net.minecraft.core.RegistryAccess, CompoundTag> tagMaker) {
        // A block entity without a level gets the built-in registries here, whereas the game's
        // overload reads the level's registries directly and so needs a level.
        net.minecraft.core.RegistryAccess access = be.getLevel() != null ? be.getLevel().registryAccess() : net.minecraft.core.RegistryAccess.BUILTIN;
        return new ClientboundBlockEntityDataPacket(be.getBlockPos(), be.getType(), tagMaker.apply(be, access));
    }

    public BlockPos getPos() { return pos; }
    public BlockEntityType<?> getType() { return type; }
    public CompoundTag getTag() { return tag; }
    public CompoundTag m_131708_() { return getTag(); }
}
