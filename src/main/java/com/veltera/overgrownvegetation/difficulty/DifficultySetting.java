/*
 * Catalogs each unified-difficulty tunable with its id, section, value kind, inclusive range, tier
 * participation and irreversibility flag. Per-setting methods derive defaults from config and
 * design data, and clamp raw values into range. They also parse text-box input into stored values
 * and render stored values back as text or chat components. Percent-kind values are stored as
 * fractions (1 means 100%), and parse and format convert between that and the percent number a
 * user types or sees. byId maps stored ids back to constants.
 */
package com.veltera.overgrownvegetation.difficulty;

import com.veltera.overgrownvegetation.config.OvergrownVegetationConfig;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.director.LargeRaids;
import com.veltera.overgrownvegetation.director.RaidScales;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

/** The catalog of every tunable in unified difficulty. */
public enum DifficultySetting {

    // ---- 蔓延 SPREAD ----
    CORRUPTION_SPEED("corruption_speed", Section.SPREAD, Kind.MULTIPLIER, 0.01, 100, false, false),
    /**
     * Percent kind with max 256 means the stored fraction may reach 256, which format shows as
     * 25600%.
     */
    PHASE_POINTS("phase_points", Section.SPREAD, Kind.PERCENT, 0, 256, true, false),
    UNLOADED_SPREAD("unloaded_spread", Section.SPREAD, Kind.TOGGLE, 0, 1, false, false),
    /**
     * A DAYS value may be fractional; its default comes from design data ticks divided by
     * TICKS_PER_DAY.
     */
    QUAKE_DAY("quake_day", Section.SPREAD, Kind.DAYS, 0, 1000, false, true),
    QUAKE_ADVANCEMENTS("quake_advancements", Section.SPREAD, Kind.COUNT, 0, 1000, false, true),
    PHASE_CAP("phase_cap", Section.SPREAD, Kind.COUNT, 1, 10, false, true),
    BUILD_CORROSION("build_corrosion", Section.SPREAD, Kind.TOGGLE, 0, 1, false, false),
    PORTAL_CROSSING("portal_crossing", Section.SPREAD, Kind.TOGGLE, 0, 1, false, true),
    SPAWN_SAFE_RADIUS("spawn_safe_radius", Section.SPREAD, Kind.COUNT, 0, 10000, false, true),
    // ---- 树林 FOREST ----
    FOREST_INCOME("forest_income", Section.FOREST, Kind.PERCENT, 0, 256, true, false),
    FOREST_CAP("forest_cap", Section.FOREST, Kind.PERCENT, 0.01, 256, true, false),
    NURSERY_SPEED("nursery_speed", Section.FOREST, Kind.PERCENT, 0.1, 10, false, false),
    ORGANS("organs", Section.FOREST, Kind.TOGGLE, 0, 1, false, true),
    ORGAN_COUNT("organ_count", Section.FOREST, Kind.PERCENT, 0, 10, false, false),
    GIANT_TREES("giant_trees", Section.FOREST, Kind.TOGGLE, 0, 1, false, true),
    // ---- 末影突袭 RAID ----
    RAIDS("raids", Section.RAID, Kind.TOGGLE, 0, 1, false, false),
    RAID_FREQUENCY("raid_frequency", Section.RAID, Kind.PERCENT, 0.1, 10, false, false),
    RAID_COUNT_SMALL("raid_count_small", Section.RAID, Kind.PERCENT, 0.01, 10, false, false),
    RAID_COUNT_MEDIUM("raid_count_medium", Section.RAID, Kind.PERCENT, 0.01, 10, false, false),
    RAID_COUNT_LARGE("raid_count_large", Section.RAID, Kind.PERCENT, 0.01, 10, false, false),
    RAID_MAX_ALIVE_MEDIUM("raid_max_alive_medium", Section.RAID, Kind.COUNT, 1, 500, false, false),
    /**
     * Unlike the medium cap above, the large-raid cap has a floor of 20, so clamp lifts smaller
     * values to 20.
     */
    LARGE_RAID_MAX_ALIVE("large_raid_max_alive", Section.RAID, Kind.COUNT, 20, 500, false, false),
    RAID_MAX_TOTAL_SMALL("raid_max_total_small", Section.RAID, Kind.COUNT, 0, 100000, false, false),
    RAID_MAX_TOTAL_MEDIUM("raid_max_total_medium", Section.RAID, Kind.COUNT, 0, 100000, false, false),
    RAID_MAX_TOTAL_LARGE("raid_max_total_large", Section.RAID, Kind.COUNT, 0, 100000, false, false),
    RAID_BREACH("raid_breach", Section.RAID, Kind.TOGGLE, 0, 1, false, false),
    RAID_OMEN("raid_omen", Section.RAID, Kind.TOGGLE, 0, 1, false, false),
    // ---- 隐秘生命体 MOBS ----
    MOB_HEALTH("mob_health", Section.MOBS, Kind.PERCENT, 0.01, 256, true, false),
    MOB_ATTACK("mob_attack", Section.MOBS, Kind.PERCENT, 0.01, 256, true, false),
    MOB_DEFENSE("mob_defense", Section.MOBS, Kind.PERCENT, 0.01, 256, true, false),
    MOB_TOUGHNESS("mob_toughness", Section.MOBS, Kind.PERCENT, 0.01, 256, true, false),
    MOB_SPAWN_AMOUNT("mob_spawn_amount", Section.MOBS, Kind.PERCENT, 0, 10, false, false),
    MOB_INFECTION("mob_infection", Section.MOBS, Kind.TOGGLE, 0, 1, false, false),
    ADAPTATION("adaptation", Section.MOBS, Kind.TOGGLE, 0, 1, false, false),
    // ---- 侵蚀 SURVIVAL ----
    EXPOSURE_RATE("exposure_rate", Section.SURVIVAL, Kind.PERCENT, 0, 256, true, false),
    INFECTION_RATE("infection_rate", Section.SURVIVAL, Kind.PERCENT, 0, 256, true, false),
    FATIGUE("fatigue", Section.SURVIVAL, Kind.TOGGLE, 0, 1, false, false),
    /**
     * The only toggle marked tiered; tierValue gives it a 0/1 flag instead of the preset factor.
     */
    KEEP_INFECTION("keep_infection", Section.SURVIVAL, Kind.TOGGLE, 0, 1, true, false),
    PUSHBACK_EFFICIENCY("pushback_efficiency", Section.SURVIVAL, Kind.PERCENT, 0.1, 10, false, false),
    // ---- 世界 WORLD ----
    EVENT_FREQUENCY("event_frequency", Section.WORLD, Kind.PERCENT, 0.1, 10, false, false),
    QUAKE("quake", Section.WORLD, Kind.TOGGLE, 0, 1, false, false),
    TERRAIN_DAMAGE("terrain_damage", Section.WORLD, Kind.TOGGLE, 0, 1, false, false),
    // ---- 性能 PERF ----
    REAL_CAP("real_cap", Section.PERF, Kind.COUNT, 10, 2000, false, false),
    VIRTUAL_CAP("virtual_cap", Section.PERF, Kind.COUNT, 0, 20000, false, false),
    VIRTUAL_HORDES("virtual_hordes", Section.PERF, Kind.TOGGLE, 0, 1, false, false),
    /** Most TD enemies alive at once; the TD table's concurrent cap when not set. */
    TD_MAX_MOBS("td_max_mobs", Section.PERF, Kind.COUNT, 1, 2000, false, false),
    // ---- 实验性 EXPERIMENTAL ----
    EXPERIMENTAL_NETHER("experimental", Section.EXPERIMENTAL, Kind.TOGGLE, 0, 1, false, false),
    EXPERIMENTAL_EVENTS("experimental_events", Section.EXPERIMENTAL, Kind.TOGGLE, 0, 1, false, false),
    EXPERIMENTAL_WALL("experimental_wall", Section.EXPERIMENTAL, Kind.TOGGLE, 0, 1, false, false),
    EXPERIMENTAL_RESEARCH("experimental_research", Section.EXPERIMENTAL, Kind.TOGGLE, 0, 1, false, false),
    EXPERIMENTAL_ATTACHMENTS("experimental_attachments", Section.EXPERIMENTAL, Kind.TOGGLE, 0, 1, false, false);

