/*
 * Keeps a history of wind around the player for rendering. On each tick, a 16x16 window of cells
 * centred on the player's cell follows the position. Every cell adds a step along its sampled wind
 * direction to a running displacement, and writes that displacement, the wind speed and a decaying
 * residual into one time slot of an RGBA32F 3D texture. A CPU mirror holds the same texels, so an
 * ordinary tick uploads one slot, a newly entered cell uploads its own column, and a precision
 * rebase re-uploads everything. All state is static, and every method that touches GL must run
 * where the GL context is current.
 */
package com.veltera.overgrownvegetation.client.atmosphere;

import com.veltera.overgrownvegetation.data.DesignData;

import java.nio.FloatBuffer;
import java.util.Arrays;

import net.minecraft.world.phys.Vec3;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryUtil;

/**
 * プレイヤー周辺 16x16 セル (1 セル = CELL ブロック) の風の履歴を、
 * 時刻を奥行きにした 16x16xHISTORY の 3D テクスチャに保持する。
 *
 * 各テクセルは 4 チャンネル:
 *   r: 累積変位 X
 *   g: 累積変位 Z
 *   b: 瞬間風速
 *   a: 残留量 (指数減衰させた風速と今の風速の大きい方)
 *
 * ticks mod HISTORY の layer に書き込むので、通常の tick のアップロードは厚み 1 枚の矩形 1 本だけで済む。
 */
final class WindHistory {
    /**
     * WRAP works out to 8 * 16 * 16 = 2048 blocks, so a rebase starts once the carried
     * displacement passes ±1024 and snaps to multiples of 256.
     */
    static final int CELL = 8;
    static final int N = 16;
    static final int HISTORY = 1024;
    static final double WRAP = CELL * N * 16;

    /**
     * Ring-buffer keys: the slot index(floorMod(cx, N), floorMod(cz, N)) records which absolute
     * cell it currently holds. Integer.MIN_VALUE marks a slot as empty, so no real cell can match
     * it.
     */
    private static final int[] keyX = new int[N * N];
    private static final int[] keyZ = new int[N * N];
    private static final double[] accX = new double[N * N];
    private static final double[] accZ = new double[N * N];
    private static final double[] residual = new double[N * N];
    /**
     * Scratch output for Wind.velocity, reused for every cell and every tick.
     */
    private static final double[] WIND = new double[2];

    /** テクスチャのミラー: インデックス ((t * N + z) * N + x) * 4 */
    private static float[] mirror;
    private static FloatBuffer rowUpload;
    private static FloatBuffer columnUpload;
    /**
     * Stays at -1 until ensureGl creates the texture, and ensureGl uses it as its "already
     * initialised" flag.
     */
    private static int texture = -1;
    /**
     * Incremented before the slot is computed, so the first tick after a reset writes slot 1 and
     * slot 0 is reached only after 1024 ticks.
     */
    private static long ticks;

    /** 残留量の減衰時定数 (秒) の上書き。0 以上の間はコンフィグより優先。 */
    static double afterglowOverride = -1.0;

    static long ticks() {
        return ticks;
    }

    static int texture() {
        return texture;
    }

    /**
     * Setting the keys to Integer.MIN_VALUE makes every cell count as newly entered on the next
     * tick. The mirror is zeroed and uploaded only if GL has already been initialised.
     */
    static void reset() {
        ticks = 0L;
        Arrays.fill(keyX, Integer.MIN_VALUE);
        Arrays.fill(keyZ, Integer.MIN_VALUE);
        Arrays.fill(accX, 0.0);
        Arrays.fill(accZ, 0.0);
        Arrays.fill(residual, 0.0);
        if (mirror != null) {
            Arrays.fill(mirror, 0.0f);
            uploadAll();
        }
    }

