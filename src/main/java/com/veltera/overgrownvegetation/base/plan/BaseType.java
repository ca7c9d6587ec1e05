/*
 * Lists the base kinds. Each has a lowercase id, a display label and a growth pattern;
 * observation, hospital and research also name a special zone. Static helpers map a zone to its
 * facility building, identify outpost zones and parse an id back into a kind.
 */
package com.veltera.overgrownvegetation.base.plan;

import java.util.Locale;

/** 拠点の種類。 */
public enum BaseType {
    PURIFICATION("purification", "浄化", Growth.LOBES, null),
    DEFENSE("defense", "大型防衛", Growth.RING, null),
    SUPPLY("supply", "補給", Growth.SPINE, null),
    ARSENAL("arsenal", "工廠", Growth.GRID, null),
    OBSERVATION("observation", "観測", Growth.OUTPOST, Zone.OBSERVATION),
    HOSPITAL("hospital", "野戦病院", Growth.SPINE, Zone.MEDICAL),
    RESEARCH("research", "研究", Growth.OUTPOST, Zone.RESEARCH);

    /** 拠点の広がり方。 */
    public enum Growth { LOBES, RING, SPINE, GRID, OUTPOST }

    public final String id;
    public final String label;
    /** 拠点の広がり方。 */
    public final Growth growth;
    /** 種別固有ゾーン(医療/研究/観測)を1つ生やす種別なら指定。それ以外は null。 */
    public final Zone special;

    BaseType(String id, String label, Growth growth, Zone special) {
        this.id = id;
        this.label = label;
        this.growth = growth;
        this.special = special;
    }

    /** ゾーンの施設建物。固有施設の無いゾーンは null。 */
    public static BuildingKind facility(Zone z) {
        // Only MEDICAL, RESEARCH and OBSERVATION have a facility; every other zone gives null.
        return switch (z) {
            case MEDICAL -> BuildingKind.MEDICAL_TENT;
            case RESEARCH -> BuildingKind.FIELD_LAB;
            case OBSERVATION -> BuildingKind.OBSERVATION_POST;
            default -> null;
        };
    }

    /** 前哨型(観測/研究)のゾーンか。 */
    public static boolean outpostZone(Zone z) {
        // These are the special zones of the two OUTPOST types, OBSERVATION and RESEARCH.
        return z == Zone.OBSERVATION || z == Zone.RESEARCH;
    }

    /** id から種類を引く(大文字小文字を区別しない)。不明なら PURIFICATION。 */
    public static BaseType byId(String raw) {
        // Null and unknown ids both fall back to PURIFICATION. Every id is lowercase, so lowering
        // the input with Locale.ROOT makes the match case-insensitive under any default locale.
        if (raw != null) {
            String key = raw.toLowerCase(Locale.ROOT);
            for (BaseType type : values()) {
                if (type.id.equals(key)) {
                    return type;
                }
            }
        }
        return PURIFICATION;
    }
}
