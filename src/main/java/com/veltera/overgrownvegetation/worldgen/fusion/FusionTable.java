/*
 * Turns an optional JSON-mapped settings object into fixed tuning values. Each boxed field is
 * replaced by its default when null, then clamped to a floor and, for some fields, a ceiling.
 * Missing nested sections (size, anchors, tree, takeover) are replaced with empty instances, so
 * all of their fields fall back to defaults. Array settings are accepted only at the expected
 * length and are copied. DEFAULT is built from a null input, so it holds every default value.
 */
package com.veltera.overgrownvegetation.worldgen.fusion;

import com.veltera.overgrownvegetation.organ.TakeoverShapes;

import javax.annotation.Nullable;

/**
 * 融合器管线的可调参数：从 JSON 读入，缺省值与上下限都在构造器里给出。
 */
public final class FusionTable {

    /**
     * Only an explicit false in the JSON turns this off; a missing key counts as on.
     */
    public final boolean enabled;

    public final int pieceMargin;
    public final int surfaceMargin;
    public final double giantClearRadius;

    /** 区分中/大尺寸所用的跨度与面积阈值。 */
    public final int pieceMediumSpan, pieceLargeSpan;
    /**
     * Each large span is floored at the matching medium span, so large is never below medium. For
     * example, wholeMediumSpan 30 with wholeLargeSpan 20 yields wholeLargeSpan 30.
     */
    public final int wholeMediumSpan, wholeLargeSpan, wholeLargeArea;

    /** 按尺寸（小/中/大）的结构权重。 */
    public final double[] structureWeight;

    /** 锚点权重，按尺寸（小/中/大）各一行，每行三项。 */
    public final double[][] anchorWeights;

    /**
     * searchRadius is clamped to 4 through 100, and doorClear has only a floor of 0.
     */
    public final int searchRadius, doorClear;
    /** 倾角（度），限制在 0–90。 */
    public final double tilt;

    /**
     * The lengths and sacRadius have a floor of 1 and coreRadius a floor of 0.5. None of them has
     * an upper bound.
     */
    public final double stalkLength, sacLength, sacRadius, coreRadius;

    /**
     * Each steps maximum is floored at its minimum, so a min of 50 with a max of 30 becomes 50/50.
     * vineReach is clamped to 2 through 40.
     */
    public final int vines, vineStepsMin, vineStepsMax, vineReach;
    public final int veinCrawls, veinStepsMin, veinStepsMax;
    /** 藤蔓淡化时长（秒）。 */
    public final double vineFadeSeconds;

    // 树
    /** 树生成总开关。 */
    public final boolean treeEnabled;
    /**
     * The rootlet start and end radii are each floored at 0.5 with no ordering between them. The
     * default end (0.5) is smaller than the default start (1.0).
     */
    public final double treeBend, treeRootletStart, treeRootletEnd;
    /** 每 tick 放置的方块数上限。 */
    public final int treeBlocksPerTick;
    /** 树苗的高度/冠幅/根条数。 */
    public final int saplingHeightMin, saplingHeightMax, saplingCrown, saplingRoots;
    public final double saplingTrunkRadius, saplingRootStart, saplingRootEnd;
    /**
     * breakMax is clamped to 0 through 16 and climbRoots to 0 through 8.
     */
    public final int treeBreakMax, treeClimbRoots;

    // 接管（takeover）
    public final boolean takeoverEnabled;
    /**
     * Scans run no more often than every 20 ticks. The radius is 1 to 16 chunks, and each scan
     * covers 1 to 64 chunks.
     */
    public final int takeoverScanTicks, takeoverRadiusChunks, takeoverChunksPerScan;
    public final double takeoverOrganChancePerVisit;
    public final int takeoverFacesPerOrgan;
    public final double takeoverBigChance;
    public final int takeoverSpacingSmall, takeoverSpacingBig;
    /**
     * Each array holds a two-element [min, max] range, guaranteed ordered by two().
     */
    public final double[] takeoverSmallLength, takeoverBigLength;
    public final double takeoverHoleChance;
    public final int takeoverVinesSmall, takeoverVinesBig;
    public final int takeoverGapCellsPerVisit, takeoverGapReach;
    public final double takeoverGapPlantChance;
    public final double takeoverGuardSmallChance;
    public final int takeoverGuardBig;
    public final TakeoverShapes.Tuning takeoverShapes;

    /**
     * The fields use boxed types and nullable arrays, so a key absent from the JSON stays null and
     * can be told apart from an explicit 0 or false.
     */
    public static final class Json {
        public Boolean enabled;
        public Integer pieceMargin, surfaceMargin;
        public Double giantClearRadius;
        public SizeJson size;
        public double[] structureWeight;
        public AnchorJson anchors;
        public Integer searchRadius, doorClear;
        public Double tilt, stalkLength, sacLength, sacRadius, coreRadius;
        public Integer vines, vineStepsMin, vineStepsMax, vineReach;
        public Integer veinCrawls, veinStepsMin, veinStepsMax;
        public Double vineFadeSeconds;
        public TreeJson tree;
        public TakeoverJson takeover;
    }

