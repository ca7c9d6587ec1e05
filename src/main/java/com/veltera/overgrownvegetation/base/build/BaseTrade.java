/*
 * Settles three server-side exchanges between a player and a base site: donating, selling and
 * buying. All three are priced by one valuation rule read from the current defense design data.
 * Donations and sales drain every positive-valued stack from a container through takeValued, add
 * the floored total to the site's stock up to its level cap, and pay scrip; donations also add
 * trust through AllyTrust. Buying filters the configured offers by site type, turns the chosen
 * offer into a stack, checks trust, scrip and stock in that order, then deducts scrip and stock.
 * Preview works out the donation and sale figures without touching the container or any saved
 * state.
 */
package com.veltera.overgrownvegetation.base.build;

import com.veltera.overgrownvegetation.ally.AllyItems;
import com.veltera.overgrownvegetation.data.BaseTradeConfig;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.item.ContaminatedFoodItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.Container;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.item.alchemy.PotionUtils;

/**
 * 据点交易。
 *
 * <p>三笔流水，全部结算在服务器：
 * <ul>
 *   <li>{@link #donate 捐赠}：玩家把物资交给本站，受每日上限给信任，另给感谢军票。</li>
 *   <li>{@link #sell 卖给据点}：据点收货折成军票，需达到信任门槛。</li>
 *   <li>{@link #buy 从据点买}：军票换补给；卖什么由站点类型决定，要多少信任由货架条目与
 *       信任门槛决定。</li>
 * </ul>
 * 单价/门槛来自 {@link BaseTradeConfig}。
 */
public final class BaseTrade {

    /** 一笔交易的结算结果。 */
    public record Outcome(Result result, double value, double trust, int scrip, int stock) {
        /**
         * Every failure carries zero value, trust, scrip and stock, so callers only need the
         * result to tell failures apart.
         */
        static Outcome fail(Result reason) { return new Outcome(reason, 0, 0, 0, 0); }
        public boolean ok() { return result == Result.OK; }
    }

    public enum Result {
        OK,
        /** 没有据点可结算。 */
        NO_SITE,
        /** 据点已陷落。 */
        FALLEN,
        /** 容器里没有可收的物件。 */
        NOTHING,
        /** 信任不够门槛。 */
        LOCKED,
        /** 军票不够。 */
        NO_SCRIP,
        /** 据点库存不够这笔货。 */
        NO_STOCK,
        /** 货架条目无效（序号越界或物品/药水注册表里查不到）。 */
        BAD_OFFER
    }

    private BaseTrade() {
    }

    /**
     * Fetched on each call rather than kept, so every settlement uses whatever defense design data
     * is current at that moment.
     */
    private static BaseTradeConfig cfg() {
        return DesignData.defense().baseTrade();
    }

    // ==================== 取价 ====================

    /**
     * 单件估值；不收的返回 0。规则：军票本身与黑名单 > 单价覆盖表 > 科技点 >
     * 食物恢复量。有害食物（带负面效果）与受污染食物不收。
     */
    public static double unitValue(ItemStack stack) {
        return unitValue(stack, cfg());
    }

    public static double unitValue(ItemStack stack, BaseTradeConfig config) {
        // Scrip itself is valued at zero, so scrip placed in the container is never consumed or
        // turned into more scrip.
        if (stack.isEmpty() || stack.is(AllyItems.MILITARY_SCRIP.get())) {
            return 0;
        }
        // Every rule is keyed by the registry id string, so the deny list and the value table must
        // use that exact text.
        String id = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
        if (config.deny.contains(id)) {
            return 0;
        }
        Double exact = config.values.get(id);
        if (exact != null) {
            return exact;
        }
        // Research points rank above food, so an edible item with 3 points and a
        // researchPointValue of 2.0 is worth 6 whatever its nutrition.
        int researchPoints = DesignData.research().pointsFor(stack);
        if (researchPoints > 0) {
            return researchPoints * config.researchPointValue;
        }
        FoodProperties food = stack.getItem().getFoodProperties();
        // Food is valued last: nutrition 4 with a foodValuePerNutrition of 0.5 gives 2. Anything
        // no rule matches falls through to 0.
        if (food != null && !harmful(food) && !(stack.getItem() instanceof ContaminatedFoodItem)) {
            return food.nutrition() * config.foodValuePerNutrition;
        }
        return 0;
    }

