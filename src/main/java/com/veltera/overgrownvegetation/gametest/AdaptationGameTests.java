/*
 * Exercises the adaptation ledger and the weapon classifier inside the game-test runner. The
 * ledger tests write kills straight into the server-wide AdaptationData under test-only ids and
 * read resistances back. The classifier tests build damage sources from a mock player, arrows or a
 * spawned zombie, then compare WeaponClassifier.classify with the expected keys. Later tests go
 * through Adaptation.recordKill and a real zombie death, and one compares the bundled JSON table
 * with AdaptationTable.DEFAULT. The ledger lives on the server and outlives a single test, so
 * every test that writes to it clears its id in a finally block.
 */
package com.veltera.overgrownvegetation.gametest;

import com.google.gson.Gson;
import com.veltera.overgrownvegetation.adaptation.Adaptation;
import com.veltera.overgrownvegetation.adaptation.AdaptationData;
import com.veltera.overgrownvegetation.adaptation.WeaponClassifier;
import com.veltera.overgrownvegetation.data.AdaptationTable;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.event.RegisterGameTestsEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** ボス耐性の GameTest。 */
@GameTestHolder("overgrown_vegetation")
@PrefixGameTestTemplate(false)
public final class AdaptationGameTests {
    /**
     * Absolute tolerance for every resistance comparison in expect; shares such as 0.30 × 300/320
     * are not exact in binary, so strict equality would fail.
     */
    private static final double EPS = 1e-06;

    @GameTest(template = "gametest_empty7")
    public static void ledgerAddsTwoPercentPerKillBelowCap(GameTestHelper helper) {
        final String id = "overgrown_vegetation:test_adapt_below_cap";
        // AdaptationData is fetched per server, so anything left under this id would leak into
        // later tests; the finally below forgets it even when an expectation fails.
        AdaptationData data = AdaptationData.get(helper.getLevel().getServer());
        try {
            // The total recorded is 0.02 × 6 = 0.12, below the 0.30 cap, so nothing is scaled and
            // each slot is simply kills × 0.02.
            kill(data, id, "sword", 2);
            kill(data, id, "bow", 3);
            kill(data, id, "gun", 1);

            // 2 / 3 / 1 キルで 4% / 6% / 2%、上限 30%。倒させなかったものは 0%。
            expect(helper, data.resistance(id, "sword", 0.30), 0.04, "剣");
            expect(helper, data.resistance(id, "bow", 0.30), 0.06, "弓");
            expect(helper, data.resistance(id, "gun", 0.30), 0.02, "銃");
            // A key that was never recorded reads as 0.0 rather than failing.
            expect(helper, data.resistance(id, "axe", 0.30), 0.0, "倒されていない斧");

            helper.succeed();
        } finally {
            data.forget(id);
        }
    }

    /** 上限を超えると全体が上限内に収まるよう縮む。 */
    @GameTest(template = "gametest_empty7")
    public static void ledgerScalesDownPastCap(GameTestHelper helper) {
        final String id = "overgrown_vegetation:test_adapt_cap";
        AdaptationData data = AdaptationData.get(helper.getLevel().getServer());
        try {
            kill(data, id, "sword", 20); // 剣だけで 20 キル: 40% に達して上限 30% へ縮小
            expect(helper, data.resistance(id, "sword", 0.30), 0.30, "剣だけで 20 キル");

            kill(data, id, "bow", 1); // 新しい傾向も上限内に収まるよう全体が縮む

            // 既知の数: 0.30 × 300/320 = 0.28125
            expect(helper, data.resistance(id, "sword", 0.30), 0.28125, "弓 1 キル後の剣");
            // The bow's 0.02 shrinks by the same factor, 0.02 × 300/320 = 0.01875, and 0.28125 +
            // 0.01875 = 0.30.
            expect(helper, data.resistance(id, "bow", 0.30), 0.01875, "弓 1 キル後の弓");
            // 合計は上限に一致する。
            double sum = data.slots(id).values().stream().mapToDouble(Double::doubleValue).sum();
            expect(helper, sum, 0.30, "合計");

            helper.succeed();
        } finally {
            data.forget(id);
        }
    }