    public static final class TakeoverJson {
        public Boolean enabled;
        public Integer scanTicks, radiusChunks, chunksPerScan, facesPerOrgan;
        public Integer spacingSmall, spacingBig, vinesSmall, vinesBig;
        public Integer gapCellsPerVisit, gapReach;
        public Double organChancePerVisit, bigChance, holeChance;
        public Double gapPlantChance, guardSmallChance;
        public Integer guardBig;
        public double[] smallLength, bigLength;
        public TakeoverShapes.ShapesJson shapes;
    }

    public static final class TreeJson {
        public Boolean enabled;
        public Double bend, rootletStart, rootletEnd;
        public Double saplingTrunkRadius, saplingRootStart, saplingRootEnd;
        public Integer blocksPerTick, saplingHeightMin, saplingHeightMax, saplingCrown, saplingRoots;
        public Integer breakMax, climbRoots;
    }

    public static final class SizeJson {
        public Integer pieceMediumSpan, pieceLargeSpan;
        public Integer wholeMediumSpan, wholeLargeSpan, wholeLargeArea;
    }

    public static final class AnchorJson {
        public double[] small, medium, large;
    }

    /**
     * This is built at class initialisation from null input, so every field takes its default. It
     * relies only on static helpers, which need no other static state.
     */
    public static final FusionTable DEFAULT = fromJson(null);

