/*
 * Holds a ventilator's filter stock: one installed filter, a row of spare slots and a row of slots
 * for removed clogged filters, with both row sizes fixed when the stock is built. rotate retires a
 * clogged installed filter into the clogged row and pulls the first spare forward, shifting the
 * rest down so filled spares stay packed at the front. addSpare puts new unclogged filters into
 * the first empty spare slot. save writes only non-empty slots, and load repacks them into this
 * instance's row sizes, spilling extra spares into the clogged row.
 */
package com.veltera.overgrownvegetation.survival.vent;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.data.DesignData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.ItemStack;

/**
 * 換気機のフィルター在庫。
 *
 * <p>{@link VentBlockEntity}が持つ。内蔵フィルター1枚+予備タンク+詰まり置き場。
 * 各スロットは空か1枚。詰まりは自動では取り出さない。
 */
public final class VentStock {
    /** 内蔵フィルター。 */
    public ItemStack filter = ItemStack.f_41583_;
    /** 予備タンク。 */
    public final ItemStack[] spares;
    /** 取り外した詰まりフィルター置き場。自動では取り出さない。 */
    public final ItemStack[] clogged;

    public VentStock() {
        // Sizes come from design data at construction; the arrays are final, so later design
        // changes do not resize an existing stock.
        this(spareCount(), cloggedCount());
    }

    private VentStock(int spares, int clogged) {
        this.spares = new ItemStack[spares];
        this.clogged = new ItemStack[clogged];
        // Every slot starts as the empty stack rather than null, because every loop below calls
        // methods on each element without a null check.
        Arrays.fill(this.spares, ItemStack.f_41583_);
        Arrays.fill(this.clogged, ItemStack.f_41583_);
    }

    /** 予備タンク数。設計値を0..27に丸める。 */
    public static int spareCount() {
        // Clamps the design value, e.g. 40 becomes 27 and -3 becomes 0.
        return Math.max(0, Math.min(27, DesignData.pushBack().vent.spareFilters));
    }

    /** 詰まり置き場数。設計値を0..27に丸める。 */
    public static int cloggedCount() {
        return Math.max(0, Math.min(27, DesignData.pushBack().vent.cloggedSlots));
    }

    public VentStock copy() {
        // Uses this instance's row lengths rather than the current design values, so the copy
        // matches slot for slot.
        VentStock s = new VentStock(spares.length, clogged.length);
        s.filter = filter.m_41777_();
        for (int i = 0; i < spares.length; i++) s.spares[i] = spares[i].m_41777_();
        for (int i = 0; i < clogged.length; i++) s.clogged[i] = clogged[i].m_41777_();
        return s;
    }

    /** 詰まっていないフィルターが内蔵か予備にあるか。なければ稼働できない。 */
    public boolean usable() {
        // Returns true for an unclogged spare even when the installed filter is clogged; rotate is
        // what brings that spare in.
        if (!filter.m_41619_() && !AirFilters.clogged(filter)) return true;
        for (ItemStack s : spares) if (!s.m_41619_() && !AirFilters.clogged(s)) return true;
        return false;
    }

    /** 埋まっている予備スロット数。 */
    public int spareFilled() {
        int n = 0;
        for (ItemStack s : spares) if (!s.m_41619_()) n++;
        return n;
    }

    /** 埋まっている詰まり置き場数。 */
    public int cloggedFilled() {
        int n = 0;
        for (ItemStack s : clogged) if (!s.m_41619_()) n++;
        return n;
    }

    /**
     * 詰まった内蔵を置き場へ移し、先頭の予備を内蔵に入れる。
     * 置き場が満杯なら動かない。変更があればtrueを返す。
     */
    public boolean rotate() {
        boolean changed = false;
        // Each pass that goes on consumes one spare, so spares.length + 1 passes are enough. A
        // clogged spare pulled in is retired on the next pass: with a clogged installed filter and
        // spares [clogged A, good B], pass 0 retires the filter and takes A, pass 1 retires A and
        // takes B, and pass 2 returns true.
        for (int guard = 0; guard <= spares.length; guard++) {
            if (!filter.m_41619_() && AirFilters.clogged(filter)) {
                int slot = firstEmpty(clogged);
                // Leaves the clogged filter installed; changed may already be true from an earlier
                // pass.
                if (slot < 0) return changed; // 置き場満杯→止める
                clogged[slot] = filter;
                filter = ItemStack.f_41583_;
                changed = true;
            }
            // Reaching here with a non-empty filter means it is unclogged.
            if (!filter.m_41619_()) return changed; // 使える内蔵が残っている
            int take = -1;
            for (int i = 0; i < spares.length; i++) {
                if (!spares[i].m_41619_()) {
                    take = i;
                    break;
                }
            }
            if (take < 0) return changed; // 予備が尽きた→空のまま
            filter = spares[take];
            // Shifts left to keep spares packed, e.g. [A, B, C] with take 0 gives filter A and
            // spares [B, C, empty].
            for (int i = take; i < spares.length - 1; i++) {
                spares[i] = spares[i + 1];
            }
            spares[spares.length - 1] = ItemStack.f_41583_;
            changed = true;
        }
        return changed;
    }

