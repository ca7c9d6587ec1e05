/*
 * Registers an "ov perf spore dirt" command tree that needs permission level 2 and is used to
 * inspect and tune equipment dirt. The bare node reports the executing player's dirt and stage for
 * each slot, followed by derived stats. "set" writes one value to every dirt-capable item the
 * player has equipped, reapplies modifiers and then reports through the same show method.
 * "clearrooms" wipes RoomDirt for the source's level. Registration runs when Forge fires
 * RegisterCommandsEvent, which the EventBusSubscriber annotation wires up.
 */
package com.veltera.overgrownvegetation.survival.decon;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.veltera.overgrownvegetation.survival.room.RoomAir;
import com.veltera.overgrownvegetation.survival.room.RoomDirt;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.event.RegisterCommandsEvent;

/**
 * /ov perf spore dirt の調整コマンド。
 * 装備の汚れを表示・設定し、clearrooms でこの次元の部屋の汚れを消す。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class DeconCommand {
    private DeconCommand() {}

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        event.getDispatcher().register(
            Commands.literal("ov")
                .then(Commands.literal("perf").requires(s -> s.hasPermission(2))
                    .then(Commands.literal("spore")
                        .then(Commands.literal("dirt")
                            .executes(DeconCommand::show)
                            .then(Commands.literal("set")
                                .then(Commands.argument("value", IntegerArgumentType.integer(0, 1_000_000))
                                    .executes(ctx -> {
                                        // Editing worn gear needs a player entity, so console and
                                        // command-block sources fail and return 0.
                                        if (!(ctx.getSource().getEntity() instanceof Player p)) {
                                            ctx.getSource().sendFailure(Component.literal("プレイヤーとして実行して"));
                                            return 0;
                                        }
                                        // Brigadier has already rejected values outside 0 to
                                        // 1,000,000 before this point.
                                        int v = IntegerArgumentType.getInteger(ctx, "value");
                                        for (EquipmentSlot slot : GearDirt.SLOTS) {
                                            ItemStack stack = p.getItemBySlot(slot);
                                            // Items that GearDirt.canGetDirty rejects are left
                                            // unchanged.
                                            if (!GearDirt.canGetDirty(stack)) continue;
                                            GearDirt.setDirt(stack, v);
                                        }
                                        // Runs once after all slots are written and before show
                                        // reads the new values.
                                        GearDirt.applyModifiers(p);
                                        return show(ctx);
                                    })))
                            .then(Commands.literal("clearrooms")
                                .executes(ctx -> {
                                    // After the cast to Object, the test works as a type and null
                                    // check, and a failed check returns 0 without any message.
                                    if (!((Object) ctx.getSource().getLevel() instanceof ServerLevel sl)) return 0;
                                    // Clears only the RoomDirt held for this level, so other
                                    // dimensions keep their dirt.
                                    RoomDirt.get(sl).clearAll();
                                    ctx.getSource().sendSuccess(() -> Component.literal("この次元の部屋の汚れを消した"), false);
                                    return 1;
                                })))))
        );
    }

    /**
     * Sends two success lines: the dirt for each slot, then the stats. Returns 1 on success, or 0
     * with a failure message.
     */
    private static int show(CommandContext<CommandSourceStack> ctx) {
        if (!(ctx.getSource().getEntity() instanceof Player p)) {
            ctx.getSource().sendFailure(Component.literal("プレイヤーとして実行して"));
            return 0;
        }
        // RoomAir.describe needs a ServerLevel, and this failure reuses the player-only message.
        if (!(p.level() instanceof ServerLevel sl)) {
            ctx.getSource().sendFailure(Component.literal("プレイヤーとして実行して"));
            return 0;
        }
        StringBuilder sb = new StringBuilder("汚れ:");
        for (EquipmentSlot slot : GearDirt.SLOTS) {
            ItemStack stack = p.getItemBySlot(slot);
            // Empty slots are skipped, so with no gear the line is only the prefix; a helmet with
            // dirt 120 at stage 1 adds " head=120(段1)".
            if (stack.isEmpty()) continue;
            sb.append(' ').append(slot.getName()).append('=').append(GearDirt.dirt(stack))
                .append("(段").append(GearDirt.stage(stack)).append(')');
        }
        // Turned into a fixed String before the sendSuccess supplier captures it.
        String line = sb.toString();
        ctx.getSource().sendSuccess(() -> Component.literal(line), false);
        // Carried points print as a whole number, the seep rate to three decimals followed by a
        // literal percent sign (from %%), and the break factor to two decimals, so 0.85 prints as
        // "×0.85".
        String stats = String.format(
            "持っている汚れ %.0f 点・汚れた装備から吸う %.3f %%秒/秒・掘る速さ ×%.2f・%s",
            GearDirt.carriedPoints(p), GearDirt.seepPerSecond(p),
            GearDirt.breakSpeedFactor(p), RoomAir.describe(sl, p.blockPosition()));
        ctx.getSource().sendSuccess(() -> Component.literal(stats), false);
        return 1;
    }
}
