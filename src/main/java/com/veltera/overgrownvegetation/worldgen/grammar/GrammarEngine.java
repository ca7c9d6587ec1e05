/*
 * Interprets a JSON structure grammar from a seed and returns the block cells it places, plus the
 * placements, warnings and draw count. run builds an engine: the constructor checks format and
 * version, reads the settings, collects palette states, resolves params into the root scope and
 * paints the optional base layers. exec then walks the axiom, sending each op to turtle moves,
 * brushes, selections or removals, and call and branch recurse through callRule into rule steps.
 * The grid, turtle, PRNG, named selections and lastTouched set are shared by every step. Cell
 * lists are sorted before random draws, so the draw order stays fixed for a given input.
 */
package com.veltera.overgrownvegetation.worldgen.grammar;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 構造文法リファレンスエンジン。Minecraft 依存なし(headless)。
 * structure_grammar v1 の axiom を解釈して GrammarGrid(単位セル)の内容を Result として返す。
 */
public final class GrammarEngine {
 private final JsonObject grammar;
 private final GrammarPrng rng;
 private final GrammarGrid grid;
 private final GrammarTurtle turtle = new GrammarTurtle();
 private final GrammarTerrain terrain;
 private final JsonObject rules;
 private final JsonObject palette;
 private final int maxDepth;
 /**
  * Maps each palette key to the normalized states of all its variants; "palette" selections and
  * decay matching test cell states against these sets.
  */
 private final Map<String, Set<String>> paletteStates = new LinkedHashMap<>();
 /**
  * Params resolved once at construction. Each rule call starts its child scope as a copy of this
  * map, so a caller's own rule params reach a callee only through args.
  */
 private final Map<String, Double> rootScope = new LinkedHashMap<>();
 private final List<String> warnings = new ArrayList<>();
 private final List<Placement> placements = new ArrayList<>();
 /**
  * Named cell lists built by select and read by displace and "surface" selections; selecting again
  * under the same name replaces the list.
  */
 private final Map<String, List<int[]>> selections = new HashMap<>();
 /**
  * Cells written by the most recent stamp or scatter; decay without match works on these. Each
  * such op replaces the set rather than adding to it.
  */
 private Set<Long> lastTouched = new HashSet<>();

 private GrammarEngine(JsonObject g, long seed, GrammarTerrain terrain, Map<String, Double> overrides) {
  if (!"structure_grammar".equals(str(g, "format", null))) throw new IllegalArgumentException("format が structure_grammar ではありません");
  if (g.get("version") == null || g.get("version").getAsInt() != 1) throw new IllegalArgumentException("未知の version(この実装は 1 のみ)");
  this.grammar = g;
  this.terrain = terrain != null ? terrain : GrammarTerrain.FLAT;
  this.rules = g.has("rules") ? g.getAsJsonObject("rules") : new JsonObject();
  this.palette = g.has("palette") ? g.getAsJsonObject("palette") : new JsonObject();
  JsonObject settings = g.has("settings") ? g.getAsJsonObject("settings") : new JsonObject();
  // Defaults are 12 for maxDepth and 200000 for maxBlocks; the latter is handed to the grid.
  this.maxDepth = settings.has("maxDepth") ? settings.get("maxDepth").getAsInt() : 12;
  int maxBlocks = settings.has("maxBlocks") ? settings.get("maxBlocks").getAsInt() : 200000;
  this.rng = new GrammarPrng(seed);
  this.grid = new GrammarGrid(maxBlocks);

  for (Map.Entry<String, JsonElement> e : palette.entrySet()) {
   Set<String> states = new HashSet<>();
   // A palette value is either an array of variant objects or a single object.
   if (e.getValue().isJsonArray()) for (JsonElement p : e.getValue().getAsJsonArray()) states.add(GrammarValue.normalizeState(p.getAsJsonObject()));
   else states.add(GrammarValue.normalizeState(e.getValue().getAsJsonObject()));
   paletteStates.put(e.getKey(), states);
  }
  // Params resolve in entry order against the partly filled rootScope, so a later param can see
  // earlier ones. An overridden param skips resolveNumber, so any draws it would have made do not
  // happen.
  for (Map.Entry<String, JsonElement> e : (g.has("params") ? g.getAsJsonObject("params") : new JsonObject()).entrySet()) {
   Double ov = overrides == null ? null : overrides.get(e.getKey());
   if (ov != null) rootScope.put(e.getKey(), ov);
   else rootScope.put(e.getKey(), GrammarValue.resolveNumber(e.getValue(), rootScope, rng));
  }

  // Layers run along y, rows along z and characters along x, all offset by origin: with origin
  // [0,64,0], layer 1, row 2, char 3 lands at (3,65,2). '.' and space leave the cell empty, and
  // every other char must be in base.key.
  if (g.has("base") && g.getAsJsonObject("base").has("layers")) {
   JsonObject base = g.getAsJsonObject("base");
   int[] origin = {0, 0, 0};
   if (base.has("origin")) { JsonArray o = base.getAsJsonArray("origin"); origin = new int[]{o.get(0).getAsInt(), o.get(1).getAsInt(), o.get(2).getAsInt()}; }
   JsonObject key = base.has("key") ? base.getAsJsonObject("key") : new JsonObject();
   JsonArray layers = base.getAsJsonArray("layers");
   for (int ly = 0; ly < layers.size(); ly++) {
    JsonArray rows = layers.get(ly).getAsJsonArray();
    for (int rz = 0; rz < rows.size(); rz++) {
     String rowStr = rows.get(rz).getAsString();
     for (int cx = 0; cx < rowStr.length(); cx++) {
      char ch = rowStr.charAt(cx);
      if (ch == '.' || ch == ' ') continue;
      JsonElement kd = key.get(String.valueOf(ch));
      if (kd == null) throw new IllegalArgumentException("base.key に '" + ch + "' がありません");
      String pk = kd.getAsString();
      // Base cells are written with overwrite mode "always", and each char picks its state
      // separately through pickState.
      grid.set(origin[0] + cx, origin[1] + ly, origin[2] + rz, pickState(pk), paletteIsProtected(pk), "always");
     }
    }
   }
  }
 }

