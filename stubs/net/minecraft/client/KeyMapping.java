// Stand-in for Minecraft 1.20.1's net.minecraft.client.KeyMapping (plain host stand-in, not the real class).
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

public class KeyMapping implements Comparable<KeyMapping> {
    private final String name;
    private final InputConstants.Key defaultKey;
    private final String category;
    private InputConstants.Key key;
    private int clickCount;
    private boolean isDown;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.defaultKey = type.m_84895_(keyCode);
        this.key = this.defaultKey;
        this.category = category;
    }

    public KeyMapping(String name, int keyCode, String category) {
        this(name, InputConstants.Type.KEYSYM, keyCode, category);
    }

    public String m_90860_() { return name; }
    public String getName() { return m_90860_(); }

    public String m_90858_() { return category; }
    public String getCategory() { return m_90858_(); }

    /**
     * Nothing here sets isDown or clickCount, so isDown stays false and consumeClick always gives
     * false; in Minecraft, key input updates both.
     */
    public boolean m_90857_() { return isDown; }
    public boolean isDown() { return m_90857_(); }

    public boolean m_90859_() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }
    public boolean consumeClick() { return m_90859_(); }

    public boolean m_90832_(int keyCode, int scanCode) {
        return key.type() == InputConstants.Type.KEYSYM && key.value() == keyCode;
    }
    public boolean matches(int keyCode, int scanCode) { return m_90832_(keyCode, scanCode); }

    public boolean m_90830_(int button) {
        return key.type() == InputConstants.Type.MOUSE && key.value() == button;
    }
    public boolean matchesMouse(int button) { return m_90830_(button); }

    @Override
    public int compareTo(KeyMapping other) {
        int byCategory = category.compareTo(other.category);
        return byCategory != 0 ? byCategory : name.compareTo(other.name);
    }
}
