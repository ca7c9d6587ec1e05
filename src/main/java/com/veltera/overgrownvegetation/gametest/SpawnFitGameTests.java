/*
 * Checks that spawn-fit logic and each mob type's spawn box account for a mob's body after its
 * scale has grown to the maximum. The first test measures every design-data mob that has a
 * registered living entity type with a scale attribute. The other two use Falcimnes under a stone
 * ceiling placed by lowCeiling. That ceiling clears the unscaled head but blocks the grown one, so
 * the tests only pass if the grown size is used.
 */
package com.veltera.overgrownvegetation.gametest;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.MobStat;
import com.veltera.overgrownvegetation.entity.FalcimnesEntity;
import com.veltera.overgrownvegetation.entity.SpawnFit;
import com.veltera.overgrownvegetation.registry.ModEntities;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.event.RegisterGameTestsEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * 出現の採否判定 {@link SpawnFit} と湧き判定の箱が、育った体の大きさで見ていることの検査。
 */
@GameTestHolder("overgrown_vegetation")
@PrefixGameTestTemplate(false)
public final class SpawnFitGameTests {

    /**
     * Registers this holder's tests on the mod event bus when game tests are collected.
     */
    @Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        @SubscribeEvent
        public static void onRegisterGameTests(RegisterGameTestsEvent event) {
            event.register(SpawnFitGameTests.class);
        }

