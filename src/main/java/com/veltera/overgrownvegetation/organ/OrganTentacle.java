/*
 * A tentacle entity grown from an organ that pushes nearby players away. The server tick checks
 * its organ every 100 ticks and stays idle while withered or cut. Otherwise it passes the players
 * inside strikeBox to strikeStep, which runs a windup, hit and cooldown cycle. The strike start
 * time and the packed phase lengths live in synced data, so clients can draw the same motion
 * through unfurl and point. Damage adds up in wounds until the tentacle is cut, and it lies limp
 * until cutUntil before it recovers. Organ id, length, heading, wither and cut state are saved
 * with the entity.
 */
package com.veltera.overgrownvegetation.organ;

import com.veltera.overgrownvegetation.data.DesignData;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * 器官から生え、獲物が近づくと叩きつける触手。
 */
public class OrganTentacle extends Entity {

    private static final EntityDataAccessor<Integer> LENGTH =
            SynchedEntityData.m_135353_(OrganTentacle.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Boolean> WITHERED =
            SynchedEntityData.m_135353_(OrganTentacle.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Float> HEADING =
            SynchedEntityData.m_135353_(OrganTentacle.class, EntityDataSerializers.f_135029_);
    /** 切り落とされてのた打ち回っている状態。 */
    private static final EntityDataAccessor<Boolean> CUT =
            SynchedEntityData.m_135353_(OrganTentacle.class, EntityDataSerializers.f_135035_);

    /** 叩きつけの命中が始まるゲーム時刻。-1 なら叩きつけていない。 */
    static final EntityDataAccessor<Long> STRIKE_AT =
            SynchedEntityData.m_135353_(OrganTentacle.class, EntityDataSerializers.f_244073_);
    /** 叩きつけの予備動作・命中・戻りの尺(tick、8bitずつ)。 */
    static final EntityDataAccessor<Integer> TIMING =
            SynchedEntityData.m_135353_(OrganTentacle.class, EntityDataSerializers.f_135028_);

    /** 体節密度。描画・当たり判定の折れ線の細かさ。 */
    public static final int SEGMENTS_PER_BLOCK = 4;

    /**
     * Id looked up in ForestOrgans every 100 ticks; the tentacle is discarded once that lookup
     * returns null.
     */
    private int organId;
    /** 同じ叩きつけに二度当たらないための台帳。 */
    private final Set<UUID> struck = new HashSet<>();
    /** 切り落とすまでに受けた与ダメージの蓄積。 */
    private float wounds;
    /** 切り落とされているならこの時刻(ゲーム時刻)まで。 */
    private long cutUntil;

    public OrganTentacle(EntityType<? extends OrganTentacle> type, Level level) {
        super(type, level);
        // Turns off block collision for this entity.
        this.f_19794_ = true;
    }

    public void setup(int organId, int length, float heading) {
        this.organId = organId;
        // Lengths under 3 are raised to 3, so point and segments always have some body to work
        // with.
        this.f_19804_.m_135381_(LENGTH, Math.max(3, length));
        this.f_19804_.m_135381_(HEADING, heading);
    }

    @Override
    protected void m_8097_() {
        f_19804_.m_135372_(LENGTH, 10);
        f_19804_.m_135372_(WITHERED, false);
        f_19804_.m_135372_(HEADING, 0f);
        f_19804_.m_135372_(CUT, false);
        f_19804_.m_135372_(STRIKE_AT, -1L);
        // Default packed timing: windup 6, hit 4 and recover 10 ticks, one byte each, starting
        // from the low byte.
        f_19804_.m_135372_(TIMING, 6 | (4 << 8) | (10 << 16));
    }

    public long strikeAt() { return f_19804_.m_135370_(STRIKE_AT); }

    public int windupTicks() { return f_19804_.m_135370_(TIMING) & 0xFF; }

    public int hitTicks() { return f_19804_.m_135370_(TIMING) >> 8 & 0xFF; }

    public int recoverTicks() { return f_19804_.m_135370_(TIMING) >> 16 & 0xFF; }

    /** 叩きつけの伸び具合: 予備動作で0から1へ、命中中は1、戻りで0へ。 */
    public float unfurl(float partialTick) {
        return unfurlAt(m_9236_().m_46467_() + partialTick);
    }

    /**
     * Works on a fractional time relative to STRIKE_AT. With the default 6/4/10 timing, t = -3
     * gives 1 - 3/6 = 0.5, t = 2 gives 1, and t = 9 gives 1 - 5/10 = 0.5. Windup and recover are
     * raised to at least 1, so the divisions never divide by zero.
     */
    public float unfurlAt(double time) {
        long at = strikeAt();
        if (at < 0) {
            return 0f;
        }
        int windup = Math.max(1, windupTicks());
        int hit = hitTicks();
        int recover = Math.max(1, recoverTicks());
        double t = time - at;
        if (t < -windup) {
            return 0f;
        }
        if (t < 0) {
            return (float) (1 + t / windup);
        }
        if (t < hit) {
            return 1f;
        }
        if (t < hit + recover) {
            return (float) (1 - (t - hit) / recover);
        }
        return 0f;
    }

    /** 命中が出る時間帯か。 */
    public boolean striking(long time) {
        long at = strikeAt();
        // The hit window is half-open: with STRIKE_AT 100 and hit 4, ticks 100 to 103 strike and
        // tick 104 does not.
        return at >= 0 && time >= at && time < at + hitTicks();
    }

    /** 体の 2/3 から先端までの叩きつけ範囲（ゲーム時刻で位置が変わる）。 */
    public AABB strikeBox(long time) {
        // Time wraps the same way as in swayTime, which keeps the float small and the box in phase
        // with the sway that clients draw.
        float t = time % 100000L;
        // Integer division: a length of 10 gives 40 segments, so the box spans from segment 26 to
        // the tip.
        Vec3 base = m_20182_().m_82549_(point(segments() * 2 / 3, t));
        Vec3 tip = m_20182_().m_82549_(point(segments(), t));
        double reach = DesignData.organs().tentacleReach;
        // The box is grown by half the reach setting on every side.
        return new AABB(base, tip).m_82400_(reach * 0.5);
    }

    private static int ticks(double seconds) {
        // Converts seconds to ticks at 20 per second, clamped to 1..255 so each phase fits its
        // byte in TIMING; 0.3 s becomes 6.
        return Math.max(1, Math.min(255, (int) Math.round(seconds * 20)));
    }

    /**
     * 予備動作 → 命中 → 冷却。命中中は範囲内の全員を一度ずつ叩く。
     */
    void strikeStep(long time, List<? extends Player> near) {
        OrganTable table = DesignData.organs();
        long at = strikeAt();

        // Nothing happens while winding up, because STRIKE_AT is already set.
        if (at >= 0 && time < at) {
            return; // 予備動作中
        }
        AABB box = strikeBox(time);
        if (striking(time)) {
            // 命中中。範囲内の全員を叩く
            for (Player player : near) {
                if (player.m_7500_() || player.m_5833_()
                        || !player.m_20191_().m_82381_(box) || !struck.add(player.m_20148_())) {
                    continue;
                }
                Vec3 away = new Vec3(player.m_20185_() - m_20185_(), 0,
                        player.m_20189_() - m_20189_());
                // A player almost straight above or below the root has no usable horizontal
                // direction, so the push follows the tentacle's heading instead.
                if (away.m_82556_() < 1.0E-4) {
                    away = new Vec3(Math.cos(heading()), 0, Math.sin(heading()));
                }
                Vec3 dir = away.m_82541_();
                double k = table.tentacleKnockback;
                player.m_5997_(dir.f_82479_ * k, 0.35 * k, dir.f_82481_ * k);
                // Flags the player so the new velocity is sent to its client.
                player.f_19864_ = true;
            }
            return;
        }
        // Cooldown is counted from the end of the hit window, not from the end of the recover
        // animation.
        if (at >= 0 && time < at + hitTicks() + ticks(table.tentacleCooldownSeconds)) {
            return; // 冷却中
        }
        // 誰かが範囲に入ったら、予備動作へ入る
        for (Player player : near) {
            if (!player.m_7500_() && !player.m_5833_() && player.m_20191_().m_82381_(box)) {
                // Each new strike starts with an empty ledger.
                struck.clear();
                f_19804_.m_135381_(TIMING, ticks(table.tentacleWindupSeconds)
                        | (ticks(table.tentacleHitSeconds) << 8)
                        | (ticks(table.tentacleRecoverSeconds) << 16));
                // TIMING must be written first, because windupTicks reads it back to place the hit
                // one windup after now.
                f_19804_.m_135381_(STRIKE_AT, time + windupTicks());
                return;
            }
        }
    }

    public int length() { return f_19804_.m_135370_(LENGTH); }

    public boolean withered() { return f_19804_.m_135370_(WITHERED); }

    public boolean cut() { return f_19804_.m_135370_(CUT); }

    /** 枯れているか、切り落とされてのた打ち回っているか。 */
    public boolean limp() { return withered() || cut(); }

    public float heading() { return f_19804_.m_135370_(HEADING); }

    public int organId() { return organId; }

    /** クライアント共通の時計（揺れ位相）。 */
    public float swayTime() { return m_9236_().m_46467_() % 100000;
    }

    /** 体節 segment の、根元からの相対位置。 */
    public Vec3 point(int segment, float time) {
        // progress runs from 0 at the root to 1 at segment length * 4.
        double progress = segment / (double) Math.max(1, length() * SEGMENTS_PER_BLOCK);
        double len = length();
        // 横へ張り出し、長いものほど重みで垂れる。力の抜けたものはさらに垂れる
        double reach = len * 0.55 * Math.sin(progress * Math.PI * 0.5);
        // Example: at the tip of a length-10 tentacle, reach is 5.5 and drop is 7.5, or 9.5 when
        // limp.
        double drop = len * (limp() ? 0.95 : 0.75) * progress * progress;
        // The entity id offsets the wave phases so that neighbouring tentacles do not move in
        // step; limp tentacles get no waves.
        double waveP = limp() ? 0 : Math.sin(time * 0.045 + m_19879_() * 1.7 + progress * 3) * 1.6 * progress;
        double waveY = limp() ? 0 : Math.sin(time * 0.031 + m_19879_()) * 0.35 * progress;
        double theta = heading() + waveY;
        // Rotates the outward reach and the sideways wave by theta in the x-z plane, matching the
        // atan2(z, x) in headingFrom.
        double x = Math.cos(theta) * reach - Math.sin(theta) * waveP;
        double z = Math.sin(theta) * reach + Math.cos(theta) * waveP;
        return new Vec3(x, -drop + (limp() ? 0 : Math.sin(time * 0.06 + m_19879_()) * 0.5 * progress), z);
    }

    public int segments() {
        return length() * SEGMENTS_PER_BLOCK;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (!(m_9236_() instanceof ServerLevel level)) {
            return;
        }
        // The organ lookup runs only every 100 ticks.
        if (f_19797_ % 100 == 0) {
            ForestOrgans.Organ organ = ForestOrgans.get(level).byId(organId);
            if (organ == null) {
                this.m_146870_();
                return;
            }
            // Withering is only switched on here; in this class, only loading from a tag can clear
            // it.
            if (organ.state == ForestOrgans.State.WITHERED && !withered()) {
                f_19804_.m_135381_(WITHERED, true);
            }
        }
        if (withered()) {
            return;
        }

        if (cut()) {
            // Once game time reaches cutUntil, the tentacle recovers with its wound tally reset.
            if (level.m_46467_() >= cutUntil) {
                f_19804_.m_135381_(CUT, false);
                wounds = 0;
            }
            return;
        }

        long now = level.m_46467_();
        // Only players already inside the current strike box are passed on.
        strikeStep(now, level.m_45976_(Player.class, strikeBox(now)));
    }

    @Override
    public boolean m_6087_() {
        // Withered tentacles stop being pickable, so they cannot be targeted.
        return !withered();
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // On the client side, and when withered, cut or invulnerable to the source, no damage is
        // taken and false is returned.
        if (!(m_9236_() instanceof ServerLevel level) || withered() || cut() || m_6673_(source)) {
            return false;
        }
        wounds += amount;
        // Damage accumulates across hits, and once the total reaches tentacleHealth the tentacle
        // is cut.
        if (wounds >= DesignData.organs().tentacleHealth) {
            f_19804_.m_135381_(CUT, true);
            // のた打ち回っている間は叩きつけられない
            f_19804_.m_135381_(STRIKE_AT, -1L);
            // The revive time is the configured seconds times 20 ticks from now.
            cutUntil = level.m_46467_() + (long) (DesignData.organs().tentacleReviveSeconds * 20);
            level.m_6263_(null, m_20185_(), m_20186_(), m_20189_(),
                    SoundEvents.f_12630_, SoundSource.HOSTILE, 1.0f, 0.7f);
        }
        return true;
    }

    @Override
    public boolean m_6783_(double distance) {
        // Distance is squared, so this renders within 128 blocks.
        return distance < 128 * 128;
    }

    @Override
    public AABB m_6921_() {
        // The culling box extends length + 2 sideways and downward for the drooping body, but only
        // 2 upward.
        double reach = length() + 2;
        return new AABB(m_20185_() - reach, m_20186_() - reach, m_20189_() - reach,
                m_20185_() + reach, m_20186_() + 2, m_20189_() + reach);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        organId = tag.m_128451_("Organ");
        // Clamped to 3 like setup, so a missing tag, read as 0, gives length 3.
        f_19804_.m_135381_(LENGTH, Math.max(3, tag.m_128451_("Length")));
        f_19804_.m_135381_(WITHERED, tag.m_128471_("Withered"));
        f_19804_.m_135381_(HEADING, tag.m_128457_("Heading"));
        f_19804_.m_135381_(CUT, tag.m_128471_("Cut"));
        cutUntil = tag.m_128454_("CutUntil");
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128405_("Organ", organId);
        tag.m_128405_("Length", length());
        tag.m_128379_("Withered", withered());
        tag.m_128350_("Heading", heading());
        tag.m_128379_("Cut", cut());
        tag.m_128356_("CutUntil", cutUntil);
    }

    /** (x, z) 方向の向き(ラジアン)。 */
    static float headingFrom(double x, double z) {
        // atan2(z, x), the inverse of the cos/sin use in point: direction (0, 1) gives pi/2.
        return (float) Mth.m_14136_(z, x);
    }
}
