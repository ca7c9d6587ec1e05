/*
 * Sends chat notices about placed organs and new fissures, but only while the static enabled flag
 * is on. Each notice goes to every player in the server's list who passes player.m_20310_(2). Each
 * notice carries a green button that runs an /ov perf tp command. viewFrom works out a standing
 * point outside an organ and the yaw and pitch that face its centre, and tp moves the player
 * there.
 */
package com.veltera.overgrownvegetation.organ;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * 器官と亀裂の出現の通知(権限のあるプレイヤー向け)。
 *
 * 通知には座標への tp ボタンを付ける。
 */
public final class OrganNotices
{
    private OrganNotices()
    {
    }

    private static final String K = "commands.overgrown_vegetation.organ_notice.";
    private static boolean enabled;

    public static boolean enabled()
    {
        return enabled;
    }

    public static void setEnabled(boolean on)
    {
        enabled = on;
    }

    /** 器官の配置を通知する */
    public static void organ(ServerLevel level, ForestOrgans.Organ o)
    {
        if (!enabled || o == null)
        {
            return;
        }

        // The message is built from keys under K: the kind's id, small or big, and takeover or
        // forest by whether takeover is set. y shows ? until the organ is resolved.
        Component kind = Component.m_237115_("commands.overgrown_vegetation.forest.kind."
                + o.kind.id);
        Component size = Component.m_237115_(K + (o.small ? "small" : "big"));
        Component origin = Component.m_237115_(K + (o.takeover != null ? "takeover" : "forest"));
        String y = o.resolved() ? Integer.toString(o.y) : "?";
        send(level, Component.m_237110_(K + "organ", origin, kind, size, o.x, y, o.z),
                "/ov perf organ tp " + o.id);
    }

    /** 亀裂(または穿孔)の出現を通知する */
    public static void fissure(ServerLevel level, int x, int y, int z, boolean borer)
    {
        if (!enabled)
        {
            return;
        }

        // The button command carries only x, plus " borer" for borers; y and z appear only in the
        // message text.
        send(level, Component.m_237110_(K + (borer ? "borer" : "fissure"), x, y, z),
                "/ov perf fissure tp " + x + (borer ? " borer" : ""));
    }

    private static void send(ServerLevel level, Component message, String command)
    {
        Component go = Component.m_237115_(K + "button").m_130938_(style -> style
                .m_131140_(ChatFormatting.GREEN)
                .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, command))
                .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_,
                        Component.m_237113_(command))));
        MutableComponent full = Component.m_237119_()
                .m_7220_(message).m_130946_(" ").m_7220_(go);
        // Set before the player loop, so it changes even when no player receives the notice.
        lastSent = command;

        for (ServerPlayer player : level.m_7654_().m_6846_().m_11314_())
        {
            if (player.m_20310_(2))
            {
                player.m_213846_(full);
            }
        }
    }

    /** 直前に送った通知のボタンの命令 */
    static String lastSent;

    /**
     * 器官を見渡す視点(立つ位置と向き)。
     */
    public record View(Vec3 at, float yaw, float pitch)
    {
    }

    /**
     * Distance comes from organ size. Takeover organs use 8 or 18. Other organs use
     * OrganClearing.radius of their blueprint when one exists, and otherwise 10 or 30.
     */
    public static View viewFrom(ServerLevel level, ForestOrgans.Organ o, Vec3 player,
                                boolean flying)
    {
        /* 器官の大きさから離れる距離を決める */
        int reach = o.small ? 10 : 30;

        if (o.takeover == null)
        {
            OrganBlueprint bp = OrganWorld.blueprint(o);

            if (bp != null)
            {
                reach = OrganClearing.radius(bp, o.small);
            }
        }
        else
        {
            reach = o.small ? 8 : 18;
        }

        // An unresolved organ has no trusted y, so the heightmap of its column stands in as the
        // ground.
        int ground = o.resolved() ? o.y : level.m_6924_(
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                o.x, o.z);
        /* 器官の中心の少し上を見る点にする */
        Vec3 eye = new Vec3(o.x + 0.5, ground + reach * 0.3, o.z + 0.5);

        // The view point lies on the horizontal line from the organ toward the player, keeping the
        // player on the side they came from.
        double dx = player.f_82479_ - eye.f_82479_;
        double dz = player.f_82481_ - eye.f_82481_;
        Vec3 out = new Vec3(dx, 0, dz);

        // A player on or next to the organ column gives a near-zero direction, so a fixed diagonal
        // is used before normalising.
        if (out.m_82556_() < 1)
        {
            out = new Vec3(1, 0, 1);
        }

        out = out.m_82541_();

        // Example: a big takeover organ has reach 18, so the stand point is 26 blocks out and the
        // look point is 5.4 above ground.
        double dist = reach + 8;
        int vx = Mth.m_14107_(eye.f_82479_ + out.f_82479_ * dist);
        int vz = Mth.m_14107_(eye.f_82481_ + out.f_82481_ * dist);
        int vy = level.m_6924_(Heightmap.Types.MOTION_BLOCKING, vx, vz);
        double standY = vy;

        // For the same reach 18, a flyer stands at least 14.8 above ground and at least one block
        // above the surface.
        if (flying)
        {
            /* 飛べる者は地形の上に出す */
            standY = Math.max(vy + 1.0, ground + reach * 0.6 + 4.0);
        }

        /* 立つ位置から目の高さ(+1.62)で見る点を向く */
        Vec3 lookAt = new Vec3(vx + 0.5, standY, vz + 0.5);
        // The look vector runs from the eye height 1.62 above the stand point to the organ point.
        // Subtracting 90 from atan2 gives Minecraft's yaw, where 0 faces +z, and pitch is negated
        // so looking down is positive.
        Vec3 d = eye.m_82546_(lookAt.m_82520_(0, 1.62, 0));
        float yaw = (float) (Mth.m_14136_(d.f_82481_, d.f_82479_) * Mth.RAD_TO_DEG) - 90.0F;
        float pitch = (float) -(Mth.m_14136_(d.f_82480_, d.m_165924_()) * Mth.RAD_TO_DEG);
        return new View(lookAt, yaw, pitch);
    }

    /** 器官を見渡す位置へプレイヤーをテレポートする */
    public static void tp(ServerLevel level, ServerPlayer player, ForestOrgans.Organ o)
    {
        boolean flying = player.m_150110_().f_35936_;
        View v = viewFrom(level, o, player.m_20182_(), flying);

        if (flying)
        {
            player.m_150110_().f_35935_ = true;
        }

        player.m_6885_();
        player.m_8999_(level, v.at().f_82479_, v.at().f_82480_, v.at().f_82481_,
                v.yaw(), v.pitch());
    }
}
