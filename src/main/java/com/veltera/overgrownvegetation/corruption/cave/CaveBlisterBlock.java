/*
 * Defines a three-form spore blister block whose shape follows its form property, and which starts
 * a spore fog on the server when a player breaks it or an explosion destroys it. Both break hooks
 * go through burst, which keeps a per-level map from packed block position to the game time at
 * which that record expires. Each burst first drops expired records, then refuses to start a fog
 * while any remaining record lies within the cooldown range. A successful burst records its own
 * position so nearby blisters stay quiet until the cliff burst duration has passed.
 */
package com.veltera.overgrownvegetation.corruption.cave;

import com.veltera.overgrownvegetation.corruption.cliff.CliffSacFog;
import com.veltera.overgrownvegetation.data.DesignData;

import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * 洞窟の胞子泡ブロック。形は三形態（full = 塊／lump = 付着した泡／lump_hanging = 垂れ下がる泡）。
 * プレイヤーに壊されるか爆発で壊れると、サーバ側で胞子の霧を起こす（{@link #burst}）。
 */
public class CaveBlisterBlock extends Block {

    /** 泡の形：塊／付着した泡／垂れ下がる泡。 */
    public enum Form implements StringRepresentable {
        FULL("full"),
        LUMP("lump"),
        LUMP_HANGING("lump_hanging");

        private final String name;

        Form(String name) {
            this.name = name;
        }

        @Override
        public String m_7912_() {
            return name;
        }
    }

    public static final EnumProperty<Form> FORM = EnumProperty.m_61587_("form", Form.class);

    /** 付着した泡の形。 */
    private static final VoxelShape LUMP = Block.m_49796_(1, 0, 1, 15, 14, 15);
    /** 垂れ下がる泡の形。 */
    private static final VoxelShape LUMP_HANGING = Block.m_49796_(1, 2, 1, 15, 16, 15);

    public CaveBlisterBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The default state is FULL, so a blister placed without an explicit form is a whole cube.
        this.m_49959_(this.m_49966_().m_61124_(FORM, Form.FULL));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(FORM);
    }

    /** 形態ごとの形（塊は全ブロック）。 */
    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The switch covers every Form constant with no default, so adding a form means adding a
        // case here.
        return switch (state.m_61143_(FORM)) {
            case FULL -> Shapes.m_83144_();
            case LUMP -> LUMP;
            case LUMP_HANGING -> LUMP_HANGING;
        };
    }

    /** 塊のときだけ全ブロック、泡の形態では空の形。 */
    @Override
    public VoxelShape m_7952_(BlockState state, BlockGetter level, BlockPos pos) {
        // Unlike the shape above, the lump forms return an empty shape here rather than their
        // partial boxes.
        return state.m_61143_(FORM) == Form.FULL ? Shapes.m_83144_() : Shapes.m_83040_();
    }

    @Override
    public void m_5707_(Level level, BlockPos pos, BlockState state, Player player) {
        // On the client this call skips the fog and the cooldown ledger, but the parent handler
        // still runs on both sides.
        if (level instanceof ServerLevel serverLevel) {
            burst(serverLevel, pos);
        }
        super.m_5707_(level, pos, state, player);
    }

    @Override
    public void m_7592_(Level level, BlockPos pos, Explosion explosion) {
        if (level instanceof ServerLevel serverLevel) {
            burst(serverLevel, pos);
        }
        super.m_7592_(level, pos, explosion);
    }

    /** ワールドごとのクールダウン台帳。pos→失効 gameTime。 */
    private static final Map<ServerLevel, Long2LongOpenHashMap> RECENT_BY_LEVEL = new WeakHashMap<>();

    /** クールダウン半径（ブロック、距離の二乗で比べる）。 */
    private static final int COOLDOWN_RANGE = 3;

    /**
     * 近くで最近炸裂していなければ胞子の霧を起こし、その場所をクールダウン台帳に記録する。
     */
    public static void burst(ServerLevel level, BlockPos pos) {
        long now = level.m_46467_();
        Long2LongOpenHashMap recentMap = RECENT_BY_LEVEL.computeIfAbsent(level, l -> new Long2LongOpenHashMap());
        // Pruning entries whose expiry is at or before now means a record stops blocking exactly
        // at its expiry tick, and it keeps the map from growing without bound.
        recentMap.long2LongEntrySet().removeIf(e -> e.getLongValue() <= now);
        for (long recent : recentMap.keySet()) {
            // One live record in range cancels the whole burst, and a cancelled burst records
            // nothing, so repeated breaks do not extend the cooldown.
            if (BlockPos.m_122022_(recent).m_123331_(pos) <= COOLDOWN_RANGE * COOLDOWN_RANGE) {
                return; // クールダウン中
            }
        }
        CliffSacFog.start(level, pos);
        // Math.max(1, ...) keeps the expiry at least one tick ahead: with a duration of 0 the
        // record expires at now + 1, so a second burst in the same tick is still blocked.
        recentMap.put(pos.m_121878_(), now + Math.max(1, DesignData.cliff().burst.durationTicks));
    }
}