 /**
  * Construction has to finish first, because it fills rootScope and the base layers. The axiom
  * then runs at depth 0, so the first call reaches callRule with depth 1.
  */
 public static Result run(JsonObject grammar, long seed, GrammarTerrain terrain, Map<String, Double> params) {
  GrammarEngine eng = new GrammarEngine(grammar, seed, terrain, params);
  eng.exec(arr(grammar, "axiom"), eng.rootScope, 0);
  List<GrammarGrid.Cell> blocks = eng.grid.toSortedList();
  // The params field receives the engine's rootScope map itself, holding the resolved and
  // overridden values.
  return new Result(blocks, eng.grid.bounds(), eng.grid.size(), eng.grid.truncated, eng.rootScope, eng.rng.draws, eng.warnings, eng.placements);
 }

 /**
  * Holds what run returns: cells in the grid's sorted order, with bounds, count, truncation flag,
  * params, PRNG draw count, warnings and recorded placements.
  */
 public static final class Result {
  public final List<GrammarGrid.Cell> blocks;
  public final int[] bounds;
  public final int blockCount;
  public final boolean truncated;
  public final Map<String, Double> params;
  public final long draws;
  public final List<String> warnings;
  public final List<Placement> placements;

  Result(List<GrammarGrid.Cell> blocks, int[] bounds, int blockCount, boolean truncated, Map<String, Double> params, long draws, List<String> warnings, List<Placement> placements) {
   this.blocks = blocks; this.bounds = bounds; this.blockCount = blockCount; this.truncated = truncated;
   this.params = params; this.draws = draws; this.warnings = warnings; this.placements = placements;
  }

  /**
   * One "x y z state" line per block, joined by newlines with no trailing newline; an empty block
   * list gives an empty string.
   */
  public String canonical() {
   StringBuilder sb = new StringBuilder();
   for (int i = 0; i < blocks.size(); i++) {
    GrammarGrid.Cell c = blocks.get(i);
    if (i > 0) sb.append('\n');
    sb.append(c.x).append(' ').append(c.y).append(' ').append(c.z).append(' ').append(c.state);
   }
   return sb.toString();
  }
 }

 /**
  * Recorded by place_nbt at the floored turtle position, with rotation normalized into 0..359.
  */
 public record Placement(int x, int y, int z, String id, int rotation, String mirror) { }

 /**
  * A missing or JSON-null value returns the default without calling resolveNumber, so it uses no
  * draws.
  */
 private double num(JsonElement e, Map<String, Double> scope, double dflt) {
  if (e == null || e.isJsonNull()) return dflt;
  return GrammarValue.resolveNumber(e, scope, rng);
 }

 private double num(JsonObject o, String k, Map<String, Double> scope, double dflt) {
  return num(o.get(k), scope, dflt);
 }

 /**
  * Returns the default when the key is absent or JSON null.
  */
 private static String str(JsonObject o, String k, String dflt) {
  return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : dflt;
 }

 private static JsonArray arr(JsonObject o, String k) {
  return o.has(k) ? o.getAsJsonArray(k) : new JsonArray();
 }