    /** 過去の倒し方は薄れる: 剣だけで 300 キルした後に弓を 30 キル。 */
    @GameTest(template = "gametest_empty7")
    public static void ledgerForgetsOldHistory(GameTestHelper helper) {
        final String id = "overgrown_vegetation:test_adapt_history";
        AdaptationData data = AdaptationData.get(helper.getLevel().getServer());
        try {
            // After 300 sword kills the sword slot sits at the 0.30 cap, the same state as after
            // 20 kills in the previous test.
            kill(data, id, "sword", 300); // 剣だけで上限に張り付いた後の世界
            kill(data, id, "bow", 30);

            // 弓 1 キルごとに剣の割合は 15/16 に縮み、残りが弓へ回る。
            double sword = data.resistance(id, "sword", 0.30);
            double bow = data.resistance(id, "bow", 0.30);
            // Each bow kill raises the total to 0.32 and then scales it by 0.30/0.32 = 15/16.
            // After 30 kills the sword keeps 0.30 × (15/16)^30, about 0.043, and the bow holds the
            // rest because the total stays at 0.30.
            expect(helper, sword, 0.30 * Math.pow(15.0 / 16.0, 30), "剣");
            expect(helper, bow, 0.30 - 0.30 * Math.pow(15.0 / 16.0, 30), "弓");
            helper.succeed();
        } finally {
            data.forget(id);
        }
    }

    /** 上限は読むときに効く: 記録の合計が読み出しの上限を超えていれば縮めて読む。 */
    @GameTest(template = "gametest_empty7")
    public static void ledgerAppliesCapWhenRead(GameTestHelper helper) {
        final String id = "overgrown_vegetation:test_adapt_read_cap";
        AdaptationData data = AdaptationData.get(helper.getLevel().getServer());
        try {
            // 10 × 0.02 = 0.20 and 5 × 0.02 = 0.10 sum to exactly 0.30, so writing never scales;
            // only the smaller read cap below does.
            kill(data, id, "sword", 10);
            kill(data, id, "bow", 5);

            // 合計 30% (0.20 / 0.10) が上限 15% へ縮んで読まれる。
            expect(helper, data.resistance(id, "sword", 0.15), 0.10, "上限 15% での剣");
            expect(helper, data.resistance(id, "bow", 0.15), 0.05, "上限 15% での弓");
            // 上限が合計より大きければ縮めない。
            expect(helper, data.resistance(id, "sword", 0.45), 0.20, "上限 45% での剣(縮めない)");
            helper.succeed();
        } finally {
            data.forget(id);
        }
    }

    /** デフォルト分類: 装備のほかダメージ種別・id。 */
    @GameTest(template = "gametest_empty7")
    public static void classifierReadsVanillaWeapons(GameTestHelper helper) {
        DamageSources sources = helper.getLevel().damageSources();
        AdaptationTable table = AdaptationTable.DEFAULT;
        // The mock player is reused; holding swaps its main-hand item before each damage source is
        // built, so each check sees only the item set just before it.
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);

        check(helper, holding(player, Items.DIAMOND_SWORD, sources), table, "sword", "ダイヤの剣");
        check(helper, holding(player, Items.NETHERITE_AXE, sources), table, "axe", "ネザライトの斧");
        check(helper, holding(player, Items.IRON_PICKAXE, sources), table, "tool", "鉄のツルハシ");
        check(helper, holding(player, Items.MACE, sources), table, "mace", "メイス");
        // ItemStack.EMPTY's item gives an empty hand, which the default table must classify as
        // unarmed.
        check(helper, holding(player, ItemStack.EMPTY.getItem(), sources),
                table, "unarmed", "素手");

        // 遠隔: 矢を撃った武器で分類する。
        BlockPos at = helper.absolutePos(new BlockPos(3, 2, 3));
        // The arrow is built with both an ammo stack and the firing weapon stack, and
        // classification must follow the weapon: bow and crossbow both land in the bow key.
        Arrow fromBow = new Arrow(helper.getLevel(), at.getX(), at.getY(), at.getZ(),
                new ItemStack(Items.ARROW), new ItemStack(Items.BOW));
        check(helper, sources.arrow(fromBow, player), table, "bow", "弓で撃った矢");
        Arrow fromCrossbow = new Arrow(helper.getLevel(), at.getX(), at.getY(), at.getZ(),
                new ItemStack(Items.ARROW), new ItemStack(Items.CROSSBOW));
        check(helper, sources.arrow(fromCrossbow, player), table, "bow", "クロスボウで撃った矢");

        // 種別ルール・フォールバック。
        check(helper, sources.explosion(null, null), table, "explosion", "爆発");
        check(helper, sources.onFire(), table, "fire", "炎上");
        check(helper, sources.magic(), table, "magic", "魔法");
        // With no rule for fall damage, the expected fallback is the full damage-type id,
        // namespace included.
        check(helper, sources.fall(), table, "minecraft:fall", "落下(規則に無いのでダメージタイプ id)");
        // A null result means the damage is not counted at all.
        check(helper, sources.genericKill(), table, null, "/kill は数えない");

