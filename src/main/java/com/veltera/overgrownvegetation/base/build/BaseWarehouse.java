/*
 * Reads and refills the stock held in a base's storage boxes: ammo crates, shelves and
 * decontaminators, grouped per base as a Store of positions. Every box access goes through
 * container(), which returns null for a box in an unloaded chunk or a block without a container,
 * so such boxes are skipped rather than loaded. The count methods read stock, and take and put
 * move items in a fixed order: crates first for rounds, shelves first for everything else. restock
 * compares counts against target, buys lots from the site's stock and checks room before calling
 * put. housekeep moves filters between shelves and decontaminators, and drain and fill empty one
 * box and refill it.
 */
package com.veltera.overgrownvegetation.base.build;

import com.veltera.overgrownvegetation.ally.AllyItems;
import com.veltera.overgrownvegetation.base.AmmoCrateBlockEntity;
import com.veltera.overgrownvegetation.block.DecontaminatorBlockEntity;
import com.veltera.overgrownvegetation.data.DefenseTable;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.registry.ModItems;
import com.veltera.overgrownvegetation.spore.SporeFilters;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.Containers;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * 拠点に据わる弾薬ラック / 保管棚の在庫を読み、補充する。
 *
 * <p>弾薬はまず弾薬ラックへ、それ以外の品物はまず保管棚へ入れる。
 * 洗浄が要る胞子フィルタは {@link DecontaminatorBlockEntity 浄化ブロック} へ回し、
 * 洗い終えたものは保管棚へ戻す。
 *
 * <p>目標量を下回った品物は、拠点の備蓄 ({@link BaseSite#stock}) から支払って倉庫へ入れる。
 * 備蓄が足りなければ補充しない。
 */
public final class BaseWarehouse {
    /**
     * Holds only static helpers, so no instance is ever created.
     */
    private BaseWarehouse() {}

    /** 補充・管理の対象になる品物の種類。 */
    public enum Supply {
        /**
         * Each constant overrides item() to look up its registered item on every call rather than
         * once when the enum is initialised.
         */
        ROUNDS("rounds") {
            @Override public Item item() { return ModItems.AUTOCANNON_ROUND.get(); }
        },
        REDSTONE("redstone") {
            @Override public Item item() { return Items.REDSTONE; }
        },
        FILTER("filter") {
            @Override public Item item() { return ModItems.SPORE_FILTER.get(); }
        },
        REPAIR("repair") {
            @Override public Item item() { return AllyItems.REPAIR_MATERIAL.get(); }
        };

        /** {@link DefenseTable#baseUpkeepCost} のキー。 */
        public final String costKey;

        Supply(String costKey) {
            this.costKey = costKey;
        }

        /** この供給の実体となる品物。 */
        public abstract Item item();

        /** これがこの供給の品物か。フィルタは摩耗したものも同じ供給として数える。 */
        public boolean is(ItemStack stack) {
            // Matches by item type alone, ignoring damage, so worn and fresh filters count the
            // same; an empty stack is rejected before the type check.
            return !stack.isEmpty() && stack.is(item());
        }

        /** 費用 1 回分で補える「1 ロット」の品数。 */
        public int lot() {
            // Only rounds come in lots of 16; every other supply is one item per lot. restock
            // rounds a shortfall up to whole lots, so 20 missing rounds make 2 lots.
            return this == ROUNDS ? 16 : 1;
        }
    }

    /**
     * 倉庫を構成する箱の位置。弾薬ラック、保管棚、浄化ブロックと、倉庫の足場。
     */
    public record Store(List<BlockPos> crates, List<BlockPos> shelves, List<BlockPos> decontaminators,
                        BlockPos stand) {
        /** 倉庫の箱すべて (弾薬ラック、保管棚、浄化ブロック)。 */
        public List<BlockPos> all() {
            // Builds a fresh list on each call in the order crates, shelves, decontaminators, so
            // callers can add to it without touching the record's own lists; a position listed in
            // two groups appears twice.
            var all = new ArrayList<BlockPos>(crates.size() + shelves.size() + decontaminators.size());
            all.addAll(crates);
            all.addAll(shelves);
            all.addAll(decontaminators);
            return all;
        }
    }

    /** 倉庫の箱がすべて読み込まれているか。読み込まれていない倉庫は在庫を読めない。 */
    public static boolean loaded(ServerLevel level, Store store) {
        for (var pos : store.all()) {
            // Shifting by 4 turns block X/Z into chunk coordinates, and getChunkNow returns null
            // for a chunk that is not loaded instead of loading it.
            if (level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) == null) {
                return false;
            }
        }
        return true;
    }

    @Nullable private static Container container(ServerLevel level, BlockPos pos) {
        // Checking the chunk first keeps getBlockEntity from being reached for unloaded positions;
        // callers treat the null as "skip this box".
        if (level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) == null) {
            return null;
        }
        // A block with no block entity, or one that is not a Container, also gives null.
        return level.getBlockEntity(pos) instanceof Container container ? container : null;
    }

    /** 倉庫全体の {@link Supply} の在庫数。フィルタは摩耗しているものも含めて数える。 */
    public static int count(ServerLevel level, Store store, Supply supply) {
        // Adds up stack sizes over every box, decontaminators included, so filters that are being
        // washed still count.
        int count = 0;
        for (var pos : store.all()) {
            var container = container(level, pos);
            if (container == null) {
                continue;
            }
            for (int i = 0; i < container.getContainerSize(); i++) {
                var stack = container.getItem(i);
                if (supply.is(stack)) {
                    count += stack.getCount();
                }
            }
        }
        return count;
    }

    /** 拠点群の在庫合計。{@link #count(ServerLevel, Store, Supply)} を倉庫の数だけたたむ。 */
    public static int count(ServerLevel level, List<Store> stores, Supply supply) {
        // Each store is counted independently and the totals are summed; an empty list gives 0.
        int count = 0;
        for (var store : stores) {
            count += count(level, store, supply);
        }
        return count;
    }

    /** 使える胞子フィルタの本数。浄化ブロックの中身は数えない。 */
    public static int usableFilters(ServerLevel level, Store store) {
        int count = 0;
        for (var pos : store.all()) {
            // Decontaminator contents are excluded, so only filters on crates and shelves count as
            // ready for use.
            if (store.decontaminators().contains(pos)) {
                continue;
            }
            var container = container(level, pos);
            if (container == null) {
                continue;
            }
            for (int i = 0; i < container.getContainerSize(); i++) {
                // Adds one for each slot holding a usable filter, whatever that stack's count is.
                if (SporeFilters.isUsable(container.getItem(i))) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * 倉庫から {@code count} 個取り出す。実際に取れた分だけが返る (足りなければ減る)。
     * 弾薬は弾薬ラックを、それ以外は保管棚を先に探す。
     */
    public static List<ItemStack> take(ServerLevel level, Store store, Supply supply, int count) {
        var taken = new ArrayList<ItemStack>();
        int need = count;
        // Filters are picked one at a time by lowest damage instead of by slot order, so the
        // freshest filters leave first.
        if (supply == Supply.FILTER) {
            // 摩耗が最も軽いフィルタから 1 本ずつ取り出す。
            while (need > 0) {
                Container pick = null;
                int slot = -1;
                // The running best damage is passed to bestFilter as an exclusive bound, so a
                // later box wins only with strictly lower damage. On a tie the earlier candidate
                // stays, with crates ahead of shelves; decontaminators are never searched.
                int damage = Integer.MAX_VALUE;
                for (var pos : store.crates()) {
                    var crate = container(level, pos);
                    var candidate = bestFilter(crate, damage);
                    if (candidate != null) {
                        pick = crate;
                        slot = candidate[0];
                        damage = candidate[1];
                    }
                }
                for (var pos : store.shelves()) {
                    var shelf = container(level, pos);
                    var candidate = bestFilter(shelf, damage);
                    if (candidate != null) {
                        pick = shelf;
                        slot = candidate[0];
                        damage = candidate[1];
                    }
                }
                // No usable filter is left, so the list comes back shorter than requested.
                if (pick == null) {
                    break;
                }
                taken.add(pick.removeItem(slot, 1));
                pick.setChanged();
                need--;
            }
            return taken;
        }
        // Copies the preferred group into a new list before appending the other group, so the
        // record's lists are not changed.
        var containers = new ArrayList<BlockPos>(supply == Supply.ROUNDS ? store.crates() : store.shelves());
        containers.addAll(supply == Supply.ROUNDS ? store.shelves() : store.crates());
        for (var pos : containers) {
            var container = container(level, pos);
            if (container == null) {
                continue;
            }
            // The slot loop also stops once need reaches 0, so later slots are left untouched.
            for (int i = 0; i < container.getContainerSize() && need > 0; i++) {
                var stack = container.getItem(i);
                if (supply.is(stack)) {
                    // Removes at most what is still needed. With 12 rounds in a crate and 16 on a
                    // shelf, a request for 20 takes 12 from the crate and then 8 from the shelf.
                    var got = container.removeItem(i, Math.min(need, stack.getCount()));
                    need -= got.getCount();
                    // The pieces are combined as they are collected, so the 12 and the 8 above
                    // come back as one stack of 20 when the stack limit allows it.
                    merge(taken, got);
                    container.setChanged();
                }
            }
            // Once the request is filled, the remaining boxes are not opened.
            if (need <= 0) {
                break;
            }
        }
        return taken;
    }

    /** {@code {slot, damage}} の最良候補。摩耗が {@code maxDamage} 未満のものだけを返す。 */
    @Nullable private static int[] bestFilter(@Nullable Container container, int maxDamage) {
        // A null box, such as one in an unloaded chunk, offers no candidate.
        if (container == null) {
            return null;
        }
        int slot = -1;
        int damage = maxDamage;
        for (int i = 0; i < container.getContainerSize(); i++) {
            var stack = container.getItem(i);
            // The strict less-than keeps the first slot among filters with equal damage, and only
            // filters that SporeFilters reports as usable are considered.
            if (SporeFilters.isUsable(stack) && stack.getDamageValue() < damage) {
                slot = i;
                damage = stack.getDamageValue();
            }
        }
        // Returns {slot, damage}, or null when nothing beat maxDamage.
        return slot < 0 ? null : new int[] { slot, damage };
    }

    /**
     * Folds a stack into the first matching entry only when the whole stack fits, and never splits
     * it. For example, 10 items added to an entry of 60 with a limit of 64 become a new entry of
     * 10.
     */
    private static void merge(List<ItemStack> taken, ItemStack stack) {
        if (stack.isEmpty()) {
            return;
        }
        for (var existing : taken) {
            if (ItemStack.isSameItemSameComponents(existing, stack)
                    && existing.getCount() + stack.getCount() <= existing.getMaxStackSize()) {
                existing.grow(stack.getCount());
                return;
            }
        }
        taken.add(stack);
    }

    /**
     * {@code stack} を倉庫の適切な箱へ入れる (入りきらない残りを返す)。洗浄が要るフィルタは
     * まず浄化ブロックへ。弾薬は弾薬ラックを、それ以外は保管棚を先に使う。
     */
    public static ItemStack put(ServerLevel level, Store store, ItemStack stack) {
        // Works on a copy because insert shrinks and splits the stack it receives; the caller's
        // stack stays as it was.
        var remaining = stack.copy();
        // Only a filter that needs washing goes to decontaminators first, and anything they cannot
        // hold falls through to the normal crate and shelf order.
        if (SporeFilters.is(remaining) && SporeFilters.needsWashing(remaining)) {
            for (var pos : store.decontaminators()) {
                remaining = insert(container(level, pos), remaining);
                if (remaining.isEmpty()) {
                    return remaining;
                }
            }
        }
        // Whether the stack is rounds decides between crates first and shelves first; put, room
        // and take use the same ordering rule.
        var targets = new ArrayList<BlockPos>(Supply.ROUNDS.is(remaining) ? store.crates() : store.shelves());
        targets.addAll(Supply.ROUNDS.is(remaining) ? store.shelves() : store.crates());
        for (var pos : targets) {
            remaining = insert(container(level, pos), remaining);
            if (remaining.isEmpty()) {
                return remaining;
            }
        }
        return remaining;
    }

    /** {@code stack} を置ける余地の合計 (補充の可否判定用)。 */
    static int room(ServerLevel level, Store store, ItemStack stack) {
        // Sums free space over crates and shelves but not decontaminators. Like insert, it limits
        // each slot to the smaller of the box's and the item's stack size and honours
        // canPlaceItem.
        int room = 0;
        var targets = new ArrayList<BlockPos>(Supply.ROUNDS.is(stack) ? store.crates() : store.shelves());
        targets.addAll(Supply.ROUNDS.is(stack) ? store.shelves() : store.crates());
        for (var pos : targets) {
            var container = container(level, pos);
            if (container == null) {
                continue;
            }
            int max = Math.min(container.getMaxStackSize(), stack.getMaxStackSize());
            for (int i = 0; i < container.getContainerSize(); i++) {
                if (!container.canPlaceItem(i, stack)) {
                    continue;
                }
                var existing = container.getItem(i);
                if (existing.isEmpty()) {
                    // Example with a limit of 64: one empty slot plus one slot holding 50 matching
                    // items gives 64 + 14 = 78.
                    room += max;
                } else if (ItemStack.isSameItemSameComponents(existing, stack)) {
                    room += Math.max(0, max - existing.getCount());
                }
            }
        }
        return room;
    }

    /** 基地が {@code level} のとき、{@code supply} を何個保っていたいか。 */
    public static int target(Supply supply, int level, int turrets, int purifiers) {
        // Rounds scale with turrets, redstone and filters scale with purifiers, and repair
        // material scales with the base level. If roundsPerTurret were 32, three turrets would
        // give 96.
        var defense = DesignData.defense();
        return switch (supply) {
            case ROUNDS -> turrets * defense.baseUpkeepStock("roundsPerTurret");
            case REDSTONE -> purifiers * defense.baseUpkeepStock("redstonePerPurifier");
            case FILTER -> purifiers * defense.baseUpkeepStock("filtersPerPurifier");
            case REPAIR -> level * defense.baseUpkeepStock("repairPerLevel");
        };
    }

    /**
     * 目標量に足りない供給を拠点の備蓄から買い足して倉庫へ入れる。支払いは供給ごとの
     * 1 ロット単位。戻り値は支払った量。
     */
    static int restock(ServerLevel level, BaseSites sites, BaseSite site, List<Store> stores,
                       int turrets, int purifiers, int queuedFilters) {
        // With no store there is nowhere to put purchases, so nothing is bought or paid.
        if (stores.isEmpty()) {
            return 0;
        }
        var defense = DesignData.defense();
        int spent = 0;
        for (var supply : Supply.values()) {
            // フィルタは呼び出し側から渡された本数も在庫として数える。
            int have = count(level, stores, supply) + (supply == Supply.FILTER ? queuedFilters : 0);
            // A surplus makes missing zero or negative, and that supply is then skipped.
            int missing = target(supply, site.level(), turrets, purifiers) - have;
            int lotCost = defense.baseUpkeepCost(supply.costKey);
            int lot = supply.lot();
            int stack = new ItemStack(supply.item()).getMaxStackSize();
            while (missing > 0) {
                // Rounds up to whole lots: 20 missing with a lot of 16 gives 2.
                int want = (missing + lot - 1) / lot;
                // A lot cost of zero or less leaves the lot count uncapped; otherwise the count is
                // limited to what the stock can pay, so a stock of 5 at 2 per lot allows 2 lots.
                if (lotCost > 0) {
                    // 全数を払えなくても、払える数だけ買う。
                    want = Math.min(want, site.stock / lotCost);
                }
                // 1 回に 1 スタックまで。倉庫へ入りきった分だけ支払う。
                int take = Math.min(want * lot, stack);
                // A zero here means not even one lot is affordable.
                if (take <= 0) {
                    break;
                }
                // Charges whole lots for the amount actually taken, rounding up.
                int bought = (take + lot - 1) / lot;
                var purchase = new ItemStack(supply.item(), take);
                Store target = null;
                // A purchase goes to the first store that can hold all of it; it is never split
                // across stores.
                for (var candidate : stores) {
                    if (room(level, candidate, purchase) >= take) {
                        target = candidate;
                        break;
                    }
                }
                // Payment below runs only after put has placed the whole stack.
                if (target == null || !put(level, target, purchase).isEmpty()) {
                    break;
                }
                // missing can go below zero here, as in 20 missing and 32 bought, which ends the
                // loop.
                site.stock -= bought * lotCost;
                spent += bought * lotCost;
                missing -= take;
            }
        }
        // sites.changed() is called at most once per restock, and only when some stock was spent.
        if (spent > 0) {
            sites.changed();
        }
        return spent;
    }

    /**
     * 浄化ブロックを回す (洗い終えたフィルタを保管棚へ戻し、摩耗したフィルタを浄化ブロックへ補充する)。
     * 保管棚に余地が無ければ洗い終えたフィルタは浄化ブロックに残る。
     */
    static void housekeep(ServerLevel level, Store store) {
        for (var pos : store.decontaminators()) {
            var container = container(level, pos);
            // Boxes that are not decontaminators are skipped even if they are listed as one.
            if (!(container instanceof DecontaminatorBlockEntity)) {
                continue;
            }
            for (int i = 0; i < container.getContainerSize(); i++) {
                var stack = container.getItem(i);
                // A copy is shelved, so when the shelves cannot take all of it the slot keeps its
                // filter; the slot is cleared only once the whole stack fits.
                if (SporeFilters.is(stack) && !SporeFilters.needsWashing(stack)
                        && shelve(level, store, stack.copy()).isEmpty()) {
                    container.setItem(i, ItemStack.EMPTY);
                    container.setChanged();
                }
            }
            // 空きができた段へ、保管棚の摩耗フィルタを入れる。
            for (int i = 0; i < container.getContainerSize(); i++) {
                // This second pass refills every empty slot, including those cleared above, with
                // one worn filter each, starting with the most worn; it stops when the shelves
                // have none left.
                if (!container.getItem(i).isEmpty()) {
                    continue;
                }
                var worn = takeWorn(level, store);
                if (worn.isEmpty()) {
                    break;
                }
                container.setItem(i, worn);
                container.setChanged();
            }
        }
    }

    /** フィルタを保管棚へ入れる (入れきれない残りを返す)。 */
    private static ItemStack shelve(ServerLevel level, Store store, ItemStack stack) {
        // Only shelves are tried, never crates, and the given stack is shrunk in place.
        var remaining = stack;
        for (var pos : store.shelves()) {
            remaining = insert(container(level, pos), remaining);
            if (remaining.isEmpty()) {
                return remaining;
            }
        }
        return remaining;
    }

    /** 保管棚の洗浄が要るフィルタを 1 本引き抜く (摩耗の大きいものから)。 */
    private static ItemStack takeWorn(ServerLevel level, Store store) {
        Container pick = null;
        int slot = -1;
        // Starting at 0 with a strict greater-than means undamaged filters are never picked, and
        // the first one wins among equally damaged filters.
        int damage = 0;
        for (var pos : store.shelves()) {
            var shelf = container(level, pos);
            if (shelf == null) {
                continue;
            }
            for (int i = 0; i < shelf.getContainerSize(); i++) {
                var stack = shelf.getItem(i);
                if (SporeFilters.is(stack) && SporeFilters.needsWashing(stack)
                        && stack.getDamageValue() > damage) {
                    pick = shelf;
                    slot = i;
                    damage = stack.getDamageValue();
                }
            }
        }
        if (pick == null) {
            return ItemStack.EMPTY;
        }
        // Exactly one filter is removed, even from a larger stack.
        var worn = pick.removeItem(slot, 1);
        pick.setChanged();
        return worn;
    }

    /** {@code stack} を {@code container} に入れる (入れきれない残りを返す)。 */
    private static ItemStack insert(@Nullable Container container, ItemStack stack) {
        // A null box leaves the stack untouched, so callers receive all of it back as the
        // remainder.
        if (container == null || stack.isEmpty()) {
            return stack;
        }
        int max = Math.min(container.getMaxStackSize(), stack.getMaxStackSize());
        // Pass 0 tops up matching partial stacks and pass 1 fills empty slots. For example, 20
        // rounds going into a box with a slot of 60 (limit 64) and an empty slot: pass 0 moves 4,
        // and pass 1 places the other 16 in the empty slot.
        for (int pass = 0; pass < 2 && !stack.isEmpty(); pass++) {
            for (int i = 0; i < container.getContainerSize() && !stack.isEmpty(); i++) {
                if (!container.canPlaceItem(i, stack)) {
                    continue;
                }
                var slot = container.getItem(i);
                if (pass == 0 && !slot.isEmpty() && ItemStack.isSameItemSameComponents(slot, stack)
                        && slot.getCount() < max) {
                    int move = Math.min(max - slot.getCount(), stack.getCount());
                    // The stack in the slot is grown in place, so setChanged is needed for the box
                    // to register the change.
                    slot.grow(move);
                    stack.shrink(move);
                    container.setChanged();
                } else if (pass == 1 && slot.isEmpty()) {
                    // split removes the placed part from stack and returns it, so stack always
                    // holds what is still left.
                    container.setItem(i, stack.split(Math.min(max, stack.getCount())));
                    container.setChanged();
                }
            }
        }
        // Returns the same stack object that was passed in, now holding only what did not fit; it
        // is empty when everything was placed.
        return stack;
    }

    static boolean isCrate(BlockEntity blockEntity) {
        // A plain type check against AmmoCrateBlockEntity.
        return blockEntity instanceof AmmoCrateBlockEntity;
    }

    /** 倉庫がこの供給の在庫を 1 つでも持つか。フィルタは使えるものだけを見る。 */
    static boolean has(ServerLevel level, Store store, Supply supply) {
        // For filters, only usable ones outside decontaminators count; every other supply uses the
        // plain count.
        return supply == Supply.FILTER ? usableFilters(level, store) > 0 : count(level, store, supply) > 0;
    }

    /** 拠点群のフィルタ合計 (摩耗したものも含む)。 */
    static int filters(ServerLevel level, List<Store> stores) {
        // Unlike usableFilters, this counts worn filters and those in decontaminators.
        return count(level, stores, Supply.FILTER);
    }

    /** 入っているものをすべて取り出す。 */
    static List<ItemStack> drain(ServerLevel level, BlockPos pos) {
        // Returns an empty list for an unloaded or non-container position. Each non-empty slot is
        // copied and then cleared, and setChanged is called once at the end.
        var drained = new ArrayList<ItemStack>();
        var container = container(level, pos);
        if (container == null) {
            return drained;
        }
        for (int i = 0; i < container.getContainerSize(); i++) {
            var stack = container.getItem(i);
            if (!stack.isEmpty()) {
                drained.add(stack.copy());
                container.setItem(i, ItemStack.EMPTY);
            }
        }
        container.setChanged();
        return drained;
    }

    /** {@link #drain} で退避した在庫を戻す (入りきらなかった分は足元に落とす)。 */
    static void fill(ServerLevel level, BlockPos pos, List<ItemStack> draw) {
        var container = container(level, pos);
        for (var stack : draw) {
            // If the box is unloaded, insert returns every stack whole, so all of it is dropped.
            var rest = insert(container, stack);
            if (!rest.isEmpty()) {
                // Leftovers are dropped above the block's centre, at half a block in X and Z and
                // one block up in Y.
                Containers.dropItemStack(level, pos.getX() + 0.5, pos.getY() + 1.0, pos.getZ() + 0.5, rest);
            }
        }
    }

    static Predicate<ItemStack> of(Supply supply) {
        // Exposes Supply.is as a predicate with the same type-only matching.
        return supply::is;
    }
}