    private static boolean harmful(FoodProperties food) {
        // A single harmful effect is enough to reject the whole food, whatever its chance of
        // applying.
        for (var possibility : food.effects()) {
            MobEffectInstance effect = possibility.effect();
            if (effect.getEffect().value().getCategory() == MobEffectCategory.HARMFUL) {
                return true;
            }
        }
        return false;
    }

    public static boolean accepts(ItemStack stack) {
        return unitValue(stack) > 0;
    }

    /** 容器里全部可收物件的总值（供确认弹窗预览同一把尺）。 */
    public static double valueOf(Container container, BaseTradeConfig config) {
        double total = 0;
        for (int i = 0; i < container.getContainerSize(); i++) {
            ItemStack stack = container.getItem(i);
            // Empty and rejected stacks add nothing because their unit value is 0, so this total
            // equals what takeValued would remove.
            total += unitValue(stack, config) * stack.getCount();
        }
        return total;
    }

    /** 从容器里抽走全部可收物件、累计折算值。 */
    private static double takeValued(Container container, BaseTradeConfig config) {
        double total = 0;
        for (int i = 0; i < container.getContainerSize(); i++) {
            ItemStack stack = container.getItem(i);
            double unit = unitValue(stack, config);
            // Only slots with a positive value are cleared, so rejected items stay in the
            // container.
            if (unit > 0) {
                total += unit * stack.getCount();
                container.setItem(i, ItemStack.EMPTY);
            }
        }
        // The container is marked changed only when at least one slot was emptied.
        if (total > 0) {
            container.setChanged();
        }
        return total;
    }

    /** 把折算值计入据点库存（不超过等级上限），返回实际增加量。 */
    private static int addStock(BaseSites sites, BaseSite site, double value) {
        int cap = DesignData.defense().baseStockCap(site.level());
        int before = site.stock;
        // The value is floored with a small epsilon, so 4.9999999999 from floating point counts as
        // 5, and the result is clamped to the cap. For example, cap 100, stock 90 and value 25.7
        // give 100, and the method returns 10. A site already at or above the cap is left
        // unchanged and the method returns 0.
        int after = before >= cap ? before : (int) Math.min(cap, before + Math.floor(value + 1e-9));
        if (after != before) {
            site.stock = after;
            sites.changed();
        }
        return after - before;
    }

    // ==================== 捐赠 ====================

    /**
     * 捐赠：容器里可收的物资折值入本站库存，玩家得信任（受每日上限）与一份感谢军票。
     */
    public static Outcome donate(MinecraftServer server, BaseSite site, Player player, Container container) {
        if (site == null) {
            return Outcome.fail(Result.NO_SITE);
        }
        if (site.fallen()) {
            return Outcome.fail(Result.FALLEN);
        }
        BaseTradeConfig config = cfg();
        // Items are taken before stock or trust is touched, and the full value drives trust and
        // thanks even when addStock stores less because of the cap.
        double value = takeValued(container, config);
        if (value <= 0) {
            return Outcome.fail(Result.NOTHING);
        }
        int added = addStock(BaseSites.get(server), site, value);
        AllyTrust trust = AllyTrust.get(server);
        // The value gain returns for today's day is what this outcome reports as trust.
        double gained = trust.gain(player.getUUID(), value * config.trustPerValue,
                BaseEconomy.today(server), config);
        // Thanks scrip is the sale amount scaled by donationThanks; for example, value 30,
        // scripValue 10 and donationThanks 0.5 give 1.5 before payScrip converts it into the int
        // that is handed over.
        int scrip = trust.payScrip(player.getUUID(), value / config.scripValue * config.donationThanks);
        giveScrip(player, scrip);
        return new Outcome(Result.OK, value, gained, scrip, added);
    }

    // ==================== 卖给据点 ====================

