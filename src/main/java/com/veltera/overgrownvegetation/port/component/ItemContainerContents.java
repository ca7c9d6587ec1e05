package com.veltera.overgrownvegetation.port.component;

import com.mojang.serialization.Codec;
import com.veltera.overgrownvegetation.port.network.ByteBufCodecs;
import com.veltera.overgrownvegetation.port.network.RegistryFriendlyByteBuf;
import com.veltera.overgrownvegetation.port.network.StreamCodec;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

/**
 * NeoForge {@code ItemContainerContents} の 1.20.1 向け代替 —— スロット順の ItemStack 列。
 * {@link OvItemData} のデータ値として使う（{@link #CODEC} で NBT に保存）。
 *
 * <p>値として扱う: 作るときにコピーし、{@link #copyInto} もコピーを渡す。
 * 末尾の空スロットは持たない。
 */
public final class ItemContainerContents {

    /**
     * NBT form: a list of the non-empty stacks, each the stack's own tag plus an int "Slot".
     * Empty slots between them come back empty.
     */
    public static final Codec<ItemContainerContents> CODEC = CompoundTag.f_128325_.listOf()
            .xmap(ItemContainerContents::fromTags, ItemContainerContents::toTags);

    /** Network form: the slot count, then every slot in order, empty ones included. */
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemContainerContents> STREAM_CODEC =
            StreamCodec.of((buf, contents) -> {
                ByteBufCodecs.VAR_INT.encode(buf, contents.items.size());
                for (ItemStack stack : contents.items) {
                    buf.m_130055_(stack);
                }
            }, buf -> {
                int size = ByteBufCodecs.VAR_INT.decode(buf);
                List<ItemStack> items = new ArrayList<>(size);
                for (int i = 0; i < size; i++) {
                    items.add(buf.m_130267_());
                }
                return new ItemContainerContents(items);
            });

    private final List<ItemStack> items;

    private ItemContainerContents(List<ItemStack> items) {
        this.items = items;
    }

    /**
     * スロット順にコピーして持つ。末尾の空スロットは落とす
     * （[a, empty, b, empty] は 3 スロット）。
     */
    public static ItemContainerContents fromItems(List<ItemStack> items) {
        int size = items.size();
        while (size > 0 && items.get(size - 1).m_41619_()) {
            size--;
        }
        List<ItemStack> copy = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            copy.add(items.get(i).m_41777_());
        }
        return new ItemContainerContents(copy);
    }

    /** 持っているスロット数（最後の空でないスロットまで）。 */
    public int getSlots() {
        return items.size();
    }

    /**
     * Fills {@code list} from slot 0 with copies. Slots past the stored ones become empty, and
     * stored slots past the end of {@code list} are left out.
     */
    public void copyInto(NonNullList<ItemStack> list) {
        for (int i = 0; i < list.size(); i++) {
            list.set(i, i < items.size() ? items.get(i).m_41777_() : ItemStack.f_41583_);
        }
    }

    /** 空でないスタックをスロット順に（コピーではない）。 */
    public Iterable<ItemStack> nonEmptyItems() {
        return () -> items.stream().filter(stack -> !stack.m_41619_()).iterator();
    }

    private static ItemContainerContents fromTags(List<CompoundTag> tags) {
        int size = 0;
        for (CompoundTag tag : tags) {
            size = Math.max(size, tag.m_128451_("Slot") + 1);
        }
        NonNullList<ItemStack> items = NonNullList.m_122780_(size, ItemStack.f_41583_);
        for (CompoundTag tag : tags) {
            items.set(tag.m_128451_("Slot"), ItemStack.m_41712_(tag));
        }
        return fromItems(items);
    }

    private List<CompoundTag> toTags() {
        List<CompoundTag> tags = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            ItemStack stack = items.get(i);
            if (!stack.m_41619_()) {
                CompoundTag tag = new CompoundTag();
                tag.m_128405_("Slot", i);
                tags.add(stack.m_41739_(tag));
            }
        }
        return tags;
    }
}
