package com.veltera.overgrownvegetation.block;

import com.veltera.overgrownvegetation.data.DefenseTable;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.td.TdSiege;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Barbed wire. It blocks nothing, but anything living that walks into it is slowed to
 * {@code wireSlowMultiplier} and pricked for {@code wireDamage} every
 * {@code wireDamageIntervalTicks}. Sieges cut through it like a wall.
 */
public class BarbedWireBlock extends Block {

    /** The coil fills the lower part of the cell. */
    private static final VoxelShape SHAPE = Block.box(0.0D, 0.0D, 0.0D, 16.0D, 14.0D, 16.0D);

    public BarbedWireBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Mobs walk into the wire rather than onto it.
        return Shapes.empty();
    }

    @Override
    protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity) {
        if (!(entity instanceof LivingEntity living)) {
            return;
        }
        DefenseTable defense = DesignData.defense();
        double slow = defense.wireSlowMultiplier();
        // Horizontal and vertical speed are both cut, like a cobweb but milder.
        living.makeStuckInBlock(state, new Vec3(slow, slow, slow));
        // Damage is server-side, on the entity's own clock, so standing in several wire cells
        // does not multiply the rate.
        if (!level.isClientSide() && defense.wireDamage() > 0.0
                && living.f_19797_ % defense.wireDamageIntervalTicks() == 0) {
            living.hurt(level.damageSources().cactus(), (float) defense.wireDamage());
        }
        if (level instanceof ServerLevel server && living instanceof Mob mob) {
            TdSiege.onWireContact(server, mob, pos);
        }
    }
}