    /**
     * 卖给据点：折现成军票，物资同样入本站库存。信任未到 {@code trustTrade} 门槛时不收。
     */
    public static Outcome sell(MinecraftServer server, BaseSite site, Player player, Container container) {
        if (site == null) {
            return Outcome.fail(Result.NO_SITE);
        }
        if (site.fallen()) {
            return Outcome.fail(Result.FALLEN);
        }
        BaseTradeConfig config = cfg();
        AllyTrust trust = AllyTrust.get(server);
        // The epsilon lets floating-point trust that sits a hair below the threshold still pass.
        if (trust.trust(player.getUUID()) + 1e-9 < config.trustTrade) {
            return Outcome.fail(Result.LOCKED);
        }
        // The trust gate runs before the container is drained, so a locked player keeps every
        // item.
        double value = takeValued(container, config);
        if (value <= 0) {
            return Outcome.fail(Result.NOTHING);
        }
        int added = addStock(BaseSites.get(server), site, value);
        // Selling pays the full value divided by scripValue and leaves trust untouched, which is
        // why the outcome carries 0 trust.
        int scrip = trust.payScrip(player.getUUID(), value / config.scripValue);
        giveScrip(player, scrip);
        return new Outcome(Result.OK, value, 0, scrip, added);
    }

    // ==================== 从据点买 ====================

    /**
     * 买一条货架：验站（存活）→验货架→验信任门槛（门槛取货架与 {@code trustTrade} 之高）→
     * 验军票→验库存→成交。货不进背包就落地。
     */
    public static Outcome buy(MinecraftServer server, BaseSite site, Player player, int offerIndex) {
        if (site == null) {
            return Outcome.fail(Result.NO_SITE);
        }
        if (site.fallen()) {
            return Outcome.fail(Result.FALLEN);
        }
        BaseTradeConfig config = cfg();
        // offerIndex indexes this site-filtered list, not config.offers, so callers must filter
        // the same way when they pick an index.
        List<BaseTradeConfig.Offer> offers = offers(site, config);
        if (offerIndex < 0 || offerIndex >= offers.size()) {
            return Outcome.fail(Result.BAD_OFFER);
        }
        BaseTradeConfig.Offer offer = offers.get(offerIndex);
        ItemStack output = stackOf(offer);
        if (output.isEmpty()) {
            return Outcome.fail(Result.BAD_OFFER);
        }
        double trust = AllyTrust.get(server).trust(player.getUUID());
        // The stricter of the global trade threshold and the offer's own minimum applies;
        // trustTrade 10 with a minTrust of 25 requires 25.
        if (trust + 1e-9 < Math.max(config.trustTrade, offer.minTrust())) {
            return Outcome.fail(Result.LOCKED);
        }
        int stockCost = cost(offer, output, config);
        // The price depends on both the stock cost and the buyer's current trust.
        int price = config.price(stockCost, trust);
        // Scrip is checked before stock, so a player short on both gets NO_SCRIP.
        if (countScrip(player) < price) {
            return Outcome.fail(Result.NO_SCRIP);
        }
        if (site.stock < stockCost) {
            return Outcome.fail(Result.NO_STOCK);
        }
        // Every check has passed by this point, so countScrip has already confirmed there is at
        // least price scrip for removeScrip to take.
        removeScrip(player, price);
        site.stock -= stockCost;
        BaseSites.get(server).changed();
        give(player, output);
        // For a purchase, value is the stock cost, scrip is the price paid, and stock is negative
        // to show the drawdown.
        return new Outcome(Result.OK, stockCost, 0, price, -stockCost);
    }

    // ==================== 预览（只读，不结算）====================

    /** 确认弹窗用：本次捐出去能折多少值、得多少信任/感谢军票、卖出会得多少军票。 */
    public record Preview(double value, double trustGain, double thanks, double sell) {
        /**
         * Returned whenever nothing in the container has value, so the dialog shows all zeros.
         */
        public static final Preview NONE = new Preview(0, 0, 0, 0);
    }

    public static Preview preview(MinecraftServer server, Player player, Container container) {
        BaseTradeConfig config = cfg();
        double value = valueOf(container, config);
        if (value <= 0) {
            return Preview.NONE;
        }
        AllyTrust trust = AllyTrust.get(server);
        double day = trust.todayLeft(player.getUUID(), BaseEconomy.today(server), config);
        // Clamped at 0 so that a player already above trustMax has no negative room.
        double ceiling = Math.max(0, config.trustMax - trust.trust(player.getUUID()));
        // The raw gain is limited by today's remaining allowance and by the room left under
        // trustMax. For example, a raw gain of 10, with 4 left today and 6 below the max, gives 4.
        double gain = Math.min(value * config.trustPerValue, Math.min(day, ceiling));
        // The scrip figures stay as doubles here, whereas donate and sell pay the int that
        // payScrip returns.
        return new Preview(value, gain,
                value / config.scripValue * config.donationThanks,
                value / config.scripValue);
    }

