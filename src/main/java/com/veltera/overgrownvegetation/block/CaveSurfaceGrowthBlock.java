/*
 * A block that sits against one face of a neighbor (floor, ceiling or wall), with hitboxes
 * precomputed from a footprint inset and a thickness in sixteenths of a block. FACE and FACING
 * select both the shape and the supporting side. Support lies below for FLOOR, above for CEILING,
 * and on the side opposite FACING for WALL. When the supporting neighbor updates and no longer
 * offers a sturdy face, updateShape turns the block into air.
 */
package com.veltera.overgrownvegetation.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FaceAttachedHorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Small growth attached to a floor, ceiling or wall face; drops off when its supporting face goes. */
public class CaveSurfaceGrowthBlock extends FaceAttachedHorizontalDirectionalBlock {
  /**
   * Codec-built instances always use inset 3 and thickness 7, whatever values the constructor
   * receives elsewhere.
   */
  public static final MapCodec<CaveSurfaceGrowthBlock> CODEC =
      simpleCodec(properties -> new CaveSurfaceGrowthBlock(properties, 3.0, 7.0));

  private final VoxelShape floorShape;
  private final VoxelShape ceilingShape;
  private final VoxelShape northShape;
  private final VoxelShape southShape;
  private final VoxelShape westShape;
  private final VoxelShape eastShape;

  public CaveSurfaceGrowthBlock(BlockBehaviour.Properties properties, double footprintInset, double wallThickness) {
    super(properties);
    // Each box lies flush against its support. With inset 3 and thickness 7, the floor box spans x
    // and z 3..13 and y 0..7, and the ceiling box spans y 9..16.
    floorShape = Block.box(footprintInset, 0.0, footprintInset, 16.0 - footprintInset, wallThickness, 16.0 - footprintInset);
    ceilingShape =
        Block.box(footprintInset, 16.0 - wallThickness, footprintInset, 16.0 - footprintInset, 16.0, 16.0 - footprintInset);
    // Wall boxes hug the side opposite FACING: with thickness 7 the north box spans z 9..16,
    // against a support to the south.
    northShape = Block.box(footprintInset, footprintInset, 16.0 - wallThickness, 16.0 - footprintInset, 16.0 - footprintInset, 16.0);
    southShape = Block.box(footprintInset, footprintInset, 0.0, 16.0 - footprintInset, 16.0 - footprintInset, wallThickness);
    westShape = Block.box(16.0 - wallThickness, footprintInset, footprintInset, 16.0, 16.0 - footprintInset, 16.0 - footprintInset);
    eastShape = Block.box(0.0, footprintInset, footprintInset, wallThickness, 16.0 - footprintInset, 16.0 - footprintInset);
    registerDefaultState(
        stateDefinition.any().setValue(FACE, AttachFace.FLOOR).setValue(FACING, Direction.NORTH));
  }

  @Override
  protected MapCodec<? extends FaceAttachedHorizontalDirectionalBlock> codec() {
    return CODEC;
  }

  /**
   * attachedTo points out of the support face. UP gives a floor growth, DOWN a ceiling growth, and
   * a horizontal value a wall growth facing that way. facing only rotates floor and ceiling
   * growths and must be horizontal, since FACING accepts no vertical value.
   */
  public BlockState stateFor(Direction attachedTo, Direction facing) {
    BlockState state = defaultBlockState();
    return switch (attachedTo) {
      case UP -> state.setValue(FACE, AttachFace.FLOOR).setValue(FACING, facing);
      case DOWN -> state.setValue(FACE, AttachFace.CEILING).setValue(FACING, facing);
      default -> state.setValue(FACE, AttachFace.WALL).setValue(FACING, attachedTo);
    };
  }

  @Override
  protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
    return switch (state.getValue(FACE)) {
      case FLOOR -> floorShape;
      case CEILING -> ceilingShape;
      case WALL -> switch (state.getValue(FACING)) {
        case SOUTH -> southShape;
        case WEST -> westShape;
        case EAST -> eastShape;
        // This default covers NORTH; FACING never holds UP or DOWN.
        default -> northShape;
      };
    };
  }

  @Override
  protected BlockState updateShape(
      BlockState state, Direction direction, BlockState neighborState, LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
    // Only an update coming from the support side can remove the block; all other updates go to
    // the parent handling.
    if (getConnectedDirection(state).getOpposite() == direction && !state.canSurvive(level, pos)) {
      return Blocks.AIR.defaultBlockState();
    }
    return super.updateShape(state, direction, neighborState, level, pos, neighborPos);
  }

  @Override
  protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
    // canAttach needs a sturdy face on the neighbor in the given direction, which is the support
    // block.
    return canAttach(level, pos, getConnectedDirection(state).getOpposite());
  }

  @Override
  protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
    // Both properties must be registered here for the constructor to set them in the default
    // state.
    builder.add(FACE, FACING);
  }
}
