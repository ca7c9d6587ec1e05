// Stand-in for Minecraft 1.20.1's net.minecraft.commands.arguments.coordinates.BlockPosArgument (plain host stand-in, not the real class).
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/** A block position "x y z"; a coordinate may be relative to the source with ~. */
public class BlockPosArgument implements ArgumentType<BlockPosArgument.Coords> {
    private BlockPosArgument() {}

    public static BlockPosArgument blockPos() { return new BlockPosArgument(); }
    public static BlockPosArgument m_118239_() { return blockPos(); }

    public static BlockPos getBlockPos(CommandContext<CommandSourceStack> ctx, String name) {
        return ctx.getArgument(name, Coords.class).getBlockPos(ctx.getSource());
    }
    public static BlockPos m_264582_(CommandContext<CommandSourceStack> ctx, String name) { return getBlockPos(ctx, name); }
    /** The position; it must lie in a loaded part of the source's level (every part is loaded in the stand-in's level). */
    public static BlockPos getLoadedBlockPos(CommandContext<CommandSourceStack> ctx, String name) throws CommandSyntaxException {
        BlockPos pos = getBlockPos(ctx, name);
        // Only build height is checked in this stub. Minecraft also throws "Out of world" for
        // positions beyond the horizontal world bounds.
        if (ctx.getSource().getLevel().isOutsideBuildHeight(pos)) {
            throw new SimpleCommandExceptionType(new LiteralMessage("Out of world")).create();
        }
        return pos;
    }
    public static BlockPos m_118242_(CommandContext<CommandSourceStack> ctx, String name) throws CommandSyntaxException { return getLoadedBlockPos(ctx, name); }

    /**
     * Only absolute and `~` coordinates are parsed in this stub; Minecraft also accepts `^` local
     * coordinates.
     */
    @Override public Coords parse(StringReader reader) throws CommandSyntaxException {
        double[] v = new double[3];
        boolean[] rel = new boolean[3];
        for (int i = 0; i < 3; i++) {
            if (i > 0) {
                if (!reader.canRead() || reader.peek() != ' ') {
                    throw new SimpleCommandExceptionType(new LiteralMessage("Incomplete (expected 3 coordinates)")).createWithContext(reader);
                }
                reader.skip();
            }
            if (reader.canRead() && reader.peek() == '~') {
                reader.skip();
                rel[i] = true;
                v[i] = reader.canRead() && reader.peek() != ' ' ? reader.readDouble() : 0.0;
            } else {
                v[i] = reader.readInt();
            }
        }
        return new Coords(v[0], v[1], v[2], rel[0], rel[1], rel[2]);
    }

    /** Parsed coordinates. */
    public record Coords(double x, double y, double z, boolean relX, boolean relY, boolean relZ) {
        public BlockPos getBlockPos(CommandSourceStack source) {
            Vec3 at = source.getPosition();
            return BlockPos.containing(relX ? at.x + x : x, relY ? at.y + y : y, relZ ? at.z + z : z);
        }
    }
}
