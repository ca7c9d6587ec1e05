package com.veltera.overgrownvegetation.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;

/**
 * 바시메네스 본체의 모델 좌표(16 = 블록 1칸)를 월드 좌표로 옮기는 변환과 돌진·잡기 판정 지점,
 * 스폰 높이 계산을 모아 둔 유틸리티.
 */
public final class BathymnesBody {
    /** 모델 피벗의 로컬 좌표. */
    public static final double PIVOT_Y = 11.5;
    public static final double PIVOT_Z = 4.0;

    /** 본체 기본 박스의 한 변(스케일 1 기준, 블록 단위). */
    public static final double BASE_BOX = 1.25;

    /** 부속 판정 조각 — 모델 좌표 {along, y, z}와 크기. */
    public static final double[][] PARTS = {
        {0,   11.0, -21, 17.6},
        {0,   10.0, -36.5, 13.6},
        {0,   11.5, 17,   11.2},
        {0,   11.5, 29,   8.8},
        {0,   11.5, 38.5, 6.4},
    };

    // --- 돌진 부리 ---
    public static final double RAM_MOUTH_UP = 7.9, RAM_MOUTH_BACK = 0.0;
    public static final double RAM_TIP_UP = 56.9, RAM_TIP_BACK = 28.3;
    public static final double RAM_HIT_FROM = 0.15, RAM_HIT_BEYOND = 4.0, RAM_HIT_RADIUS = 10.0;
    /** 돌진 목표를 겨누는 부리 위의 위치(입 0 ~ 끝 1). */
    public static final double RAM_AIM_U = 0.85;

    // --- 잡기 ---
    public static final double GRAB_HIT_FWD = 39.2, GRAB_HIT_UP = 32.0;
    public static final double GRAB_HOLD_FWD = 33.6, GRAB_HOLD_UP = 27.2;
    public static final double GRAB_HIT_RADIUS = 14.0;

    // --- 끌기 ---
    public static final double DRAG_FWD_LOOSE = 32.8, DRAG_FWD_TIGHT = 30.8;
    public static final double DRAG_UP_LOOSE = 0.8, DRAG_UP_TIGHT = 3.2;
    /** 조이는 시점(초)과 끌기 주기(초). */
    public static final double DRAG_SQUEEZE_AT = 0.35, DRAG_CYCLE = 1.6;
    public static final double PREY_TORSO_RATIO = 0.6;

    // --- 스폰 ---
    public static final double SPAWN_MIN_DEPTH_PER_SCALE = 4.0;
    public static final double SPAWN_RING_PER_SCALE = 2.75;

    private BathymnesBody() {}

    /**
     * 본체 모델 좌표(`along`, `y`, `z`)를 피벗 기준으로 pitch만큼 돌린 뒤 yaw 방향으로 회전시킨
     * 월드 오프셋으로 바꾼다.
     */
    public static Vec3 toWorld(double along, double y, double z, float yaw, float pitch, double scale) {
        // Sixteen model units make one block at scale 1.
        double s = scale / 16.0;
        double py = y - PIVOT_Y, pz = z - PIVOT_Z;
        float pr = pitch * Mth.DEG_TO_RAD;
        double cosP = Mth.cos(pr), sinP = Mth.sin(pr);
        double ry = py * cosP + pz * sinP;
        double rz = pz * cosP - py * sinP;
        double fwd = along * s, up = (PIVOT_Y + ry) * s, side = (PIVOT_Z + rz) * s;
        float ryaw = yaw * Mth.DEG_TO_RAD;
        // Model z maps to minus forward(yaw), so negative z lies ahead. At yaw 0, pitch 0 and
        // scale 1, z -39.2 and y 32 give 2.45 blocks along +Z and 2.0 up.
        double sinY = -Mth.sin(ryaw), cosY = Mth.cos(ryaw);
        return new Vec3(cosY * fwd - sinY * side, up, Mth.sin(ryaw) * fwd - cosY * side);
    }

    /** yaw 방향의 수평 전방 단위 벡터. */
    public static Vec3 forward(float yaw) {
        float ryaw = yaw * Mth.DEG_TO_RAD;
        return new Vec3(-Mth.sin(ryaw), 0.0, Mth.cos(ryaw));
    }

    /** 부리 타격 구간의 시작·끝(본체 원점 기준 오프셋). */
    public static Vec3 ramHitStart(float yaw, double scale) { return ramPoint(RAM_HIT_FROM, 0, yaw, scale); }
    public static Vec3 ramHitEnd(float yaw, double scale) { return ramPoint(1.0, RAM_HIT_BEYOND, yaw, scale); }

