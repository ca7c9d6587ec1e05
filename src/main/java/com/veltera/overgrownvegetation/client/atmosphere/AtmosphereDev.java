/*
 * Developer console helpers for the cave and atmosphere effects. The small static setters and the
 * `caveDev` dispatcher write development override fields that live as static state on other
 * classes, such as `CaveLights`, `CaveMap`, `CaveBreath`, `SporeAir` and `SodiumTerrain`, so any
 * change lasts until another command changes it back. `caveDev` splits a command into words and
 * branches on the first one. A setter branch usually falls through to a shared summary line. A
 * probe branch reads the client level, the camera and the other classes and returns its own report
 * string. `caveProbe` and `findMouth` scan block columns around the camera or player and summarise
 * ceilings and cave-mouth candidates as text.
 */
package com.veltera.overgrownvegetation.client.atmosphere;

import com.veltera.overgrownvegetation.client.ClientSporeDust;
import com.veltera.overgrownvegetation.client.SelfEffectParticles;
import com.veltera.overgrownvegetation.client.shader.SodiumTerrain;
import com.veltera.overgrownvegetation.network.SporeDustPayload;
import com.veltera.overgrownvegetation.phase.TreeCanopyGroundFinder;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.Mth;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

public final class AtmosphereDev {

    /**
     * Clamps the mode into 0..3 before storing it, so 5 becomes 3 and -2 becomes 0.
     */
    public static void sporeCeilingMode(int mode) { AmbientSpores.ceilingMode = Math.max(0, Math.min(3, mode)); }

    /**
     * Unlike the ceiling mode, this value and the next two are stored exactly as given, with no
     * clamping.
     */
    public static void sporeLit(float value) { AmbientSpores.litOverride = value; }

    public static void afterglow(double seconds) { WindHistory.afterglowOverride = seconds; }

    public static void caveMaxLights(int count) { CaveLights.devMaxLights = count; }

    public static String caveStatus() { return CaveLights.describe(); }

