// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.shaders.Uniform (plain host stand-in, not the real class).
package com.mojang.blaze3d.shaders;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import org.joml.Matrix3f;
import org.joml.Matrix4f;

public class Uniform {
    private final String name;
    private final int type;
    private final int count;
    private final IntBuffer intValues;
    private final FloatBuffer floatValues;

    /** type: 0..3 int vectors of width 1..4, 4..7 float vectors of width 1..4, 8..10 matrices. */
    public Uniform(String name, int type, int count) {
        this.name = name;
        this.type = type;
        this.count = count;
        this.intValues = type <= 3 ? IntBuffer.allocate(count) : null;
        this.floatValues = type > 3 ? FloatBuffer.allocate(count) : null;
    }

    public int m_166758_() { return count; }
    public int m_166759_() { return type; }
    public IntBuffer m_166760_() { return intValues; }
    public FloatBuffer m_166761_() { return floatValues; }

    /**
     * Float writes stop at count and do nothing on int uniforms here; Minecraft puts them straight
     * into the buffer and marks the uniform dirty for upload.
     */
    private void floats(float... values) {
        if (floatValues == null) return;
        for (int i = 0; i < values.length && i < count; i++) floatValues.put(i, values[i]);
    }

    public void m_5985_(float x) { floats(x); }
    public void m_7971_(float x, float y) { floats(x, y); }
    public void m_5889_(float x, float y, float z) { floats(x, y, z); }
    public void m_5805_(float x, float y, float z, float w) { floats(x, y, z, w); }
    public void m_5941_(float[] values) { floats(values); }
    public void m_142617_(int x) {
        if (intValues != null) intValues.put(0, x);
        else floats(x);
    }
    public void m_5679_(Matrix4f m) {
        if (floatValues != null && count >= 16) m.get(floatValues);
    }
    public void m_200759_(Matrix3f m) {
        if (floatValues != null && count >= 9) m.get(floatValues);
    }
}