        // エンティティ扱い: 種類 id か、持っている武器か。
        net.minecraft.world.entity.monster.Zombie zombie = helper.spawn(
                net.minecraft.world.entity.EntityType.ZOMBIE, new BlockPos(3, 2, 3));
        // An empty-handed mob is classified by its entity-type id; once it holds a sword, the held
        // item takes precedence over the type.
        check(helper, sources.mobAttack(zombie), table,
                "minecraft:zombie", "素手のゾンビ(種類 id)");
        zombie.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND,
                new ItemStack(Items.IRON_SWORD));
        check(helper, sources.mobAttack(zombie), table, "sword", "剣を持ったゾンビ");
        // Removes the spawned zombie so it does not stay in the test area after success.
        zombie.discard();
        helper.succeed();
    }

    /** フォールバックとカスタム規則。 */
    @GameTest(template = "gametest_empty7")
    public static void classifierFallsBackToItemIdAndHonoursConfig(GameTestHelper helper) {
        DamageSources sources = helper.getLevel().damageSources();
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        // One source is built up front and reused against three tables, so only the table changes
        // between checks.
        DamageSource stick = holding(player, Items.STICK, sources);

        // 規則に無い武器: アイテム id。
        check(helper, stick, AdaptationTable.DEFAULT, "minecraft:stick", "規則に無い武器");

        // アイテム id の規則と名前空間の規則。
        AdaptationTable.RuleJson byItem = new AdaptationTable.RuleJson();
        byItem.key = "club";
        byItem.items = List.of("minecraft:stick");
        AdaptationTable.Json json = new AdaptationTable.Json();
        json.classes = List.of(byItem);
        // A rule listing the stick's item id maps it to club instead of the item-id fallback.
        check(helper, stick, AdaptationTable.fromJson(json), "club", "アイテム id の規則");

        AdaptationTable.RuleJson byNamespace = new AdaptationTable.RuleJson();
        byNamespace.key = "gun";
        byNamespace.namespaces = List.of("minecraft");
        // Replacing classes on the same Json object leaves the second table with only the
        // namespace rule; the stick matches because its id's namespace is minecraft.
        json.classes = List.of(byNamespace);
        check(helper, stick, AdaptationTable.fromJson(json), "gun", "名前空間の規則");
        helper.succeed();
    }

    /**
     * 同梱の参照ファイル (design/adaptation.json) と Java の既定値を突き合わせる。
     * classes / perKill / cap / forgetBelow / ignoredDamageTypes のどれかが
     * 両者で食い違えばこのテストが落ちる。
     */
    @GameTest(template = "gametest_empty7")
    public static void bundledJsonMatchesDefault(GameTestHelper helper) {
        AdaptationTable bundled;
        // The file is loaded from the classpath. A missing resource gives a null stream and fails
        // the test, and the catch reports any read or parse exception.
        try (InputStream in = AdaptationGameTests.class
                .getResourceAsStream("/overgrown_vegetation/design/adaptation.json")) {
            if (in == null) {
                helper.fail("design/adaptation.json が同梱されていない");
                return;
            }
            bundled = AdaptationTable.fromJson(new Gson()
                    .fromJson(new InputStreamReader(in, StandardCharsets.UTF_8),
                            AdaptationTable.Json.class));
        } catch (Exception e) {
            helper.fail("design/adaptation.json が読めない: " + e);
            return;
        }
        AdaptationTable def = AdaptationTable.DEFAULT;
        if (!bundled.rules().equals(def.rules())) {
            helper.fail("classes が Java の既定値と違う\njson: " + bundled.rules()
                    + "\njava: " + def.rules());
            return;
        }
        // Scalar fields are compared with != on exact values, so even a tiny numeric difference
        // between the JSON and the Java defaults fails.
        if (bundled.perKill() != def.perKill() || bundled.cap() != def.cap()
                || bundled.forgetBelow() != def.forgetBelow()
                || !bundled.ignoredDamageTypes().equals(def.ignoredDamageTypes())) {
            helper.fail("perKill / cap / forgetBelow / ignoredDamageTypes が Java の既定値と違う");
            return;
        }
        helper.succeed();
    }

    /** 倒された記録は種族と武器の欄に帰属する: 剣 15 キルで剣の欄だけが 30% に達する。 */
    @GameTest(template = "gametest_empty7")
    public static void resistanceComesFromKillsWithSameWeapon(GameTestHelper helper) {
        MinecraftServer server = helper.getLevel().getServer();
        EntityType<?> species = EntityType.PIGLIN_BRUTE;
        // The ledger key is derived from the entity type, so the cleanup in finally targets the
        // same slots that recordKill writes.
        String id = Adaptation.speciesId(species);
        DamageSources sources = helper.getLevel().damageSources();
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        try {
            DamageSource sword = holding(player, Items.IRON_SWORD, sources);
            // Fifteen sword kills at 0.02 each reach exactly the 0.30 cap, which is what the
            // resistance check below expects.
            for (int i = 0; i < 15; i++) {
                Adaptation.recordKill(server, species, sword);
            }
            // /kill は数えない。
            Adaptation.recordKill(server, species, sources.genericKill());

            // The golden sword differs from the iron sword used for recording but classifies to
            // the same sword key, so it reads the full 0.30.
            expect(helper, Adaptation.resistance(server, species,
                    holding(player, Items.GOLDEN_SWORD, sources)), 0.30, "別の剣でも同じ剣の欄");
            expect(helper, Adaptation.resistance(server, species,
                    holding(player, Items.IRON_AXE, sources)), 0.0, "斧");
            // 記録されたのは剣の欄ひとつ。/kill は 1 行も台帳に書き込まない。
            if (!AdaptationData.get(server).slots(id).keySet().equals(Set.of("sword"))) {
                helper.fail("/kill が数えられている: " + AdaptationData.get(server).slots(id));
                return;
            }
            helper.succeed();
        } finally {
            AdaptationData.get(server).forget(id);
        }
    }

    /**
     * The forty-tick timeout leaves room for the two-tick delay below.
     */
    @GameTest(template = "gametest_empty7", timeoutTicks = 40)
    public static void nonAdaptiveDeathIsNotRecorded(GameTestHelper helper) {
        MinecraftServer server = helper.getLevel().getServer();
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        Zombie zombie = helper.spawn(EntityType.ZOMBIE, new BlockPos(3, 2, 3));
        // 1000 damage kills the zombie outright with a diamond-sword player source, which would
        // record a sword kill if zombies were tracked.
        zombie.hurt(holding(player, Items.DIAMOND_SWORD, helper.getLevel().damageSources()), 1000F);
        // The check waits two ticks so death handling has run before the ledger is read; an empty
        // map for the zombie's id means nothing was recorded.
        helper.runAfterDelay(2, () -> {
            Map<String, Double> slots = AdaptationData.get(server)
                    .slots(Adaptation.speciesId(EntityType.ZOMBIE));
            if (!slots.isEmpty()) {
                helper.fail("グループ5 でないゾンビが記録された: " + slots);
                return;
            }
            helper.succeed();
        });
    }

    /**
     * Writes times kills directly with 0.02 per kill and a 0.30 cap, the figures every ledger
     * expectation in this class is computed from; the 0.001 argument is passed unchanged.
     */
    private static void kill(AdaptationData data, String id, String key, int times) {
        for (int i = 0; i < times; i++) {
            data.record(id, key, 0.02, 0.30, 0.001);
        }
    }

    /**
     * Sets the main-hand item before building the player-attack source, so the source reflects the
     * new item; this mutates the shared mock player.
     */
    private static DamageSource holding(Player player, Item item, DamageSources sources) {
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item));
        return sources.playerAttack(player);
    }

    private static void check(GameTestHelper helper, DamageSource source,
            AdaptationTable table, String expected, String what) {
        String actual = WeaponClassifier.classify(source, table);
        // Objects.equals lets expected be null, for damage the classifier should ignore.
        if (!Objects.equals(actual, expected)) {
            helper.fail(what + ": " + expected + " のはずが " + actual);
        }
    }

    private static void expect(GameTestHelper helper, double actual, double expected, String what) {
        // 浮動小数の誤差を許す。
        if (Math.abs(actual - expected) > EPS) {
            helper.fail(what + ": " + expected + " のはずが " + actual);
        }
    }

    private AdaptationGameTests() {}

    /**
     * Listens on the mod event bus so RegisterGameTestsEvent adds this holder's test methods to
     * the game-test runner.
     */
    @Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        @SubscribeEvent
        public static void onRegisterGameTests(RegisterGameTestsEvent event) {
            event.register(AdaptationGameTests.class);
        }

        private Registration() {}
    }
}
