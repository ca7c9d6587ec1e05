/*
 * Registers the /ov perf ley research command tree, with permission level 2 required at the perf
 * node, and maps each subcommand onto Research, ResearchData and ResearchTree calls. The bare
 * research node prints a status line. open unlocks one node or every node, and reset cancels the
 * active research and wipes the saved data before broadcasting. finish forces completion, power
 * overwrites the active bench's buffer, and reload re-reads the tree. Executors return 1 on
 * success and 0 after sending an error to the source.
 */
package com.veltera.overgrownvegetation.research;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** {@code /ov perf ley research ...} 地脈研究の操作(権限2)。 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ResearchCommand {

    private ResearchCommand() {}

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // The requires on perf covers every node below it, so all research subcommands need
        // permission level 2.
        event.getDispatcher().register(Commands.m_82127_("ov")
                .then(Commands.m_82127_("perf")
                        .requires(s -> s.m_6761_(2))
                        .then(Commands.m_82127_("ley")
                                .then(Commands.m_82127_("research")
                                        .executes(ctx -> {
                                            // The message is built lazily through the supplier.
                                            // This read-only reply passes false, where the
                                            // subcommands that change state pass true.
                                            ctx.getSource().m_288197_(
                                                    () -> Component.m_237113_(status(ctx.getSource().m_81377_())), false);
                                            return 1;
                                        })
                                        .then(Commands.m_82127_("open")
                                                .then(Commands.m_82129_("node", StringArgumentType.word())
                                                        .executes(ctx -> {
                                                            // StringArgumentType.word() accepts one unquoted
                                                            // word, so the id cannot contain spaces.
                                                            String id = StringArgumentType.getString(ctx, "node");
                                                            MinecraftServer server = ctx.getSource().m_81377_();
                                                            ResearchTree tree = ResearchTree.get();
                                                            // The literal all is matched before any tree lookup,
                                                            // and then every key of tree.nodes() is passed to
                                                            // Research.open with false.
                                                            if (id.equals("all")) {
                                                                // all なら全節を開く
                                                                tree.nodes().keySet().forEach(k -> Research.open(server, k, false));
                                                            } else {
                                                                // An unknown id sends an error and returns 0 without
                                                                // opening anything.
                                                                if (tree.node(id) == null) {
                                                                    ctx.getSource().m_81352_(
                                                                            Component.m_237113_("その節は無い: " + id));
                                                                    return 0;
                                                                }
                                                                Research.open(server, id, false);
                                                            }
                                                            // The reply echoes the raw argument, so opening
                                                            // everything reports "all".
                                                            ctx.getSource().m_288197_(
                                                                    () -> Component.m_237113_("開いた: " + id), true);
                                                            return 1;
                                                        })))
                                        // 開いた節と走っている研究をすべて消す
                                        .then(Commands.m_82127_("reset").executes(ctx -> {
                                            MinecraftServer server = ctx.getSource().m_81377_();
                                            // Research.cancel runs while the active entry still
                                            // exists. clearAll then drops both the opened set and
                                            // the active entry, and broadcastState is called after
                                            // that, so it works on the emptied data.
                                            Research.cancel(server, null);
                                            ResearchData.get(server).clearAll();
                                            Research.broadcastState(server);
                                            ctx.getSource().m_288197_(
                                                    () -> Component.m_237113_("研究をすべて閉じた"), true);
                                            return 1;
                                        }))
                                        .then(Commands.m_82127_("finish").executes(ctx -> {
                                            MinecraftServer server = ctx.getSource().m_81377_();
                                            // This checks only that something is running, not how
                                            // far it has got. Research.complete is called at any
                                            // progress, and this branch sends no success message
                                            // of its own.
                                            if (ResearchData.get(server).active() == null) {
                                                ctx.getSource().m_81352_(Component.m_237113_("走っている研究は無い"));
                                                return 0;
                                            }
                                            Research.complete(server);
                                            return 1;
                                        }))
                                        .then(Commands.m_82127_("power")
                                                .then(Commands.m_82129_("fe", IntegerArgumentType.integer(0))
                                                        .executes(ctx -> {
                                                            MinecraftServer server = ctx.getSource().m_81377_();
                                                            // 走っている研究の研究台へFEを設定する
                                                            ResearchData.Active a = ResearchData.get(server).active();
                                                            ServerLevel sl = a == null
                                                                    ? null
                                                                    : server.m_129880_(a.bench.m_122640_());
                                                            BlockPos bp = a == null
                                                                    ? null
                                                                    : a.bench.m_122646_();
                                                            // No active research, a dimension key with no loaded
                                                            // level, and a block entity of another type all fall
                                                            // through to the same error.
                                                            if (sl != null
                                                                    && sl.m_7702_(bp) instanceof ResearchBenchBlockEntity be) {
                                                                // integer(0) already rejects negatives, and
                                                                // setEnergy has no upper cap, so the typed value is
                                                                // stored as is and read back for the reply.
                                                                be.setEnergy(IntegerArgumentType.getInteger(ctx, "fe"));
                                                                ctx.getSource().m_288197_(() -> Component.m_237113_(
                                                                        "研究台の地脈の力 = " + be.energy() + " FE"), true);
                                                                return 1;
                                                            }
                                                            ctx.getSource().m_81352_(
                                                                    Component.m_237113_("走っている研究の研究台が無い"));
                                                            return 0;
                                                        })))
                                        .then(Commands.m_82127_("reload").executes(ctx -> {
                                            // The count in the reply comes from the newly loaded
                                            // tree, not the one in use before.
                                            ResearchTree tree = ResearchTree.reload();
                                            ctx.getSource().m_288197_(() -> Component.m_237113_(
                                                    "研究ツリーを読み直した(節 " + tree.nodes().size() + ")"), true);
                                            return 1;
                                        }))))));
    }

    /** 開いた節と走っている研究の状態を1行にまとめる。 */
    static String status(MinecraftServer server) {
        ResearchData data = ResearchData.get(server);
        ResearchTree tree = ResearchTree.get();
        // Opened node ids are joined with a middle dot in the data's insertion order; an empty set
        // prints as (無し).
        StringBuilder sb = new StringBuilder("開いた節: ")
                .append(data.done().isEmpty() ? "(無し)" : String.join("・", data.done()));
        ResearchData.Active a = data.active();
        if (a == null) {
            sb.append(" / 走っている研究: 無し");
        } else {
            // The node may be missing from the current tree, for example after a reload.
            ResearchTree.Node n = tree.node(a.node);
            sb.append(" / 走っている研究: ").append(a.node)
                    .append(" ").append(a.progress).append("/")
                    .append(n == null ? "?" : (Object) n.ticks()).append(" tick")
                    .append("・研究台 ").append(a.bench.m_122646_().m_123344_());
        }
        return sb.toString();
    }
}
