/*
 * Game test that plants a small sac organ, lays a flat floor with a tree just inside the organ's
 * clearing radius and another just outside it, runs OrganClearing.clearNow, and checks what was
 * removed. The inner tree carries leaves, two stacked hanging roots under the leaf tip, hanging
 * moss beside the trunk and a vanilla block at the trunk foot; the outer tree has one root under
 * its leaf. Before clearing, the test asserts that isAttached accepts the hanging root. The
 * finally block restores the organ registry, director budget, phase points and blocks whether or
 * not an assertion fails.
 */
package com.veltera.overgrownvegetation.organ;

import com.veltera.overgrownvegetation.director.ForestDirector;
import com.veltera.overgrownvegetation.phase.PhaseData;
import com.veltera.overgrownvegetation.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraftforge.event.RegisterGameTestsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("overgrown_vegetation")
@PrefixGameTestTemplate(false)
public final class OrganClearAttachedGameTests {
    private OrganClearAttachedGameTests() {}

    /**
     * Registers the test class on the mod event bus so its batch is known to the game test runner.
     */
    @Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        private Registration() {}

        @SubscribeEvent
        public static void onOrganClearAttachedGameTests(RegisterGameTestsEvent e) {
            e.register(OrganClearAttachedGameTests.class);
        }
    }

    @GameTest(template = "gametest_empty24", batch = "organ_clear_attached", timeoutTicks = 100)
    public static void clearingTakesPlantsAttachedToTheTree(GameTestHelper helper) {
        ServerLevel l = helper.m_177100_();
        ForestOrgans organs = ForestOrgans.get(l);
        BlockPos p = helper.m_177449_(new BlockPos(12, 1, 12));
        int floor = p.m_123342_() - 1;
        ForestDirector dir = ForestDirector.get(l);
        PhaseData data = PhaseData.get(l);
        // Snapshots the director budget and phase points so the finally block can put them back.
        double pool = dir.available(l);
        long points = data.getPoints();
        int id = -1;
        int n = 0;
        try {
            ForestOrgans.Organ o = organs.plant(l, OrganKind.SAC, true, 0, 7, 0, p.m_123341_(), p.m_123343_());
            id = o.id;
            OrganBlueprint bp = OrganWorld.blueprintNow(o);
            // The work area reaches 10 blocks past the clearing radius; n also tells the cleanup
            // whether any blocks were touched.
            int rad = OrganClearing.radius(bp, true);
            n = rad + 10;
            for (int dx = -n; dx <= n; dx++) for (int dz = -n; dz <= n; dz++) {
                l.m_7731_(new BlockPos(p.m_123341_() + dx, floor, p.m_123343_() + dz), ModBlocks.OVERGROWN_GRASS_BLOCK.get().m_49966_(), 2);
                for (int y = floor + 1; y <= floor + 30; y++) l.m_7731_(new BlockPos(p.m_123341_() + dx, y, p.m_123343_() + dz), Blocks.f_50016_.m_49966_(), 2);
            }
            var log = ModBlocks.OVERGROWN_LOG.get().m_49966_();
            var leaf = Blocks.f_50050_.m_49966_().m_61124_(LeavesBlock.f_54419_, true);
            var root = ModBlocks.DANGLING_ROOTS.get().m_49966_();
            var moss = ModBlocks.HANGING_MOSS.get().m_49966_();
            // in sits one block inside the radius on +x, and its leaves reach out to offset rad +
            // 3, with the two roots hanging under the last leaf.
            var in = p.m_7918_(rad - 1, 0, 0);
            for (int y = 1; y <= 8; y++) l.m_7731_(in.m_175288_(floor + y), log, 2);
            for (int x = 1; x <= 4; x++) l.m_7731_(in.m_175288_(floor + 8).m_7918_(x, 0, 0), leaf, 2);
            var hung = in.m_175288_(floor + 7).m_7918_(4, 0, 0);
            var dropped = hung.m_7495_();
            var hungMoss = in.m_175288_(floor + 5).m_7918_(1, 0, 0);
            l.m_7731_(hung, root, 2);
            l.m_7731_(dropped, root, 2);
            l.m_7731_(hungMoss, moss, 2);
            // The block at the trunk foot is expected to survive clearing, unlike the plants hung
            // higher up.
            var onTrunk = in.m_175288_(floor + 1).m_7918_(1, 0, 0);
            l.m_7731_(onTrunk, Blocks.f_50034_.m_49966_(), 2);

            // out stands rad + 4 blocks away on -z, and it and its root are expected to remain.
            var out = p.m_7918_(0, 0, -(rad + 4));
            for (int y = 1; y <= 8; y++) l.m_7731_(out.m_175288_(floor + y), log, 2);
            l.m_7731_(out.m_175288_(floor + 8).m_7918_(0, 0, -1), leaf, 2);
            var outHung = out.m_175288_(floor + 7).m_7918_(0, 0, -1);
            l.m_7731_(outHung, root, 2);

            // Checked before clearing, so a failure here separates attachment detection from the
            // clearing itself.
            helper.m_246336_(OrganClearing.isAttached(l.m_8055_(hung)),
                    "垂れ根を「木に付いた物」と見ていない: " + l.m_8055_(hung));
            OrganClearing.clearNow(l, o, bp);
            helper.m_246336_(o.cleared, "払い終わらない");

            helper.m_246336_(l.m_8055_(in.m_175288_(floor + 4)).m_60795_(), "円の中の木の幹が残る");
            helper.m_246336_(l.m_8055_(hung).m_60795_() && l.m_8055_(dropped).m_60795_(),
                    "払った葉の下の垂れ根が浮いて残る: " + l.m_8055_(hung) + " / " + l.m_8055_(dropped));
            helper.m_246336_(l.m_8055_(hungMoss).m_60795_(),
                    "払った幹の横の苔が浮いて残る: " + l.m_8055_(hungMoss));
            helper.m_246336_(l.m_8055_(onTrunk).m_60713_(Blocks.f_50034_),
                    "林床の草まで払った");
            helper.m_246336_(l.m_8055_(out.m_175288_(floor + 4)).m_60713_(ModBlocks.OVERGROWN_LOG.get()),
                    "円の外の木まで払った");
            helper.m_246336_(!l.m_8055_(outHung).m_60795_(),
                    "残る木に付いた垂れ根まで払った");
            helper.m_177412_();
        } finally {
            // The organ is removed only if plant returned one; points are only topped back up,
            // never lowered.
            if (id >= 0) organs.remove(id);
            dir.setBudget(l, pool);
            if (data.getPoints() < points) data.addPointsUnscaledForTests(l, points - data.getPoints());
            // Skipped if setup failed before n was set; from 12 below to 40 above the floor, every
            // cell above the floor is overwritten with the block setup cleared with, and non-empty
            // cells at or below it get Blocks.f_50493_.
            if (n > 0) for (int dx = -n; dx <= n; dx++) for (int dz = -n; dz <= n; dz++) for (int y = floor - 12; y <= floor + 40; y++) {
                BlockPos c = new BlockPos(p.m_123341_() + dx, y, p.m_123343_() + dz);
                if (y > floor || !l.m_8055_(c).m_60795_()) l.m_7731_(c, y > floor ? Blocks.f_50016_.m_49966_() : Blocks.f_50493_.m_49966_(), 2);
            }
        }
    }
}
