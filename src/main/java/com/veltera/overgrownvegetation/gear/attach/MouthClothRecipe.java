/*
 * Crafting recipe that attaches or removes a mouth cloth on head gear, with all matching done in
 * code. matches, assemble and getRemainingItems each try the removal layout through removal first,
 * and only then the attach layout through find plus freeSlot. A grid holding just one
 * cloth-bearing helmet is therefore always a removal. The overrides at the end cast the Container
 * to CraftingContainer and forward to those three methods.
 */
package com.veltera.overgrownvegetation.gear.attach;

import com.veltera.overgrownvegetation.port.registries.DeferredHolder;
import com.veltera.overgrownvegetation.registry.ModArmorAttach;
import com.veltera.overgrownvegetation.registry.ModRecipes;

import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CustomRecipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.SimpleCraftingRecipeSerializer;
import net.minecraft.world.level.Level;

/**
 * 口布の付け外しレシピ。頭装備と口布を並べると空きスロに口布を付け、
 * 口布付きの頭装備を一つだけ置くと口布を外す。
 */
public final class MouthClothRecipe extends CustomRecipe {
    /**
     * Built from the two-argument constructor alone, so the recipe carries no ingredient data and
     * every check lives in the methods below.
     */
    public static final DeferredHolder<RecipeSerializer<?>, RecipeSerializer<MouthClothRecipe>> SERIALIZER =
            ModRecipes.SERIALIZERS.register("mouth_cloth_helmet", () -> new SimpleCraftingRecipeSerializer<>(MouthClothRecipe::new));

    public MouthClothRecipe(ResourceLocation id, CraftingBookCategory category) {
        super(id, category);
    }

    /** クラスを読み込ませて SERIALIZER を登録する。 */
    public static void init() {
    }

    /** 頭装備と口布がちょうど一つずつで合うなら {@code {頭, 口布}}、それ以外は null。 */
    private static ItemStack[] find(CraftingContainer container) {
        // Both start as ItemStack.f_41583_ and take the first matching stack of their kind; a
        // second match of either kind ends the search with null.
        ItemStack helmet = ItemStack.f_41583_;
        ItemStack cloth = ItemStack.f_41583_;
        for (int i = 0; i < container.m_6643_(); i++) {
            ItemStack stack = container.m_8020_(i);
            if (stack.m_41619_()) {
                continue;
            }
            // The cloth test comes before canHold, so a mouth cloth item is never taken as the
            // head gear.
            if (stack.m_150930_(ModArmorAttach.MOUTH_CLOTH.get())) {
                if (!cloth.m_41619_()) {
                    return null; // 口布が二枚以上
                }
                cloth = stack;
            } else if (ArmorAttachments.canHold(stack)) {
                if (!helmet.m_41619_()) {
                    return null; // 頭が二つ
                }
                helmet = stack;
            } else {
                return null; // 口布を付けられない物が混じっている
            }
        }
        // Rejects a grid missing either item, or a pair that ArmorAttachments.fits refuses; an
        // empty grid ends here with both unset.
        if (helmet.m_41619_() || cloth.m_41619_() || !ArmorAttachments.fits(helmet, cloth)) {
            return null;
        }
        return new ItemStack[] {helmet, cloth};
    }

    /** {@code stack} に空きスロがあれば最初の一つ、無ければ {@code -1}。 */
    private static int freeSlot(ItemStack stack) {
        for (int s = 0; s < ArmorAttachments.slotCount(); s++) {
            if (ArmorAttachments.get(stack, s).m_41619_()) {
                return s;
            }
        }
        return -1;
    }

    /** 口布付きの頭装備だけが一つ置かれていればその位置、それ以外は {@code -1}。 */
    private static int removal(CraftingContainer container) {
        // slot stays -1 until the first non-empty stack, so an empty grid returns -1. Each stack
        // must both pass hasMouthCloth and hold the cloth at a real index, or removal is not
        // chosen.
        int slot = -1;
        for (int i = 0; i < container.m_6643_(); i++) {
            ItemStack stack = container.m_8020_(i);
            if (stack.m_41619_()) {
                continue;
            }
            // 二つ目の物、または口布の付いていない物があれば外すレシピではない
            if (slot >= 0 || !ArmorAttachments.hasMouthCloth(stack)
                    || ArmorAttachments.indexOf(stack, ModArmorAttach.MOUTH_CLOTH.get()) < 0) {
                return -1;
            }
            slot = i;
        }
        return slot;
    }

    public boolean matches(CraftingContainer container, Level level) {
        // Removal is tested first. A helmet with a cloth plus a loose cloth fails removal because
        // there are two items, and is then judged as an attach, which needs a free slot.
        if (removal(container) >= 0) {
            return true;
        }
        ItemStack[] pair = find(container);
        return pair != null && freeSlot(pair[0]) >= 0;
    }

    public ItemStack assemble(CraftingContainer container, RegistryAccess access) {
        int at = removal(container);
        if (at >= 0) {
            // detach runs on m_255036_(1) of the grid stack and its return value is ignored here;
            // getRemainingItems calls it again to obtain the removed cloth.
            ItemStack source = container.m_8020_(at).m_255036_(1);
            ArmorAttachments.detach(source, ArmorAttachments.indexOf(source, ModArmorAttach.MOUTH_CLOTH.get()));
            return source;
        }
        ItemStack[] pair = find(container);
        if (pair == null) {
            return ItemStack.f_41583_;
        }
        ItemStack helmet = pair[0].m_255036_(1);
        int slot = freeSlot(helmet);
        // attach can still refuse, and the empty result then means nothing is crafted.
        if (slot < 0 || !ArmorAttachments.attach(helmet, slot, pair[1])) {
            return ItemStack.f_41583_;
        }
        return helmet;
    }

    public NonNullList<ItemStack> getRemainingItems(CraftingContainer container) {
        // Calls super.m_7457_ rather than the override below, which forwards back here and would
        // recurse.
        NonNullList<ItemStack> remaining = super.m_7457_(container);
        int at = removal(container);
        if (at >= 0) {
            // 外した口布を頭装備の置かれていた欄に残す
            ItemStack source = container.m_8020_(at).m_255036_(1);
            remaining.set(at, ArmorAttachments.detach(source, ArmorAttachments.indexOf(source, ModArmorAttach.MOUTH_CLOTH.get())));
        }
        return remaining;
    }

    @Override
    public boolean m_8004_(int width, int height) {
        // Any grid of at least one cell fits, since removal needs only a single stack.
        return width * height >= 1;
    }

    @Override
    public RecipeSerializer<?> m_7707_() {
        return SERIALIZER.get();
    }

    @Override
    public NonNullList<ItemStack> m_7457_(Container container) {
        return getRemainingItems((CraftingContainer) container);
    }

    @Override
    public ItemStack m_5874_(Container container, RegistryAccess access) {
        return assemble((CraftingContainer) container, access);
    }

    @Override
    public boolean m_5818_(Container container, Level level) {
        return matches((CraftingContainer) container, level);
    }
}
