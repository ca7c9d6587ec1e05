/*
 * Covers the spore filter lifecycle through the purifier, the filter helpers and the
 * decontaminator. Two tests place a purifier with place(), fill slot 0 with redstone fuel and
 * optionally slot 2 with a filter, then inspect its state 60 ticks later. One test checks the
 * purifier's design-data spec by arithmetic alone. The last two wear a filter until it is spent,
 * then check its flags and that the decontaminator reduces its damage over time.
 */
package com.veltera.overgrownvegetation.gametest;

import com.veltera.overgrownvegetation.block.DecontaminatorBlockEntity;
import com.veltera.overgrownvegetation.block.SporeDeviceBlock;
import com.veltera.overgrownvegetation.block.SporeDeviceBlockEntity;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.EffectTable;
import com.veltera.overgrownvegetation.registry.ModBlocks;
import com.veltera.overgrownvegetation.registry.ModItems;
import com.veltera.overgrownvegetation.spore.SporeFilters;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.event.RegisterGameTestsEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * 胞子フィルターの検査。浄化器がフィルターを要求すること、フィルターの減り方、
 * 使い切ったフィルターが残って除染装置で洗えることを問う。
 */
@GameTestHolder("overgrown_vegetation")
@PrefixGameTestTemplate(false)
public final class SporeFilterGameTests {

    @Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        @SubscribeEvent
        public static void onRegisterGameTests(RegisterGameTestsEvent event) {
            event.register(SporeFilterGameTests.class);
        }

