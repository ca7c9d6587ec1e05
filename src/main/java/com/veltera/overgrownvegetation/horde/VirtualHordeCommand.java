/*
 * Registers the /ov perf virtual command tree for inspecting and driving virtual hordes. The bare
 * node prints a status line and list prints one line per swarm. on and off write the config flag
 * and then print the status, and clear removes every swarm. spawn builds new swarms from a head
 * count, a start point and a target point. Each handler returns a count as the command result.
 */
package com.veltera.overgrownvegetation.horde;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.veltera.overgrownvegetation.config.OvergrownVegetationConfig;
import com.veltera.overgrownvegetation.director.LargeRaids;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * {@code /ov perf virtual} コマンド（仮想の群れの表示・一覧・切替・消去・試験配置）。
 * 権限レベル 2 が要る。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class VirtualHordeCommand {
    /** spawn の混成種（順に巡回して割り当てる） */
    static final String[] MIX = {"gregaria", "vesicaria", "strobila", "falcimnes", "pilimnes", "saltimnes", "venamnes"};

    private VirtualHordeCommand() {
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // The requires check sits on the perf node, so every child below it, including virtual,
        // inherits the permission gate.
        event.getDispatcher().register(Commands.m_82127_("ov")
                .then(Commands.m_82127_("perf").requires(s -> s.m_6761_(2))
                .then(Commands.m_82127_("virtual")
                        .executes(ctx -> show(ctx.getSource()))
                        .then(Commands.m_82127_("clear").executes(ctx -> {
                            // clear reports how many it removed, and that number is also the
                            // command result.
                            int n = VirtualHordes.get(ctx.getSource().m_81377_()).clear();
                            ctx.getSource().m_288197_(() -> Component.m_237113_("仮想の群れを消した: " + n + " 体"), false);
                            return n;
                        }))
                        .then(Commands.m_82127_("list").executes(ctx -> list(ctx.getSource())))
                        .then(Commands.m_82127_("on").executes(ctx -> set(ctx.getSource(), true)))
                        .then(Commands.m_82127_("off").executes(ctx -> set(ctx.getSource(), false)))
                        .then(Commands.m_82127_("spawn")
                                .then(Commands.m_82129_("heads", IntegerArgumentType.integer(1, 20000))
                                        .then(Commands.m_82129_("fx", IntegerArgumentType.integer())
                                                .then(Commands.m_82129_("fz", IntegerArgumentType.integer())
                                                        .then(Commands.m_82129_("tx", IntegerArgumentType.integer())
                                                                .then(Commands.m_82129_("tz", IntegerArgumentType.integer())
                                                                        .executes(ctx -> spawn(ctx.getSource(),
                                                                                IntegerArgumentType.getInteger(ctx, "heads"),
                                                                                IntegerArgumentType.getInteger(ctx, "fx"),
                                                                                IntegerArgumentType.getInteger(ctx, "fz"),
                                                                                IntegerArgumentType.getInteger(ctx, "tx"),
                                                                                IntegerArgumentType.getInteger(ctx, "tz"))))))))))));
    }

    private static int show(CommandSourceStack src) {
        // attackers with no base counts across the whole level and returns {total, from virtual};
        // index 0 and index 1 come from two separate calls.
        String s = VirtualHordes.get(src.m_81377_()).describe(src.m_81377_().m_129783_())
                + "・大規模レイドの攻め手 " + VirtualRaids.attackers(src.m_81377_().m_129783_())[0]
                + "(うち仮想から " + VirtualRaids.attackers(src.m_81377_().m_129783_())[1] + ")/ 上限 " + LargeRaids.maxAlive();
        src.m_288197_(() -> Component.m_237113_(s), false);
        return 1;
    }

    private static int list(CommandSourceStack src) {
        Vec3 p = src.m_81371_();
        long now = src.m_81377_().m_129783_().m_46467_();
        int n = 0;
        for (VirtualHordes.Swarm s : VirtualHordes.get(src.m_81377_()).swarms()) {
            // Distance to the caller and distance left to the target are both horizontal, ignoring
            // y.
            double d = Math.sqrt((s.x - p.f_82479_) * (s.x - p.f_82479_) + (s.z - p.f_82481_) * (s.z - p.f_82481_));
            double remain = Math.sqrt((s.tx - s.x) * (s.tx - s.x) + (s.tz - s.z) * (s.tz - s.z));
            // State priority is retreating, then arrived (arrivedAt >= 0, shown as ticks since
            // arrival), then waiting, then moving.
            String state = s.retreating ? "引き返し"
                    : s.arrivedAt >= 0 ? "着いた(" + (now - s.arrivedAt) + " tick)"
                    : s.waiting ? "待ち" : "進む";
            String line = String.format(Locale.ROOT,
                    "群れ #%d %d 体 (%.0f %.0f %.0f) 自分から %.0f・行き先まで %.0f・%s%s",
                    s.id, s.size(), s.x, s.y, s.z, d, remain, state, s.extraTag.isEmpty() ? "" : "・" + s.extraTag);
            src.m_288197_(() -> Component.m_237113_(line), false);
            n++;
        }
        // The result is the number of swarms listed, so an empty list returns 0 after the notice.
        if (n == 0) {
            src.m_288197_(() -> Component.m_237113_("仮想の群れは無い"), false);
        }
        return n;
    }

    private static int set(CommandSourceStack src, boolean on) {
        // Writes the config value, then reports through show like the bare command.
        OvergrownVegetationConfig.COMMON.virtualHordeEnabled.set(on);
        return show(src);
    }

    /**
     * 仮想の群れを合成して置く。64 体ごとに別の群れへ分け、(fx, fz) を中心に
     * 進行方向と直交に 12 ブロック間隔で並べて (tx, tz) へ向かわせる。
     */
    static int spawn(CommandSourceStack src, int heads, int fx, int fz, int tx, int tz) {
        ServerLevel level = src.m_81377_().m_129783_();
        VirtualHordes hordes = VirtualHordes.get(src.m_81377_());
        double dx = tx - fx, dz = tz - fz;
        // Clamping len avoids division by zero when start and target coincide; px and pz then
        // become 0 and every swarm lands on (fx, fz).
        double len = Math.max(0.001, Math.sqrt(dx * dx + dz * dz));
        double px = -dz / len, pz = dx / len;   // 進行方向に直交する単位ベクトル
        int placed = 0, swarms = 0;
        for (int h = 0; h < heads; h += 64) {
            Map<EntityType<?>, Integer> counts = new LinkedHashMap<>();
            // The last chunk takes the remainder: 200 heads give chunks of 64, 64, 64 and 8.
            int head = Math.min(64, heads - h);
            for (int i = 0; i < head; i++) {
                // Species cycle through MIX starting at placed. A 64-head chunk over 7 species
                // gives the first species 10 and the others 9, and the next chunk starts at
                // MIX[1].
                counts.merge(BuiltInRegistries.f_256780_.m_7745_(ResourceLocation.fromNamespaceAndPath(
                        "overgrown_vegetation", MIX[(placed + i) % MIX.length])), 1, Integer::sum);
            }
            // This centers the row on (fx, fz). For 200 heads there are 4 chunks,
            // so the offsets are -18, -6, 6 and 18.
            double off = (swarms - ((heads + 63) / 64 - 1) / 2.0) * 12.0;
            double bx = fx + px * off, bz = fz + pz * off;
            double sy = VirtualHordes.surfaceY(level, bx, bz);
            // A NaN from surfaceY falls back to height 64, and +0.5 moves the target to the block
            // center.
            VirtualHordes.Swarm s = hordes.spawn(bx, Double.isNaN(sy) ? 64 : sy, bz, -1, tx + 0.5, tz + 0.5, "", counts);
            // A null swarm adds nothing to placed or swarms.
            if (s != null) {
                placed += s.size();
                swarms++;
            }
        }
        // Effectively final copies for the message lambda.
        int finalPlaced = placed;
        int finalSwarms = swarms;
        src.m_288197_(() -> Component.m_237113_("仮想の群れを置いた: " + finalSwarms + " 群れ・" + finalPlaced + " 体"), false);
        return placed;
    }
}
