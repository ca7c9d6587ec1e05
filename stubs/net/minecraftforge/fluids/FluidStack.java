// Stand-in for Forge 1.20.1's net.minecraftforge.fluids.FluidStack (plain host stand-in, not the real class).
package net.minecraftforge.fluids;

import net.minecraft.world.level.material.Fluid;

public class FluidStack {
    private int amount;

    public FluidStack(Fluid fluid, int amount) {
        this.amount = amount;
    }

    public int getAmount() {
        return amount;
    }
}
