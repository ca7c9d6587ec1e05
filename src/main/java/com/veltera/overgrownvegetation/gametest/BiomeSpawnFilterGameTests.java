/*
 * Checks that overgrown spawn decisions agree with the mobs.json design data. The tests map biome
 * variants to spawn places and compare MobStats.spawnsIn with the DesignData entries for phases 1
 * to 10 and each place. They also confirm that the per-place pools fall inside the phase's
 * overgrown pool, and that surface or cave spawning follows from depth. HIVE_NODE serves as the
 * species with no spawns or depth entry, whose defaults must read as spawning nowhere and as
 * surface-only.
 */
package com.veltera.overgrownvegetation.gametest;

import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.MobStat;
import com.veltera.overgrownvegetation.data.MobStats;
import com.veltera.overgrownvegetation.phase.OvergrownSpawnProfile;
import com.veltera.overgrownvegetation.registry.ModEntities;
import com.veltera.overgrownvegetation.registry.OvergrowthVariant;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.event.RegisterGameTestsEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** 環境別 spawn 判定の GameTest。 */
@GameTestHolder("overgrown_vegetation")
@PrefixGameTestTemplate(false)
public final class BiomeSpawnFilterGameTests {

    /** 密林・湿地・環境の無いバイオーム(海)がそれぞれの枠へ割り振られる。 */
    @GameTest(template = "gametest_empty7")
    public static void placeOfMapsEnvironments(GameTestHelper helper) {
        if (OvergrownSpawnProfile.placeOf(OvergrowthVariant.JUNGLE) != MobStat.SpawnPlace.JUNGLE) {
            helper.fail("密林が密林の枠になっていない");
            return;
        }
        for (var swampish : List.of(OvergrowthVariant.SWAMP, OvergrowthVariant.FUNGAL_SWAMP)) {
            if (OvergrownSpawnProfile.placeOf(swampish) != MobStat.SpawnPlace.SWAMP) {
                helper.fail(swampish + " が湿地の枠になっていない");
                return;
            }
        }
        // The cast selects the OvergrowthVariant overload of placeOf; a null variant means a biome
        // without an environment, which must map to OCEAN.
        if (OvergrownSpawnProfile.placeOf((OvergrowthVariant) null) != MobStat.SpawnPlace.OCEAN) {
            helper.fail("環境の無いバイオーム(海)が海の枠になっていない");
            return;
        }
        helper.succeed();
    }

    /** 過繁茂プールの各種について、場所ごとの判定が mobs.json と食い違わない。 */
    @GameTest(template = "gametest_empty7")
    public static void spawnsDecideWherePerPlace(GameTestHelper helper) {
        // Compares every phase from 1 to 10 against every SpawnPlace, matching the phase list in
        // mobs.json for that place with the code's answer for each species in the overgrown pool.
        for (int phase = 1; phase <= 10; phase++) {
            for (MobStat.SpawnPlace place : MobStat.SpawnPlace.values()) {
                for (EntityType<?> type : MobStats.overgrownSpawnPool(phase)) {
                    // mobs.json entries are looked up by the registry path alone, without the
                    // namespace.
                    String id = BuiltInRegistries.ENTITY_TYPE.getKey(type).getPath();
                    boolean json = DesignData.mobs().forId(id).spawns().of(place).contains(phase);
                    if (json != MobStats.spawnsIn(type, phase, place)) {
                        helper.fail("F" + phase + " / " + place + " で " + id
                                + " の判定が mobs.json と食い違う");
                        return;
                    }
                }
            }
        }
        // 記録を持たない種は「制限なし」ではなく「どこでも湧かない」と読む。
        net.minecraft.world.entity.EntityType<?> none = ModEntities.HIVE_NODE.get();
        for (int phase = 1; phase <= 10; phase++) {
            for (MobStat.SpawnPlace place : MobStat.SpawnPlace.values()) {
                if (MobStats.spawnsIn(none, phase, place)) {
                    helper.fail("spawns を持たない種が " + place + " に湧ける(空を「制限なし」と読んでいる)");
                    return;
                }
            }
        }
        helper.succeed();
    }

    /** プール(フェーズ帯の集合)と種単位の判定は同じ真理値を指す。 */
    @GameTest(template = "gametest_empty7")
    public static void poolAndPerTypeCheckAgree(GameTestHelper helper) {
        for (int phase = 1; phase <= 10; phase++) {
            List<EntityType<?>> union = MobStats.overgrownSpawnPool(phase);
            // Only JUNGLE, SWAMP and OCEAN are checked, the three places placeOf yields in the
            // first test.
            for (MobStat.SpawnPlace place : List.of(MobStat.SpawnPlace.JUNGLE, MobStat.SpawnPlace.SWAMP,
                    MobStat.SpawnPlace.OCEAN)) {
                for (EntityType<?> type : DesignData.mobs().pool(phase, place)) {
                    // The check runs in two directions: each per-place pool must sit inside the
                    // phase's overgrown pool, and each of its members must also pass the
                    // single-species check.
                    if (!union.contains(type)) {
                        helper.fail("F" + phase + ": " + place + " に湧ける種が過繁茂バイオームの候補に入っていない");
                        return;
                    }
                    if (!MobStats.spawnsIn(type, phase, place)) {
                        helper.fail("F" + phase + ": プールと 1 体ごとの判定が食い違う");
                        return;
                    }
                }
            }
        }
        helper.succeed();
    }

    /**
     * depth から地上・地下を決める。どの種もどちらかには湧け、isCave は地下だけに
     * 湧く種を指す。depth を書いていない種は地上だけに湧く。
     */
    @GameTest(template = "gametest_empty7")
    public static void depthDecidesSurfaceOrCave(GameTestHelper helper) {
        // Phase 10's pool is taken as the full candidate set for the depth checks.
        for (EntityType<?> type : MobStats.overgrownSpawnPool(10)) {
            boolean surface = MobStats.spawnsOnSurface(type);
            boolean cave = MobStats.spawnsInCaves(type);
            // Unlike the per-place test, failure messages here use the full namespaced key.
            String id = String.valueOf(BuiltInRegistries.ENTITY_TYPE.getKey(type));
            if (!surface && !cave) {
                helper.fail(id + ": 地上にも地下にも湧けない(depth の既定が効いていない)");
                return;
            }
            // isCave must be true exactly when the species spawns in caves and not on the surface;
            // a species allowed in both does not count as a cave species.
            if (OvergrownSpawnProfile.isCave(type) != (cave && !surface)) {
                helper.fail(id + ": isCave が「地下にしか湧かない」になっていない");
                return;
            }
        }
        // HIVE_NODE has no depth entry, so its default must be surface true and cave false.
        if (MobStats.spawnsOnSurface(ModEntities.HIVE_NODE.get())
                && !MobStats.spawnsInCaves(ModEntities.HIVE_NODE.get())) {
            helper.succeed();
        } else {
            helper.fail("depth を書いていない種の既定が「地上だけ」になっていない");
        }
    }

    private BiomeSpawnFilterGameTests() {}

    /**
     * Adds this class's tests to the runner when the mod bus fires RegisterGameTestsEvent.
     */
    @Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        @SubscribeEvent
        public static void onRegisterGameTests(RegisterGameTestsEvent event) {
            event.register(BiomeSpawnFilterGameTests.class);
        }

        private Registration() {}
    }
}