    /** The four mob-stat settings. */
    public static final DifficultySetting[] MOB_STATS = {MOB_HEALTH, MOB_ATTACK, MOB_DEFENSE, MOB_TOUGHNESS};

    /**
     * Converts world-age ticks to days in defaultValue, e.g. 48000 ticks gives 2.0 days.
     */
    public static final int TICKS_PER_DAY = 24000;

    public enum Section {
        SPREAD("spread"), FOREST("forest"), RAID("raid"), MOBS("mobs"),
        SURVIVAL("survival"), WORLD("world"), PERF("perf"), EXPERIMENTAL("experimental");

        private final String id;

        Section(final String id) { this.id = id; }

        /**
         * Shares the world_difficulty prefix with setting keys but inserts "section." so a section
         * and a setting with the same id get distinct keys.
         */
        public String translationKey() {
            return "gui.overgrown_vegetation.world_difficulty.section." + this.id;
        }
    }

    /**
     * Kind selects the clamp, parse and format rules: TOGGLE snaps to 0/1, COUNT rounds, PERCENT
     * is scaled by 100 for text, and MULTIPLIER always shows a decimal point.
     */
    public enum Kind { MULTIPLIER, PERCENT, DAYS, COUNT, TOGGLE }

    /**
     * Up to seven integer digits and optional one to four fraction digits, with no sign, exponent
     * or leading dot, so "-1", "1e3", ".5" and "5." are rejected before parseDouble.
     */
    private static final Pattern DECIMAL = Pattern.compile("\\d{1,7}(\\.\\d{1,4})?");
    private static final Pattern INTEGER = Pattern.compile("\\d{1,7}");
    /**
     * Used as a relative tolerance in same and as an absolute slack on the bounds check in parse.
     */
    private static final double SAME_EPSILON = 1.0E-9D;

