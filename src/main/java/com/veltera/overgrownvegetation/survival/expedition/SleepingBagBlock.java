/*
 * Defines a one-block bag, three pixels high, that faces the placer's direction, turns to air when
 * its support below goes, and reports itself as a bed so the standard sleeping logic handles the
 * rest. A main-hand use on the server runs tryLieDown, which checks occupancy, distance and nearby
 * hostiles before it starts sleep at the bag and refreshes the level's sleeping-player list.
 * isInBag tells other code whether a sleeping player's bed is one of these bags.
 */
package com.veltera.overgrownvegetation.survival.expedition;

import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.ExpeditionSpec;
import com.veltera.overgrownvegetation.spore.PlantSideRules;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * 1 マスの寝袋。ベッドとして扱われ、横になると通常の睡眠処理に乗る。
 */
public class SleepingBagBlock extends HorizontalDirectionalBlock {

    /**
     * Reuses the standard bed occupied property, which tryLieDown reads to turn away a second
     * sleeper.
     */
    public static final BooleanProperty OCCUPIED = BlockStateProperties.f_61445_;
    /**
     * Full 16 by 16 footprint, 3 pixels tall.
     */
    private static final VoxelShape SHAPE = m_49796_(0.0, 0.0, 0.0, 16.0, 3.0, 16.0);

    public SleepingBagBlock(BlockBehaviour.Properties properties) {
        super(properties);
        m_49959_(f_49792_.m_61090_()
                .m_61124_(f_54117_, Direction.NORTH)
                .m_61124_(OCCUPIED, false));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(f_54117_, OCCUPIED);
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext ctx) {
        // The bag faces the placer's horizontal looking direction, and OCCUPIED keeps its false
        // default.
        return m_49966_().m_61124_(f_54117_, ctx.m_8125_());
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return SHAPE;
    }

    @Override
    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
        // 寝袋は上面が固い足場の上にしか置けない——足場が消えたら壊れる。
        return level.m_8055_(pos.m_7495_()).m_60783_(level, pos.m_7495_(), Direction.UP);
    }

    @Override
    public BlockState m_7417_(BlockState state, Direction facing, BlockState facingState,
                              LevelAccessor level, BlockPos pos, BlockPos facingPos) {
        // Only a change below can remove support, so the survival check runs just for DOWN
        // updates; returning air breaks the bag.
        return facing == Direction.DOWN && !m_7898_(state, level, pos)
                ? Blocks.f_50016_.m_49966_()
                : super.m_7417_(state, facing, facingState, level, pos, facingPos);
    }

    @Override
    public boolean isBed(BlockState state, net.minecraft.world.level.BlockGetter level, BlockPos pos,
                         @Nullable Entity sleeper) {
        return true; // 通常の睡眠処理にベッドとして扱わせる。
    }

    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        if (level.m_5776_()) {
            return InteractionResult.CONSUME;
        }
        // On refusal the click still counts as handled.
        return tryLieDown(player, pos) ? InteractionResult.SUCCESS : InteractionResult.CONSUME;
    }

    /**
     * 寝袋に横になる。使用中・遠すぎる・敵が近い場合はメッセージを出して断る。
     */
    public static boolean tryLieDown(Player player, BlockPos pos) {
        Level level = player.m_9236_();
        BlockState state = level.m_8055_(pos);
        if (!(state.m_60734_() instanceof SleepingBagBlock)) {
            return false;
        }
        // A player who is already asleep or dead is refused without any message.
        if (player.m_5803_() || !player.m_6084_()) {
            return false;
        }
        if (state.m_61143_(OCCUPIED)) {
            player.m_5661_(Component.m_237115_("block.minecraft.bed.occupied"), true);
            return false;
        }
        // Distance is checked per axis from the block centre, 3 horizontally and 2 vertically. For
        // a bag at (10, 64, 10) the centre is (10.5, 64.5, 10.5), so a player at x = 14 is 3.5
        // away and is told it is too far.
        Vec3 centre = Vec3.m_82539_(pos);
        if (Math.abs(player.m_20185_() - centre.f_82479_) > 3.0
                || Math.abs(player.m_20186_() - centre.f_82480_) > 2.0
                || Math.abs(player.m_20189_() - centre.f_82481_) > 3.0) {
            player.m_5661_(Component.m_237115_("block.minecraft.bed.too_far_away"), true);
            return false;
        }
        ExpeditionSpec e = DesignData.sporeField().expedition();
        // Creative players skip the hostile check, and the spec flag can turn the whole check off.
        if (e.sleepingBagNeedsSafety() && !player.m_7500_() && enemiesNear(player, pos, e.sleepingBagMonsterRadius())) {
            player.m_5661_(Component.m_237115_("block.minecraft.bed.not_safe"), true);
            return false;
        }
        // Sleep starts only after every refusal test has passed; refreshing the list lets the
        // server's sleep count include this player.
        player.m_5802_(pos);
        if (level instanceof ServerLevel sl) {
            sl.m_8878_(); // 眠っているプレイヤーの一覧を更新する
        }
        return true;
    }

    /** 眠っていて、その寝床が寝袋かどうか。 */
    public static boolean isInBag(Player player) {
        // False when the player is not sleeping or has no recorded sleeping position.
        return player.m_5803_()
                && player.m_21257_()
                .map(pos -> player.m_9236_().m_8055_(pos).m_60734_() instanceof SleepingBagBlock)
                .orElse(false);
    }

    private static boolean enemiesNear(Player player, BlockPos pos, double radius) {
        Vec3 c = Vec3.m_82539_(pos);
        // The box spans radius horizontally but a fixed 5 blocks up and down from the centre.
        AABB box = new AABB(c.f_82479_ - radius, c.f_82480_ - 5, c.f_82481_ - radius,
                c.f_82479_ + radius, c.f_82480_ + 5, c.f_82481_ + radius);
        // A living entity counts if it is a Monster that prevents this player's rest, or if
        // PlantSideRules marks it as an infector whatever its type.
        return !player.m_9236_().m_6443_(LivingEntity.class, box,
                        e -> e.m_6084_()
                                && (e instanceof Monster m && m.m_6935_(player)
                                || PlantSideRules.isInfector(e)))
                .isEmpty();
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                     InteractionHand hand, BlockHitResult hit) {
        // Only the main-hand call is handled, so one click does not run tryLieDown twice; the off
        // hand passes.
        return hand == InteractionHand.MAIN_HAND
                ? useWithoutItem(state, level, pos, player, hit)
                : InteractionResult.PASS;
    }
}
