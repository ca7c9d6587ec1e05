/*
 * Holds one Mob's parts as parallel arrays of names, base widths, base heights and HitPart
 * instances, all sharing the same index i. The constructor builds each part at its base size. Each
 * tick, place rescales the parts when m_6134_ changes, rotates each part's offset by yaw, moves
 * the part, updates PartIndex, and restores the previous-position fields. onHurt puts one shared
 * callback on every part, and assignIds gives them consecutive ids.
 */
package com.veltera.overgrownvegetation.entity.parts;

import com.veltera.overgrownvegetation.perf.PartIndex;

import java.util.function.BiConsumer;

import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.entity.PartEntity;

/**
 * 1 個体ぶんの部位セット。
 *
 * <p>部位の大きさは親の拡大率に追従させ、位置は毎 tick 本体の向きに合わせて置き直す。</p>
 */
public final class HitPartSet {

    private final String[] names;
    private final float[] widths;
    private final float[] heights;
    private final HitPart[] parts;

    /** 寸法を入れた時の拡大率。拡大率が変わった時だけ {@link HitPart#resize} を呼ぶ。 */
    private float placedScale = Float.NaN;

    /** 一度でも置いたか（初回は前 tick の位置も今の位置にする）。 */
    private boolean placedOnce;

    public HitPartSet(Mob boss, String[] names, float[] widths, float[] heights) {
        this.names = names;
        this.widths = widths;
        this.heights = heights;
        // The part count follows names, so widths and heights need at least that many entries or
        // the loop throws.
        this.parts = new HitPart[names.length];
        for (int i = 0; i < names.length; i++) {
            parts[i] = new HitPart(boss, names[i], widths[i], heights[i]);
        }
    }

    public int count() { return parts.length; }

    /** 部位を {@link PartEntity} の配列として返す。 */
    public PartEntity<?>[] parts() { return parts; }

    public HitPart part(int i) { return parts[i]; }

    /** 殴られた部位を受け取る先を全部位に設定する。 */
    public void onHurt(BiConsumer<HitPart, DamageSource> cb) {
        // This replaces any earlier callback on every part, and passing null clears it.
        for (HitPart p : parts) p.onHurt = cb;
    }

    /** 部位名から番号。無ければ -1。 */
    public int indexOf(String name) {
        // If names repeat, the first match wins.
        for (int i = 0; i < names.length; i++) if (names[i].equals(name)) return i;
        return -1;
    }

    /** 部位に {@code firstId} からの連番で実体 ID を振る。 */
    public void assignIds(int firstId) {
        // For example, firstId 100 with three parts gives ids 100, 101 and 102.
        for (int i = 0; i < parts.length; i++) parts[i].m_20234_(firstId + i);
    }

    /**
     * 部位を本体の向きと拡大率に合わせて置き直す。前 tick の位置も保ち、補間で飛ばないようにする。
     * {@code offsets} は部位ごとの本体相対オフセット（3 要素ずつ）、{@code yaw} は本体の向き（度）。
     */
    public void place(Mob boss, float yaw, double[] offsets) {
        float scale = boss.m_6134_();
        // placedScale starts as NaN and NaN never equals anything, so the first call always
        // resizes. For example, base width 2 at scale 1.5 becomes 3.
        if (scale != placedScale) {
            placedScale = scale;
            for (int i = 0; i < parts.length; i++) {
                parts[i].resize(widths[i] * scale, heights[i] * scale);
            }
        }

        // With yaw 0, (sx,sz) is (0,1) and (cx,cz) is (1,0). So offsets[i*3] moves along +z and
        // offsets[i*3+1] moves along +x, rotating with yaw. offsets needs at least 3 entries per
        // part.
        float rad = yaw * Mth.DEG_TO_RAD;
        double sx = -Mth.m_14031_(rad), sz = Mth.m_14089_(rad);
        double cx = Mth.m_14089_(rad), cz = Mth.m_14031_(rad);

        for (int i = 0; i < parts.length; i++) {
            HitPart p = parts[i];
            // Example for the height: offset 1.0, part height 0.8 and scale 2 give (1.0 - 0.4) * 2
            // = 1.2 above the body's y.
            double ox = offsets[i * 3] * scale;
            double oz = offsets[i * 3 + 1] * scale;
            // オフセットの高さは部位の中心なので、高さの半分だけ下げて足元にする。
            double oy = (offsets[i * 3 + 2] - heights[i] * 0.5) * scale;

            double x = boss.m_20185_() + sx * ox + cx * oz;
            double y = boss.m_20186_() + oy;
            double z = boss.m_20189_() + sz * ox + cz * oz;

            // On the first placement the previous position equals the new one. After that it is
            // the part's position just before this move.
            double px = placedOnce ? p.m_20185_() : x;
            double py = placedOnce ? p.m_20186_() : y;
            double pz = placedOnce ? p.m_20189_() : z;
            // X and Z are read before m_6034_ because PartIndex.moved needs the old spot.
            double oldX = p.m_20185_(), oldZ = p.m_20189_();
            p.m_6034_(x, y, z);
            // 部位の位置索引を更新する。
            PartIndex.moved(boss.m_9236_(), p, oldX, oldZ);
            // These are written after m_6034_, so both sets of previous-position fields end up
            // holding px, py and pz.
            p.f_19854_ = px; p.f_19855_ = py; p.f_19856_ = pz;
            p.xOld = px; p.yOld = py; p.zOld = pz;
        }
        // This is set only after every part has been placed once.
        placedOnce = true;
    }
}
