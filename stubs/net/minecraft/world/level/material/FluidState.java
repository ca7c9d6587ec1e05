// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.material.FluidState (plain host stand-in, not the real class).
package net.minecraft.world.level.material;

import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateHolder;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class FluidState extends StateHolder<Fluid, FluidState> {
    public FluidState(Fluid owner, Map<Property<?>, Comparable<?>> values) {
        super(owner, values);
    }

    public Fluid getType() { return owner; }
    public Fluid m_76152_() { return getType(); }
    public boolean isSource() { return owner.isSource(this); }
    public boolean m_76170_() { return isSource(); }
    public boolean isEmpty() { return owner.isEmpty(); }
    public boolean m_76178_() { return isEmpty(); }
    public int getAmount() { return owner.getAmount(this); }
    public int m_76186_() { return getAmount(); }
    public float getOwnHeight() { return owner.getOwnHeight(this); }
    public float getHeight(BlockGetter level, BlockPos pos) { return owner.getHeight(this, level, pos); }
    public float m_76155_(BlockGetter level, BlockPos pos) { return getHeight(level, pos); }
    public BlockState createLegacyBlock() { return owner.createLegacyBlock(this); }
    public BlockState m_76188_() { return createLegacyBlock(); }
    public Vec3 getFlow(BlockGetter level, BlockPos pos) { return owner.getFlow(level, pos, this); }
    public Vec3 m_76179_(BlockGetter level, BlockPos pos) { return getFlow(level, pos); }
    public boolean is(Fluid fluid) { return owner == fluid; }
    public boolean m_192917_(Fluid fluid) { return is(fluid); }
    public boolean is(TagKey<Fluid> tag) { return owner.is(tag); }
    public boolean m_205070_(TagKey<Fluid> tag) { return is(tag); }
    public void tick(Level level, BlockPos pos) { owner.tick(level, pos, this); }

    /** The fluid's shape at a position: its height as a box, empty for no fluid. */
    public VoxelShape getShape(BlockGetter level, BlockPos pos) {
        // Minecraft gives a full block only when the amount is 9 and the same fluid lies above.
        // This stub gives one for any height of at least 1, which with Fluid's own-height rule
        // means an amount of 9 or more.
        if (isEmpty()) return Shapes.empty();
        float h = getHeight(level, pos);
        return h >= 1.0F ? Shapes.block() : Shapes.box(0.0D, 0.0D, 0.0D, 1.0D, h, 1.0D);
    }
}