    // ==================== 货架 ====================

    /** 此据点现行货架：按站点类型筛选。 */
    public static List<BaseTradeConfig.Offer> offers(BaseSite site) {
        return offers(site, cfg());
    }

    public static List<BaseTradeConfig.Offer> offers(BaseSite site, BaseTradeConfig config) {
        List<BaseTradeConfig.Offer> out = new ArrayList<>();
        for (BaseTradeConfig.Offer offer : config.offers) {
            // The order of config.offers is kept, so indices stay stable while the config and site
            // type stay the same.
            if (offer.soldAt(site.type.id)) {
                out.add(offer);
            }
        }
        return out;
    }

    /** 把货架条目物化成真 {@link ItemStack}；id 无效或注册表里查不到时返回 EMPTY。 */
    public static ItemStack stackOf(BaseTradeConfig.Offer offer) {
        // tryParse returns null for a malformed id instead of throwing, and an unregistered id
        // gives an empty optional; either way buy reports BAD_OFFER.
        ResourceLocation id = ResourceLocation.tryParse(offer.item());
        if (id == null) {
            return ItemStack.EMPTY;
        }
        var holder = BuiltInRegistries.ITEM.getOptional(id);
        if (holder.isEmpty()) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = new ItemStack(holder.get(), offer.count());
        // A potion id that cannot be parsed or found makes the whole offer invalid rather than
        // producing a plain item.
        if (offer.potion() != null) {
            ResourceLocation potionId = ResourceLocation.tryParse(offer.potion());
            var potion = potionId == null ? Optional.<Holder.Reference<Potion>>empty()
                    : BuiltInRegistries.POTION.getHolder(ResourceKey.create(Registries.POTION, potionId));
            if (potion.isEmpty()) {
                return ItemStack.EMPTY;
            }
            PotionUtils.setPotion(stack, potion.get().value());
        }
        return stack;
    }

    /** 这条货架占用的库存值；未定义时按物品估值 × 件数向上取整。 */
    public static int cost(BaseTradeConfig.Offer offer, ItemStack output, BaseTradeConfig config) {
        // A configured cost that is not negative, including 0, overrides the valuation.
        if (offer.cost() >= 0) {
            return offer.cost();
        }
        // Rounded up, with an epsilon so float noise adds no point: a unit of 1.5 times 3 gives
        // 4.5, which becomes 5, while 6.0000000001 stays 6. An output the valuation rejects costs
        // 0 stock.
        return (int) Math.ceil(unitValue(output, config) * output.getCount() - 1e-9);
    }

    // ==================== 军票库存动作（服务器权威）====================

    public static int countScrip(Player player) {
        int count = 0;
        Inventory inventory = player.getInventory();
        // Counts scrip across every slot the inventory reports, not only the main grid.
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (stack.is(AllyItems.MILITARY_SCRIP.get())) {
                count += stack.getCount();
            }
        }
        return count;
    }

    private static void removeScrip(Player player, int count) {
        Inventory inventory = player.getInventory();
        int left = count;
        // Takes from the lowest slots first and stops once count is removed; it reports no
        // shortfall, so callers check countScrip first.
        for (int i = 0; i < inventory.getContainerSize() && left > 0; i++) {
            ItemStack stack = inventory.getItem(i);
            if (stack.is(AllyItems.MILITARY_SCRIP.get())) {
                int take = Math.min(left, stack.getCount());
                stack.shrink(take);
                left -= take;
            }
        }
        inventory.setChanged();
    }

    private static void giveScrip(Player player, int count) {
        int left = count;
        while (left > 0) {
            // Scrip is handed out in stacks of at most 64, so 150 becomes 64, 64 and 22.
            int chunk = Math.min(64, left);
            give(player, new ItemStack(AllyItems.MILITARY_SCRIP.get(), chunk));
            left -= chunk;
        }
    }

    private static void give(Player player, ItemStack stack) {
        // Inventory.add shrinks the stack by whatever fit, so the remainder after a partial add is
        // dropped at the player's feet instead of being lost.
        if (!player.getInventory().add(stack) && !stack.isEmpty()) {
            player.drop(stack, false);
        }
    }
}
