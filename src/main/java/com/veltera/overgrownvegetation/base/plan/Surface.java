/*
 * Lists ground types, each holding its top-layer block state as a string in the States format;
 * PARKING and ROAD share one block, and NATURAL maps to air.
 */
package com.veltera.overgrownvegetation.base.plan;

/**
 * 地面类型：每种对应铺在表层的方块状态 {@link #top}；{@link #NATURAL} 为空气。
 */
public enum Surface {
    NATURAL("minecraft:air"),
    GRAVEL("minecraft:gravel"),
    PATH("minecraft:coarse_dirt"),
    APRON("minecraft:light_gray_concrete"),
    PLAZA("minecraft:smooth_stone"),
    LAWN("minecraft:grass_block[snowy=false]"),
    PARKING("overgrown_vegetation:asphalt"),
    ROAD("overgrown_vegetation:asphalt"),
    ROAD_LINE("minecraft:yellow_concrete");

    public final String top;

    Surface(String top) { this.top = top; }

}