    /**
     * 입(U = 0)에서 부리 끝(U = 1)까지의 선 위의 점에, 그 방향으로 `beyond`만큼 더 나간 위치.
     */
    static Vec3 ramPoint(double U, double beyond, float yaw, double scale) {
        // These literals equal RAM_TIP_UP - RAM_MOUTH_UP and RAM_TIP_BACK - RAM_MOUTH_BACK, so
        // they must be edited together with those constants.
        double dU = 56.9 - 7.9, dB = 28.3 - 0.0;
        double tipLen = Math.sqrt(dU * dU + dB * dB);
        double up = RAM_MOUTH_UP + dU * U + (dU / tipLen) * beyond;
        double back = RAM_MOUTH_BACK + dB * U + (dB / tipLen) * beyond;
        double s = scale / 16.0;
        Vec3 fwd = forward(yaw);
        // Only yaw applies here, and a positive back points against forward(yaw). At scale 1,
        // ramHitEnd lies about 3.77 blocks up and 1.89 blocks behind.
        return new Vec3(-back * fwd.x * s, up * s, -back * fwd.z * s);
    }

    public static double ramHitRadius(double scale) { return RAM_HIT_RADIUS * scale / 16.0; }

    /**
     * 부리의 조준점이 목표에 닿도록 하는 본체 원점. 원점이 바닥보다 낮아지면 바닥에 맞추고
     * 조준점을 부리 위에서 옮긴다.
     */
    public static Vec3 ramOrigin(Vec3 target, float yaw, double scale, double floorY) {
        double s = scale / 16.0;
        double U = RAM_AIM_U;
        double dU = 56.9 - 7.9, dB = 28.3 - 0.0;
        // At U 0.85 the aim point is 49.55 model units up, which is about 3.10 blocks at scale 1.
        double y = target.y - (RAM_MOUTH_UP + dU * U) * s;
        // On the floor, U is solved for the target height and clamped to RAM_HIT_FROM..1, so a
        // target outside that range is not met exactly.
        if (y < floorY) { y = floorY; U = Mth.clamp(((target.y - y) / s - RAM_MOUTH_UP) / dU, RAM_HIT_FROM, 1.0); }
        double offset = (RAM_MOUTH_BACK + dB * U) * s;
        Vec3 fwd = forward(yaw);
        return new Vec3(target.x + fwd.x * offset, y, target.z + fwd.z * offset);
    }

    /** 잡기 지점(pitch 0 기준)의 본체 원점 기준 오프셋. */
    public static Vec3 grabPoint(float yaw, double scale) {
        return toWorld(0, GRAB_HIT_UP, -GRAB_HIT_FWD, yaw, 0, scale);
    }

    /** 잡기 지점이 목표에 오도록 하는 본체 원점(바닥 아래로는 내려가지 않음). */
    public static Vec3 grabOrigin(Vec3 target, float yaw, double scale, double floorY) {
        Vec3 pt = grabPoint(yaw, scale);
        // A Y clamped to the floor leaves the grab point above the target.
        return new Vec3(target.x - pt.x, Math.max(floorY, target.y - pt.y), target.z - pt.z);
    }

    public static double grabHitRadius(double scale) { return GRAB_HIT_RADIUS * scale / 16.0; }

    /**
     * 사냥물 몸통의 모델 좌표 {전방, 위}. 잡는 중에는 잡기 지점에서 붙든 지점으로 옮겨 가고,
     * 끌기 중에는 붙든 지점에서 주기적으로 조였다 풀리는 위치로 넘어간다.
     */
    public static double[] preyTorso(boolean attacking, float animTime, int hitTick, int holdTick, int t0) {
        if (!attacking) {
            float f = 
                Mth.clamp((animTime - hitTick) / (float) Math.max(1, holdTick - hitTick), 0.0F, 1.0F);
            return new double[] { Mth.lerp(f, GRAB_HIT_FWD, GRAB_HOLD_FWD), Mth.lerp(f, GRAB_HIT_UP, GRAB_HOLD_UP) };
        }
        // animTime is in ticks, so dividing by 20 gives seconds. The phase holds still before t0.
        double phase = ((Math.max(0.0, animTime - t0) / 20.0) % DRAG_CYCLE - DRAG_SQUEEZE_AT) / DRAG_CYCLE;
        // The pull is tightest 0.35 s into each 1.6 s cycle and loosest at 1.15 s.
        double s = 0.5 + 0.5 * Math.cos(phase * Math.PI * 2.0);
        double fwd = Mth.lerp(s, DRAG_FWD_LOOSE, DRAG_FWD_TIGHT);
        double up = Mth.lerp(s, DRAG_UP_LOOSE, DRAG_UP_TIGHT);
        // Blends from the hold pose toward the drag cycle until animTime reaches t0.
        double w = smoothstep((double) animTime / Math.max(1, t0));
        return new double[] { Mth.lerp(w, GRAB_HOLD_FWD, fwd), Mth.lerp(w, GRAB_HOLD_UP, up) };
    }