    /**
     * Expects to be called once per client tick, because the residual decay below treats each call
     * as 1/20 s. The dt argument is only passed through to Wind.velocity.
     */
    static void tick(Vec3 pos, double dt) {
        ensureGl();
        ticks++;
        // Worked example: x = 100.3 gives floor 100, then floorDiv 12, so cellX = 4. The window
        // covers cells 4..19, and the player's cell is 12.
        int cellX = Math.floorDiv((int) Math.floor(pos.f_82479_), CELL) - N / 2;
        int cellZ = Math.floorDiv((int) Math.floor(pos.f_82481_), CELL) - N / 2;
        int slot = Math.floorMod(ticks, HISTORY);

        // 新しく窓に入ったセルは、プレイヤーのいるセルの累積変位から始める
        int oldIndex = index(Math.floorMod(cellX + N / 2, N), Math.floorMod(cellZ + N / 2, N));
        // The carry is taken only if the player's cell was already tracked, and it is read before
        // this tick adds its own step. After a teleport into untracked ground, new cells start
        // from 0.
        boolean mergeOld = keyX[oldIndex] == cellX + N / 2 && keyZ[oldIndex] == cellZ + N / 2;
        double carryX = mergeOld ? accX[oldIndex] : 0.0;
        double carryZ = mergeOld ? accZ[oldIndex] : 0.0;

        Wind wind = Wind.current();
        double afterglowSeconds =
                afterglowOverride >= 0.0 ? afterglowOverride : DesignData.atmosphere().wind().afterglowSeconds();
        // An afterglow of 2 s gives exp(-1/40) ≈ 0.975 per tick. An afterglow of 0 gives a decay
        // of 0, so the residual simply equals the current speed.
        double decay = afterglowSeconds > 0.0 ? Math.exp(-1.0 / (afterglowSeconds * 20.0)) : 0.0;

        for (int lx = 0; lx < N; lx++) {
            for (int lz = 0; lz < N; lz++) {
                int cellX2 = cellX + lx;
                int cellZ2 = cellZ + lz;
                int index = index(Math.floorMod(cellX2, N), Math.floorMod(cellZ2, N));
                // A mismatched key means the ring slot still holds a cell that has left the
                // window. The slot is reclaimed and its whole time column is overwritten with the
                // carried displacement, so old history from elsewhere never shows through.
                if (keyX[index] != cellX2 || keyZ[index] != cellZ2) {
                    keyX[index] = cellX2;
                    keyZ[index] = cellZ2;
                    accX[index] = carryX;
                    accZ[index] = carryZ;
                    residual[index] = 0.0;
                    fillColumn(index);
                }

                // Wind is sampled at the cell centre in block coordinates: cell 12 samples x =
                // 100.
                wind.velocity((cellX2 + 0.5) * CELL, (cellZ2 + 0.5) * CELL, dt, WIND);
                double mag = Math.sqrt(WIND[0] * WIND[0] + WIND[1] * WIND[1]);
                double s = Math.min(mag, 1.2);
                // The step length grows with speed, and speed is capped at 1.2. At mag 0.5 the
                // step is 0.004 + 0.025 + 0.01375 ≈ 0.043, and at mag 1 it is 0.164. A near-zero
                // vector adds no step because it has no usable direction.
                double reach = 0.004 + 0.05 * s + 0.11 * s * s * s;
                if (mag > 1.0e-6) {
                    accX[index] += WIND[0] / mag * reach;
                    accZ[index] += WIND[1] / mag * reach;
                }
                // Time is the slowest axis, so one slot is a contiguous run of N*N texels. The
                // ring index z*N + x matches texture x = index % N and y = index / N.
                int texel = (slot * N * N + index) * 4;
                mirror[texel] = (float) accX[index];
                mirror[texel + 1] = (float) accZ[index];
                mirror[texel + 2] = (float) mag;
                // The residual holds a peak and then falls away at the afterglow rate instead of
                // dropping as soon as the wind does.
                residual[index] = Math.max(mag, residual[index] * decay);
                mirror[texel + 3] = (float) residual[index];
            }
        }

        // 累積変位が大きくなりすぎたら全体を 256 単位でずらして float の精度を保つ
        if (Math.abs(carryX) > WRAP / 2.0 || Math.abs(carryZ) > WRAP / 2.0) {
            // Example: a carry of 1100 exceeds 1024, so snap = floor(1100/256)*256 = 1024 and the
            // player's cell drops to about 76. A carry of -1100 snaps by -1280. Every cell and
            // every history slot shifts by the same amount, so differences over time are kept.
            float snapX = (float) (Math.floor(carryX / (WRAP / 8.0)) * (WRAP / 8.0));
            float snapZ = (float) (Math.floor(carryZ / (WRAP / 8.0)) * (WRAP / 8.0));
            for (int i = 0; i < accX.length; i++) {
                accX[i] -= snapX;
                accZ[i] -= snapZ;
            }
            for (int i = 0; i < mirror.length; i += 4) {
                mirror[i] -= snapX;
                mirror[i + 1] -= snapZ;
            }
            uploadAll();
        } else {
            // Only the slot written this tick changed, apart from columns that fillColumn has
            // already uploaded.
            uploadRow(slot);
        }
    }

    private static int index(int x, int z) {
        return z * N + x;
    }

