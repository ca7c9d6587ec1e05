// Stand-in for Forge 1.20.1's net.minecraftforge.fluids.FluidType (plain host stand-in, not the real class).
package net.minecraftforge.fluids;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public class FluidType {
    private final boolean vaporizes;

    public FluidType(Properties properties) {
        this.vaporizes = properties.vaporizes;
    }

    /** Whether placing this fluid at the position makes it vanish (as water does in the Nether). */
    public boolean isVaporizedOnPlacement(Level level, BlockPos pos, FluidStack stack) {
        return vaporizes && level.m_6042_().f_63857_();
    }

    public static final class Properties {
        private boolean vaporizes;

        private Properties() {
        }

        public static Properties create() {
            return new Properties();
        }

        public Properties vaporizes(boolean vaporizes) {
            this.vaporizes = vaporizes;
            return this;
        }
    }
}
