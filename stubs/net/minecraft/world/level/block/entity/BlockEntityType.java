// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.entity.BlockEntityType (plain host stand-in, not the real class).
package net.minecraft.world.level.block.entity;

import com.mojang.datafixers.types.Type;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** A kind of block entity: how to make one and on which blocks it may stand. */
public class BlockEntityType<T extends BlockEntity> {
    public static final BlockEntityType<ChestBlockEntity> CHEST = register("chest", Builder.of(ChestBlockEntity::new, net.minecraft.world.level.block.Blocks.CHEST));
    public static final BlockEntityType<BarrelBlockEntity> BARREL = register("barrel", Builder.of(BarrelBlockEntity::new, net.minecraft.world.level.block.Blocks.BARREL));
    public static final BlockEntityType<SpawnerBlockEntity> MOB_SPAWNER = register("mob_spawner", Builder.of(SpawnerBlockEntity::new, net.minecraft.world.level.block.Blocks.SPAWNER));

    private static <T extends BlockEntity> BlockEntityType<T> register(String id, Builder<T> builder) {
        // The data type is passed as null here, whereas the real registration looks up the
        // datafixer type for the id and builds with it. The constructor in this stub drops the
        // type either way.
        return net.minecraft.core.Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, new ResourceLocation(id), builder.build(null));
    }

    private final BlockEntitySupplier<? extends T> factory;
    private final Set<Block> validBlocks;

    /**
     * dataType is ignored and not stored, whereas the real BlockEntityType keeps it.
     */
    public BlockEntityType(BlockEntitySupplier<? extends T> factory, Set<Block> validBlocks, Type<?> dataType) {
        this.factory = factory;
        this.validBlocks = validBlocks;
    }

    public static ResourceLocation getKey(BlockEntityType<?> type) { return BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(type); }

    public T create(BlockPos pos, BlockState state) { return factory.create(pos, state); }

    public boolean isValid(BlockState state) { return validBlocks.contains(state.getBlock()); }

    /** The block entity at pos if it is of this type. */
    public T getBlockEntity(net.minecraft.world.level.BlockGetter level, BlockPos pos) {
        BlockEntity be = level.getBlockEntity(pos);
        return be != null && be.getType() == this ? cast(be) : null;
    }

    @SuppressWarnings("unchecked")
    T cast(BlockEntity be) { return (T) be; }

    @FunctionalInterface
    public interface BlockEntitySupplier<T extends BlockEntity> {
        T create(BlockPos pos, BlockState state);
    }

    public static final class Builder<T extends BlockEntity> {
        private final BlockEntitySupplier<? extends T> factory;
        private final Set<Block> validBlocks;

        private Builder(BlockEntitySupplier<? extends T> factory, Set<Block> validBlocks) {
            this.factory = factory;
            this.validBlocks = validBlocks;
        }

        public static <T extends BlockEntity> Builder<T> of(BlockEntitySupplier<? extends T> factory, Block... blocks) {
            // Set.of throws when a block is listed twice. The real builder copies the array into
            // an ImmutableSet, which keeps one copy of each block.
            return new Builder<>(factory, Set.of(blocks));
        }
        public static <T extends BlockEntity> Builder<T> m_155273_(BlockEntitySupplier<? extends T> factory, Block... blocks) { return of(factory, blocks); }

        public BlockEntityType<T> build(Type<?> dataType) { return new BlockEntityType<>(factory, validBlocks, dataType); }
        public BlockEntityType<T> m_58966_(Type<?> dataType) { return build(dataType); }
    }
}
