/*
 * Runs a horizontally facing terminal block that, on the server, works out which base site it
 * serves and then either opens the terminal menu or, when the player sneaks, tries to start the
 * next level. The site binding lives in the block entity. On use it is looked up in BaseSites. If
 * it is missing or stale, the nearest site within 64 blocks is bound and written back. A terminal
 * with no site, or a fallen site, stops with a message. The static upgrade method checks, in a
 * fixed order, whether the site is outdated, already building, at max level, or unaffordable, and
 * only then pays the cost and starts timed construction; its report flag lets a caller silence the
 * refusal messages.
 */
package com.veltera.overgrownvegetation.base;

import com.mojang.serialization.MapCodec;
import com.veltera.overgrownvegetation.base.build.BaseConstruction;
import com.veltera.overgrownvegetation.base.build.BaseEconomy;
import com.veltera.overgrownvegetation.base.build.BaseGarrison;
import com.veltera.overgrownvegetation.base.build.BaseSite;
import com.veltera.overgrownvegetation.base.build.BaseSites;
import com.veltera.overgrownvegetation.base.build.BaseUpgrade;
import com.veltera.overgrownvegetation.base.build.BaseUpkeep;
import com.veltera.overgrownvegetation.menu.BaseTerminalMenu;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * 据点终端。右键 = 调出图形界面（见 {@link BaseTerminalMenu}）；
 * sneak+右键 = 直接升级（建造分阶段计时，成本 = BaseUpgrade.cost）。
 * 升级逻辑放在静态方法 {@link #upgrade} 中。
 */
public class BaseTerminalBlock extends BaseEntityBlock {

    /** 直接升级的结果 */
    public enum UpgradeResult { STARTED, OUTDATED, BUILDING, MAX, CANNOT_PAY }

    /**
     * simpleCodec rebuilds the block from its Properties alone; codec() returns this instance.
     */
    public static final MapCodec<BaseTerminalBlock> CODEC = simpleCodec(BaseTerminalBlock::new);
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;

    public BaseTerminalBlock(Properties properties) {
        super(properties);
        // South is only the fallback state; getStateForPlacement replaces it when a player places
        // the block.
        this.registerDefaultState(this.stateDefinition.any().setValue(FACING, Direction.SOUTH));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The terminal faces back toward the placer: a player looking north places a terminal
        // facing south.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // The mirror becomes a rotation relative to the current facing, so FACING is the only
        // property that changes.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // BaseEntityBlock renders nothing by default; MODEL makes the block model draw.
        return RenderShape.MODEL;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new BaseTerminalBlockEntity(pos, state);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // The client only reports SUCCESS so the hand swings; binding, messages and upgrades all
        // happen on the server.
        if (level.isClientSide()) {
            return InteractionResult.SUCCESS;
        }
        ServerLevel serverLevel = (ServerLevel) level;
        BaseSites sites = BaseSites.get(serverLevel.getServer());
        BaseSite site = null;
        if (level.getBlockEntity(pos) instanceof BaseTerminalBlockEntity terminal) {
            // An id of 0 or less counts as unbound. A positive id that byId cannot resolve also
            // falls through to rebinding by position.
            site = terminal.siteId() > 0 ? sites.byId(terminal.siteId()) : null;
            if (site == null) {
                // 未绑定或绑定失效时，按位置绑定 64 格内最近的据点
                site = sites.nearest(level.dimension(), pos, 64.0);
                if (site != null) {
                    // Storing the id means later uses skip the nearest-site search; setSiteId
                    // marks the entity changed so the binding is saved.
                    terminal.setSiteId(site.id);
                }
            }
        }
        // This is also reached when the block entity at pos is absent or is not a terminal.
        if (site == null) {
            player.sendSystemMessage(Component.translatable("message.overgrown_vegetation.base.no_site"));
            return InteractionResult.CONSUME;
        }
        // Checking for a fallen site before the sneak branch keeps both the menu and the upgrade
        // away from a fallen site.
        if (site.fallen()) {
            player.sendSystemMessage(Component.translatable("message.overgrown_vegetation.base.is_fallen", site.id));
            return InteractionResult.CONSUME;
        }
        if (!player.isShiftKeyDown()) {
            // Only a ServerPlayer can have the menu opened; any other Player gets nothing, though
            // the use is still consumed.
            if (player instanceof ServerPlayer serverPlayer) {
                BaseTerminalMenu.open(serverPlayer, serverLevel, pos, site);
            }
            return InteractionResult.CONSUME;
        }
        // Sneak upgrades always report refusal reasons; the returned result is not used here.
        upgrade(serverLevel, pos, player, sites, site, true);
        return InteractionResult.CONSUME;
    }

    /**
     * 尝试启动一次升级：检查非旧版、未在建、未满级 → 消耗成本 → 启动分段建造计时。
     *
     * @param report 是否把不可升级原因发给玩家
     */
    public static UpgradeResult upgrade(ServerLevel level, BlockPos pos, Player player,
                                        BaseSites sites, BaseSite site, boolean report) {
        // The level is read once, and the target is always current + 1, so each call advances at
        // most one level.
        int current = site.level();
        // Outdated and building are checked before max level and cost, so nothing is charged for a
        // site that cannot advance right now.
        if (site.outdated()) {
            if (report) {
                player.sendSystemMessage(Component.translatable("message.overgrown_vegetation.base.old_version", site.id));
            }
            return UpgradeResult.OUTDATED;
        }
        if (site.building()) {
            if (report) {
                player.sendSystemMessage(Component.translatable("message.overgrown_vegetation.base.building",
                        site.id, current, site.buildTarget()));
            }
            return UpgradeResult.BUILDING;
        }
        // At max level the report also sends the economy, garrison and upkeep summaries in place
        // of a cost.
        if (BaseUpgrade.isMax(current)) {
            if (report) {
                player.sendSystemMessage(Component.translatable("message.overgrown_vegetation.base.max", site.id, current));
                player.sendSystemMessage(BaseEconomy.describe(level.getServer(), site));
                player.sendSystemMessage(BaseGarrison.describe(site));
                player.sendSystemMessage(BaseUpkeep.describe(site));
            }
            return UpgradeResult.MAX;
        }
        // The cost is for the level being built toward; a site at level 2 is charged
        // BaseUpgrade.cost(3).
        List cost = BaseUpgrade.cost(current + 1);
        // Affordability is checked before anything is taken, so a refusal leaves the inventory
        // untouched.
        if (!BaseUpgrade.canPay(player, cost)) {
            if (report) {
                player.sendSystemMessage(Component.translatable("message.overgrown_vegetation.base.cannot_pay",
                        BaseUpgrade.describe(cost)));
            }
            return UpgradeResult.CANNOT_PAY;
        }
        // Payment comes before construction starts, and the start messages below are sent whatever
        // report says.
        BaseUpgrade.pay(player, cost);
        BaseConstruction.start(sites, site, current, current + 1);
        // A null player makes the sound play for every nearby player, the upgrader included.
        level.playSound(null, pos, SoundEvents.BEACON_ACTIVATE, SoundSource.BLOCKS, 1.0F, 1.2F);
        player.sendSystemMessage(Component.translatable("message.overgrown_vegetation.base.upgrade_started", site.id, current + 1));
        // When the footprint cannot grow, the player only gets a warning; construction has already
        // started and STARTED is still returned.
        if (!site.grows(current, current + 1)) {
            // 据点占地无法随升级扩展时提示
            player.sendSystemMessage(Component.translatable("message.overgrown_vegetation.base.no_room", site.id, current + 1));
        }
        return UpgradeResult.STARTED;
    }
}
