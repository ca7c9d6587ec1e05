// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.LevelAccessor (plain host stand-in, not the real class).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.storage.LevelData;

/**
 * Declares the block-writing, tick-scheduling, sound, particle and game-event calls of a Minecraft
 * level, with each m_-named default method forwarding its arguments unchanged to the readable
 * overload of the same signature.
 */
public interface LevelAccessor extends LevelReader {
    // LevelWriter
    boolean setBlock(BlockPos pos, BlockState state, int flags);
    default boolean m_7731_(BlockPos pos, BlockState state, int flags) { return setBlock(pos, state, flags); }
    boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft);
    default boolean m_6933_(BlockPos pos, BlockState state, int flags, int recursionLeft) { return setBlock(pos, state, flags, recursionLeft); }
    boolean removeBlock(BlockPos pos, boolean isMoving);
    default boolean m_7471_(BlockPos pos, boolean isMoving) { return removeBlock(pos, isMoving); }
    default boolean destroyBlock(BlockPos pos, boolean dropBlock) { return destroyBlock(pos, dropBlock, null); }
    default boolean m_46961_(BlockPos pos, boolean dropBlock) { return destroyBlock(pos, dropBlock); }
    default boolean destroyBlock(BlockPos pos, boolean dropBlock, Entity breaker) { return destroyBlock(pos, dropBlock, breaker, 512); }
    default boolean m_46953_(BlockPos pos, boolean dropBlock, Entity breaker) { return destroyBlock(pos, dropBlock, breaker); }
    boolean destroyBlock(BlockPos pos, boolean dropBlock, Entity breaker, int recursionLeft);
    default boolean m_7740_(BlockPos pos, boolean dropBlock, Entity breaker, int recursionLeft) { return destroyBlock(pos, dropBlock, breaker, recursionLeft); }
    boolean addFreshEntity(Entity entity);
    default boolean m_7967_(Entity entity) { return addFreshEntity(entity); }
    boolean isStateAtPosition(BlockPos pos, java.util.function.Predicate<BlockState> test);

    net.minecraft.world.Difficulty getDifficulty();
    net.minecraft.world.DifficultyInstance getCurrentDifficultyAt(BlockPos pos);
    default net.minecraft.world.DifficultyInstance m_6436_(BlockPos pos) { return getCurrentDifficultyAt(pos); }
    long getGameTime();
    long dayTime();
    LevelData getLevelData();
    default LevelData m_6106_() { return getLevelData(); }
    MinecraftServer getServer();
    default MinecraftServer m_7654_() { return getServer(); }
    RandomSource getRandom();
    default RandomSource m_213780_() { return getRandom(); }
    ChunkSource getChunkSource();
    default ChunkSource m_7726_() { return getChunkSource(); }

    void scheduleTick(BlockPos pos, Block block, int delay);
    net.minecraft.world.ticks.LevelTickAccess<Block> getBlockTicks();
    default void m_186460_(BlockPos pos, Block block, int delay) { scheduleTick(pos, block, delay); }
    void scheduleTick(BlockPos pos, Fluid fluid, int delay);
    default void m_186469_(BlockPos pos, Fluid fluid, int delay) { scheduleTick(pos, fluid, delay); }
    void blockUpdated(BlockPos pos, Block block);

    void playSound(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch);
    default void m_5594_(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) { playSound(except, pos, sound, source, volume, pitch); }
    void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz);
    default void m_7106_(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) { addParticle(particle, x, y, z, dx, dy, dz); }
    void levelEvent(Player except, int type, BlockPos pos, int data);
    default void m_5898_(Player except, int type, BlockPos pos, int data) { levelEvent(except, type, pos, data); }
    default void levelEvent(int type, BlockPos pos, int data) { levelEvent(null, type, pos, data); }
    default void m_46796_(int type, BlockPos pos, int data) { levelEvent(type, pos, data); }
    void gameEvent(Entity source, GameEvent event, BlockPos pos);
    default void m_142346_(Entity source, GameEvent event, BlockPos pos) { gameEvent(source, event, pos); }
    /**
     * Does nothing in this stub, unlike Minecraft, where a level implements this overload to
     * dispatch the game event to listeners at that position.
     */
    default void gameEvent(GameEvent event, net.minecraft.world.phys.Vec3 pos, GameEvent.Context context) {}
    default void m_214171_(GameEvent event, net.minecraft.world.phys.Vec3 pos, GameEvent.Context context) { gameEvent(event, pos, context); }
    /**
     * Routes to the entity overload with only the context's source entity; in Minecraft this
     * overload instead passes the block's center to the Vec3 overload.
     */
    default void gameEvent(GameEvent event, BlockPos pos, GameEvent.Context context) { gameEvent(context.sourceEntity(), event, pos); }
    default void m_220407_(GameEvent event, BlockPos pos, GameEvent.Context context) { gameEvent(event, pos, context); }
}
