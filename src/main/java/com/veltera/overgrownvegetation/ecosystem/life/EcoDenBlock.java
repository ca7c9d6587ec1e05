/*
 * A directional den block whose block entity stores mobs as saved tags and keeps the OCCUPIED flag
 * in step. The mouth particles appear only while that flag is set. On the server, a main-hand
 * right click shows a per-species head count on the action bar and leaves the contents untouched.
 * A player breaking the den releases every occupant at the mouth, which is the block on the FACING
 * side, and turns them on that player. Any other replacement releases what remains, with the
 * nearest player within 24 blocks remembered as an attacker only. mouth and outYaw are public so
 * other code can release mobs at the same point and facing.
 */
package com.veltera.overgrownvegetation.ecosystem.life;

import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * 洞。向き付きのブロック(穴口は FACING 側に向く)。
 * <p>
 * ・破壊 → 中の個体を穴口から外へ出す
 * ・右クリック → 中身の報告(種ごとの頭数)
 */
public class EcoDenBlock extends BaseEntityBlock {

    /**
     * The side the mouth opens on; mouth, outYaw, the particles and the release command all read
     * it.
     */
    public static final DirectionProperty FACING = BlockStateProperties.f_61374_;
    /** 中に個体がいるか */
    public static final BooleanProperty OCCUPIED = BooleanProperty.m_61465_("occupied");

    public EcoDenBlock(BlockBehaviour.Properties props) {
        super(props);
        m_49959_(this.f_49792_.m_61090_()
                .m_61124_(FACING, Direction.NORTH)
                .m_61124_(OCCUPIED, false));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(FACING, OCCUPIED);
    }

    /**
     * A player looking north gets a den whose FACING is south, so the mouth opens back toward
     * them.
     */
    @Override
    public BlockState m_5573_(BlockPlaceContext ctx) {
        // 穴口を置いたプレイヤーの方へ向ける
        return m_49966_().m_61124_(FACING, ctx.m_8125_().m_122424_());
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rot) {
        // Rotation and mirroring transform only FACING; OCCUPIED carries over unchanged.
        return state.m_61124_(FACING, rot.m_55954_(state.m_61143_(FACING)));
    }