    /** 0~1로 잘라 낸 뒤 양 끝에서 기울기가 0인 보간값. */
    static double smoothstep(double x) {
        double t = Mth.clamp(x, 0.0, 1.0);
        return t * t * (3 - 2 * t);
    }

    /** 점 P와 선분 AB 사이의 최단거리. */
    public static double segmentDistance(Vec3 p, Vec3 a, Vec3 b) {
        Vec3 ab = b.subtract(a);
        double len2 = ab.lengthSqr();
        // A zero-length segment measures to A.
        double t = len2 < 1.0e-9 ? 0.0 : Mth.clamp(p.subtract(a).dot(ab) / len2, 0.0, 1.0);
        return p.distanceTo(a.add(ab.scale(t)));
    }

    /**
     * 주어진 위치의 물기둥 안에서 스폰할 높이를 찾는다. 물이 충분히 깊고, 본체 높이 주변의
     * 둘레 지점들도 모두 트인 물이어야 한다.
     *
     * @return 스폰 Y, 자리가 맞지 않으면 {@link Double#NaN}
     */
    public static double spawnHeight(Level level, double x, int y, double z, double scale) {
        int bx = Mth.floor(x), bz = Mth.floor(z);
        if (!openWater(level, bx, y, bz)) {
            return Double.NaN;
        }
        int yLow = y, yHigh = y;
        // 위아래로 훑는 최대 거리
        final int SPAWN_RANGE = 64;
        // Each scan stops at 64 blocks, so poolDepth is at most 129.
        while (y - yLow < SPAWN_RANGE && openWater(level, bx, yLow - 1, bz)) {
            yLow--;
        }
        while (yHigh - y < SPAWN_RANGE && openWater(level, bx, yHigh + 1, bz)) {
            yHigh++;
        }
        int poolDepth = yHigh - yLow + 1;
        // 4.0 mirrors SPAWN_MIN_DEPTH_PER_SCALE, so change both together.
        if (poolDepth < 4.0 * scale) return Double.NaN;
        double footprint = BASE_BOX * scale;
        double surfaceY = yLow + 1.0;
        double poolTop = yHigh + 1.0;
        double standY = poolTop - footprint - 1.0;
        if (standY < surfaceY) return Double.NaN;
        // At scale 2 with water from Y 40 to 59, standY is 56.5 and spawnY is about 46.43. The
        // ring is then checked at block Y 47 with radii 5.5 and 2.75.
        double spawnY = surfaceY + (standY - surfaceY) * 0.35;
        double baseBoxHalfH = footprint * 0.5;
        // 2.75 mirrors SPAWN_RING_PER_SCALE.
        double archR = 2.75 * scale;
        // 8방향, 두 반경에서 본체 중간 높이가 트인 물인지 확인
        for (int i = 0; i < 8; i++) {
            double ang = i * (Math.PI / 4.0);
            for (double r : new double[] { archR, archR * 0.5 }) {
                if (!openWater(level, Mth.floor(x + Math.cos(ang) * r), Mth.floor(spawnY + baseBoxHalfH), Mth.floor(z + Math.sin(ang) * r))) {
                    return Double.NaN;
                }
            }
        }
        return spawnY;
    }

    /**
     * 물로 차 있고 충돌 형태가 없는 블록인지. 로드되지 않은 청크는 불러오지 않고 false로 본다.
     */
    public static boolean openWater(Level level, int x, int y, int z) {
        BlockState bs;
        BlockPos pos = new BlockPos(x, y, z);
        if (level instanceof ServerLevel server) {
            // getChunkNow never loads a chunk, and x >> 4 is the chunk coordinate.
            LevelChunk chunk = server.getChunkSource().getChunkNow(x >> 4, z >> 4);
            if (chunk == null) return false;
            bs = chunk.getBlockState(pos);
        } else {
            if (!level.isLoaded(pos)) return false;
            bs = level.getBlockState(pos);
        }
        return bs.getFluidState().is(FluidTags.WATER) && bs.getCollisionShape(level, pos).isEmpty();
    }
};