    /** カメラの周り 64×64 列で、下に空の光の届く空気を持つ岩の天井を数え、岩ごとの厚みと光をまとめる。 */
    public static String caveProbe(ClientLevel level, Vec3 cam) {
        // Per ceiling block id, `byRock` holds {column count, summed thickness, summed floor sky
        // light}, and these are divided by the count for the averages. The `TreeMap` prints ids in
        // sorted order, and `example` keeps only the first column seen for each id, through
        // `putIfAbsent`.
        java.util.Map<String, int[]> byRock = new java.util.TreeMap<>();
        java.util.Map<String, String> example = new java.util.HashMap<>();
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        int cx = net.minecraft.util.Mth.m_14107_(cam.f_82479_);
        int cz = net.minecraft.util.Mth.m_14107_(cam.f_82481_);
        int shafts = 0;
        int thin = 0;
        java.util.List<String> thinExamples = new java.util.ArrayList<>();
        // dx and dz each run from -32 to 31, so 64 × 64 = 4096 columns, which is the denominator
        // printed in the header.
        for (int dz = -32; dz < 32; dz++) for (int dx = -32; dx < 32; dx++) {
            int x = cx + dx;
            int z = cz + dz;
            int top = level.m_6924_(Heightmap.Types.WORLD_SURFACE, x, z) - 1;
            // `Integer.MIN_VALUE` marks a column with no rock anywhere below `top`, and such a
            // column is skipped.
            int floor = Integer.MIN_VALUE;
            // 上から最初の岩
            for (int y = top; y >= level.m_141937_(); y--) {
                if (CaveMap.isRock(level.m_8055_(m.m_122178_(x, y, z)))) { floor = y; break; }
            }
            if (floor == Integer.MIN_VALUE) continue;
            // Thickness counts the first rock block itself plus the rock directly below it.
            // Example: rock from y=100 down to y=95 stops the loop at y=94 with `rockBelow` = 6.
            // Rock reaching 40 blocks down is treated as solid ground, not a ceiling, and the
            // column is skipped.
            int rockBelow = 1;
            int y = floor - 1;
            while (y > floor - 40 && CaveMap.isRock(level.m_8055_(m.m_122178_(x, y, z)))) { rockBelow++; y--; }
            if (y <= floor - 40) continue;
            // 岩の天井の下の空気の隙間
            int airY = y;
            int gap = 0;
            while (airY > floor - 60 && !CaveMap.isRock(level.m_8055_(m.m_122178_(x, airY, z)))) { gap++; airY--; }
            if (gap == 0 || airY <= floor - 60) continue;
            // Only gaps whose lowest cell has sky light of at least 1 count as shafts, so sealed,
            // dark caves are ignored.
            if (level.m_45517_(LightLayer.SKY, m.m_122178_(x, airY + 1, z)) < 1) continue;
            shafts++;
            var floorState = level.m_8055_(m.m_122178_(x, floor, z));
            // The key is the registry id of the ceiling block, and it is used both for grouping
            // and in the example text.
            String key = BuiltInRegistries.f_256975_.m_7981_(floorState.m_60734_()).toString();
            int sky = level.m_45517_(LightLayer.SKY, m.m_122178_(x, airY + 1, z));
            int[] s = byRock.computeIfAbsent(key, k -> new int[3]);
            s[0]++;
            s[1] += rockBelow;
            s[2] += sky;
            example.putIfAbsent(key, x + " " + floor + " " + z + " 厚み " + rockBelow + " 隙間 " + gap + " 床の空の光 " + sky);
            // A ceiling under 3 blocks thick counts as thin. Examples are kept only for gaps of 3
            // or more, floor sky light 1–11, and at most 12 of them, with the namespace before ':'
            // stripped from the id.
            if (rockBelow < 3) {
                thin++;
                // 薄い天井(3段未満・隙間 3 段以上・床の空の光 1〜11)の見本
                if (gap >= 3 && sky >= 1 && sky <= 11 && thinExamples.size() < 12) {
                    thinExamples.add(key.substring(key.indexOf(':') + 1) + " " + x + " " + floor + " " + z
                            + " 床 " + (airY + 1) + " 空 " + sky);
                }
            }
        }
        StringBuilder sb = new StringBuilder("宙の天井の列 " + shafts + " / 4096");
        sb.append(" うち 3 段未満 ").append(thin);
        for (String e : thinExamples) sb.append("\n  薄い ").append(e);
        // `s[0]` is at least 1 for every entry, because the array is created only when a column is
        // counted, so the averages never divide by zero.
        byRock.forEach((k, s) -> sb.append("\n  ").append(k).append(" 列 ").append(s[0])
                .append(" 厚み平均 ").append(String.format("%.1f", (float) s[1] / s[0]))
                .append(" 床の空の光平均 ").append(String.format("%.1f", (float) s[2] / s[0]))
                .append(" 例 ").append(example.get(k)));
        // Adds the camera's roof fraction from `CaveLights` and the sky light at the camera's
        // block.
        sb.append("\n  カメラ 天井の割合 ").append(String.format("%.2f", CaveLights.roofFraction(level, cam)))
                .append(" 空の光 ").append(level.m_45517_(LightLayer.SKY, BlockPos.m_274446_(cam)));
        // 真上の天井(木の部分は除く)
        for (int y = net.minecraft.util.Mth.m_14107_(cam.f_82480_) + 1;
             y < net.minecraft.util.Mth.m_14107_(cam.f_82480_) + 64; y++) {
            var s = level.m_8055_(m.m_122178_(cx, y, cz));
            if (!s.m_60795_() && s.m_60815_() && !TreeCanopyGroundFinder.isTreePart(s)) {
                sb.append(" 真上の天井 ").append(BuiltInRegistries.f_256975_.m_7981_(s.m_60734_()))
                        .append(" y ").append(y);
                break;
            }
        }
        return sb.append("\n  ").append(CaveLights.describe()).toString();
    }