        private Registration() {
        }
    }

    /** テンプレート内の出現マス(相対位置)。 */
    private static final BlockPos FEET = new BlockPos(3, 2, 3);

    /**
     * 全体の不変条件: 湧き判定の箱が、scaleMax まで育った体の幅と高さを覆っている。
     */
    @GameTest(template = "gametest_empty7", timeoutTicks = 20)
    public static void spawnBoxCoversGrownBody(GameTestHelper helper) {
        // Offending mobs are collected rather than failing at the first one, so a single run
        // reports every undersized spawn box.
        List<String> bad = new ArrayList<>();
        // Ids without a registered entity type, entities that are not living, and entities without
        // a scale attribute are skipped, since none of them can grow.
        for (String id : DesignData.mobs().knownIds()) {
            Optional<EntityType<?>> type = BuiltInRegistries.ENTITY_TYPE.getOptional(OvergrownVegetation.id(id));
            if (type.isEmpty()) {
                continue;
            }
            Entity entity = type.get().create(helper.getLevel());
            if (!(entity instanceof LivingEntity living)) {
                continue;
            }
            AttributeInstance scale = living.getAttribute(Attributes.SCALE);
            if (scale == null) {
                continue;
            }
            MobStat stat = DesignData.mobs().forId(id);
            // 成長済みの実寸を問う — 基準値に scaleMax を掛ける
            scale.setBaseValue(scale.getBaseValue() * stat.scaleMax());
            // The dimensions are read after the scale base value is multiplied, so the test
            // expects them to reflect the grown body; for example, a base of 1.0 and a scaleMax of
            // 1.5 gives 1.5.
            EntityDimensions grown = living.getDimensions(living.getPose());
            // 原点に置いた湧き判定の箱と育った体の幅・高さを比べる
            AABB spawnBox = type.get().getSpawnAABB(0, 0, 0);
            // The 0.001 margin absorbs floating-point rounding, so a box 1.400 wide still covers a
            // body measured at 1.4005.
            if (spawnBox.getXsize() + 0.001 < grown.width() || spawnBox.getYsize() + 0.001 < grown.height()) {
                bad.add(String.format("%s(湧き判定 %.2f x %.2f < 育った体 %.2f x %.2f)", id,
                        spawnBox.getXsize(), spawnBox.getYsize(), grown.width(), grown.height()));
            }
            // The probe entity is discarded once it has been measured.
            entity.discard();
        }
        if (!bad.isEmpty()) {
            helper.fail("湧き判定の箱が育った体より小さい: " + String.join(", ", bad));
        } else {
            helper.succeed();
        }
    }

    /** 素の大きさなら入るが育った体では頭がつかえる天井の下には、湧かせないこと。 */
    @GameTest(template = "gametest_empty7", timeoutTicks = 20)
    public static void scaledMobDoesNotFitUnscaledGap(GameTestHelper helper) {
        EntityType<FalcimnesEntity> type = ModEntities.FALCIMNES.get();
        BlockPos feet = helper.absolutePos(FEET);

        // Fitting in the empty arena is checked first; otherwise the later refusal under the
        // ceiling would prove nothing.
        if (!SpawnFit.fits(helper.getLevel(), type, feet)) {
            helper.fail("何も無いテスト場に湧けない(体格込みの箱がテスト場より大きい?)");
            return;
        }
        // lowCeiling has already reported the failure when it returns a negative value.
        int ceiling = lowCeiling(helper, type);
        if (ceiling < 0) {
            return; // lowCeiling が失敗を報告済み
        }
        // 成長体の頭よりも低い位置に天井を作る: スケール前の高さでは頭が入るが、成長体は入らない
        helper.setBlock(new BlockPos(FEET.getX(), ceiling, FEET.getZ()), Blocks.STONE);
        if (SpawnFit.fits(helper.getLevel(), type, feet)) {
            helper.fail("頭上 " + (ceiling - FEET.getY()) + " ブロックの天井の下に湧かせようとした(素の大きさで見ている)");
            return;
        }
        helper.succeed();
    }

    /** 天井に頭が埋まる位置に出すと、育った体に合わせて位置をずらし、ブロックに埋まらないこと。 */
    @GameTest(template = "gametest_empty7", timeoutTicks = 40)
    public static void unburyUsesGrownBody(GameTestHelper helper) {
        EntityType<FalcimnesEntity> type = ModEntities.FALCIMNES.get();
        int ceiling = lowCeiling(helper, type);
        if (ceiling < 0) return;
        helper.setBlock(new BlockPos(FEET.getX(), ceiling, FEET.getZ()), Blocks.STONE);

        // The mob is spawned with its head inside the ceiling, and the spawn handling is expected
        // to move it elsewhere.
        FalcimnesEntity f = helper.spawnWithNoFreeWill(type, FEET);
        Vec3 spawned = Vec3.atBottomCenterOf(helper.absolutePos(FEET));
        // A squared distance below 1.0e-4 means the mob moved less than 0.01 blocks, which counts
        // as not moved at all.
        if (f.position().distanceToSqr(spawned) < 1.0e-4) {
            helper.fail("天井に頭が埋まる位置から動かしていない(素の大きさで見ている)");
            return;
        }
        // 当たり判定が育った大きさに更新されるまで 2 tick 待つ
        helper.runAfterDelay(2, () -> {
            // The bounding box must be taller than the type's unscaled height, which shows the
            // grown size has been applied.
            if (f.getBbHeight() < type.getHeight() + 0.001f) {
                helper.fail("2 tick 経っても当たり判定が素の大きさのまま(" + f.getBbHeight() + ")");
                return;
            }
            if (!helper.getLevel().noCollision(f, f.getBoundingBox())) {
                helper.fail("育った体がブロックに埋まっている " + f.getBoundingBox());
                return;
            }
            helper.succeed();
        });
    }

    /**
     * 素の高さならちょうど入り、育った体では頭がつかえる天井の高さ。
     *
     * @return 天井ブロックを置く高さ。育った体でも天井に届かない構成なら失敗を報告して {@code -1}
     */
    private static int lowCeiling(GameTestHelper helper, EntityType<?> type) {
        // Design data is keyed by the path of the entity type's registry id, and a null scale
        // counts as 1.0.
        MobStat stat = DesignData.mobs().forId(EntityType.getKey(type).getPath());
        double grownScale = (stat.scale != null ? stat.scale.doubleValue() : 1.0D) * stat.scaleMax();
        // Worked example with feet at y 2: a height of 1.8 gives a ceiling of ceil(3.8) = 4. A
        // grown scale of 1.5 reaches 2 + 2.7 = 4.7, which is above 4, so 4 is returned. A grown
        // scale of 1.1 tops out at 3.98, which triggers the failure.
        int ceiling = (int) Math.ceil(FEET.getY() + type.getHeight()); // 成長前はちょうど入る天井
        double grownTop = FEET.getY() + type.getHeight() * grownScale;
        if (grownTop <= ceiling) {
            helper.fail("体格込みの頭(" + grownTop + ")が天井(" + ceiling
                    + ")に届かず、このテストでは違いが出ない");
            return -1;
        }
        return ceiling;
    }

    private SpawnFitGameTests() {
    }
}