 /**
  * For an array entry, the key counts as protected if any one variant sets protected to true. An
  * unknown key returns false, while pickState throws for it.
  */
 private boolean paletteIsProtected(String key) {
  JsonElement e = palette.get(key);
  if (e == null) return false;
  if (e.isJsonArray()) {
   for (JsonElement x : e.getAsJsonArray()) if (x.getAsJsonObject().has("protected") && x.getAsJsonObject().get("protected").getAsBoolean()) return true;
   return false;
  }
  return e.getAsJsonObject().has("protected") && e.getAsJsonObject().get("protected").getAsBoolean();
 }

 private String pickState(String key) {
  JsonElement e = palette.get(key);
  if (e == null) throw new IllegalArgumentException("パレットキー '" + key + "' が未定義");
  return GrammarValue.pickBlockState(e, rng);
 }

 /**
  * Steps run in order against the given scope and depth. Once grid.truncated is set, every later
  * step and every nested exec returns at the check below.
  */
 private void exec(JsonArray steps, Map<String, Double> scope, int depth) {
  for (JsonElement node : steps) {
   if (grid.truncated) return;
   JsonObject st = node.getAsJsonObject();
   String op = st.get("op").getAsString();
   switch (op) {
    case "call" -> {
     // repeat is rounded and clamped at 0, so 2.6 gives 3 calls and -1 gives none. Each call
     // resolves args again and runs one depth deeper.
     int times = (int) Math.max(0, Math.round(num(st, "repeat", scope, 1)));
     for (int t = 0; t < times; t++) callRule(st.get("rule").getAsString(), st.getAsJsonObject("args"), scope, depth + 1);
    }
    case "stamp" -> {
     // この op で書き込まれたセルを記録し、後続の decay の対象にする
     Set<Long> saved = grid.recording;
     grid.recording = new HashSet<>();
     stampAt(st, scope);
     // Restoring saved afterwards puts back whatever recording set was active before this step.
     lastTouched = grid.recording;
     grid.recording = saved;
    }
    case "move" -> doMove(st, scope);
    case "turn" -> turtle.turn(num(st, "yaw", scope, 0), num(st, "pitch", scope, 0), num(st, "roll", scope, 0));
    case "push" -> turtle.push();
    case "pop" -> turtle.pop();
    // A missing then or else array is empty, so nothing runs. The branch keeps the same scope and
    // depth.
    case "if" -> exec(arr(st, evalCond(st.getAsJsonObject("cond"), scope, depth) ? "then" : "else"), scope, depth);
    case "repeat" -> {
     int t = (int) Math.max(0, Math.round(num(st, "times", scope, 1)));
     // Unlike call, repeat runs the steps at the same depth with the same scope, so it does not
     // count against maxDepth.
     for (int i = 0; i < t; i++) exec(arr(st, "steps"), scope, depth);
    }
    case "branch" -> doBranch(st, scope, depth);
    // Only the target changes here; the next move interpolates the radius from width to
    // widthTarget and then makes width equal the target.
    case "taper" -> turtle.widthTarget = num(st, "to", scope, 0);
    // Without a region, every current cell is selected. The list is a snapshot taken at this step.
    case "select" -> selections.put(st.get("name").getAsString(), selectionCells(st.has("region") ? st.getAsJsonObject("region") : null));
    case "displace" -> doDisplace(st, scope);
    case "grow_toward" -> turtle.growToward(targetVec(st.get("target")), num(st, "weight", scope, 0.5));
    case "decay" -> doDecay(st, scope);
    case "place_nbt" -> doPlaceNbt(st, scope);
    case "ground_follow" -> {
     double maxUp = num(st, "maxUp", scope, 1), maxDown = num(st, "maxDown", scope, 2);
     // Ground height is sampled at the floored x and z of the turtle.
     int gy = terrain.groundY((int) Math.floor(turtle.pos[0]), (int) Math.floor(turtle.pos[2]));
     // Clamps the vertical change: at y 10 with maxUp 1 and maxDown 2, ground 14 gives 11, ground
     // 7 gives 8, and ground 9 sets y to 9 exactly.
     if (gy > turtle.pos[1] + maxUp) turtle.pos[1] += maxUp;
     else if (gy < turtle.pos[1] - maxDown) turtle.pos[1] -= maxDown;
     else turtle.pos[1] = gy;
    }
    // Setting both values makes the next move use a constant radius w.
    case "set_width" -> { double w = num(st, "to", scope, 0); turtle.width = w; turtle.widthTarget = w; }
    case "scatter" -> {
     Set<Long> saved = grid.recording;
     grid.recording = new HashSet<>();
     doScatter(st, scope);
     lastTouched = grid.recording;
     grid.recording = saved;
    }
    default -> throw new IllegalArgumentException("未知の op: " + op);
   }
  }
 }