    /** 1枚補充。成功ならtrue(空きなし/フィルターでない/詰まりはfalse)。 */
    public boolean addSpare(ItemStack stack) {
        if (!AirFilters.isFilter(stack) || AirFilters.clogged(stack)) return false;
        int slot = firstEmpty(spares);
        if (slot < 0) return false;
        // The slot holds a single item whatever the input count, matching the one-filter-per-slot
        // rule.
        spares[slot] = stack.m_255036_(1);
        return true;
    }

    /** 内蔵・予備・詰まり置き場の空でない全フィルター。 */
    public List<ItemStack> all() {
        List<ItemStack> out = new ArrayList<>();
        // Order is installed, spares, clogged; entries are the stacks held here, not copies, so
        // changing them changes this stock.
        if (!filter.m_41619_()) out.add(filter);
        for (ItemStack s : spares) if (!s.m_41619_()) out.add(s);
        for (ItemStack s : clogged) if (!s.m_41619_()) out.add(s);
        return out;
    }

    public void clear() {
        filter = ItemStack.f_41583_;
        Arrays.fill(spares, ItemStack.f_41583_);
        Arrays.fill(clogged, ItemStack.f_41583_);
    }

    /**
     * Returns -1 when no slot is empty, including for a zero-length row.
     */
    private static int firstEmpty(ItemStack[] arr) {
        for (int i = 0; i < arr.length; i++) if (arr[i].m_41619_()) return i;
        return -1;
    }

    // ----- 保存 -----

    public void save(CompoundTag tag) {
        // The key is omitted when the slot is empty; load treats a missing key as empty.
        if (!filter.m_41619_()) tag.m_128365_("filter", filter.m_41739_(new CompoundTag()));
        // Only filled slots are written, so slot positions are not kept; load repacks from the
        // front.
        tag.m_128365_("spares", list(spares));
        tag.m_128365_("clogged", list(clogged));
    }

    public void load(CompoundTag tag) {
        filter = tag.m_128441_("filter") ? ItemStack.m_41712_(tag.m_128469_("filter")) : ItemStack.f_41583_;
        // 予備に入りきらない分は詰まり置き場へ回す。
        List<ItemStack> mergedSpares = read(tag.m_128437_("spares", 10));
        List<ItemStack> merged = read(tag.m_128437_("clogged", 10));
        Arrays.fill(spares, ItemStack.f_41583_);
        Arrays.fill(clogged, ItemStack.f_41583_);
        int si = 0;
        for (ItemStack s : mergedSpares) {
            if (si < spares.length) {
                spares[si++] = s;
            } else {
                // The lists from read are mutable, so spare overflow can be appended after the
                // saved clogged entries.
                merged.add(s); // 予備満杯→置き場側へ
            }
        }
        int ci = 0;
        // With 3 spare and 2 clogged slots, 5 saved spares and 1 clogged fill spares with the
        // first 3, the clogged row with the clogged one and spare 4, drop spare 5, and log 1.
        for (ItemStack s : merged) {
            if (ci < clogged.length) clogged[ci++] = s;
        }
        if (merged.size() > clogged.length) {
            OvergrownVegetation.LOGGER.warn("換気機: 置き場の数より多いフィルター {} 枚を読み込んだ(余りは消える)", merged.size() - clogged.length);
        }
    }

    private static ListTag list(ItemStack[] arr) {
        ListTag l = new ListTag();
        for (ItemStack s : arr) if (!s.m_41619_()) l.add(s.m_41739_(new CompoundTag()));
        return l;
    }

    private static List<ItemStack> read(ListTag l) {
        List<ItemStack> out = new ArrayList<>();
        for (int i = 0; i < l.size(); i++) {
            ItemStack s = ItemStack.m_41712_(l.m_128728_(i));
            if (!s.m_41619_()) out.add(s);
        }
        return out;
    }
}