    private final String id;
    private final Section section;
    private final Kind kind;
    /**
     * min and max are inclusive bounds for every kind except TOGGLE, whose clamp ignores them.
     */
    private final double min;
    private final double max;
    private final boolean tiered;
    private final boolean irreversible;

    DifficultySetting(final String id, final Section section, final Kind kind, final double min,
            final double max, final boolean tiered, final boolean irreversible) {
        this.id = id;
        this.section = section;
        this.kind = kind;
        this.min = min;
        this.max = max;
        this.tiered = tiered;
        this.irreversible = irreversible;
    }

    public String id() {
        return this.id;
    }

    public Section section() {
        return this.section;
    }

    public Kind kind() {
        return this.kind;
    }

    public double min() {
        return this.min;
    }

    public double max() {
        return this.max;
    }

    /** Whether this knob takes part in difficulty tiers. */
    public boolean tiered() {
        return this.tiered;
    }

    /** The tier factor/flag for a preset; {@code CUSTOM} carries no tiered value. */
    public double tierValue(final ModDifficulty difficulty) {
        // NaN signals that CUSTOM has no tier value, and it never compares equal to anything.
        if (difficulty == ModDifficulty.CUSTOM) {
            return Double.NaN;
        }
        // KEEP_INFECTION is on only under NIGHTMARE and off for the other presets.
        if (this == KEEP_INFECTION) {
            return difficulty == ModDifficulty.NIGHTMARE ? 1 : 0;
        }
        // tiered() is not checked here, so every setting other than KEEP_INFECTION gets the
        // preset's factor.
        return difficulty.factor();
    }

    /** Whether this setting is irreversible once applied. */
    public boolean irreversible() {
        return this.irreversible;
    }

    /** Whether this setting belongs to the mob section. */
    public boolean mobStat() {
        return this.section == Section.MOBS;
    }