        private Registration() {
        }
    }

    /**
     * Both purifier tests place the block here through place() and read its LIT state from this
     * position.
     */
    private static final BlockPos AT = new BlockPos(2, 1, 2);

    /** フィルターなしで燃料だけ入れても、浄化器は動かず燃料も減らない。 */
    @GameTest(template = "gametest_empty7", timeoutTicks = 200)
    public static void purifierWithoutFilterStaysOff(GameTestHelper helper) {
        // Slot 0 receives 8 redstone as fuel; with no filter in slot 2, the purifier is expected
        // to stay off.
        SporeDeviceBlockEntity device = place(helper);
        device.setItem(0, new ItemStack(Items.REDSTONE, 8));

        // After 60 ticks, the test requires that the purifier is inactive, reports it needs a
        // filter, still holds all 8 fuel and is not lit.
        helper.runAfterDelay(60, () -> {
            if (device.isActive()) {
                helper.fail("フィルターが無いのに動いている");
                return;
            }
            if (!device.needsFilter()) {
                helper.fail("フィルター切れとして扱われていない");
                return;
            }
            int left = device.getItem(0).getCount();
            if (left != 8) {
                helper.fail("止まっているのに燃料が減っている(残り " + left + "/8)");
                return;
            }
            if (helper.getBlockState(AT).getValue(SporeDeviceBlock.LIT)) {
                helper.fail("止まっているのに点いている");
                return;
            }
            helper.succeed();
        });
    }

    /** 燃料とフィルターを入れると浄化器が動き出すこと。 */
    @GameTest(template = "gametest_empty7", timeoutTicks = 200)
    public static void purifierRunsOnceFiltered(GameTestHelper helper) {
        SporeDeviceBlockEntity device = place(helper);
        device.setItem(0, new ItemStack(Items.REDSTONE, 8));
        // Slot 2 is the filter slot; fuel plus a filter should make the purifier active within 60
        // ticks.
        device.setItem(2, new ItemStack(ModItems.SPORE_FILTER.get()));

        helper.runAfterDelay(60, () -> {
            if (!device.isActive()) {
                helper.fail("フィルターを挿したのに動かない");
                return;
            }
            if (device.needsFilter()) {
                helper.fail("フィルターが見えていない");
                return;
            }
            helper.succeed();
        });
    }

    /** 浄化器の設定で、フィルターがサイクルごとにも胞子ごとにも減り、濃度 100% でも十分なサイクル保つこと。 */
    @GameTest(template = "gametest_empty7")
    public static void filterWearsEvenInCleanAir(GameTestHelper helper) {
        // Only the configured spec is checked here; no device is run.
        EffectTable.DeviceSpec spec = DesignData.effects().purifier();
        if (!spec.requiresFilter()) {
            helper.fail("除去装置がフィルターを要求しない設定になっている");
            return;
        }
        if (spec.filterWearPerCycle() <= 0) {
            helper.fail("サイクルぶんの減りが 0 —— 濃度 0 の場所でフィルターが永久に保つ");
            return;
        }
        if (spec.filterWearPerSpore() <= 0) {
            helper.fail("胞子 1 個ぶんの減りが 0 —— 濃い場所でも同じ速さで保ってしまう");
            return;
        }
        // 濃度 100% のとき 1 フィルターが何サイクル持つかを出し、少なすぎないことを押さえる
        int atFull = spec.filterWearPerCycle() + (int) Math.round(spec.sporesPerCycleAtFull()) * spec.filterWearPerSpore();
        int cycles = 256 / Math.max(1, atFull);
        if (cycles < 10) {
            helper.fail("濃度 100% で " + cycles + " サイクルしか保たない(交換が忙しすぎる)");
            return;
        }
        helper.succeed();
    }

    /** 使い切ったフィルターは消えずに残り、使えない扱いで洗う必要がある状態になる。 */
    @GameTest(template = "gametest_empty7")
    public static void spentFilterIsNotDestroyed(GameTestHelper helper) {
        ItemStack filter = new ItemStack(ModItems.SPORE_FILTER.get());
        // A wear of 1024 is applied, which the test expects to spend the filter completely.
        SporeFilters.wear(filter, 1024);
        // The spent stack must remain non-empty, must count as spent, must not count as usable,
        // and must still report that it needs washing.
        if (filter.isEmpty()) {
            helper.fail("使い切ったフィルターが消えた(洗えなくなる)");
            return;
        }
        if (!SporeFilters.isSpent(filter)) {
            helper.fail("目詰まりとして扱われていない");
            return;
        }
        if (SporeFilters.isUsable(filter)) {
            helper.fail("目詰まりしているのにまだ使える扱い");
            return;
        }
        if (!SporeFilters.needsWashing(filter)) {
            helper.fail("洗う余地が無い扱いになっている");
        } else {
            helper.succeed();
        }
    }

    /** 除染装置が目詰まりしたフィルターを受け付けて動き、時間が経つと目詰まりが減ること。 */
    @GameTest(template = "gametest_empty7", timeoutTicks = 400)
    public static void decontaminatorWashesASpentFilter(GameTestHelper helper) {
        // The decontaminator uses its own position, away from the purifier's AT.
        BlockPos at = new BlockPos(4, 1, 4);
        helper.setBlock(at, ModBlocks.DECONTAMINATOR.get().defaultBlockState());
        DecontaminatorBlockEntity washer = (DecontaminatorBlockEntity) helper.getBlockEntity(at);

        ItemStack filter = new ItemStack(ModItems.SPORE_FILTER.get());
        SporeFilters.wear(filter, 1024); // 目詰まりまで使い切った状態
        // Acceptance is checked through canPlaceItem before insertion, and the machine must report
        // it is working immediately after setItem.
        if (!washer.canPlaceItem(0, filter)) {
            helper.fail("除染装置が目詰まりしたフィルターを受け付けない");
            return;
        }
        washer.setItem(0, filter);
        if (!washer.isWorking()) {
            helper.fail("フィルターを入れたのに動いていない");
            return;
        }

        // The damage value is captured before the wait, and after 200 ticks the filter must still
        // be there with strictly lower damage.
        int before = washer.getItem(0).getDamageValue();
        helper.runAfterDelay(200, () -> {
            ItemStack now = washer.getItem(0);
            if (now.isEmpty()) {
                helper.fail("洗っている途中でフィルターが消えた");
                return;
            }
            if (now.getDamageValue() >= before) {
                helper.fail("洗っても目詰まりが減らない (" + before + " → " + now.getDamageValue() + ")");
                return;
            }
            helper.succeed();
        });
    }

    /**
     * Places a purifier in its default state at AT and returns its block entity cast to the device
     * type that the purifier tests query.
     */
    private static SporeDeviceBlockEntity place(GameTestHelper helper) {
        helper.setBlock(AT, ModBlocks.SPORE_PURIFIER.get().defaultBlockState());
        return (SporeDeviceBlockEntity) helper.getBlockEntity(AT);
    }

    private SporeFilterGameTests() {
    }
}
