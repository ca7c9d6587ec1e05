/*
 * Lists the kinds of measured work, each with a display label and a flag saying whether it can be
 * deferred. Every constant here passes true for that flag.
 */
package com.veltera.overgrownvegetation.perf;

/** 負荷を数える仕事の種類。label は表示名、deferrable は先送りできるか。 */
public enum PerfJob {

    /**
     * The first group covers ledger rewrites and spore spread, including underground work.
     */
    LEDGER_CATCH_UP("台帳の書き換え(バイオーム・芽)", true),
    SPORE_SPROUTS("胞子の芽(発芽したチャンクの汚染)", true),
    SPORE_CAVE_MOUTHS("洞窟の口の測り(胞子の地下の層)", true),
    CAVE_WALL_CREEP("洞窟の壁を這う汚染", true),
    MYCELIUM_SEEP("菌糸の染み下り(地下)", true),
    SPORE_SPROUT_QUEUE("芽の点の待ち行列", true),
    SPORE_DEPOSIT_SWEEP("降り積もりによる繁茂化", true),

    BIOME_CREEP("過繁茂バイオームの浸食", true),
    GIANT_TREE("巨大樹の成長", true),
    GRAMMAR_GROWTH("構造物の成長", true),
    SAPLING_OFFLINE("苗木の追いつき成長", true),
    SWAMP_TREE_FALL("湿地・密林の木の片付け", true),
    SWAMP_FLOOD("湿地の水没", true),
    BUILD_CORROSION("建物の侵食", true),
    COVER_CREEP("這い上がる苔の連鎖", true),
    END_OVERGROWTH("エンドの侵食", true),
    NETHER_LEDGER("ネザーの書き換え", true),

    ORGAN_BUILD("森の器官の成長", true),
    LEDGER_SHRINK("押し返したチャンクの数え直し", true),

    CLIFF_CORRUPTION("崖の汚染", true),
    UNDERGROUND_FISSURE("地下の亀裂", true),
    CAVE_DECOR("洞窟の飾り", true),

    DRIFT_ISLANDS("腫れた島", true),

    SPORE_BIOME_SWEEP("胞子によるバイオームの掃き直し", true),
    CLIMAX_MATERIALIZE("極相の実体化", true),
    CLIMAX_DEEP("極相の地下の変換", true),
    BURNT_LAND("焼け跡の戻り", true),

    BASE_ROADS("基地の道路工事", true),
    BASE_CHUNK_JOBS("基地のチャンク作業", true),
    BASE_CONSTRUCTION("基地の建設", true),
    BASE_UPKEEP_COMPARE("基地の維持の見比べ", true);

    public final String label;
    /**
     * Set from the second constructor argument and fixed once the constant exists.
     */
    public final boolean deferrable;

    PerfJob(String label, boolean deferrable) {
        this.label = label;
        this.deferrable = deferrable;
    }
}