    /**
     * Runs lazily on the first tick. Each of the 16*16*1024 RGBA float texels takes 16 bytes, so
     * the mirror and the full texture are 16 MiB each.
     */
    private static void ensureGl() {
        if (texture >= 0) {
            return;
        }
        mirror = new float[N * N * HISTORY * 4];
        rowUpload = MemoryUtil.memAllocFloat(N * N * 4);
        columnUpload = MemoryUtil.memAllocFloat(HISTORY * 4);
        Arrays.fill(keyX, Integer.MIN_VALUE);
        Arrays.fill(keyZ, Integer.MIN_VALUE);
        texture = GL11.glGenTextures();
        GL11.glBindTexture(GL12.GL_TEXTURE_3D, texture);
        GL11.glTexParameteri(GL12.GL_TEXTURE_3D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
        GL11.glTexParameteri(GL12.GL_TEXTURE_3D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
        // REPEAT on all three axes matches the ring layout: both cell coordinates and time slots
        // wrap modulo their size.
        GL11.glTexParameteri(GL12.GL_TEXTURE_3D, GL11.GL_TEXTURE_WRAP_S, GL11.GL_REPEAT);
        GL11.glTexParameteri(GL12.GL_TEXTURE_3D, GL11.GL_TEXTURE_WRAP_T, GL11.GL_REPEAT);
        GL11.glTexParameteri(GL12.GL_TEXTURE_3D, GL12.GL_TEXTURE_WRAP_R, GL11.GL_REPEAT);
        // Only level 0 is ever uploaded, so the texture is complete without mipmaps.
        GL11.glTexParameteri(GL12.GL_TEXTURE_3D, GL12.GL_TEXTURE_MAX_LEVEL, 0);
        GL11.glBindTexture(GL12.GL_TEXTURE_3D, 0);
        uploadAll();
    }

    /** セルの全履歴を現在の累積変位で埋める (新しく窓に入ったセル用)。 */
    private static void fillColumn(int index) {
        // A cell's history is strided by N*N texels in the mirror, so it is gathered into
        // columnUpload and sent as a 1x1xHISTORY box. Speed and residual start at zero.
        float sx = (float) accX[index];
        float sz = (float) accZ[index];
        columnUpload.clear();
        for (int t = 0; t < HISTORY; t++) {
            int texel = (t * N * N + index) * 4;
            mirror[texel] = sx;
            mirror[texel + 1] = sz;
            mirror[texel + 2] = 0.0f;
            mirror[texel + 3] = 0.0f;
            columnUpload.put(sx).put(sz).put(0.0f).put(0.0f);
        }
        columnUpload.flip();
        bindForUpload();
        GL12.glTexSubImage3D(
                GL12.GL_TEXTURE_3D,
                0,
                index % N,
                index / N,
                0,
                1,
                1,
                HISTORY,
                GL11.GL_RGBA,
                GL11.GL_FLOAT,
                columnUpload);
        GL11.glBindTexture(GL12.GL_TEXTURE_3D, 0);
    }

    /**
     * One slot is contiguous in the mirror, so a single bulk put copies it.
     */
    private static void uploadRow(int slot) {
        rowUpload.clear();
        rowUpload.put(mirror, slot * N * N * 4, N * N * 4);
        rowUpload.flip();
        bindForUpload();
        GL12.glTexSubImage3D(
                GL12.GL_TEXTURE_3D, 0, 0, 0, slot, N, N, 1, GL11.GL_RGBA, GL11.GL_FLOAT, rowUpload);
        GL11.glBindTexture(GL12.GL_TEXTURE_3D, 0);
    }

    private static void uploadAll() {
        // glTexImage3D also (re)allocates the RGBA32F storage, which is why ensureGl ends here.
        // The 16 MiB native staging buffer is allocated and freed on every call.
        FloatBuffer full = MemoryUtil.memAllocFloat(mirror.length);
        try {
            full.put(mirror).flip();
            bindForUpload();
            GL12.glTexImage3D(
                    GL12.GL_TEXTURE_3D,
                    0,
                    GL30.GL_RGBA32F,
                    N,
                    N,
                    HISTORY,
                    0,
                    GL11.GL_RGBA,
                    GL11.GL_FLOAT,
                    full);
            GL11.glBindTexture(GL12.GL_TEXTURE_3D, 0);
        } finally {
            MemoryUtil.memFree(full);
        }
    }

    /**
     * The unpack state is reset so tightly packed float data is read as-is, whatever pixel-store
     * settings other code has left behind.
     */
    private static void bindForUpload() {
        GL11.glBindTexture(GL12.GL_TEXTURE_3D, texture);
        GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, 0);
        GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_PIXELS, 0);
        GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_ROWS, 0);
        GL11.glPixelStorei(GL12.GL_UNPACK_IMAGE_HEIGHT, 0);
        GL11.glPixelStorei(GL12.GL_UNPACK_SKIP_IMAGES, 0);
        GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 4);
    }

    private WindHistory() {
    }
}
