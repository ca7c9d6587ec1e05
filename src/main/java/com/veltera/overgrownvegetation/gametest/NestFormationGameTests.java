/*
 * Runs four GameTests against nest building. A group forms when exactly builderRequired fresh
 * Arbora are offered, none forms with one fewer, and a second full crew is refused while one group
 * exists. A half-dug nest snapshot comes back unchanged after being written to NBT and read into a
 * new instance. The group tests call BuilderGroups.clearAll first, so groups left by another test
 * cannot change the result, and they spawn Arbora in rows of five inside the empty template. Each
 * test stops at its first failed check with helper.fail and a message naming that check.
 */
package com.veltera.overgrownvegetation.gametest;

import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.NestTable;
import com.veltera.overgrownvegetation.entity.ArboraEntity;
import com.veltera.overgrownvegetation.entity.NestRole;
import com.veltera.overgrownvegetation.nest.BuilderGroups;
import com.veltera.overgrownvegetation.nest.NestDigData;
import com.veltera.overgrownvegetation.registry.ModEntities;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.event.RegisterGameTestsEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * 建設グループの編成と、掘りかけの巣の永続化を確かめる GameTest。
 */
@GameTestHolder("overgrown_vegetation")
@PrefixGameTestTemplate(false)
public final class NestFormationGameTests {

    /**
     * Listens on the mod event bus and hands the whole class to the GameTest registry, which is
     * how these static test methods are found.
     */
    @Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        @SubscribeEvent
        public static void onRegisterGameTests(RegisterGameTestsEvent event) {
            event.register(NestFormationGameTests.class);
        }