    @Override
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        return state.m_60717_(mirror.m_54846_(state.m_61143_(FACING)));
    }

    @Override
    public RenderShape m_7514_(BlockState s) {
        // BaseEntityBlock renders nothing by default, so the block model is requested here.
        return RenderShape.MODEL;
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new EcoDenBlockEntity(pos, state);
    }

    // ── 共通の位置(穴口の前=FACING 側の隣のブロックの中心) ─────

    /** 穴口の前の点(出てくる個体が着地する点) */
    public static Vec3 mouth(BlockPos pos, BlockState state) {
        // Example: a den at (10, 64, 10) facing east yields a point in block (11, 64, 10).
        return Vec3.m_82539_(pos.m_121945_(state.m_61143_(FACING)));
    }

    /** 穴から外へ向けるヨー */
    public static float outYaw(BlockState state) {
        // The yaw of FACING itself, so released mobs look away from the den.
        return state.m_61143_(FACING).m_122435_();
    }

    // ── 対話 ─────────────────────────────────────────────

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                     InteractionHand hand, BlockHitResult hit) {
        // The off-hand call is passed so one click reports only once; the client only answers
        // success, and the server sends the message.
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
        if (level.m_5776_()) return InteractionResult.SUCCESS;
        if (level.m_7702_(pos) instanceof EcoDenBlockEntity den) {
            // 中身には触れず、概要だけをアクションバーに出す
            player.m_5661_(peek(den), true);
        }
        return InteractionResult.CONSUME;
    }

    /** 中身の概要(種ごとの頭数)。読み取りだけ */
    static Component peek(EcoDenBlockEntity den) {
        // Keys are the stored id strings, in the order each species first entered.
        java.util.Map<String, Integer> census = den.census();
        if (census.isEmpty()) {
            return Component.m_237115_("message.overgrown_vegetation.den.empty");
        }
        MutableComponent detail = Component.m_237119_();
        boolean first = true;
        for (Map.Entry<String, Integer> e : census.entrySet()) {
            ResourceLocation rl = ResourceLocation.m_135820_(e.getKey());
            // A key that fails to parse, or that names no registered entity type, is shown as the
            // raw string.
            Component name = rl != null && BuiltInRegistries.f_256780_.m_7804_(rl)
                    ? BuiltInRegistries.f_256780_.m_7745_(rl).m_20676_()
                    : Component.m_237113_(e.getKey());
            // The separator goes before every entry but the first, so species a twice and b once
            // become count(a, 2), separator, count(b, 1).
            if (!first) detail.m_130946_("\u3001");
            detail.m_7220_(Component.m_237110_(
                    "message.overgrown_vegetation.den.count", name, e.getValue()));
            first = false;
        }
        return Component.m_237110_("message.overgrown_vegetation.den.peek", detail);
    }

    // ── 出口 ─────────────────────────────────────────────

    @Override
    public void m_5707_(Level level, BlockPos pos, BlockState state, Player player) {
        // Creative and spectator breakers are not chased, though the released mobs still remember
        // them as attackers.
        if (level instanceof ServerLevel server
                && level.m_7702_(pos) instanceof EcoDenBlockEntity den) {
            // クリエイティブ・観戦者は狙わせない
            boolean chase = !player.m_7500_() && !player.m_5833_();
            // releaseAll empties the den first, so the removal hook below then finds a count of 0
            // and does not release again.
            den.releaseAll(server, mouth(pos, state), outYaw(state), m -> burst(m, player, chase));
        }
        super.m_5707_(level, pos, state, player);
    }

    /**
     * Handles replacement by a different block; when the block stays the same, as when only
     * OCCUPIED changes, the newState check skips the release.
     */
    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos,
                        BlockState newState, boolean isMoving) {
        // 洞でなくなったときに中身が残っていれば外へ出す(近くのプレイヤーは狙わせない)
        if (!newState.m_60713_(this) && level instanceof ServerLevel server
                && level.m_7702_(pos) instanceof EcoDenBlockEntity den && den.count() > 0) {
            // The nearest player within 24 blocks of the den centre, or null, in which case burst
            // does nothing.
            Player target = server.m_45924_(pos.m_123341_() + 0.5, pos.m_123342_(),
                    pos.m_123343_() + 0.5, 24.0, false);
            den.releaseAll(server, mouth(pos, state), outYaw(state), m -> burst(m, target, false));
        }
        super.m_6810_(state, level, pos, newState, isMoving);
    }

    /**
     * 出てきた個体を相手へ向ける。守る種は chase のとき相手を狙い、
     * それ以外は相手を自分を傷つけた者として覚える。
     */
    static void burst(Mob m, @Nullable LivingEntity target, boolean chase) {
        if (target == null) {
            return;
        }
        // With chase false, even defending species only remember the target as an attacker.
        if (chase && EcoLife.behavior(m).defends) {
            m.m_6710_(target);
        } else {
            m.m_6703_(target);
        }
    }

    // ── 穴口の粒子(中に個体がいるときだけ低頻度で) ─────────────
    @Override
    public void m_214162_(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // Runs only while occupied, and then on a random 1 in 4 calls.
        if (!state.m_61143_(OCCUPIED) || random.m_188503_(4) != 0) {
            return;
        }
        // Example facing east: px is x + 1.02, just past the face; pz is z + 0.5, spread up to 0.3
        // either way; py lies between y + 0.25 and y + 0.75.
        Direction facing = state.m_61143_(FACING);
        // 穴口の面の少し外側に、面に沿って散らして出す
        double px = pos.m_123341_() + 0.5 + facing.m_122429_() * 0.52
                + (facing.m_122429_() == 0 ? (random.m_188500_() - 0.5) * 0.6 : 0.0);
        double pz = pos.m_123343_() + 0.5 + facing.m_122431_() * 0.52
                + (facing.m_122431_() == 0 ? (random.m_188500_() - 0.5) * 0.6 : 0.0);
        double py = pos.m_123342_() + 0.25 + random.m_188500_() * 0.5;
        level.m_7106_(new BlockParticleOption(ParticleTypes.f_123814_,
                        Blocks.f_152549_.m_49966_()),
                px, py, pz, 0.0, 0.0, 0.0);
    }
}
