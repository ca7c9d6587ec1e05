// Stand-in for Minecraft 1.20.1's net.minecraft.network.syncher.EntityDataSerializers (plain host stand-in, not the real class).
package net.minecraft.network.syncher;

import java.util.Optional;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import org.joml.Vector3f;

/** The serializers of synced values. */
public final class EntityDataSerializers {
    private EntityDataSerializers() {}

    /**
     * These serializers cannot write or read a buffer and have no registered network id, whereas
     * vanilla registers each serializer and encodes its values.
     */
    private static <T> EntityDataSerializer<T> plain() { return new EntityDataSerializer<T>() { }; }

    public static final EntityDataSerializer<Byte> BYTE = plain();
    public static final EntityDataSerializer<Byte> f_135027_ = BYTE;
    public static final EntityDataSerializer<Integer> INT = plain();
    public static final EntityDataSerializer<Integer> f_135028_ = INT;
    public static final EntityDataSerializer<Long> LONG = plain();
    public static final EntityDataSerializer<Long> f_244073_ = LONG;
    public static final EntityDataSerializer<Float> FLOAT = plain();
    public static final EntityDataSerializer<Float> f_135029_ = FLOAT;
    public static final EntityDataSerializer<String> STRING = plain();
    public static final EntityDataSerializer<Component> COMPONENT = plain();
    public static final EntityDataSerializer<Boolean> BOOLEAN = plain();
    public static final EntityDataSerializer<Boolean> f_135035_ = BOOLEAN;
    public static final EntityDataSerializer<BlockPos> BLOCK_POS = plain();
    public static final EntityDataSerializer<Optional<BlockPos>> OPTIONAL_BLOCK_POS = plain();
    public static final EntityDataSerializer<Direction> DIRECTION = plain();
    public static final EntityDataSerializer<Optional<UUID>> OPTIONAL_UUID = plain();
    public static final EntityDataSerializer<Optional<BlockState>> OPTIONAL_BLOCK_STATE = plain();
    public static final EntityDataSerializer<Optional<BlockState>> f_268618_ = OPTIONAL_BLOCK_STATE;
    public static final EntityDataSerializer<Vector3f> VECTOR3 = new EntityDataSerializer<Vector3f>() {
        @Override public Vector3f copy(Vector3f v) { return new Vector3f(v); }
    };
    public static final EntityDataSerializer<Vector3f> f_268676_ = VECTOR3;
    public static final EntityDataSerializer<CompoundTag> COMPOUND_TAG = new EntityDataSerializer<CompoundTag>() {
        @Override public CompoundTag copy(CompoundTag v) { return v.copy(); }
    };
    public static final EntityDataSerializer<CompoundTag> f_135042_ = COMPOUND_TAG;
    public static final EntityDataSerializer<ItemStack> ITEM_STACK = new EntityDataSerializer<ItemStack>() {
        @Override public ItemStack copy(ItemStack v) { return v.copy(); }
    };
}