    public String translationKey() {
        return "gui.overgrown_vegetation.world_difficulty." + this.id;
    }

    public String descriptionKey() {
        return translationKey() + ".desc";
    }

    /** The default value, taken from config and design data where they apply. */
    public double defaultValue() {
        // A switch expression over the enum with no default must cover every constant, so adding a
        // constant without a case here fails compilation.
        return switch (this) {
            // The config value is passed through clamp, so a configured 0 becomes 0.01.
            case CORRUPTION_SPEED -> clamp(OvergrownVegetationConfig.COMMON.corruptionSpeedMultiplier.get());
            case PHASE_POINTS, FOREST_INCOME, FOREST_CAP, MOB_HEALTH, MOB_ATTACK, MOB_DEFENSE, MOB_TOUGHNESS,
                    EXPOSURE_RATE, INFECTION_RATE -> 1;
            case UNLOADED_SPREAD -> 1;
            case QUAKE_DAY -> DesignData.phases().startWorldAgeTicks() / (double) TICKS_PER_DAY;
            case QUAKE_ADVANCEMENTS -> DesignData.phases().startAdvancements();
            case PHASE_CAP -> 10;
            case BUILD_CORROSION -> OvergrownVegetationConfig.COMMON.buildCorrosion.get() ? 1 : 0;
            case PORTAL_CROSSING, ORGANS, GIANT_TREES, RAIDS, RAID_BREACH, RAID_OMEN, MOB_INFECTION, ADAPTATION,
                    TERRAIN_DAMAGE -> 1;
            case SPAWN_SAFE_RADIUS -> 0;
            case NURSERY_SPEED, ORGAN_COUNT, RAID_FREQUENCY, RAID_COUNT_SMALL, RAID_COUNT_MEDIUM, RAID_COUNT_LARGE,
                    MOB_SPAWN_AMOUNT, EVENT_FREQUENCY -> 1;
            case RAID_MAX_ALIVE_MEDIUM -> RaidSettings.designMaxAlive(RaidScales.RaidScale.MEDIUM, 40);
            case LARGE_RAID_MAX_ALIVE -> LargeRaids.configuredMaxAlive();
            case RAID_MAX_TOTAL_SMALL, RAID_MAX_TOTAL_MEDIUM, RAID_MAX_TOTAL_LARGE -> 0;
            case KEEP_INFECTION -> 0;
            case TD_MAX_MOBS -> DesignData.td().concurrentCap();
            case PUSHBACK_EFFICIENCY -> 1;
            case FATIGUE -> DesignData.sporeField().fatigue().enabled() ? 1 : 0;
            case QUAKE -> OvergrownVegetationConfig.COMMON.quakeEnabled.get() ? 1 : 0;
            case REAL_CAP -> DesignData.perf().virtualRealCap;
            case VIRTUAL_CAP -> DesignData.perf().virtualCap;
            case VIRTUAL_HORDES -> OvergrownVegetationConfig.COMMON.virtualHordeEnabled.get() ? 1 : 0;
            case EXPERIMENTAL_NETHER, EXPERIMENTAL_EVENTS, EXPERIMENTAL_WALL, EXPERIMENTAL_RESEARCH,
                    EXPERIMENTAL_ATTACHMENTS -> 0;
        };
    }

    /** Clamps raw input to the legal range (toggles snap to 0/1, counts round). NaN yields the minimum. */
    public double clamp(final double value) {
        // Checked first because Math.max and Math.min propagate NaN and would return NaN instead
        // of the minimum.
        if (Double.isNaN(value)) {
            return this.min;
        }
        if (this.kind == Kind.TOGGLE) {
            // Toggles ignore min and max: 0.49 becomes 0, while 0.5 and 7 become 1.
            return value >= 0.5D ? 1 : 0;
        }
        final double clamped = Math.max(this.min, Math.min(this.max, value));
        // Rounding happens after clamping, so REAL_CAP 5.6 becomes 10 and 123.5 becomes 124.
        return this.kind == Kind.COUNT ? Math.round(clamped) : clamped;
    }

