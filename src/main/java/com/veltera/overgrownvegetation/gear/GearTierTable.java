/*
 * Holds the tunable numbers for fungal ore growth and ley gear as public mutable fields, grouped
 * into nested classes. FungalOre and LeyCharge reach them through DesignData.gearTiers() on each
 * call and never keep their own copy. DEFAULT is one shared static instance, so writing to its
 * fields changes the values for everything that holds it.
 */
package com.veltera.overgrownvegetation.gear;

/**
 * 灵脉装备与真菌矿的默认数值表。
 */
public final class GearTierTable {

    public static final GearTierTable DEFAULT = new GearTierTable();

    /** 真菌矿成矿参数。*/
    public Ore ore = new Ore();

    /** 导灵参数：矿脉生成与工具数值。*/
    public Conduit conduit = new Conduit();

    /** 灵刺剑。*/
    public Sword sword = new Sword();

    /** 灵弩。*/
    public Crossbow crossbow = new Crossbow();

    /** 灵甲。*/
    public Armor armor = new Armor();

    /**
     * FungalOre reads these: leyReach bounds nearLey, chance gates the roll in tryForm, and
     * veinMin and veinMax set the size of each grow.
     */
    public static final class Ore {
        /** 离灵脉线的最大距离 (格)。*/
        public double leyReach = 8.0;
        /** 每次尝试的成矿概率。*/
        public double chance = 0.03;
        /** 单次生长的矿石数量范围。*/
        public int veinMin = 1;
        /**
         * Inclusive upper bound for grow. When it is not above veinMin, every growth places up to
         * max(1, veinMin) blocks.
         */
        public int veinMax = 4;
    }

    /**
     * capacity and fePerBlock here are also the default capacity and per-use cost of any
     * Chargeable item that does not override them. pourPerClick equals capacity by default, so one
     * click can fill an empty item when the battery holds enough.
     */
    public static final class Conduit {
        /** 离灵脉线的最大距离 (格)。*/
        public double leyReach = 12.0;
        /** 每区块矿脉数与矿脉大小。*/
        public int veinsPerChunk = 8;
        public int veinSize = 8;
        /** 生成高度范围。*/
        public int minY = -48;
        public int maxY = 48;
        /** 花蕾生成概率与上限。*/
        public double budChance = 0.3;
        public int budMax = 2;
        /** 工具数值。*/
        public int durability = 1200;
        public float speed = 7.0f;
        public float attackBonus = 3.0f;
        public int enchantability = 14;
        /** FE 容量。*/
        public int capacity = 50_000;
        /** 每次最多接收的 FE。*/
        public int maxReceive = 1_000;
        /** 电池每次右键倒入的 FE 上限。*/
        public int pourPerClick = 50_000;
        /** 挖掘一个方块的 FE 成本。*/
        public int fePerBlock = 100;
        /** 有电时的挖掘速度倍率。*/
        public double chargedSpeedMultiplier = 1.5;
    }

    /** 灵刺剑。*/
    public static final class Sword {
        public float damage = 6.0f;
        public float attackSpeed = 1.6f;
        /** 有电时的额外伤害。*/
        public float chargedBonus = 2.0f;
        /** 每击消耗的 FE。*/
        public int fePerHit = 100;
        public int capacity = 50_000;
    }

    /** 灵弩。*/
    public static final class Crossbow {
        /** 有电时的装填时间倍率。*/
        public double chargedLoadMultiplier = 0.5;
        /** 每次射击消耗的 FE。*/
        public int fePerShot = 200;
        public int capacity = 50_000;
        public int durability = 1200;
    }

    /** 灵甲。*/
    public static final class Armor {
        public int helmetDefense = 2;
        public int chestplateDefense = 7;
        public int leggingsDefense = 5;
        public int bootsDefense = 2;
        public float toughness = 1.0f;
        public float knockbackResistance = 0.0f;
        public int durabilityMultiplier = 24;
        public int enchantability = 12;
        /** 每件的减伤比例。*/
        public double reductionPerPiece = 0.04;
        /** 每次受击消耗的 FE。*/
        public int fePerHit = 50;
        public int capacity = 20_000;
    }
}
