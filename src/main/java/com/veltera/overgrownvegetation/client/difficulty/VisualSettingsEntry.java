package com.veltera.overgrownvegetation.client.difficulty;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.OptionsScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Adds a button opening {@link VisualSettingsScreen} to the options screen.
 *
 * <p>The button is placed in a free spot found from the widgets already on the screen, falling back to
 * a smaller button in the top-left corner.
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", value = Dist.CLIENT)
public final class VisualSettingsEntry {

    private static final Component LABEL = Component.m_237115_("gui.overgrown_vegetation.visual_settings.open");

    private static final int WIDTH = 200;
    /** Width used in the corner fallback. */
    private static final int SMALL_WIDTH = 120;
    private static final int HEIGHT = 20;
    private static final int GAP = 4;

    /**
     * Holds only the button from the latest options screen.
     */
    @Nullable
    private static Button button;
    /** The screen size the button was last placed against. */
    private static int placedWidth;
    private static int placedHeight;

    private VisualSettingsEntry() {
    }

    @SubscribeEvent
    public static void onScreenInit(ScreenEvent.Init.Post event) {
        if (!(event.getScreen() instanceof OptionsScreen screen)) return;

        button = Button.m_253074_(LABEL, b -> screen.getMinecraft().m_91152_(new VisualSettingsScreen(screen)))
                .m_253046_(WIDTH, HEIGHT)
                .m_253136_();

        place(screen, button);

        event.addListener(button);
    }

    /** Places the button again when the screen size changed since the last placement. */
    @SubscribeEvent
    public static void onScreenRender(ScreenEvent.Render.Pre event) {
        if (button == null) return;
        if (!(event.getScreen() instanceof OptionsScreen screen)) return;
        // Placement reruns only when the screen size changed, not every frame.
        if (screen.f_96543_ == placedWidth && screen.f_96544_ == placedHeight) return;
        // A button left over from an earlier options screen is not moved against a different
        // screen.
        if (!screen.m_6702_().contains(button)) return;

        place(screen, button);
    }

    /**
     * Finds the free spot and moves the button into it.
     */
    private static void place(Screen screen, Button button) {
        placedWidth = screen.f_96543_;
        placedHeight = screen.f_96544_;

        int bottom = screen.f_96544_;   // top of the Done button, if any
        List<int[]> spans = new ArrayList<>();
        for (var child : screen.m_6702_()) {
            // The button itself is no obstacle when it is placed again.
            if (child == button) continue;
            if (!(child instanceof AbstractWidget widget)) continue;

            // The Done button caps the usable bottom instead of counting as a span.
            if (widget instanceof Button && widget.m_6035_().equals(CommonComponents.f_130655_)) {
                bottom = Math.min(bottom, widget.m_252907_());
            } else if (widget instanceof AbstractButton) {
                // Vertical span of each other button.
                spans.add(new int[]{widget.m_252907_(), widget.m_252907_() + widget.m_93694_()});
            }
        }
        // Sorted by top so gaps are measured between neighbours. The running maximum in end keeps
        // overlapping spans from producing false gaps.
        spans.sort(Comparator.comparingInt(span -> span[0]));

        // The largest vertical gap between buttons, with the button centred in it.
        int gapTop = -1;
        int gapHeight = 0;
        int end = -1;
        for (int[] span : spans) {
            if (end >= 0 && span[0] - end > gapHeight) {
                // The middle term only records gapHeight and adds 0. For example, end 100 and next
                // top 150 give gapHeight 50 and gapTop 100 + 15 = 115.
                gapTop = end + (gapHeight = span[0] - end) * 0 + (gapHeight - HEIGHT) / 2;
            }
            end = Math.max(end, span[1]);
        }

        // Room below the last button wins over any inner gap. For example, end 150 and bottom 200
        // give 150 + 4 + 20 = 174, which is at most 196, so y = 154.
        if (end >= 0 && end + GAP + HEIGHT <= bottom - GAP) {
            gapTop = end + GAP;                 // room below the last button
        } else if (gapHeight < HEIGHT + 8) {
            gapTop = -1;
        }

        if (gapTop >= 0) {
            button.m_93674_(WIDTH);
            // Centred horizontally at full width.
            button.m_264152_((screen.f_96543_ - WIDTH) / 2, gapTop);
        } else {
            button.m_93674_(SMALL_WIDTH);
            // Fallback: a narrower button 4 px from the top-left corner.
            button.m_264152_(GAP, GAP);
        }
    }
}
