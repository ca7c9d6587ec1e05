/*
 * Registers debug commands under /ov perf eco for sources with permission level 2. The bare den
 * command counts den POIs and their occupants within 48 blocks and prints them with counters read
 * from EcoDens. stock and release act on the nearest den within 16 blocks, and scan converts the
 * executor's chunk through EcoDens. Each handler replies to the source and returns a number as the
 * command result.
 */
package com.veltera.overgrownvegetation.ecosystem.life;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 検証用コマンド——洞(/ov perf eco den 配下)。
 * <p>
 * 近くの洞へ種を入れる・全員を出す・今いるチャンクを洞にする・集計を見る。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class EcoDenCommand {

    private EcoDenCommand() {
    }

    /**
     * Forge calls this on the FORGE bus when commands are registered.
     */
    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // The permission check sits at perf and so covers everything below it; count is limited to
        // 1 through CAPACITY by its argument type, and scan hangs off eco, giving /ov perf eco
        // scan.
        event.getDispatcher().register(Commands.m_82127_("ov")
                .then(Commands.m_82127_("perf").requires(s -> s.m_6761_(2))
                        .then(Commands.m_82127_("eco")
                                .then(Commands.m_82127_("den")
                                        .executes(ctx -> show(ctx.getSource()))
                                        .then(Commands.m_82127_("stock")
                                                .then(Commands.m_82129_("species", StringArgumentType.word())
                                                        .then(Commands.m_82129_("count",
                                                                IntegerArgumentType.integer(1, EcoDenBlockEntity.CAPACITY))
                                                                .executes(ctx -> stock(ctx.getSource(),
                                                                        StringArgumentType.getString(ctx, "species"),
                                                                        IntegerArgumentType.getInteger(ctx, "count"))))))
                                        .then(Commands.m_82127_("release")
                                                .executes(ctx -> release(ctx.getSource()))))
                                .then(Commands.m_82127_("scan").executes(ctx -> scan(ctx.getSource()))))));
    }

    // ── /ov perf eco den ───────────────────────────────────
    private static int show(CommandSourceStack source) {
        ServerLevel level = source.m_81372_();
        BlockPos origin = BlockPos.m_274446_(source.m_81371_());
        // An array lets the lambda below update both counters.
        final int[] n = {0, 0}; // 半径 48 の洞の数, その中の個体数
        // Every den POI within 48 blocks counts, whether occupied or not.
        level.m_8904_().m_27181_(holder -> holder.m_203565_(EcoBlocks.DEN_POI.getKey()),
                origin, 48, PoiManager.Occupancy.ANY).forEach(rec -> {
            n[0]++;
            // A POI whose block entity is not a den still counts as a den but adds no occupants.
            if (level.m_7702_(rec.m_27257_()) instanceof EcoDenBlockEntity den) {
                n[1] += den.count();
            }
        });
        int[] wd = EcoDens.live(level, origin.m_123341_(), origin.m_123343_());
        // Locale.ROOT keeps number formatting independent of the server locale.
        String msg = String.format(Locale.ROOT,
                "洞 %d 個(中に %d 体)・まわりの獲物 %d / %d・狩る側 %d / %d・後付けで見たチャンク %d・回った %d・見た %d・汚染でない %d・読み込みなし %d・洞にした %d・端 %d・乱数で外れ %d・空けられない %d・床なし %d・空けた %d・塞いだ物 %s",
                n[0], n[1], wd[0], EcoDens.cap(level, 0, origin), wd[1], EcoDens.cap(level, 1, origin),
                EcoDens.Scanned.get(level).done.size(), EcoDens.STATS[0], EcoDens.STATS[1], EcoDens.STATS[2],
                EcoDens.STATS[3], EcoDens.STATS[4], EcoDens.STATS[5], EcoDens.STATS[6], EcoDens.STATS[7],
                EcoDens.STATS[8], EcoDens.STATS[9], EcoDens.BLOCKED);
        // false means the reply is not broadcast to other operators.
        source.m_288197_(() -> Component.m_237113_(msg), false);
        // The command result is the number of dens found.
        return n[0];
    }

    /** 半径 16 で一番近い洞。無ければ null */
    private static BlockPos nearest(CommandSourceStack source) {
        ServerLevel level = source.m_81372_();
        BlockPos origin = BlockPos.m_274446_(source.m_81371_());
        // The closest den POI within 16 blocks, a shorter reach than show's 48.
        return level.m_8904_().m_27192_(holder -> holder.m_203565_(EcoBlocks.DEN_POI.getKey()),
                origin, 16, PoiManager.Occupancy.ANY).orElse(null);
    }

    private static int stock(CommandSourceStack source, String species, int count) {
        ServerLevel level = source.m_81372_();
        BlockPos pos = nearest(source);
        EntityType<?> type = EcoDens.type(species);
        // A missing den, an unknown species or a non-den block entity all get the same error.
        if (pos == null || type == null || !(level.m_7702_(pos) instanceof EcoDenBlockEntity den)) {
            source.m_81352_(Component.m_237113_("16 ブロック以内に洞が無いか、種の名前が違う"));
            return 0;
        }
        // Uses the game time as stockedAt; stock drops any amount beyond the free room.
        den.stock(type, count, level.m_46467_());
        // Reports the den's total count, not the number added: 2 inside plus a request for 3
        // reports 3.
        source.m_288197_(() -> Component.m_237113_("洞 " + pos.m_123344_() + " に " + species
                + " を " + den.count() + " 体"), false);
        return den.count();
    }

    private static int release(CommandSourceStack source) {
        ServerLevel level = source.m_81372_();
        BlockPos pos = nearest(source);
        if (pos == null || !(level.m_7702_(pos) instanceof EcoDenBlockEntity den)) {
            source.m_81352_(Component.m_237113_("16 ブロック以内に洞が無い"));
            return 0;
        }
        BlockState state = level.m_8055_(pos);
        // The facing is handed to crawlOut for each released mob, instead of turning them on a
        // player as breaking does.
        Direction facing = state.m_61143_(EcoDenBlock.FACING);
        int released = den.releaseAll(level, EcoDenBlock.mouth(pos, state),
                EcoDenBlock.outYaw(state), m -> EcoDens.crawlOut(m, facing));
        source.m_288197_(() -> Component.m_237113_("洞 " + pos.m_123344_() + " から "
                + released + " 体出した"), false);
        return released;
    }

    private static int scan(CommandSourceStack source) {
        ServerLevel level = source.m_81372_();
        // Acts on the chunk holding the executor's position; the result is both the reply and the
        // command result.
        int converted = EcoDens.convertChunk(level,
                level.m_46745_(BlockPos.m_274446_(source.m_81371_())));
        source.m_288197_(() -> Component.m_237113_("このチャンクで洞にした端 " + converted), false);
        return converted;
    }
}
