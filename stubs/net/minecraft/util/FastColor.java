// Stand-in for Minecraft 1.20.1's net.minecraft.util.FastColor (plain host stand-in, not the real class).
package net.minecraft.util;

/** Packed colour helpers. */
public final class FastColor {
    private FastColor() {}

    /** 0xAARRGGBB colours. */
    public static final class ARGB32 {
        private ARGB32() {}
        public static int alpha(int c) { return c >>> 24; }
        public static int red(int c) { return c >> 16 & 0xFF; }
        public static int green(int c) { return c >> 8 & 0xFF; }
        public static int blue(int c) { return c & 0xFF; }
        public static int color(int a, int r, int g, int b) { return a << 24 | r << 16 | g << 8 | b; }
    }
}