    private FusionTable(Json j) {
        // An absent section becomes an empty instance whose fields are all null. This way, later
        // reads never need a separate null check on the section.
        SizeJson sz = j.size != null ? j.size : new SizeJson();
        AnchorJson anchors = j.anchors != null ? j.anchors : new AnchorJson();
        enabled = j.enabled == null || j.enabled;
        pieceMargin = Math.max(0, or(j.pieceMargin, 1));
        surfaceMargin = Math.max(0, or(j.surfaceMargin, 3));
        giantClearRadius = Math.max(0, or(j.giantClearRadius, 24.0));
        pieceMediumSpan = Math.max(1, or(sz.pieceMediumSpan, 12));
        // The floor is the already clamped medium span, so this line must stay after the one
        // above. For example, a medium span of 30 with a large span of 20 gives 30.
        pieceLargeSpan = Math.max(pieceMediumSpan, or(sz.pieceLargeSpan, 24));
        wholeMediumSpan = Math.max(1, or(sz.wholeMediumSpan, 18));
        wholeLargeSpan = Math.max(wholeMediumSpan, or(sz.wholeLargeSpan, 40));
        wholeLargeArea = Math.max(1, or(sz.wholeLargeArea, 2500));
        // If the array is absent or not exactly three entries long, the whole default is used.
        // Entries are never merged one by one.
        structureWeight = three(j.structureWeight, new double[]{0.5, 0.8, 1.2});
        anchorWeights = new double[][]{
            three(anchors.small, new double[]{0.4, 0.2, 0.4}),
            three(anchors.medium, new double[]{0.5, 0.3, 0.2}),
            three(anchors.large, new double[]{0.5, 0.3, 0.2})
        };
        // Clamping is done as max(floor, min(ceiling, value)). For example, 200 becomes 100 and 2
        // becomes 4.
        searchRadius = Math.max(4, Math.min(100, or(j.searchRadius, 24)));
        doorClear = Math.max(0, or(j.doorClear, 5));
        tilt = Math.max(0, Math.min(90, or(j.tilt, 35.0)));
        stalkLength = Math.max(1, or(j.stalkLength, 4.5));
        sacLength = Math.max(1, or(j.sacLength, 4.3));
        sacRadius = Math.max(1, or(j.sacRadius, 3.3));
        coreRadius = Math.max(0.5, or(j.coreRadius, 1.6));
        vines = Math.max(0, or(j.vines, 5));
        vineStepsMin = Math.max(1, or(j.vineStepsMin, 45));
        vineStepsMax = Math.max(vineStepsMin, or(j.vineStepsMax, 90));
        vineReach = Math.max(2, Math.min(40, or(j.vineReach, 10)));
        veinCrawls = Math.max(0, or(j.veinCrawls, 9));
        veinStepsMin = Math.max(1, or(j.veinStepsMin, 14));
        veinStepsMax = Math.max(veinStepsMin, or(j.veinStepsMax, 24));
        vineFadeSeconds = Math.max(0, or(j.vineFadeSeconds, 60.0));
        TreeJson tr = j.tree != null ? j.tree : new TreeJson();
        treeEnabled = tr.enabled == null || tr.enabled;
        treeBend = Math.max(0, or(tr.bend, 0.6));
        treeRootletStart = Math.max(0.5, or(tr.rootletStart, 1.0));
        treeRootletEnd = Math.max(0.5, or(tr.rootletEnd, 0.5));
        treeBlocksPerTick = Math.max(1, or(tr.blocksPerTick, 200));
        saplingHeightMin = Math.max(4, or(tr.saplingHeightMin, 10));
        // The 40 cap applies before the floor at saplingHeightMin, and saplingHeightMin itself has
        // no cap. For example, a min of 50 gives a max of max(50, min(40, 18)) = 50.
        saplingHeightMax = Math.max(saplingHeightMin, Math.min(40, or(tr.saplingHeightMax, 18)));
        saplingCrown = Math.max(2, Math.min(12, or(tr.saplingCrown, 4)));
        saplingRoots = Math.max(0, Math.min(12, or(tr.saplingRoots, 4)));
        saplingTrunkRadius = Math.max(0.5, Math.min(3.0, or(tr.saplingTrunkRadius, 1.0)));
        saplingRootStart = Math.max(0.5, or(tr.saplingRootStart, 0.9));
        saplingRootEnd = Math.max(0.5, or(tr.saplingRootEnd, 0.6));
        treeBreakMax = Math.max(0, Math.min(16, or(tr.breakMax, 4)));
        treeClimbRoots = Math.max(0, Math.min(8, or(tr.climbRoots, 2)));
        TakeoverJson tk = j.takeover != null ? j.takeover : new TakeoverJson();
        takeoverEnabled = tk.enabled == null || tk.enabled;
        takeoverScanTicks = Math.max(20, or(tk.scanTicks, 200));
        takeoverRadiusChunks = Math.max(1, Math.min(16, or(tk.radiusChunks, 6)));
        takeoverChunksPerScan = Math.max(1, Math.min(64, or(tk.chunksPerScan, 4)));
        takeoverOrganChancePerVisit = Math.max(0, Math.min(1, or(tk.organChancePerVisit, 0.25)));
        takeoverFacesPerOrgan = Math.max(1, or(tk.facesPerOrgan, 110));
        takeoverBigChance = Math.max(0, Math.min(1, or(tk.bigChance, 0.08)));
        takeoverSpacingSmall = Math.max(1, or(tk.spacingSmall, 4));
        takeoverSpacingBig = Math.max(1, or(tk.spacingBig, 14));
        takeoverSmallLength = two(tk.smallLength, new double[]{3.0, 9.0});
        takeoverBigLength = two(tk.bigLength, new double[]{12.0, 22.0});
        takeoverHoleChance = Math.max(0, Math.min(1, or(tk.holeChance, 0.3)));
        takeoverVinesSmall = Math.max(0, Math.min(16, or(tk.vinesSmall, 2)));
        takeoverVinesBig = Math.max(0, Math.min(32, or(tk.vinesBig, 6)));
        takeoverGapCellsPerVisit = Math.max(0, Math.min(256, or(tk.gapCellsPerVisit, 16)));
        takeoverGapReach = Math.max(1, Math.min(6, or(tk.gapReach, 3)));
        takeoverGapPlantChance = Math.max(0, Math.min(1, or(tk.gapPlantChance, 0.9)));
        takeoverGuardSmallChance = Math.max(0, Math.min(1, or(tk.guardSmallChance, 0.25)));
        takeoverGuardBig = Math.max(0, Math.min(8, or(tk.guardBig, 2)));
        // The raw shapes section is passed on even when it is null. Defaults for it are decided
        // inside TakeoverShapes.Tuning.
        takeoverShapes = new TakeoverShapes.Tuning(tk.shapes);
    }

    /**
     * A null argument is treated as an empty Json, giving the same values as DEFAULT.
     */
    public static FusionTable fromJson(@Nullable Json j) {
        return new FusionTable(j != null ? j : new Json());
    }

    /** 长度须为 2 且 a[0] <= a[1]，否则用缺省值。 */
    private static double[] two(@Nullable double[] a, double[] def) {
        // The input is accepted only if it has exactly two entries in non-decreasing order, and it
        // is then cloned. For example, [9.0, 3.0] is rejected in favour of the default. The values
        // are not otherwise range-checked.
        return a != null && a.length == 2 && a[0] <= a[1] ? a.clone() : def;
    }

    private static double[] three(@Nullable double[] a, double[] def) {
        // Only the length is checked. The three values are copied as given, without clamping or
        // ordering.
        return a != null && a.length == 3 ? a.clone() : def;
    }

    /**
     * These unbox the value when present and otherwise return the default, so clamping in the
     * constructor always works on a primitive.
     */
    private static int or(@Nullable Integer v, int def) { return v != null ? v : def; }
    private static double or(@Nullable Double v, double def) { return v != null ? v : def; }
}