        private Registration() {
        }
    }

    @GameTest(template = "gametest_empty7")
    public static void fifteenArboraFormABuilderGroup(GameTestHelper helper) {
        BuilderGroups.clearAll();

        NestTable t = DesignData.nest();
        List<ArboraEntity> crew = new ArrayList<>();
        // Arbora are placed in a row-major grid: i = 7 lands at x 3, z 2, and 15 Arbora fill x 1
        // to 5, z 1 to 3.
        for (int i = 0; i < t.builderRequired(); i++) {
            ArboraEntity arbora = helper.spawn(ModEntities.ARBORA.get(),
                new BlockPos(1 + (i % 5), 1, 1 + (i / 5)));
            crew.add(arbora);
        }

        for (ArboraEntity arbora : crew) {
            // A freshly spawned Arbora must have no nest role, otherwise the role check further
            // down would prove nothing.
            if (arbora.nestRole() != NestRole.NONE) {
                helper.fail("湧いたばかりのアルボラが手空きでない: " + arbora.nestRole());
                return;
            }
        }

        // The returned text is only used in failure messages.
        String result = BuilderGroups.formFrom(helper.getLevel(), crew);

        // 建設グループが組まれ、全員が同じグループと建設地を共有していること。
        UUID group = crew.get(0).builderGroup();
        if (group == null) {
            helper.fail("建設グループが組まれなかった: " + result);
            return;
        }
        var site = crew.get(0).builderSite();
        if (site == null) {
            helper.fail("建設地が決まっていない: " + result);
            return;
        }
        for (ArboraEntity arbora : crew) {
            if (!group.equals(arbora.builderGroup())) {
                helper.fail("グループがばらけている(" + arbora.builderGroup() + ")");
                return;
            }
            if (!site.equals(arbora.builderSite())) {
                helper.fail("建設地がばらけている(" + arbora.builderSite() + " と " + site + ")");
                return;
            }
            // 組まれたアルボラは全員が建設役になる。
            if (arbora.nestRole() != NestRole.BUILDER) {
                helper.fail("建設グループの役割になっていない: " + arbora.nestRole());
                return;
            }
        }

        helper.succeed();
    }

    @GameTest(template = "gametest_empty7")
    public static void notEnoughArboraFormNothing(GameTestHelper helper) {
        BuilderGroups.clearAll();

        NestTable t = DesignData.nest();
        List<ArboraEntity> crew = new ArrayList<>();
        // One below the required count, which must not be enough.
        for (int i = 0; i < t.builderRequired() - 1; i++) {
            crew.add(helper.spawn(ModEntities.ARBORA.get(),
                new BlockPos(1 + (i % 5), 1, 1 + (i / 5))));
        }

        BuilderGroups.formFrom(helper.getLevel(), crew);

        for (ArboraEntity arbora : crew) {
            if (arbora.builderGroup() != null) {
                helper.fail("人数が足りないのに建設グループが組まれた");
                return;
            }
        }

        helper.succeed();
    }

    @GameTest(template = "gametest_empty7")
    public static void onlyOneBuilderGroupAtATime(GameTestHelper helper) {
        BuilderGroups.clearAll();

        NestTable t = DesignData.nest();
        List<ArboraEntity> first = new ArrayList<>();
        for (int i = 0; i < t.builderRequired(); i++) {
            first.add(helper.spawn(ModEntities.ARBORA.get(),
                new BlockPos(1 + (i % 5), 1, 1 + (i / 5))));
        }
        BuilderGroups.formFrom(helper.getLevel(), first);
        // The second crew only shows something if the first group really exists.
        if (first.get(0).builderGroup() == null) {
            helper.fail("1 つめの建設グループが組まれなかった");
            return;
        }

        // 建設グループは同時に 1 つまで。人数が揃っても 2 つめは組まれない。
        List<ArboraEntity> second = new ArrayList<>();
        for (int i = 0; i < t.builderRequired(); i++) {
            second.add(helper.spawn(ModEntities.ARBORA.get(),
                new BlockPos(1 + (i % 5), 1, 4 + (i / 5))));
        }
        BuilderGroups.formFrom(helper.getLevel(), second);
        for (ArboraEntity arbora : second) {
            if (arbora.builderGroup() != null) {
                helper.fail("2 つめの建設グループが組まれてしまった");
                return;
            }
        }

        helper.succeed();
    }

    /** 掘りかけの巣が、セーブ/ロードをまたいでも同じ巣のまま戻ってくる。 */
    @GameTest(template = "gametest_empty7")
    public static void halfDugNestSurvivesASaveAndLoad(GameTestHelper helper) {
        // Two random IDs let the test check both the content and the order of the crew.
        List<UUID> crew = List.of(UUID.randomUUID(), UUID.randomUUID());
        // Each number differs from the others, so a field written into the wrong slot would not
        // compare equal.
        NestDigData.Snapshot before = new NestDigData.Snapshot(
            new BlockPos(123, 64, -456), 0x123456789ABCDEFL,
            12, 3456, 78, 9, crew);

        NestDigData data = NestDigData.get(helper.getLevel());
        data.store(before);

        // NBT への書き出しと読み込みを通し、保存内容から新しいインスタンスを組み立て直す。
        var tag = data.save(new CompoundTag(), helper.getLevel().registryAccess());
        // The deserializer from FACTORY builds a separate instance, so the checks read what the
        // tag holds, not what data still has in memory.
        NestDigData loaded = NestDigData.FACTORY.deserializer()
            .apply(tag, helper.getLevel().registryAccess());
        NestDigData.Snapshot after = loaded.snapshot();

        // The level's data is cleared before any check can return early, so the stored snapshot
        // never stays in the level for later tests.
        data.clear();

        if (after == null) {
            helper.fail("掘りかけの巣が読み直せなかった");
            return;
        }
        if (!after.origin().equals(before.origin()) || after.seed() != before.seed()) {
            helper.fail("入口か種が戻らない(形を組み立て直せない)");
            return;
        }
        // All four progress cursors must match exactly.
        if (after.moundCursor() != before.moundCursor()
            || after.cursor() != before.cursor()
            || after.decorCursor() != before.decorCursor()
            || after.ventCursor() != before.ventCursor()) {
            helper.fail("どこまで掘ったかが戻らない");
            return;
        }
        // List equality also compares order, so the crew must come back in the same order.
        if (!after.crew().equals(before.crew())) {
            helper.fail("掘り手の名簿が戻らない: " + after.crew());
            return;
        }
        helper.succeed();
    }

    /**
     * The class holds only static test methods and is never instantiated.
     */
    private NestFormationGameTests() {
    }
}
