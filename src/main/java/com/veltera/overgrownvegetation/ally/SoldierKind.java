/*
 * Lists the four soldier kinds with fixed stats, passed in the order id, health, armor, speed,
 * damage per shot, burst size, ticks between shots in a burst, cooldown after a burst, spread in
 * degrees, and range in blocks. The mortar constants are shared, but only ARTILLERY soldiers
 * launch shells, through SoldierEntity.tryMortar.
 */
package com.veltera.overgrownvegetation.ally;

/** 兵种定义：生命、护甲、速度与射击参数。 */
public enum SoldierKind {
    RIFLEMAN("rifleman", 30.0D, 6.0D, 0.30D, 5.0F, 3, 3, 30, 2.5F, 40),
    ARTILLERY("artillery", 30.0D, 4.0D, 0.28D, 4.0F, 2, 4, 40, 3.0F, 36),
    ENGINEER("engineer", 30.0D, 6.0D, 0.30D, 4.0F, 3, 3, 36, 3.0F, 32),
    ELITE("elite", 50.0D, 12.0D, 0.33D, 7.0F, 4, 2, 22, 1.4F, 48);

    /** 火箭筒·迫击炮：射程 12–48 格，冷却与飞行时间（tick），爆炸半径与最大伤害。*/
    public static final double MORTAR_MIN = 12.0;
    public static final double MORTAR_MAX = 48.0;
    public static final int MORTAR_COOLDOWN = 120;
    public static final int MORTAR_FLIGHT = 30;
    public static final double MORTAR_RADIUS = 3.5;
    public static final float MORTAR_DAMAGE = 12.0F;

    public final String id;
    public final double maxHealth;
    public final double armor;
    public final double speed;
    public final float damage;
    public final int burst;
    public final int shotInterval;
    public final int cooldown;
    public final float spread;   // 单发散布（度）
    public final int range;      // 格

    SoldierKind(String id, double maxHealth, double armor, double speed, float damage,
                int burst, int shotInterval, int cooldown, float spread, int range) {
        this.id = id;
        this.maxHealth = maxHealth;
        this.armor = armor;
        this.speed = speed;
        this.damage = damage;
        this.burst = burst;
        this.shotInterval = shotInterval;
        this.cooldown = cooldown;
        this.spread = spread;
        this.range = range;
    }

    /**
     * Linear scan over the kinds; an unknown or null id returns null, so callers must handle a
     * missing kind.
     */
    public static SoldierKind byId(String id) {
        for (SoldierKind k : values()) {
            if (k.id.equals(id)) return k;
        }
        return null;
    }

    /** 每秒持续伤害（按一轮点射加冷却计算）。*/
    public double dps() {
        // The window runs from the first shot of one burst to the first of the next, matching how
        // SoldierShootGoal sets its cooldown; for a rifleman that is (3−1)×3+30 = 36 ticks, so
        // 5×3×20/36 ≈ 8.3. For an elite it is 28 ticks and 20.0. Spread, misses and mortar shells
        // are not counted.
        int windowTicks = (burst - 1) * shotInterval + cooldown;
        return damage * burst * 20.0 / windowTicks;
    }
}
