/*
 * Keeps attachment stacks inside an armor stack's attachments data component and answers every
 * question about them: which armor can hold them, whether one fits, how many slots count, and what
 * bonuses they add. Values come from the design-data attachment table. The stored array can be
 * longer than the clamped slot count, so list exposes only the first slotCount entries while all,
 * get and detach reach every stored entry. Attach, detach and peek move mouth-cloth filter state
 * between the cloth and the armor, so that state sits on the armor while the cloth is fitted. A
 * write removes the component once every slot is empty, and hasAny relies on that.
 */
package com.veltera.overgrownvegetation.gear.attach;

import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.gear.FilterMask;
import com.veltera.overgrownvegetation.port.component.ItemContainerContents;
import com.veltera.overgrownvegetation.port.component.OvItemData;
import com.veltera.overgrownvegetation.registry.ModArmorAttach;
import com.veltera.overgrownvegetation.registry.ModDataComponents;
import com.veltera.overgrownvegetation.registry.ModExpedition;
import com.veltera.overgrownvegetation.registry.ModVent;
import com.veltera.overgrownvegetation.survival.vent.AirFilters;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * 防具附件的存储与查询。附件存在防具的 {@code attachments} 数据组件（{@link ItemContainerContents}）里，
 * 数值取自 {@link AttachTable}。数组前 {@link #slotCount()} 格是有效的附件位。
 */
public final class ArmorAttachments {
    private ArmorAttachments() {
    }

    /** 附件数值表，来自 {@link DesignData}。 */
    public static AttachTable table() {
        return DesignData.armorAttachments();
    }

    /** 附件位数：表中的 {@code slots}，夹到 1..3。 */
    public static int slotCount() {
        // Example: a table value of 0 gives 1 slot, and 5 gives 3.
        return Math.max(1, Math.min(3, table().slots));
    }

    /** 能否放上工作台底座：原版或本 mod 的 {@code ArmorItem}。 */
    public static boolean canHold(ItemStack stack) {
        if (stack.m_41619_()) {
            return false;
        }
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
        return canHold(stack.m_41720_(), id.m_135827_());
    }

    /** {@link #canHold(ItemStack)} 按物品 + 命名空间的判断。 */
    public static boolean canHold(Item kind, String namespace) {
        if (!(kind instanceof ArmorItem)) {
            return false;
        }
        // Only the vanilla and this mod's namespaces pass, so armor from other namespaces is
        // rejected even though it is an ArmorItem.
        return "minecraft".equals(namespace) || "overgrown_vegetation".equals(namespace);
    }

    /** 防具所占部位（head / chest / legs / feet）；非防具返回 {@code null}。 */
    public static @Nullable String partOf(ItemStack stack) {
        if (!(stack.m_41720_() instanceof ArmorItem armor)) {
            return null;
        }
        // Any other armor type maps to null, and fits then rejects the armor.
        return switch (armor.m_266204_()) {
            case HELMET -> "head";
            case CHESTPLATE -> "chest";
            case LEGGINGS -> "legs";
            case BOOTS -> "feet";
            default -> null;
        };
    }

    /** 本 mod 物品在附件表中的条目；{@code null} = 不是附件。 */
    public static @Nullable AttachTable.Entry entry(ItemStack stack) {
        if (stack.m_41619_()) {
            return null;
        }
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
        // The table is keyed by the bare registry path, so an item from another namespace never
        // matches even if its path is listed.
        return "overgrown_vegetation".equals(id.m_135827_()) ? table().attachments.get(id.m_135815_()) : null;
    }

    /** 是否为附件。 */
    public static boolean isAttachment(ItemStack stack) {
        return entry(stack) != null;
    }

    /** 附件能否装到这件防具上：部位匹配、同种数量未达 {@code max}。 */
    public static boolean fits(ItemStack armor, ItemStack attachment) {
        AttachTable.Entry entry = entry(attachment);
        String part = partOf(armor);
        if (entry == null || part == null || !canHold(armor)) {
            return false;
        }
        // Table part names are lowercased before the compare, so CHEST in the table matches the
        // lowercase chest that partOf returns.
        if (entry.parts.stream().noneMatch(p -> p.toLowerCase(Locale.ROOT).equals(part))) {
            return false;
        }
        // 面巾不能装在滤毒面具上。
        if (attachment.m_150930_(ModArmorAttach.MOUTH_CLOTH.get())
                && armor.m_41720_() instanceof FilterMask) {
            return false;
        }
        // Counts identical items already in the visible slots. With max 2 and two fitted, count is
        // 2 and the check fails. A max of 0 or below is treated as 1.
        int count = 0;
        for (ItemStack stack : list(armor)) {
            if (!stack.m_41619_() && stack.m_150930_(attachment.m_41720_())) {
                count++;
            }
        }
        return count < Math.max(1, entry.max);
    }

    // ── 库存 ──

    /** 前 {@link #slotCount()} 格的附件，空位为空堆叠。 */
    public static NonNullList<ItemStack> list(ItemStack stack) {
        NonNullList<ItemStack> all = all(stack);
        // The result always has exactly slotCount entries: a longer stored array is cut and a
        // shorter one is padded with empty stacks.
        NonNullList<ItemStack> slots = NonNullList.m_122780_(slotCount(), ItemStack.f_41583_);
        for (int i = 0; i < slots.size() && i < all.size(); i++) {
            slots.set(i, all.get(i));
        }
        return slots;
    }

    /** 组件中存的全部格，至少 {@link #slotCount()} 格，空位补空堆叠。 */
    private static NonNullList<ItemStack> all(ItemStack stack) {
        ItemContainerContents contents = OvItemData.get(stack, ModArmorAttach.ATTACHMENTS.get());
        // Sized to the larger of slotCount and the stored size, so entries past slotCount survive
        // a read-modify-write.
        NonNullList<ItemStack> all = NonNullList.m_122780_(
                Math.max(slotCount(), contents == null ? 0 : contents.getSlots()), ItemStack.f_41583_);
        if (contents != null) {
            contents.copyInto(all);
        }
        return all;
    }

    /**
     * 取下第 {@link #slotCount()} 格及之后的附件，并把存储截到 {@link #slotCount()} 格；返回取下的物品。
     */
    public static List<ItemStack> takeOverflow(ItemStack stack) {
        List<ItemStack> out = new ArrayList<>();
        // 没有附件组件则不处理。
        if (!hasAny(stack)) {
            return out;
        }
        // Size is read once. If a detach empties every slot the component goes away, and later
        // indices then come back empty.
        int stored = all(stack).size();
        for (int i = slotCount(); i < stored; i++) {
            ItemStack loose = detach(stack, i);
            if (!loose.m_41619_()) {
                out.add(loose);
            }
        }
        // 截掉多余的格。
        if (stored > slotCount()) {
            NonNullList<ItemStack> all = all(stack);
            // Truncation runs only after the overflow slots were detached. Done first, it would
            // discard those items instead of returning them.
            write(stack, all.subList(0, Math.min(slotCount(), all.size())));
        }
        return out;
    }

    /** 第 {@code index} 格的附件，越界则为空。 */
    public static ItemStack get(ItemStack stack, int index) {
        NonNullList<ItemStack> all = all(stack);
        return index >= 0 && index < all.size() ? all.get(index) : ItemStack.f_41583_;
    }

    /** 写回；全空时直接移除组件，而不是存一份全空的 {@link ItemContainerContents}。 */
    private static void write(ItemStack stack, List<ItemStack> contents) {
        // An all-empty list removes the component, so hasAny and hasMouthCloth report false
        // instead of finding an empty container.
        if (contents.stream().allMatch(ItemStack::m_41619_)) {
            OvItemData.remove(stack, ModArmorAttach.ATTACHMENTS.get());
        } else {
            OvItemData.set(stack, ModArmorAttach.ATTACHMENTS.get(), ItemContainerContents.fromItems(contents));
        }
    }

    /**
     * 把 {@code attachment} 的一件拷贝装到第 {@code index} 格——该格须为空且 {@link #fits}。
     * {@code attachment} 本身不被扣减，由调用方负责。
     */
    public static boolean attach(ItemStack armor, int index, ItemStack attachment) {
        // Out-of-range, occupied or non-fitting targets are rejected before anything changes. fits
        // checks the armor as it is now, including the per-kind max.
        if (index < 0 || index >= slotCount() || !get(armor, index).m_41619_() || !fits(armor, attachment)) {
            return false;
        }
        ItemStack stored = attachment.m_255036_(1);
        // Filter state moves onto the armor first and is then cleared from the stored cloth, so
        // only the armor carries it while the cloth is fitted.
        if (stored.m_150930_(ModArmorAttach.MOUTH_CLOTH.get())) {
            // 面巾的滤芯状态转到防具上，拷贝上的清掉。
            AirFilters.copyState(stored, armor);
            clearFilter(stored);
        }
        NonNullList<ItemStack> all = all(armor);
        all.set(index, stored);
        write(armor, all);
        return true;
    }

    /**
     * 取下第 {@code index} 格的附件并写回；越界或空格返回空。面巾会带走防具上的滤芯状态。
     * 调用方负责取下物品的去向。
     */
    public static ItemStack detach(ItemStack armor, int index) {
        NonNullList<ItemStack> all = all(armor);
        // Unlike attach, the bound here is the stored size, so overflow slots past slotCount can
        // also be detached.
        if (index < 0 || index >= all.size() || all.get(index).m_41619_()) {
            return ItemStack.f_41583_;
        }
        ItemStack out = all.get(index);
        all.set(index, ItemStack.f_41583_);
        // This reverses attach: the armor's filter state is copied onto the removed cloth and
        // cleared from the armor before the write.
        if (out.m_150930_(ModArmorAttach.MOUTH_CLOTH.get())) {
            // 滤芯状态从防具转回面巾，防具上的清掉。
            AirFilters.copyState(armor, out);
            clearFilter(armor);
        }
        write(armor, all);
        return out;
    }

    /** 第 {@code index} 格的附件，不取下；面巾会带上防具当前的滤芯状态。 */
    public static ItemStack peek(ItemStack armor, int index) {
        ItemStack out = get(armor, index);
        // The returned cloth carries the armor's current filter state, so a view or carryOver sees
        // what detach would hand back.
        if (out.m_150930_(ModArmorAttach.MOUTH_CLOTH.get())) {
            AirFilters.copyState(armor, out);
        }
        return out;
    }

    /** 是否有附件组件。 */
    public static boolean hasAny(ItemStack stack) {
        return !stack.m_41619_() && OvItemData.has(stack, ModArmorAttach.ATTACHMENTS.get());
    }

    /** 取下所有格的附件。 */
    public static List<ItemStack> detachAll(ItemStack armor) {
        List<ItemStack> out = new ArrayList<>();
        // Walks the whole stored array, overflow slots included, not just slotCount.
        int count = all(armor).size();
        for (int i = 0; i < count; i++) {
            ItemStack loose = detach(armor, i);
            if (!loose.m_41619_()) {
                out.add(loose);
            }
        }
        return out;
    }

    /**
     * 把 {@code from} 上的附件（拷贝）装到 {@code to} 上；{@code to} 原有的附件先被清掉，
     * 装不下的返回给调用方。
     */
    public static List<ItemStack> carryOver(ItemStack to, ItemStack... from) {
        List<ItemStack> out = new ArrayList<>();
        boolean anySrc = false;
        for (ItemStack src : from) {
            // Nothing on to is cleared unless at least one source has attachments, so bare sources
            // leave to untouched.
            anySrc |= hasAny(src);
        }
        if (!anySrc) {
            return out;
        }
        // 先清掉 to 上原有的附件。
        if (hasAny(to)) {
            // Clears to so its slots are free for the copies. The items detached here are not
            // added to out.
            detachAll(to);
        }
        for (ItemStack src : from) {
            if (hasAny(src)) {
                int count = all(src).size();
                for (int i = 0; i < count; i++) {
                    // peek leaves each source as it is. A mouth cloth carries its source armor's
                    // filter state, and attach then moves that state onto to.
                    ItemStack stored = peek(src, i);
                    if (stored.m_41619_()) {
                        continue;
                    }
                    boolean placed = false;
                    if (!to.m_41619_() && canHold(to)) {
                        // First fit: each slot is tried in order until attach accepts. A slot
                        // fails when it is occupied or the item no longer fits, for example once
                        // the per-kind max is reached.
                        for (int slot = 0; slot < slotCount() && !placed; slot++) {
                            placed = attach(to, slot, stored);
                        }
                    }
                    if (!placed) {
                        // Anything not placed comes back to the caller. When to is empty or cannot
                        // hold attachments, that is every item.
                        out.add(stored);
                    }
                }
            }
        }
        return out;
    }

    /** 把物品交还给实体：玩家先放背包、放不下就丢出，其他实体直接丢出。仅服务端。 */
    public static void giveBack(@Nullable LivingEntity owner, List<ItemStack> items) {
        // With a null owner or on the client this returns without delivering the items.
        if (owner == null || owner.m_9236_().f_46443_) {
            return;
        }
        for (ItemStack stack : items) {
            if (stack.m_41619_()) {
                continue;
            }
            if (owner instanceof Player player) {
                // When inventory insertion fails, the stack is thrown from the player instead.
                if (!player.m_150109_().m_36054_(stack)) {
                    player.m_36176_(stack, false);
                }
            } else {
                owner.m_19983_(stack);
            }
        }
    }

    /** 把第 {@code index} 格的同种附件原地换成 {@code attachment} 的一件拷贝。 */
    public static void replace(ItemStack armor, int index, ItemStack attachment) {
        NonNullList<ItemStack> all = all(armor);
        // A slot is only swapped for the same item kind, so this cannot place something that fits
        // would reject. Filter state is not moved here.
        if (index < 0 || index >= all.size() || all.get(index).m_41619_()
                || !all.get(index).m_150930_(attachment.m_41720_())) {
            return;
        }
        all.set(index, attachment.m_255036_(1));
        write(armor, all);
    }

    /** 清掉堆叠上的滤芯数据。 */
    private static void clearFilter(ItemStack stack) {
        OvItemData.remove(stack, ModDataComponents.MASK_FILTER_USED);
        OvItemData.remove(stack, ModVent.FILTER_WASHES);
        OvItemData.remove(stack, ModExpedition.FILTER_GRADE);
    }

    // ── 聚合查询 ──

    /** 组件中 {@code item} 的件数。 */
    public static int count(ItemStack armor, Item item) {
        // Reads the raw component, so overflow slots past slotCount are counted too, unlike
        // indexOf.
        ItemContainerContents contents = OvItemData.get(armor, ModArmorAttach.ATTACHMENTS.get());
        if (contents == null) {
            return 0;
        }
        int count = 0;
        for (ItemStack stack : contents.nonEmptyItems()) {
            if (stack.m_150930_(item)) {
                count++;
            }
        }
        return count;
    }

    /** 前 {@link #slotCount()} 格中 {@code item} 的位置；没有返回 -1。 */
    public static int indexOf(ItemStack armor, Item item) {
        NonNullList<ItemStack> slots = list(armor);
        for (int i = 0; i < slots.size(); i++) {
            if (slots.get(i).m_150930_(item)) {
                return i;
            }
        }
        return -1;
    }

    /** 是否装有面巾。 */
    public static boolean hasMouthCloth(ItemStack armor) {
        return OvItemData.has(armor, ModArmorAttach.ATTACHMENTS.get())
                && count(armor, ModArmorAttach.MOUTH_CLOTH.get()) > 0;
    }

    /** 面巾的滤芯损耗倍率：表中 {@code mouth_cloth} 的 {@code filterWear}，不低于 0；无条目为 1。 */
    public static double mouthClothWear() {
        AttachTable.Entry entry = table().attachments.get("mouth_cloth");
        // A negative filterWear is clamped to 0. For example 0.5 halves wear, and -0.2 becomes 0.
        return entry == null ? 1.0 : Math.max(0.0, entry.filterWear);
    }

    /** 所有附件的 {@code armor} 之和。 */
    public static double armorBonus(ItemStack armor) {
        ItemContainerContents contents = OvItemData.get(armor, ModArmorAttach.ATTACHMENTS.get());
        if (contents == null) {
            return 0.0;
        }
        double bonus = 0.0;
        for (ItemStack stack : contents.nonEmptyItems()) {
            // Each stored stack is looked up again, so an item no longer in the table adds
            // nothing.
            AttachTable.Entry entry = entry(stack);
            if (entry != null) {
                bonus += entry.armor;
            }
        }
        return bonus;
    }

    /**
     * 四件防具上附件的 {@code leyDrainReduction} 之和，取 {@code 1 − 和}，不低于 0；无实体为 1。
     */
    public static double leyCostFactor(@Nullable LivingEntity wearer) {
        if (wearer == null) {
            return 1.0;
        }
        double drain = 0.0;
        // Only the four armor slots are summed. Reductions add across pieces: 0.25 on the helmet
        // and 0.5 on the chest give a drain of 0.75.
        for (EquipmentSlot slot : new EquipmentSlot[]{
                EquipmentSlot.HEAD, EquipmentSlot.CHEST,
                EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
            ItemContainerContents contents = OvItemData.get(wearer.m_6844_(slot), ModArmorAttach.ATTACHMENTS.get());
            if (contents == null) {
                continue;
            }
            for (ItemStack stack : contents.nonEmptyItems()) {
                AttachTable.Entry entry = entry(stack);
                if (entry != null) {
                    drain += entry.leyDrainReduction;
                }
            }
        }
        // Example: a drain of 0.75 gives a factor of 0.25, and a drain of 1.2 gives 0 instead of a
        // negative factor.
        return Math.max(0.0, 1.0 - drain);
    }

    /** 按 {@link #leyCostFactor} 折算后的消耗，至少为 1；系数 &gt;= 1 时原样返回。 */
    public static int leyCost(@Nullable LivingEntity wearer, int base) {
        double factor = leyCostFactor(wearer);
        // A factor of 1, as with a null wearer or no reductions, returns base exactly and skips
        // rounding.
        if (factor >= 1.0) {
            return base;
        }
        // Example: base 10 with factor 0.25 gives 2.5, which rounds to 3. Factor 0 gives 0, which
        // is raised to 1, so any reduced cost is at least 1.
        return Math.max(1, (int) Math.round(base * factor));
    }
}
