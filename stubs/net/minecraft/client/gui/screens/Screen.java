// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.screens.Screen (plain host stand-in, not the real class).
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * A screen. Fields the code reads under both names are declared under both; the stand-in's own
 * code keeps both in step. Each Mojang-named method calls its m_-named twin, and the stand-in calls
 * the Mojang name, so an override under either name is reached.
 */
public abstract class Screen implements Renderable, GuiEventListener {
    protected final Component title;
    protected final Component f_96539_;
    public Minecraft minecraft;
    public Minecraft f_96541_;
    protected Font font;
    protected Font f_96547_;
    public int width;
    public int f_96543_;
    public int height;
    public int f_96544_;

    private final List<GuiEventListener> children = new ArrayList<>();
    private final List<NarratableEntry> narratables = new ArrayList<>();
    protected final List<Renderable> renderables = new ArrayList<>();
    protected final List<Renderable> f_169369_ = renderables;
    private List<FormattedCharSequence> deferredTooltip;

    protected Screen(Component title) {
        this.title = title;
        this.f_96539_ = title;
    }

    public Component m_96636_() { return title; }
    public Component getTitle() { return m_96636_(); }

    public Minecraft getMinecraft() { return f_96541_; }

    /** Opens the screen at a size: keeps the client, font and size, then builds the widgets. */
    public final void m_6575_(Minecraft minecraft, int width, int height) {
        this.minecraft = this.f_96541_ = minecraft;
        this.font = this.f_96547_ = minecraft == null ? null : minecraft.f_91062_;
        this.width = this.f_96543_ = width;
        this.height = this.f_96544_ = height;
        m_232761_();
    }
    public final void init(Minecraft minecraft, int width, int height) { m_6575_(minecraft, width, height); }

    protected void m_7856_() { }
    protected void init() { m_7856_(); }

    protected void m_232761_() {
        clearWidgets();
        init();
    }

    protected void m_267719_() { m_232761_(); }
    protected void repositionElements() { m_267719_(); }

    protected void clearWidgets() {
        renderables.clear();
        children.clear();
        narratables.clear();
    }

    protected <T extends GuiEventListener & Renderable & NarratableEntry> T m_142416_(T widget) {
        renderables.add(widget);
        return m_7787_(widget);
    }
    protected <T extends GuiEventListener & Renderable & NarratableEntry> T addRenderableWidget(T widget) { return m_142416_(widget); }

    protected <T extends GuiEventListener & NarratableEntry> T m_7787_(T widget) {
        children.add(widget);
        narratables.add(widget);
        return widget;
    }
    protected <T extends GuiEventListener & NarratableEntry> T addWidget(T widget) { return m_7787_(widget); }

    public List<? extends GuiEventListener> m_6702_() { return children; }
    public List<? extends GuiEventListener> children() { return m_6702_(); }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        for (Renderable renderable : renderables) renderable.render(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Nothing is drawn here, whereas Minecraft's version covers the screen with a backdrop behind
     * the widgets.
     */
    public void m_280273_(GuiGraphics graphics) { }
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) { m_280273_(graphics); }

    /**
     * The lines are only stored and nothing here ever draws them, whereas Minecraft draws the
     * deferred tooltip after the next render.
     */
    public void m_257959_(List<FormattedCharSequence> tooltip) { this.deferredTooltip = tooltip; }

    public void m_86600_() { }
    public void tick() { m_86600_(); }

    public void m_7861_() { }
    public void removed() { m_7861_(); }

    public void m_7379_() {
        if (f_96541_ != null) f_96541_.m_91152_(null);
    }
    public void onClose() { m_7379_(); }

    public boolean m_7043_() { return true; }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // The click is offered to each child in order until one accepts it, with no check that the
        // mouse is over that child and no focus or drag handling, unlike Minecraft.
        for (GuiEventListener child : children) if (child.mouseClicked(mouseX, mouseY, button)) return true;
        return false;
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        for (GuiEventListener child : children) if (child.mouseReleased(mouseX, mouseY, button)) return true;
        return false;
    }
}
