// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.vertex.DefaultVertexFormat (plain host stand-in, not the real class).
package com.mojang.blaze3d.vertex;

public class DefaultVertexFormat {
    /**
     * Each is a 32-byte format without elements, unlike Minecraft's element layouts.
     */
    public static final VertexFormat f_85811_ = new VertexFormat();
    public static final VertexFormat f_85812_ = new VertexFormat();
    public static final VertexFormat f_85813_ = new VertexFormat();
    public static final VertexFormat f_85814_ = new VertexFormat();
    public static final VertexFormat f_85815_ = new VertexFormat();
    public static final VertexFormat f_85819_ = new VertexFormat();
    public static final VertexFormat f_85820_ = new VertexFormat();
    public static final VertexFormat NEW_ENTITY = new VertexFormat();
    public static final VertexFormat POSITION_COLOR_TEX_LIGHTMAP = new VertexFormat();
}
