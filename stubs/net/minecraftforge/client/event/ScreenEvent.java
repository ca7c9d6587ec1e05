// Stand-in for Forge 1.20.1's net.minecraftforge.client.event.ScreenEvent (plain host stand-in, not the real class).
package net.minecraftforge.client.event;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

public class ScreenEvent extends Event {
    private final Screen screen;

    protected ScreenEvent(Screen screen) {
        this.screen = screen;
    }

    public Screen getScreen() {
        return screen;
    }

    public static class Init extends ScreenEvent {
        private final Consumer<GuiEventListener> add;
        private final List<GuiEventListener> listenerList;

        protected Init(Screen screen, List<GuiEventListener> listenerList, Consumer<GuiEventListener> add) {
            super(screen);
            this.listenerList = listenerList;
            this.add = add;
        }

        public List<GuiEventListener> getListenersList() {
            return listenerList;
        }

        public void addListener(GuiEventListener listener) {
            add.accept(listener);
        }

        public static class Post extends Init {
            public Post(Screen screen, List<GuiEventListener> list, Consumer<GuiEventListener> add) {
                super(screen, list, add);
            }
        }
    }

    public static class Render extends ScreenEvent {
        private final GuiGraphics guiGraphics;
        /**
         * The mouse position is stored but has no getters here, unlike Forge's getMouseX() and
         * getMouseY().
         */
        private final int mouseX;
        private final int mouseY;
        private final float partialTick;

        protected Render(Screen screen, GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
            super(screen);
            this.guiGraphics = guiGraphics;
            this.mouseX = mouseX;
            this.mouseY = mouseY;
            this.partialTick = partialTick;
        }

        public GuiGraphics getGuiGraphics() {
            return guiGraphics;
        }

        public float getPartialTick() {
            return partialTick;
        }

        @Cancelable
        public static class Pre extends Render {
            public Pre(Screen screen, GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
                super(screen, guiGraphics, mouseX, mouseY, partialTick);
            }
        }
    }

    /**
     * Forge's Opening is cancelable and lets listeners read or replace the incoming screen with
     * getNewScreen() and setNewScreen(); this stub only keeps one screen.
     */
    public static class Opening extends ScreenEvent {
        public Opening(Screen screen) {
            super(screen);
        }
    }
}
