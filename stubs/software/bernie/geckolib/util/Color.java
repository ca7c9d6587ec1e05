// Stand-in for GeckoLib 4's software.bernie.geckolib.util.Color (plain host stand-in, not the real class).
package software.bernie.geckolib.util;

/** An ARGB colour. */
public class Color {
    public static final Color WHITE = new Color(0xFFFFFFFF);

    private final int argb;

    public Color(int argb) {
        this.argb = argb;
    }

    public static Color ofOpaque(int rgb) { return new Color(0xFF000000 | rgb); }

    public int argbInt() { return argb; }
    public int getRed() { return argb >> 16 & 0xFF; }
    public int getGreen() { return argb >> 8 & 0xFF; }
    public int getBlue() { return argb & 0xFF; }
}
