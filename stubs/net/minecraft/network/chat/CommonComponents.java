// Stand-in for Minecraft 1.20.1's net.minecraft.network.chat.CommonComponents (plain host stand-in, not the real class).
package net.minecraft.network.chat;

/** Shared texts. */
public final class CommonComponents {
    private CommonComponents() {}
    public static final Component EMPTY = Component.empty();
    public static final Component f_237098_ = EMPTY;
    public static final Component OPTION_ON = Component.translatable("options.on");
    public static final Component f_130653_ = OPTION_ON;
    public static final Component OPTION_OFF = Component.translatable("options.off");
    public static final Component f_130654_ = OPTION_OFF;
    public static final Component GUI_DONE = Component.translatable("gui.done");
    public static final Component f_130655_ = GUI_DONE;
    public static final Component GUI_CANCEL = Component.translatable("gui.cancel");
    public static final Component f_130656_ = GUI_CANCEL;
}