 /**
  * The six face neighbours. Their order fixes which direction each nextIntBounded(6) result picks
  * in displace.
  */
 private static final int[][] DISP_DIRS = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};

 /**
  * True when at least one face neighbour is empty; a cell with all six neighbours filled is
  * interior.
  */
 private boolean isSurface(int x, int y, int z) {
  for (int[] d : DISP_DIRS) if (!grid.has(x + d[0], y + d[1], z + d[2])) return true;
  return false;
 }

 /**
  * Sorts by x, then y, then z, so draws do not depend on the iteration order of grid.cells.
  */
 private static void sortCells(List<int[]> cells) {
  cells.sort((a, b) -> a[0] != b[0] ? Integer.compare(a[0], b[0]) : a[1] != b[1] ? Integer.compare(a[1], b[1]) : Integer.compare(a[2], b[2]));
 }

 private List<int[]> allCells() {
  List<int[]> out = new ArrayList<>();
  for (GrammarGrid.Cell c : grid.cells.values()) out.add(new int[]{c.x, c.y, c.z});
  return out;
 }

 private List<int[]> selectionCells(JsonObject region) {
  // A null region or a region without a shape means "all".
  String shape = region == null ? "all" : region.has("shape") ? region.get("shape").getAsString() : "all";
  List<int[]> out = new ArrayList<>();
  switch (shape) {
   case "all" -> out = allCells();
   case "palette" -> {
    Set<String> states = new HashSet<>();
    // Palette keys missing from paletteStates are skipped.
    for (JsonElement k : region.getAsJsonArray("keys")) {
     Set<String> s = paletteStates.get(k.getAsString());
     if (s != null) states.addAll(s);
    }
    for (GrammarGrid.Cell c : grid.cells.values()) if (states.contains(c.state)) out.add(new int[]{c.x, c.y, c.z});
   }
   case "box" -> {
    JsonArray mn = region.getAsJsonArray("min"), mx = region.getAsJsonArray("max");
    int x0 = mn.get(0).getAsInt(), y0 = mn.get(1).getAsInt(), z0 = mn.get(2).getAsInt();
    int x1 = mx.get(0).getAsInt(), y1 = mx.get(1).getAsInt(), z1 = mx.get(2).getAsInt();
    // Box bounds are inclusive on both ends.
    for (GrammarGrid.Cell c : grid.cells.values()) if (c.x >= x0 && c.x <= x1 && c.y >= y0 && c.y <= y1 && c.z >= z0 && c.z <= z1) out.add(new int[]{c.x, c.y, c.z});
   }
   case "surface" -> {
    String of = region.has("of") ? region.get("of").getAsString() : "all";
    // "surface" filters either every cell or a named selection, where a missing name gives an
    // empty list. grid.has drops cells that a later step has removed.
    for (int[] c : ("all".equals(of) ? allCells() : selections.getOrDefault(of, new ArrayList<>()))) {
     if (grid.has(c[0], c[1], c[2]) && isSurface(c[0], c[1], c[2])) out.add(c);
    }
   }
   default -> throw new IllegalArgumentException("select: 未知の region.shape " + shape);
  }
  sortCells(out);
  return out;
 }

 /**
  * Each surface cell is kept with probability amount. A kept cell then draws whether to grow or to
  * carve, and draws one of the six directions.
  */
 private void doDisplace(JsonObject st, Map<String, Double> scope) {
  double amount = num(st, "amount", scope, 0.3);
  double bias = num(st, "bias", scope, 0);
  int depth = Math.max(1, (int) Math.round(num(st, "depth", scope, 1)));
  // Maps bias from -1..1 onto the grow probability 0..1: bias 0 gives 0.5 and bias 0.5 gives 0.75.
  double pUp = (bias + 1) / 2;
  String fill = st.has("block") ? pickState(st.get("block").getAsString()) : null;
  boolean fprot = st.has("block") && paletteIsProtected(st.get("block").getAsString());
  String ov = str(st, "overwrite", null);
  // Without select, every current cell is a candidate.
  List<int[]> cand = st.has("select") ? selections.getOrDefault(st.get("select").getAsString(), new ArrayList<>()) : selectionCells(null);
  List<int[]> surf = new ArrayList<>();
  for (int[] c : cand) if (grid.has(c[0], c[1], c[2]) && isSurface(c[0], c[1], c[2])) surf.add(c);
  sortCells(surf);
  // A cell that fails the amount test uses one draw, and a kept cell uses three, even if it is
  // then skipped.
  for (int[] c : surf) {
   if (rng.nextUnit() >= amount) continue;
   boolean up = rng.nextUnit() < pUp;
   int[] d = DISP_DIRS[rng.nextIntBounded(6)];
   // Growing extrudes depth cells outward along d, and only when the first neighbour that way is
   // empty. The fill block is used if given, otherwise the cell's own state.
   if (up) {
    if (grid.has(c[0] + d[0], c[1] + d[1], c[2] + d[2])) continue;
    GrammarGrid.Cell src = grid.get(c[0], c[1], c[2]);
    String st0 = fill != null ? fill : src != null ? src.state : null;
    // A cell removed earlier in this loop has no source state, so without a fill block it is
    // skipped.
    if (st0 == null) continue;
    for (int i = 1; i <= depth; i++) grid.set(c[0] + d[0] * i, c[1] + d[1] * i, c[2] + d[2] * i, st0, fprot, ov);
   } else {
    // Carving removes the cell itself and depth-1 further cells along d: with depth 2, c and c+d
    // are removed.
    for (int i = 0; i < depth; i++) {
     int x = c[0] + d[0] * i, y = c[1] + d[1] * i, z = c[2] + d[2] * i;
     if (grid.has(x, y, z)) grid.remove(x, y, z);
    }
   }
  }
 }

 private void doPlaceNbt(JsonObject st, Map<String, Double> scope) {
  double rot;
  JsonElement re = st.get("rotation");
  // "random" draws one of 0, 90, 180 or 270, while a missing or null rotation gives 0 with no
  // draw.
  if (re != null && re.isJsonPrimitive() && re.getAsJsonPrimitive().isString() && "random".equals(re.getAsString())) rot = rng.nextIntBounded(4) * 90;
  else if (re == null || re.isJsonNull()) rot = 0;
  else rot = num(re, scope, 0);
  // Wraps negative and large angles: -90 becomes 270 and 450 becomes 90.
  int rotation = (int) ((Math.round(rot) % 360 + 360) % 360);
  int x = (int) Math.floor(turtle.pos[0]), y = (int) Math.floor(turtle.pos[1]), z = (int) Math.floor(turtle.pos[2]);
  String mirror = st.has("mirror") ? st.get("mirror").getAsString() : "none";
  placements.add(new Placement(x, y, z, st.get("id").getAsString(), rotation, mirror));
  if (st.has("preview_size")) {
   JsonArray ps = st.getAsJsonArray("preview_size");
   int w = Math.max(1, (int) Math.round(num(ps.get(0), scope, 1)));
   int h = Math.max(1, (int) Math.round(num(ps.get(1), scope, 1)));
   int dp = Math.max(1, (int) Math.round(num(ps.get(2), scope, 1)));
   // 2 軸以上で端にあるセル(箱の辺)だけを枠として置く
   for (int i = 0; i < w; i++) for (int j = 0; j < h; j++) for (int k = 0; k < dp; k++) {
    // bd counts on how many axes the cell lies at the box edge. A 3x3x3 preview keeps 20 cells: 8
    // corners plus 12 edge middles.
    int bd = (i == 0 || i == w - 1 ? 1 : 0) + (j == 0 || j == h - 1 ? 1 : 0) + (k == 0 || k == dp - 1 ? 1 : 0);
    // The frame is written in "if_air" mode and is not protected.
    if (bd >= 2) grid.set(x + i, y + j, z + k, "minecraft:structure_block", false, "if_air");
   }
  }
 }

 private void doScatter(JsonObject st, Map<String, Double> scope) {
  String key = st.get("block").getAsString();
  // The state is picked once, so every scattered cell in this op shares one variant.
  String state = pickState(key);
  boolean prot = paletteIsProtected(key);
  String ov = str(st, "overwrite", null);
  double density = num(st, "density", scope, 0.1);
  JsonObject region = st.has("region") ? st.getAsJsonObject("region") : null;
  int cx = (int) Math.floor(turtle.pos[0]), cy = (int) Math.floor(turtle.pos[1]), cz = (int) Math.floor(turtle.pos[2]);
  if (region != null && "sphere".equals(str(region, "shape", "box"))) {
   int r = (int) Math.round(num(region, "radius", scope, 2));
   // Using (r+0.5)^2 rounds the sphere outward: with r 2 the limit is 6.25, so offset (2,1,1),
   // squared length 6, is included and (2,2,0), squared length 8, is not.
   double limit = (r + 0.5) * (r + 0.5);
   for (int dx = -r; dx <= r; dx++) for (int dy = -r; dy <= r; dy++) for (int dz = -r; dz <= r; dz++) {
    if (dx * dx + dy * dy + dz * dz > limit) continue;
    // One draw per offset inside the sphere, and each draw below density places a block.
    if (rng.nextUnit() < density) grid.set(cx + dx, cy + dy, cz + dz, state, prot, ov);
   }
  } else {
   JsonArray sz = region != null ? region.getAsJsonArray("size") : null;
   // Size values are truncated by the int cast rather than rounded. The default area is 3 by 1 by
   // 3.
   int l = sz != null ? (int) num(sz.get(0), scope, 3) : 3;
   int h = sz != null ? (int) num(sz.get(1), scope, 1) : 1;
   int w = sz != null ? (int) num(sz.get(2), scope, 3) : 3;
   // Centers x and z on the turtle and extends up from its y: with l 4, ox is cx-1, so the area
   // spans cx-1 to cx+2.
   int ox = cx - (int) Math.floor((l - 1) / 2.0), oz = cz - (int) Math.floor((w - 1) / 2.0);
   for (int i = 0; i < l; i++) for (int j = 0; j < h; j++) for (int k = 0; k < w; k++) {
    if (rng.nextUnit() < density) grid.set(ox + i, cy + j, oz + k, state, prot, ov);
   }
  }
 }

 private void doDecay(JsonObject st, Map<String, Double> scope) {
  // Each candidate is removed with probability chance, which defaults to 0.2, using one draw per
  // candidate.
  double chance = num(st, "chance", scope, 0.2);
  List<GrammarGrid.Cell> cells = new ArrayList<>();
  if (st.has("match")) {
   Set<String> states = new HashSet<>();
   for (JsonElement k : st.getAsJsonArray("match")) {
    Set<String> s = paletteStates.get(k.getAsString());
    if (s != null) states.addAll(s);
   }
   for (GrammarGrid.Cell c : grid.cells.values()) if (states.contains(c.state)) cells.add(c);
  } else {
   // Entries of lastTouched whose cell is gone are skipped.
   for (long lk : lastTouched) {
    GrammarGrid.Cell c = grid.cells.get(lk);
    if (c != null) cells.add(c);
   }
  }
  // Sorted by x, y, z so the draw for each cell does not depend on map iteration order.
  cells.sort((a, b) -> a.x != b.x ? Integer.compare(a.x, b.x) : a.y != b.y ? Integer.compare(a.y, b.y) : Integer.compare(a.z, b.z));
  for (GrammarGrid.Cell c : cells) if (rng.nextUnit() < chance) grid.remove(c.x, c.y, c.z);
 }

 /**
  * An array target is normalized; only the strings "up" and "down" are accepted.
  */
 private double[] targetVec(JsonElement t) {
  if (t.isJsonArray()) {
   JsonArray a = t.getAsJsonArray();
   return GrammarVec.norm(new double[]{a.get(0).getAsDouble(), a.get(1).getAsDouble(), a.get(2).getAsDouble()});
  }
  String s = t.getAsString();
  if ("up".equals(s)) return new double[]{0, 1, 0};
  if ("down".equals(s)) return new double[]{0, -1, 0};
  throw new IllegalArgumentException("grow_toward: 未知の target " + s);
 }

 private void doMove(JsonObject st, Map<String, Double> scope) {
  // The turtle moves by dist along its normalized heading, whether or not a block is given.
  double dist = num(st, "dist", scope, 1);
  double[] from = {turtle.pos[0], turtle.pos[1], turtle.pos[2]};
  double[] to = GrammarVec.add(from, GrammarVec.scale(GrammarVec.norm(turtle.heading), dist));
  if (st.has("block")) {
   String state = pickState(st.get("block").getAsString());
   boolean prot = paletteIsProtected(st.get("block").getAsString());
   String ov = str(st, "overwrite", null);
   int[][] pts = line3(from, to);
   double r0 = turtle.width, r1 = turtle.widthTarget;
   for (int i = 0; i < pts.length; i++) {
    // The radius is interpolated along the line: with 5 points, width 2 and target 1, the radii
    // are 2, 1.75, 1.5, 1.25 and 1. A single point uses t 1, so it gets the target radius.
    double t = pts.length <= 1 ? 1 : (double) i / (pts.length - 1);
    GrammarGrid.Brush b = new GrammarGrid.Brush();
    b.grid = grid; b.cx = pts[i][0]; b.cy = pts[i][1]; b.cz = pts[i][2];
    b.state = state; b.prot = prot; b.overwrite = ov; b.rng = rng;
    GrammarGrid.sphere(b, r0 + (r1 - r0) * t);
   }
  }
  turtle.pos = to;
  turtle.width = turtle.widthTarget;
  // tint grows by dist/32, capped at 1, so a move of 8 adds 0.25. Conditions read it through
  // tint_gte.
  turtle.tint = Math.min(1, turtle.tint + dist / 32.0);
 }

 private void stampAt(JsonObject st, Map<String, Double> scope) {
  String key = st.get("block").getAsString();
  GrammarGrid.Brush b = new GrammarGrid.Brush();
  b.grid = grid;
  // The brush center is the turtle position itself, not floored as in scatter and place_nbt.
  b.cx = turtle.pos[0]; b.cy = turtle.pos[1]; b.cz = turtle.pos[2];
  b.state = pickState(key);
  b.prot = paletteIsProtected(key);
  b.overwrite = str(st, "overwrite", null);
  b.rng = rng;
  String shape = st.get("shape").getAsString();
  switch (shape) {
   case "sphere" -> GrammarGrid.sphere(b, num(st, "radius", scope, 0));
   case "blob" -> GrammarGrid.blob(b, num(st, "radiusH", scope, 1), num(st, "radiusV", scope, 1), num(st, "jitter", scope, 0));
   case "disc" -> GrammarGrid.disc(b, num(st, "radius", scope, 1), str(st, "axis", "y"));
   case "column" -> GrammarGrid.column(b, num(st, "radius", scope, 0), num(st, "length", scope, 1), str(st, "axis", "y"));
   case "box" -> {
    JsonArray sz = st.getAsJsonArray("size");
    GrammarGrid.box(b, new double[]{num(sz.get(0), scope, 0), num(sz.get(1), scope, 0), num(sz.get(2), scope, 0)},
     st.has("hollow") && st.get("hollow").getAsBoolean(), st.has("wall") ? st.get("wall").getAsInt() : 0);
   }
   case "mound" -> GrammarGrid.mound(b, num(st, "radius", scope, 1));
   default -> throw new IllegalArgumentException("未知の shape: " + shape);
  }
 }

 private void doBranch(JsonObject st, Map<String, Double> scope, int depth) {
  // count is rounded and clamped at 0. Each branch is wrapped in push and pop around its turns and
  // its rule call.
  int count = (int) Math.max(0, Math.round(num(st, "count", scope, 1)));
  JsonObject cone = st.has("cone") ? st.getAsJsonObject("cone") : new JsonObject();
  boolean rollEven = st.has("roll_even") && st.get("roll_even").getAsBoolean();
  String rule = st.get("rule").getAsString();
  JsonObject args = st.getAsJsonObject("args");
  for (int i = 0; i < count; i++) {
   turtle.push();
   // Rolls are spread evenly with jitter of at most 20% of the spacing either way: with count 4
   // the bases are 0, 90, 180 and 270, each shifted by up to 18 degrees.
   if (rollEven) turtle.turn(0, 0, 360.0 * i / count + (rng.nextUnit() - 0.5) * (360.0 / Math.max(1, count)) * 0.4);
   // Yaw and then pitch are each drawn uniformly from their cone range [min, max]. Draws follow
   // the order roll, yaw, pitch, then the rule.
   if (cone.has("yaw")) { JsonArray y = cone.getAsJsonArray("yaw"); turtle.turn(y.get(0).getAsDouble() + rng.nextUnit() * (y.get(1).getAsDouble() - y.get(0).getAsDouble()), 0, 0); }
   if (cone.has("pitch")) { JsonArray p = cone.getAsJsonArray("pitch"); turtle.turn(0, p.get(0).getAsDouble() + rng.nextUnit() * (p.get(1).getAsDouble() - p.get(0).getAsDouble()), 0); }
   callRule(rule, args, scope, depth + 1);
   turtle.pop();
  }
 }

 private void callRule(String name, JsonObject args, Map<String, Double> parentScope, int depth) {
  JsonElement ruleEl = rules.get(name);
  if (ruleEl == null) throw new IllegalArgumentException("ルール '" + name + "' が未定義");
  JsonObject rule = ruleEl.getAsJsonObject();
  // The child scope starts from rootScope, and declared params are resolved against the caller's
  // scope. A declared param missing from args throws.
  Map<String, Double> child = new LinkedHashMap<>(rootScope);
  if (rule.has("params")) {
   for (JsonElement p : rule.getAsJsonArray("params")) {
    String pn = p.getAsString();
    if (args != null && args.has(pn)) child.put(pn, GrammarValue.resolveNumber(args.get(pn), parentScope, rng));
    else throw new IllegalArgumentException("ルール引数 '" + pn + "' が未指定");
   }
  }
  // The depth check comes after args are resolved, so even a cut-off call uses their draws and
  // still throws on a missing arg. With maxDepth 12, rule bodies run at depths 1 through 12.
  if (depth > maxDepth) return;
  exec(arr(rule, "steps"), child, depth);
 }

 private boolean evalCond(JsonObject cond, Map<String, Double> scope, int depth) {
  // Only the first matching key is used, in this order: chance, depth_lt, depth_gte, tint_gte,
  // cmp, all, any, not. chance uses one draw.
  if (cond.has("chance")) return rng.nextUnit() < num(cond, "chance", scope, 0);
  if (cond.has("depth_lt")) return depth < cond.get("depth_lt").getAsInt();
  if (cond.has("depth_gte")) return depth >= cond.get("depth_gte").getAsInt();
  if (cond.has("tint_gte")) return turtle.tint >= cond.get("tint_gte").getAsDouble();
  if (cond.has("cmp")) {
   // cmp is [left, operator, right], and both sides are resolved against the scope.
   JsonArray c = cond.getAsJsonArray("cmp");
   double l = num(c.get(0), scope, 0), r = num(c.get(2), scope, 0);
   return switch (c.get(1).getAsString()) {
    case ">" -> l > r;
    case ">=" -> l >= r;
    case "<" -> l < r;
    case "<=" -> l <= r;
    case "==" -> l == r;
    case "!=" -> l != r;
    default -> throw new IllegalArgumentException("cmp: 未知の演算子 " + c.get(1).getAsString());
   };
  }
  // all / any は短絡せず全要素を評価する(乱数の消費数を一定に保つ)
  if (cond.has("all")) { boolean r = true; for (JsonElement x : cond.getAsJsonArray("all")) { if (!evalCond(x.getAsJsonObject(), scope, depth)) r = false; } return r; }
  if (cond.has("any")) { boolean r = false; for (JsonElement x : cond.getAsJsonArray("any")) { if (evalCond(x.getAsJsonObject(), scope, depth)) r = true; } return r; }
  if (cond.has("not")) return !evalCond(cond.getAsJsonObject("not"), scope, depth);
  throw new IllegalArgumentException("未知の条件: " + cond);
 }

 /** 単位セルの 3D Bresenham 線。 */
 private static int[][] line3(double[] from, double[] to) {
  // The dominant axis drives the loop, giving one point per step including both floored endpoints.
  // From (0,0,0) to (3,1,0) the points are (0,0,0), (1,0,0), (2,1,0) and (3,1,0), and equal
  // endpoints give a single point.
  int x0 = (int) Math.floor(from[0]), y0 = (int) Math.floor(from[1]), z0 = (int) Math.floor(from[2]);
  int x1 = (int) Math.floor(to[0]), y1 = (int) Math.floor(to[1]), z1 = (int) Math.floor(to[2]);
  List<int[]> out = new ArrayList<>();
  int dx = Math.abs(x1 - x0), dy = Math.abs(y1 - y0), dz = Math.abs(z1 - z0);
  int sx = x0 < x1 ? 1 : -1, sy = y0 < y1 ? 1 : -1, sz = z0 < z1 ? 1 : -1;
  int x = x0, y = y0, z = z0;
  if (dx >= dy && dx >= dz) {
   int e1 = 2 * dy - dx, e2 = 2 * dz - dx;
   for (int i = 0; i <= dx; i++) { out.add(new int[]{x, y, z}); if (e1 > 0) { y += sy; e1 -= 2 * dx; } if (e2 > 0) { z += sz; e2 -= 2 * dx; } e1 += 2 * dy; e2 += 2 * dz; x += sx; }
  } else if (dy >= dx && dy >= dz) {
   int e1 = 2 * dx - dy, e2 = 2 * dz - dy;
   for (int i = 0; i <= dy; i++) { out.add(new int[]{x, y, z}); if (e1 > 0) { x += sx; e1 -= 2 * dy; } if (e2 > 0) { z += sz; e2 -= 2 * dy; } e1 += 2 * dx; e2 += 2 * dz; y += sy; }
  } else {
   int e1 = 2 * dx - dz, e2 = 2 * dy - dz;
   for (int i = 0; i <= dz; i++) { out.add(new int[]{x, y, z}); if (e1 > 0) { x += sx; e1 -= 2 * dz; } if (e2 > 0) { y += sy; e2 -= 2 * dz; } e1 += 2 * dx; e2 += 2 * dy; z += sz; }
  }
  return out.toArray(new int[0][]);
 }
}
