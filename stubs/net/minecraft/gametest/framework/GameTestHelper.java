// Stand-in for Minecraft 1.20.1's net.minecraft.gametest.framework.GameTestHelper (plain host stand-in, not the real class).
package net.minecraft.gametest.framework;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** What a game test method is given: its level, positions relative to its structure, checks and scheduling. */
public class GameTestHelper {
    public final GameTestInfo testInfo;
    public final GameTestInfo f_127595_;

    public GameTestHelper(GameTestInfo testInfo) {
        this.testInfo = testInfo;
        this.f_127595_ = testInfo;
    }

    public ServerLevel getLevel() { return testInfo.getLevel(); }
    public ServerLevel m_177100_() { return getLevel(); }
    public long getTick() { return testInfo.getTick(); }
    public long m_177436_() { return getTick(); }

    // ---- positions ----
    public BlockPos absolutePos(BlockPos rel) { return testInfo.getStructureBlockPos().offset(rel); }
    public BlockPos m_177449_(BlockPos rel) { return absolutePos(rel); }
    /**
     * Only subtracts the structure origin, while Minecraft also undoes the test's rotation;
     * relativeVec below does the same.
     */
    public BlockPos relativePos(BlockPos abs) { return abs.subtract(testInfo.getStructureBlockPos()); }
    public BlockPos m_177452_(BlockPos abs) { return relativePos(abs); }
    /**
     * Only adds the structure origin, unlike Minecraft, which also turns the result by the test's
     * rotation, so in this stub relative positions match Minecraft's only for an unrotated test.
     */
    public Vec3 absoluteVec(Vec3 rel) {
        BlockPos o = testInfo.getStructureBlockPos();
        return rel.add(o.getX(), o.getY(), o.getZ());
    }
    public Vec3 relativeVec(Vec3 abs) {
        BlockPos o = testInfo.getStructureBlockPos();
        return abs.subtract(o.getX(), o.getY(), o.getZ());
    }
    public Vec3 m_247203_(Vec3 abs) { return relativeVec(abs); }
    public AABB getBounds() { return testInfo.getStructureBounds(); }

    // ---- blocks ----
    public void setBlock(BlockPos rel, Block block) { setBlock(rel, block.defaultBlockState()); }
    public void m_177245_(BlockPos rel, Block block) { setBlock(rel, block); }
    public void setBlock(BlockPos rel, BlockState state) { getLevel().setBlock(absolutePos(rel), state, 3); }
    public void m_177252_(BlockPos rel, BlockState state) { setBlock(rel, state); }
    public BlockState getBlockState(BlockPos rel) { return getLevel().getBlockState(absolutePos(rel)); }
    public BlockState m_177232_(BlockPos rel) { return getBlockState(rel); }
    @SuppressWarnings("unchecked")
    public <T extends BlockEntity> T getBlockEntity(BlockPos rel) { return (T) getLevel().getBlockEntity(absolutePos(rel)); }
    public void assertBlockPresent(Block block, BlockPos rel) {
        BlockState s = getBlockState(rel);
        if (!s.is(block)) fail("Expected " + block + " at " + rel + ", got " + s.getBlock());
    }

    // ---- entities ----
    public <E extends Entity> E spawn(EntityType<E> type, Vec3 rel) {
        E e = type.create(getLevel());
        if (e == null) throw new NullPointerException("Failed to create entity " + type);
        Vec3 at = absoluteVec(rel);
        e.moveTo(at.x, at.y, at.z, e.getYRot(), e.getXRot());
        getLevel().addFreshEntity(e);
        return e;
    }
    public <E extends Entity> E m_177173_(EntityType<E> type, Vec3 rel) { return spawn(type, rel); }
    public <E extends Entity> E spawn(EntityType<E> type, BlockPos rel) { return spawn(type, Vec3.atBottomCenterOf(rel)); }
    /** A mob whose goals are all removed, so it only does what the test makes it do. */
    public <E extends Mob> E spawnWithNoFreeWill(EntityType<E> type, Vec3 rel) {
        E mob = spawn(type, rel);
        mob.goalSelector.removeAllGoals(g -> true);
        mob.targetSelector.removeAllGoals(g -> true);
        return mob;
    }
    public <E extends Mob> E m_177326_(EntityType<E> type, Vec3 rel) { return spawnWithNoFreeWill(type, rel); }
    public <E extends Mob> E spawnWithNoFreeWill(EntityType<E> type, BlockPos rel) { return spawnWithNoFreeWill(type, Vec3.atBottomCenterOf(rel)); }
    /** The entities of the type inside the test's bounds. */
    public <E extends Entity> List<E> getEntities(EntityType<E> type) {
        List<E> out = new ArrayList<>();
        for (Entity e : getLevel().getEntities((Entity) null, getBounds(), x -> x.getType() == type)) {
            @SuppressWarnings("unchecked") E t = (E) e;
            out.add(t);
        }
        return out;
    }

    /** A player of the game mode at the structure origin, not added to the level. */
    public net.minecraft.world.entity.player.Player makeMockPlayer(net.minecraft.world.level.GameType mode) {
        com.mojang.authlib.GameProfile profile = new com.mojang.authlib.GameProfile(java.util.UUID.randomUUID(), "test-mock-player");
        return new net.minecraft.world.entity.player.Player(getLevel(), testInfo.getStructureBlockPos(), 0.0F, profile) {
            @Override public boolean m_7500_() { return mode == net.minecraft.world.level.GameType.CREATIVE; }
            @Override public boolean m_5833_() { return mode == net.minecraft.world.level.GameType.SPECTATOR; }
        };
    }

    // ---- outcome ----
    public void succeed() { testInfo.succeed(); }
    public void m_177412_() { succeed(); }
    public void fail(String message) { throw new GameTestAssertException(message); }
    public void m_177284_(String message) { fail(message); }
    public void assertTrue(boolean condition, String message) { if (!condition) fail(message); }
    public void m_246336_(boolean condition, String message) { assertTrue(condition, message); }

    // ---- scheduling ----
    public void runAfterDelay(long ticks, Runnable task) { testInfo.runAfter(ticks, task); }
    public void m_177127_(long ticks, Runnable task) { runAfterDelay(ticks, task); }
    public void onEachTick(Runnable task) { testInfo.runEachTick(task); }
    public void m_177423_(Runnable task) { onEachTick(task); }
    /** Succeeds on the first tick the condition runs without failing. */
    public void succeedWhen(Runnable condition) { testInfo.succeedWhen(condition); }
    public void m_177361_(Runnable condition) { succeedWhen(condition); }
    public GameTestSequence startSequence() { return new GameTestSequence(testInfo); }
}