    /** Float-noise-tolerant equality. */
    public boolean same(final double a, final double b) {
        // The tolerance scales with |b| only above 1: for b = 2000 it is 2e-6, and for b = 0.01 it
        // stays 1e-9.
        return Math.abs(a - b) <= SAME_EPSILON * Math.max(1, Math.abs(b));
    }

    /**
     * Parses a text box string to the stored value: toggles accept on/off/true/false/0/1;
     * percent-kind takes a percent number; counts take plain integers. {@code NaN} = illegal.
     */
    public double parse(final String text) {
        // A null input is treated as empty text, which matches no toggle word or pattern and so
        // yields NaN.
        final String trimmed = text == null ? "" : text.trim();
        if (this.kind == Kind.TOGGLE) {
            return switch (trimmed) {
                // Matching is exact and case-sensitive, so "On" or "TRUE" yields NaN.
                case "on", "true", "1" -> 1;
                case "off", "false", "0" -> 0;
                default -> Double.NaN;
            };
        }
        // Only COUNT requires an integer; DAYS, MULTIPLIER and PERCENT all accept the decimal
        // pattern.
        if (!(this.kind == Kind.COUNT ? INTEGER : DECIMAL).matcher(trimmed).matches()) {
            return Double.NaN;
        }
        final double number;
        try {
            number = Double.parseDouble(trimmed);
        } catch (final NumberFormatException ex) {
            return Double.NaN;
        }
        // Percent input is divided by 100, so typing 150 for MOB_HEALTH stores 1.5.
        final double stored = this.kind == Kind.PERCENT ? number / 100.0D : number;
        // Out-of-range input is rejected rather than clamped: MOB_HEALTH "0.5" gives 0.005, which
        // is below 0.01 and so yields NaN. In-range input still passes through clamp, which pulls
        // values within the slack onto the bound.
        return stored < this.min - SAME_EPSILON || stored > this.max + SAME_EPSILON ? Double.NaN : clamp(stored);
    }

    /** Value rendering for the value box (multiplier bare, percent with sign, toggle in words). */
    public Component display(final double value) {
        if (this.kind == Kind.TOGGLE) {
            // Toggles render as one of two shared common components, split at the same 0.5
            // threshold as clamp.
            return value >= 0.5D ? CommonComponents.f_130653_ : CommonComponents.f_130654_;
        }
        // Percent text gets a trailing '%', and the other non-toggle kinds show the format text
        // alone as a literal component.
        return Component.m_237113_(this.kind == Kind.PERCENT ? format(value) + "%" : format(value));
    }

    public String format(final double value) {
        if (this.kind == Kind.TOGGLE) {
            return value >= 0.5D ? "on" : "off";
        }
        if (this.kind == Kind.COUNT) {
            // Counts print as whole numbers, e.g. 123.6 shows as "124".
            return Long.toString(Math.round(value));
        }
        // BigDecimal.valueOf avoids binary-fraction noise. Percent values are scaled to two places
        // and others to four, both rounded HALF_UP. stripTrailingZeros can yield exponent form
        // (150.00 becomes 1.5E+2), which toPlainString turns back into "150".
        final String text = BigDecimal.valueOf(this.kind == Kind.PERCENT ? value * 100.0D : value)
                .setScale(this.kind == Kind.PERCENT ? 2 : 4, RoundingMode.HALF_UP)
                .stripTrailingZeros().toPlainString();
        // Whole multipliers gain ".0", so 1 shows as "1.0"; that text still matches DECIMAL and
        // parses back to 1.
        return this.kind == Kind.MULTIPLIER && text.indexOf('.') < 0 ? text + ".0" : text;
    }

    /** Reverse lookup by id; null for unknown ids. */
    @Nullable
    public static DifficultySetting byId(final String id) {
        // A linear scan over values(); a null id matches nothing and returns null.
        for (final DifficultySetting setting : values()) {
            if (setting.id.equals(id)) {
                return setting;
            }
        }
        return null;
    }
}
