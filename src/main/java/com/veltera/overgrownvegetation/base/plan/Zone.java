/*
 * Lists the base's functional zones, each with a display label and a colour packed as 0xRRGGBB,
 * both held in public final fields that the constructor sets.
 */
package com.veltera.overgrownvegetation.base.plan;

/**
 * 基地的用途分区：每个分区带一个显示名和一个 RGB 颜色。
 */
public enum Zone {
    CORE("司令部", 0xC8B560),
    LSA("居住区", 0x5B8DD9),
    SUPPORT("支援", 0x8AA8A0),
    LOGISTICS("補給", 0xD9963B),
    MAINTENANCE("整備", 0x9C7BC4),
    AMMO("弾薬", 0xD24B3E),
    AIR("航空", 0x4FB3B3),
    DEFENSE("防御", 0x707070),
    MEDICAL("医療", 0xE07A8F),
    RESEARCH("研究", 0x6FBF73),
    OBSERVATION("観測", 0x2F5A9E),
    CORRIDOR("通路", 0x8C8C8C);

    public final String label;
    public final int color;

    Zone(String label, int color) { this.label = label; this.color = color; }
}
