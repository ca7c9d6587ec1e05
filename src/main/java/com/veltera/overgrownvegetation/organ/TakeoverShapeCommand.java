/*
 * Registers an operator command that plants one organ of a chosen kind and size on a given face,
 * builds it at once, and reports the result in chat. The command path is `ov perf organ shape kind
 * size pos nx ny nz`, with an optional trailing integer seed. `build` works in a fixed order: it
 * resolves the kind, builds a `Takeover.Face` from the block position and a normal, and checks
 * whether the face fits. It then plants through `Takeover.plant` and builds through
 * `OrganWorld.buildNow`. Last, it reads the timing and read counters that `TakeoverShapes` keeps
 * in static fields.
 */
package com.veltera.overgrownvegetation.organ;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.util.Locale;
import java.util.Random;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** 形の確認用(/ov perf organ shape ...)。指定した面に形を作り、何個置いたか・
 *  面に合うか・計画のミリ秒と読んだ数をチャットに返す。 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class TakeoverShapeCommand {

    private TakeoverShapeCommand() {
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // Each normal component is limited to -1..1. Both `executes` branches share `build`: the
        // one without a seed argument passes 0, which `build` treats as "no seed given".
        event.getDispatcher().register(Commands.m_82127_("ov")
                .then(Commands.m_82127_("perf").requires(src -> src.m_6761_(2))
                        .then(Commands.m_82127_("organ").then(Commands.m_82127_("shape")
                                .then(Commands.m_82129_("kind", StringArgumentType.word())
                                        .then(Commands.m_82129_("size", StringArgumentType.word())
                                        .then(Commands.m_82129_("pos", BlockPosArgument.m_118239_())
                                        .then(Commands.m_82129_("nx", IntegerArgumentType.integer(-1, 1))
                                        .then(Commands.m_82129_("ny", IntegerArgumentType.integer(-1, 1))
                                        .then(Commands.m_82129_("nz", IntegerArgumentType.integer(-1, 1))
                                                .executes(ctx -> build(ctx, 0))
                                                .then(Commands.m_82129_("seed", IntegerArgumentType.integer())
                                                        .executes(ctx -> build(ctx, IntegerArgumentType
                                                                .getInteger(ctx, "seed"))))))))))))));
    }

    /**
     * The command result is the number of blocks placed, never below 0. An unknown kind sends the
     * list of valid kinds as an error and returns 0 without planting anything.
     */
    private static int build(CommandContext<CommandSourceStack> ctx, int seed) {
        CommandSourceStack src = ctx.getSource();
        ServerLevel level = src.m_81372_();
        OrganKind kind = OrganKind.byId(StringArgumentType.getString(ctx, "kind"));
        if (kind == null) {
            src.m_81352_(Component.m_237113_("種類は phase / tower / sac / nursery / ley"));
            return 0;
        }
        // Only the exact word "big" selects the big shape. Any other word, such as "small" or
        // "large", gives the small one.
        boolean big = "big".equals(StringArgumentType.getString(ctx, "size"));
        BlockPos pos = BlockPosArgument.m_264582_(ctx, "pos");
        Takeover.Face face = new Takeover.Face(pos.m_123341_(), pos.m_123342_(), pos.m_123343_(),
                IntegerArgumentType.getInteger(ctx, "nx"), IntegerArgumentType.getInteger(ctx, "ny"),
                IntegerArgumentType.getInteger(ctx, "nz"));
        ForestOrgans organs = ForestOrgans.get(level);
        // A seed of 0 falls back to `level.m_46467_()`, so an explicit seed of 0 behaves the same
        // as leaving the seed out.
        Random rng = new Random(seed == 0 ? level.m_46467_() : seed);
        // The fit check runs before `plant` and `buildNow`, so it judges the face as it stood
        // before this organ's blocks were placed.
        boolean fits = TakeoverShapes.faceFits(level, kind, face);
        ForestOrgans.Organ organ = Takeover.plant(level, organs, face, big, kind, rng);
        int placed = OrganWorld.buildNow(level, organs, organ);
        // `lastPlanMs` and `lastPlanReads` are read after `buildNow`, so they report whatever plan
        // `TakeoverShapes` ran most recently. `Locale.ROOT` keeps the decimal point fixed whatever
        // the server locale is.
        String msg = String.format(Locale.ROOT, "TAKEOVER_SHAPE %s %s 置いた %d・面に合う %s・計画 %.2f ms・読み %d",
                kind.id, big ? "大" : "小", placed, fits ? "はい" : "いいえ",
                TakeoverShapes.lastPlanMs, TakeoverShapes.lastPlanReads);
        src.m_288197_(() -> Component.m_237113_(msg), true);
        // A negative count from `buildNow` is reported as 0 in the command result.
        return Math.max(0, placed);
    }
}
