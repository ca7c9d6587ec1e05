// Stand-in for Minecraft 1.20.1's net.minecraft.world.phys.shapes.BooleanOp (plain host stand-in, not the real class).
package net.minecraft.world.phys.shapes;

public interface BooleanOp {
    BooleanOp ONLY_FIRST = (a, b) -> a && !b;
    BooleanOp AND = (a, b) -> a && b;
    BooleanOp f_82689_ = AND;
    BooleanOp ONLY_SECOND = (a, b) -> !a && b;
    BooleanOp OR = (a, b) -> a || b;

    boolean apply(boolean inFirst, boolean inSecond);
}