    /** プレイヤーの周りで洞の口らしい点を探し、近い順に最大 5 か所を返す。 */
    private static String findMouth(int range) {
        // Returns "なし" when there is no level or no player, before any position is read.
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null || mc.f_91074_ == null) return "なし";
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        int px = mc.f_91074_.m_146903_();
        int pz = mc.f_91074_.m_146907_();
        // (dx, dz, 向き)
        int[][] dirs = {{1, 0, -90}, {-1, 0, 90}, {0, 1, 0}, {0, -1, 180}};
        java.util.List<int[]> found = new java.util.ArrayList<>();
        // A funnel of counters for the header: `ground` counts cells passing the open-space and
        // fluid tests, `rightSky` those also in the sky-light window, and `withRoof` those that
        // also pass the roof test.
        int ground = 0, rightSky = 0, withRoof = 0;
        for (int x = px - range; x <= px + range; x++) {
            for (int z = pz - range; z <= pz + range; z++) {
                // Columns whose chunk coordinates (x >> 4, z >> 4) fail the level's chunk check
                // are skipped.
                if (!level.m_7232_(x >> 4, z >> 4)) continue;
                int top = level.m_6924_(Heightmap.Types.WORLD_SURFACE, x, z);
                // Only the top 31 cells below the surface height are examined in each column.
                for (int y = top - 1; y > top - 32; y--) {
                    // A candidate needs its own cell and the cell above to pass the
                    // collision-shape test while the cell below fails it, meaning two open cells
                    // standing on a floor.
                    if (!level.m_8055_(m.m_122178_(x, y, z)).m_60812_(level, m).m_83281_()
                        || !level.m_8055_(m.m_122178_(x, y + 1, z)).m_60812_(level, m).m_83281_()
                        || level.m_8055_(m.m_122178_(x, y - 1, z)).m_60812_(level, m).m_83281_()) continue;
                    if (!level.m_6425_(m.m_122178_(x, y, z)).m_76178_()) continue;
                    ground++;
                    int fy = level.m_45517_(LightLayer.SKY, m.m_122178_(x, y, z));
                    // Sky light of 6–11 picks dim cells, neither under open sky nor fully dark.
                    if (fy < 6 || fy > 11) continue;
                    rightSky++;
                    // The roof check starts two cells up, just above the open pair, with 6 passed
                    // as its size argument.
                    if (!CaveMap.thickRoofAbove(level, x, y + 2, z, 6)) continue;
                    // 3 歩先で空の光が一番強い方角
                    int bestSky = -1, bestDir = 0;
                    for (int[] dr : dirs) {
                        int s = level.m_45517_(LightLayer.SKY, m.m_122178_(x + dr[0] * 3, y, z + dr[1] * 3));
                        if (s > bestSky) { bestSky = s; bestDir = dr[2]; }
                    }
                    withRoof++;
                    // A mouth must see sky light of at least 13 three steps out. The last field is
                    // the squared horizontal distance, for example 3 east and 4 south gives 25.
                    if (bestSky >= 13) found.add(new int[]{x, y, z, bestDir, (x - px) * (x - px) + (z - pz) * (z - pz)});
                    // The column stops here once the roof test passes, even when no direction
                    // reached 13, so lower cells in that column are never tried.
                    break;
                }
            }
        }
        // Nearest first by squared distance. Only the first 5 are printed, as x y z, angle and
        // biome path, or "?" when the biome has no key.
        found.sort((a, b) -> Integer.compare(a[4], b[4]));
        StringBuilder sb = new StringBuilder("口 " + found.size() + " か所" +
            "(空気 " + ground + "・空の光 6〜11 " + rightSky + "・天井も " + withRoof + ")");
        for (int i = 0; i < Math.min(5, found.size()); i++) {
            int[] h = found.get(i);
            sb.append(" | ").append(h[0]).append(' ').append(h[1]).append(' ').append(h[2])
                .append(' ').append(h[3]).append(' ').append(level.m_204166_(m.m_122178_(h[0], h[1], h[2])).m_203543_()
                    .map(k -> k.m_135782_().m_135815_()).orElse("?"));
        }
        return sb.toString();
    }

    public static String caveDev(String input) {
        // Runs of spaces separate words, and `on` is true only when the second word is exactly
        // "on". Empty input yields [""], which matches no branch and returns the summary.
        String[] parts = input.trim().split(" +");
        boolean on = parts.length > 1 && parts[1].equals("on");
        if (parts[0].equals("thin")) {
            CaveMap.devThinRoof = on;
        } else if (parts[0].equals("tint")) {
            CaveLights.devTint = on;
        } else if (parts[0].equals("selfparticles")) {
            SelfEffectParticles.devShowAll = on;
        } else if (parts[0].equals("fade")) {
            // Several flags are stored negated, such as devNo… = !on. "fade on" clears
            // `devNoFade`, and any other second word sets it.
            CaveLights.devNoFade = !on;
        } else if (parts[0].equals("sinktint")) {
            CaveLights.devTintSink = on;
        } else if (parts[0].equals("worldwide")) {
            CaveLights.devOvergrownOnly = !on;
        } else if (parts[0].equals("findmouth")) {
            // 半径(既定 96)内の洞の口の候補
            int r = parts.length > 1 ? Integer.parseInt(parts[1]) : 96;
            return findMouth(r);
        } else if (parts[0].equals("shafts")) {
            // "shafts info" only reports. Any other second word sets `devOff` to the opposite of
            // `on`.
            if (parts.length > 1 && parts[1].equals("info")) return CaveShafts.describe();
            CaveShafts.devOff = !on;
        } else if (parts[0].equals("aim")) {
            // 視線の先のブロックの面と、その前のマスの光と地図
            Minecraft mc0 = Minecraft.m_91087_();
            // Casts 64 blocks along the camera's look vector against visual block shapes, ignoring
            // fluids, then reads light and map data for the cell just in front of the hit face.
            Camera cam0 = mc0.f_91063_.m_109153_();
            net.minecraft.world.phys.Vec3 eye = cam0.m_90583_();
            org.joml.Vector3f lk = cam0.m_253058_();
            net.minecraft.world.phys.Vec3 end = eye.m_82520_(lk.x() * 64.0, lk.y() * 64.0, lk.z() * 64.0);
            net.minecraft.world.phys.BlockHitResult hit = mc0.f_91073_.m_45547_(new net.minecraft.world.level.ClipContext(
                eye, end, net.minecraft.world.level.ClipContext.Block.VISUAL,
                net.minecraft.world.level.ClipContext.Fluid.NONE, mc0.f_91074_));
            if (hit.m_6662_() != net.minecraft.world.phys.HitResult.Type.BLOCK) return "当たらない";
            net.minecraft.core.BlockPos bp = hit.m_82425_();
            net.minecraft.core.BlockPos front = bp.m_121945_(hit.m_82434_());
            // The map is read at the front cell's x and z. A null result means the column is
            // outside the map and prints "外".
            float[] fm = CaveMap.texel(front.m_123341_(), front.m_123343_());
            return String.format("面 %s %s 向き %s 前のマス 空の光 %d ブロックの光 %d 距離 %.1f 地図 %s",
                bp.m_123344_(),
                net.minecraft.core.registries.BuiltInRegistries.f_256975_.m_7981_(
                    mc0.f_91073_.m_8055_(bp).m_60734_()),
                hit.m_82434_().m_122433_(),
                mc0.f_91073_.m_45517_(net.minecraft.world.level.LightLayer.SKY, front),
                mc0.f_91073_.m_45517_(net.minecraft.world.level.LightLayer.BLOCK, front),
                hit.m_82450_().m_82554_(eye),
                fm == null ? "外" : String.format("岩の上面 %.0f 口まで %.1f 天井の下面 %.0f",
                    fm[0], fm[2], fm[3]));
        } else if (parts[0].equals("foliage") && parts.length > 1) {
            // "design" stores -1 as a sentinel, and the reply prints 設計値 for any negative value,
            // including a typed negative number.
            CaveLights.devFoliageFacing = parts[1].equals("design") ? -1f : Float.parseFloat(parts[1]);
            return "葉の面の向きの効き " + (CaveLights.devFoliageFacing < 0 ? "設計値" : CaveLights.devFoliageFacing);
        } else if (parts[0].equals("overhanglight") && parts.length > 2) {
            // Both values are required, and each may independently be "design", which stores -1.
            CaveLights.devOverhangLights = parts[1].equals("design") ? -1f : Float.parseFloat(parts[1]);
            CaveLights.devOverhangLift = parts[2].equals("design") ? -1f : Float.parseFloat(parts[2]);
            return "印の列の点光源 " + CaveLights.devOverhangLights + " 床の持ち上げ " + CaveLights.devOverhangLift;
        } else if (parts[0].equals("overhangmap")) {
            // カメラのマスを中心にした張り出しの地図(半径の既定 20)
            Minecraft mcm = Minecraft.m_91087_();
            // The map is centred on the camera's block position, with a default radius of 20 when
            // none is given.
            BlockPos c = mcm.f_91063_.m_109153_().m_90588_();
            int rad = parts.length > 1 ? Integer.parseInt(parts[1]) : 20;
            return CaveMap.overhangMap(c.m_123341_(), c.m_123343_(), rad);
        } else if (parts[0].equals("overhangwhy") && parts.length > 2) {
            // 指定列の張り出しの判定の説明
            net.minecraft.client.multiplayer.ClientLevel why = Minecraft.m_91087_().f_91073_;
            return CaveMap.explainOverhang(why, Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
        } else if (parts[0].equals("overhang")) {
            // camsec/camspread/cam/cut は値つきで変更、info は表示だけ、他は on/off 切替
            if (parts.length > 2 && parts[1].equals("camsec")) CaveLights.devCamSeconds = Float.parseFloat(parts[2]);
            else if (parts.length > 2 && parts[1].equals("camspread")) CaveLights.devCamSpread = Float.parseFloat(parts[2]);
            else if (parts.length > 2 && parts[1].equals("cam")) CaveLights.devCamOverhang = parts[2].equals("on");
            else if (parts.length > 2 && parts[1].equals("cut")) CaveMap.devOverhangCut = parts[2].equals("on");
            else if (parts.length <= 1 || !parts[1].equals("info")) CaveMap.devNoOverhang = !on;
            return CaveMap.describe() + (CaveMap.devNoOverhang ? "(張り出しを見ない)" : "");
        } else if (parts[0].equals("breath")) {
            // 洞窟の呼吸: info/in/out/auto/oldcolor、他は on/off
            String a = parts.length > 1 ? parts[1] : "info";
            switch (a) {
                case "info" -> { return CaveBreath.describe(); }
                case "in" -> CaveBreath.devForce = 1;
                case "out" -> CaveBreath.devForce = -1;
                case "auto" -> CaveBreath.devForce = 0;
                case "oldcolor" -> CaveBreath.devOldHazeColor = parts.length > 2 && parts[2].equals("on");
                default -> CaveBreath.devOff = !on;
            }
            return "洞窟の呼吸 " + (CaveBreath.devOff ? "切" : "入") + " 強制 " + CaveBreath.devForce + " 前の霞の色 " + CaveBreath.devOldHazeColor;
        } else if (parts[0].equals("held")) {
            CaveLights.devNoHeld = !on;
        } else if (parts[0].equals("mobfog")) {
            CaveLights.devMobFogMix = !on;
        } else if (parts[0].equals("local")) {
            CaveLights.devNoLocal = !on;
        } else if (parts[0].equals("roof")) {
            CaveLights.devHalfRoof = !on;
        } else if (parts[0].equals("anyrock")) {
            CaveMap.devAnyRock = on;
        } else if (parts[0].equals("cavern")) {
            CaveLights.devNoCavern = !on;
        } else if (parts[0].equals("open")) {
            CaveLights.devNoOpen = !on;
        } else if (parts[0].equals("adapt")) {
            // "adapt reset" only resets eye adaptation and leaves `devOff` unchanged.
            if (parts.length > 1 && parts[1].equals("reset")) EyeAdaptation.reset();
            else EyeAdaptation.devOff = !on;
        } else if (parts[0].equals("at") && parts.length > 2) {
            // 指定列の地図を読む
            try {
                // Both coordinates must parse as integers, otherwise the reply is "数でない".
                int ax = Integer.parseInt(parts[1]);
                int az = Integer.parseInt(parts[2]);
                float[] f = CaveMap.texel(ax, az);
                return f == null ? "地図の外" : String.format("岩の上面 %.0f 過繁茂 %.0f 口まで %.1f 天井の下面 %.0f",
                    f[0], f[1], f[2], f[3]);
            } catch (NumberFormatException e) { return "数でない"; }
        } else if (parts[0].equals("ray")) {
            // 視線の先の面について、日向の地図・洞の地図・光をまとめて出す
            Minecraft mc0 = Minecraft.m_91087_();
            // Unlike "aim", this checks for a missing level or camera entity, and the ray includes
            // fluids, so it can stop on a water surface.
            if (mc0.f_91073_ == null || mc0.m_91288_() == null) return "ワールドなし";
            Vec3 eye = mc0.f_91063_.m_109153_().m_90583_();
            Vec3 end = eye.m_82549_(mc0.m_91288_().m_20252_(1.0F).m_82490_(64.0));
            net.minecraft.world.phys.BlockHitResult hit = mc0.f_91073_.m_45547_(new net.minecraft.world.level.ClipContext(
                eye, end, net.minecraft.world.level.ClipContext.Block.VISUAL,
                net.minecraft.world.level.ClipContext.Fluid.ANY, mc0.m_91288_()));
            if (hit.m_6662_() == net.minecraft.world.phys.HitResult.Type.MISS) return "当たらない";
            net.minecraft.core.BlockPos bp = hit.m_82425_();
            net.minecraft.core.Direction side = hit.m_82434_();
            net.minecraft.world.phys.Vec3 hp = hit.m_82450_();
            // 当たり点を面の外へ半マス押し出す
            net.minecraft.world.phys.Vec3 outside = hp.m_82520_(side.m_122429_() * 0.5, side.m_122430_() * 0.5, side.m_122431_() * 0.5);
            int skyOn = mc0.f_91073_.m_45517_(net.minecraft.world.level.LightLayer.SKY, bp.m_121945_(side));
            // 細かい地図
            float[] tex = CaveMap.texel(Mth.m_14107_(outside.f_82479_), Mth.m_14107_(outside.f_82481_));
            // 粗い地図
            float[] coarse = CaveMap.coarseTexel(Mth.m_14107_(outside.f_82479_), Mth.m_14107_(outside.f_82481_));
            // 面の前のマスのブロックの光と、周りの固いブロックの数(AO の目安)
            net.minecraft.core.BlockPos front = bp.m_121945_(side);
            int faceBlock = mc0.f_91073_.m_45517_(net.minecraft.world.level.LightLayer.BLOCK, front);
            // Counts blocks that pass the solid-state test around the front cell in the face's
            // plane. Each of the 4 in-plane directions adds its edge neighbour. Diagonal corners
            // are counted once each, because the ordinal check keeps only one ordering of every
            // axis pair, which gives 4 edges + 4 corners = 8.
            int O = 0;
            for (net.minecraft.core.Direction da : net.minecraft.core.Direction.values()) {
                if (da.m_122434_() == side.m_122434_()) continue;
                for (net.minecraft.core.Direction db : net.minecraft.core.Direction.values()) {
                    if (db.m_122434_() == side.m_122434_() || db.m_122434_() == da.m_122434_()) continue;
                    if (db.ordinal() < da.ordinal()) continue;
                    if (mc0.f_91073_.m_8055_(front.m_121945_(da).m_121945_(db)).m_60804_(mc0.f_91073_, front.m_121945_(da).m_121945_(db))) O++;
                }
                if (mc0.f_91073_.m_8055_(front.m_121945_(da)).m_60804_(mc0.f_91073_, front.m_121945_(da))) O++;
            }
            // The reply joins three parts: the canopy sun map at the hit point, the light values
            // and occlusion, and the hit description with both map readings.
            return CanopySunMap.debugAt(hp.f_82479_, hp.f_82480_, hp.f_82481_) + String.format(
                " / 光 ブロック %d 空 %d 面の向きの係数 %.2f 地下の光源の和 %.2f AO の目安 遮る %d/8",
                faceBlock, skyOn, mc0.f_91073_.m_7717_(side, true),
                CaveLights.intensityAt(hp.f_82479_, hp.f_82480_, hp.f_82481_), O) +
            " / " + String.format("当たり %s %s 面 %s 点 %.1f %.1f %.1f 距離 %.1f 面の外の空の光 %d / 見る列 %d %d: 細かい %s 粗い %s",
                net.minecraft.core.registries.BuiltInRegistries.f_256975_.m_7981_(mc0.f_91073_.m_8055_(bp).m_60734_()),
                bp.m_123344_(), side, hp.f_82479_, hp.f_82480_, hp.f_82481_, hp.m_82554_(eye),
                skyOn, net.minecraft.util.Mth.m_14107_(outside.f_82479_), net.minecraft.util.Mth.m_14107_(outside.f_82481_),
                tex == null ? "外" : String.format("岩 %.0f 過繁茂 %.0f", tex[0], tex[1]),
                coarse == null ? "外" : String.format("岩 %.0f 過繁茂 %.0f", coarse[0], coarse[1]));
        } else if (parts[0].equals("puddleview") && parts.length > 2) {
            // drip/rain/それ以外 と距離で TrunkRivulets の見え方を読む
            Minecraft mcv = Minecraft.m_91087_();
            if (mcv.f_91073_ == null) return "ワールドなし";
            // The kind code is 2 for "drip", 1 for "rain" and 0 for anything else. The distance
            // parses as a double with no catch.
            int k = parts[1].equals("drip") ? 2 : (parts[1].equals("rain") ? 1 : 0);
            return "VIEW " + TrunkRivulets.viewPoint(mcv.f_91073_, k, Double.parseDouble(parts[2]));
        } else if (parts[0].equals("dust") && parts.length > 1) {
            // カメラの周り 7×7 チャンクの胞子の埃の濃さを手元で直接入れる
            Minecraft mcd = Minecraft.m_91087_();
            if (mcd.f_91073_ == null || mcd.m_91288_() == null) return "ワールドなし";
            int lvl = Integer.parseInt(parts[1]);
            // Fills a 7 × 7 chunk grid centred on the camera entity's chunk. Example: x = 100 is
            // chunk 6, so `ox` = 3 and chunks 3..9 are covered. Each level is cast to byte, so 200
            // is stored as -56.
            int dim = 7;
            int ocx = net.minecraft.util.Mth.m_14107_(mcd.m_91288_().m_20185_()) >> 4;
            int ocz = net.minecraft.util.Mth.m_14107_(mcd.m_91288_().m_20189_()) >> 4;
            int ox = ocx - dim / 2, oz = ocz - dim / 2;
            byte[] lv = new byte[dim * dim];
            java.util.Arrays.fill(lv, (byte) lvl);
            // The payload is handed straight to the client handler, as if it had arrived over the
            // network, with a zeroed int array of the same size.
            ClientSporeDust.accept(new SporeDustPayload(ox, oz, dim, lv, new int[dim * dim]));
            return "dust " + lvl + "% チャンク " + ox + " " + oz + " から " + dim + "×" + dim;
        } else if (parts[0].equals("blendleak") || parts[0].equals("passgl")) {
            // Only the named flag changes, and the reply shows both flags.
            if (parts[0].equals("blendleak")) SodiumTerrain.devBlendLeak = on;
            else SodiumTerrain.devPassFromGl = on;
            return "blendleak " + SodiumTerrain.devBlendLeak + " passgl " + SodiumTerrain.devPassFromGl;
        } else if (parts[0].equals("wet")) {
            // カメラの位置の濡れ・過繁茂・天候をまとめて読む
            Minecraft mcw = Minecraft.m_91087_();
            if (mcw.f_91073_ == null) return "ワールドなし";
            // Every reading in the reply is taken at the camera's block position or from global
            // state.
            BlockPos wp = mcw.f_91063_.m_109153_().m_90588_();
            return String.format("外の濡れ %.2f 過繁茂 %.2f 胞子 %.0f%% %s %s 雨 %.2f 降り方 %s バイオーム %s",
                WetSheen.openWet(), ForestPresence.overgrown(), AirHaze.sporePercent(),
                RainLook.describe(), TrunkRivulets.describe() + " " + CanopyDrips.describe(),
                mcw.f_91073_.m_46722_(1f),
                mcw.f_91073_.m_204166_(wp).m_203334_().m_264600_(wp),
                mcw.f_91073_.m_204166_(wp).m_203543_().map(k -> k.m_135782_().toString()).orElse("?"));
        } else if (parts[0].equals("camstate")) {
            // カメラの列の地図の読みと霧の状態
            Vec3 cam2 = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
            // `devRecord` is switched on before the reply is built, and `devLast` is appended in
            // whatever state it holds at that moment.
            int camx = (int) Math.floor(cam2.f_82479_), camz = (int) Math.floor(cam2.f_82481_);
            float[] f = CaveMap.texel(camx, camz);
            MistView.devRecord = true;
            return CaveLights.camState() + String.format(
                " 列 %d %d 地図 %s 印 %s 下 %s 割合 %.2f 地下(森) %.3f 森の霧 %.3f 霧の濃さ %.4f 位置 %.2f %.2f %.2f",
                camx, camz,
                f == null ? "-" : String.format("%.0f/%.0f/%.1f/%.0f", f[0], f[1], f[2], f[3]),
                CaveMap.overhangAt(camx, camz),
                CaveMap.cameraBelowOverhang(camx, camz, cam2.f_82480_),
                CaveMap.overhangShare(camx, camz, 2),
                ForestPresence.underground(), ForestPresence.fogForest(), MistFog.density(),
                cam2.f_82479_, cam2.f_82480_, cam2.f_82481_)
                + MistView.devLast;
        } else if (parts[0].equals("targetreset")) {
            // Clears the accumulators that "fogstate" averages.
            CaveLights.targetNanos = 0;
            CaveLights.targetCount = 0;
            return "TARGETRESET";
        } else if (parts[0].equals("fogstate")) {
            // 霧の混ぜ具合と目標の計算時間を読む
            return String.format("FOGSTATE 地下mix %.3f 霧mix %.3f 場所 %.3f 地下(森) %.3f 覆い %.3f 過繁茂 %.3f 森の霧 %.3f 霧の濃さ %.4f 深さ %.1f 中 %.3f 胞子 %.3f 胞子霧 %.3f 霞 %s 霧 %.1f〜%.1f 目標 %.1f µs/回(%d 回)",
                CaveLights.mix(), CaveLights.fogMix(), CaveLights.camLocal(),
                ForestPresence.underground(), ForestPresence.cover(), ForestPresence.overgrown(),
                ForestPresence.fogForest(), MistFog.density(), MistFog.depth(), MistFog.cameraInside(),
                SporeAir.level(), MistView.sporeFog(), MistView.hazeActive(),
                CaveLights.fogStart(), CaveLights.fogEnd(),
                CaveLights.targetCount > 0 ? CaveLights.targetNanos / 1000.0 / CaveLights.targetCount : 0.0,
                CaveLights.targetCount);
        } else if (parts[0].equals("air")) {
            // 空気の胞子の濃さを手で決める(off で戻す)
            if (parts.length > 1) SporeAir.devLevel = parts[1].equals("off") ? -1f : Float.parseFloat(parts[1]);
            return SporeAir.describe() + String.format("・効き %.2f・森の霧 %.2f",
                MistView.airAmount(MistView.sporeFog(), CaveLights.mix()), ForestPresence.fogForest());
        } else if (parts[0].equals("cat") && parts.length > 2) {
            // 指定列の粗い地図を読む
            try {
                // The coarse result puts the cell indices in slots 3 and 4, so the printed order
                // differs from the array order.
                float[] c = CaveMap.coarseTexel(Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
                return c == null ? "粗い地図の外"
                        : String.format("粗い 升 %.0f %.0f 岩の上面 %.0f 過繁茂 %.0f 読めた %.0f",
                                c[3], c[4], c[0], c[1], c[2]);
            } catch (NumberFormatException e) { return "数でない"; }
        } else if (parts.length > 1) {
            try {
                float value = Float.parseFloat(parts[1]);
                switch (parts[0]) {
                    case "falloff" -> CaveLights.devFalloff = value;
                    case "ambient" -> CaveLights.devAmbient = value;
                    case "lightsink" -> CaveLights.devLightSink = value;
                    case "mouth" -> {
                        CaveLights.devMouthFrom = value;
                        CaveLights.devMouthTo = parts.length > 2 ? Float.parseFloat(parts[2]) : -1f;
                    }
                    default -> {}
                }
            } catch (NumberFormatException ignored) {}
        }
        // The shared summary returned by most setter branches, covering only these six values.
        return "thin " + CaveMap.devThinRoof + " tint " + CaveLights.devTint
            + " falloff " + CaveLights.devFalloff + " ambient " + CaveLights.devAmbient
            + " mouth " + CaveLights.devMouthFrom + ".." + CaveLights.devMouthTo
            + " lightsink " + CaveLights.devLightSink;
    }

    /**
     * Private constructor, since the class is used only through its static methods.
     */
    private AtmosphereDev() {}
}
