package com.veltera.overgrownvegetation.base.plan;

/**
 * The building types the base generator can place.
 *
 * <p>{@link #width}/{@link #depth} are the <em>local</em> footprint before the plot's facing is
 * applied: when the entry faces south/north, local width maps to world x; east/west it maps to
 * world z. A kind with a 0 × 0 local size has no fixed footprint.
 */
public enum BuildingKind {

    /**
     * Numbers are local width then depth. 0 × 0 marks a kind with no fixed footprint.
     */
    HQ("管理棟", 15, 11),
    BARRACKS_TENT("兵舎(テント)", 7, 11),
    BARRACKS_TENT_LARGE("兵舎(大型テント)", 15, 11),
    WAREHOUSE_TENT("倉庫(天幕)", 11, 11),
    WAREHOUSE("倉庫", 17, 11),
    CONTAINER_YARD("コンテナ置き場", 0, 0),
    AMMO_BUNKER("弾薬庫", 9, 11),
    WORKSHOP("工廠", 15, 11),
    VEHICLE_SHED("車両の屋根", 13, 7),
    PARKING("駐車場", 0, 0),
    WATCHTOWER("見張り台", 5, 5),
    GATEHOUSE("正門", 17, 5),
    CHECKPOINT("検問所", 15, 11),
    HELIPAD("ヘリパッド", 11, 11),
    FLAGPOLE("旗竿", 3, 3),
    SHELTER("退避壕", 5, 3),
    GENERATOR("発電機", 5, 3),
    WATER_TANK("給水塔", 5, 5),
    LATRINE("仮設トイレ", 5, 2),
    CONTAINER("コンテナ", 7, 3),
    LIGHT_TOWER("照明塔", 3, 3),
    BARRIER("防爆壁", 6, 1),
    PURIFIER_MAST("除去塔", 5, 5),
    PURIFIER_TOWER("大除去塔", 7, 7),
    MEDICAL_TENT("医療テント", 11, 11),
    FIELD_LAB("野外研究施設", 25, 19),
    OBSERVATION_POST("観測施設", 11, 11),
    ANNEX_LAB("第 2 研究棟", 27, 19),
    TEST_HALL("大型試験棟", 27, 19),
    RESEARCH_WALKWAY("連絡通路", 0, 0);

    /** Display name. */
    public final String label;
    /**
     * Measured across the entrance direction, as in Plot.width(). depth runs along it.
     */
    public final int width;
    public final int depth;

    BuildingKind(String label, int width, int depth) {
        this.label = label;
        this.width = width;
        this.depth = depth;
    }
}
