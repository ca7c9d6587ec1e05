/*
 * Registers an operator command tree on Forge's command registration event that turns entities
 * into generic infected, reverts them, or lists the infected ones nearby. The transform and revert
 * handlers loop over the selected entities, skip any that are not living, and pass each one to
 * GenericInfection. Each handler sends one summary message and returns its count as the command
 * result. The list handler searches a cube around the command source for infected entities, reads
 * each one's GENERIC_INFECTED attachment and target goals, and builds a report that shows at most
 * 20 entries.
 */
package com.veltera.overgrownvegetation.infect;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.veltera.overgrownvegetation.port.attachment.OvAttach;
import com.veltera.overgrownvegetation.registry.ModAttachments;

import java.util.Collection;
import java.util.List;
import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * operator（権限レベル 2）用の {@code /ov perf infection} コマンド。
 *
 * <ul>
 *   <li>{@code /ov perf infection transform <targets> [instant]}<br>
 *       対象を汎用の感染体に変える。[instant] ですぐ変える</li>
 *   <li>{@code /ov perf infection revert <targets>} 戻す</li>
 *   <li>{@code /ov perf infection list [<radius>]} 半径内（既定 32）の変わった Mob を一覧
 *       — 変わる途中か変わり終えたか、ボス、種、狙い、Goal も出す</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class GenericInfectionCommand {

    private GenericInfectionCommand() {
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // The permission check sits on the "perf" node, so it covers every subcommand below it.
        // The "instant" literal is optional after the targets, and list uses a radius of 32 when
        // none is given; otherwise the radius must be between 1 and 256.
        event.getDispatcher().register(
                Commands.literal("ov")
                        .then(Commands.literal("perf")
                                .requires(src -> src.hasPermission(2))
                                .then(Commands.literal("infection")
                                        .then(Commands.literal("transform")
                                                .then(Commands.argument("targets", EntityArgument.entities())
                                                        .executes(ctx -> transform(ctx.getSource(),
                                                                EntityArgument.getEntities(ctx, "targets"), false))
                                                        .then(Commands.literal("instant")
                                                                .executes(ctx -> transform(ctx.getSource(),
                                                                        EntityArgument.getEntities(ctx, "targets"),
                                                                        true)))))
                                        .then(Commands.literal("revert")
                                                .then(Commands.argument("targets", EntityArgument.entities())
                                                        .executes(ctx -> revert(ctx.getSource(),
                                                                EntityArgument.getEntities(ctx, "targets")))))
                                        .then(Commands.literal("list")
                                                .executes(ctx -> list(ctx.getSource(), 32))
                                                .then(Commands.argument("radius", IntegerArgumentType.integer(1, 256))
                                                        .executes(ctx -> list(ctx.getSource(),
                                                                IntegerArgumentType.getInteger(ctx, "radius"))))))));
    }

    private static int transform(CommandSourceStack src, Collection<? extends Entity> targets, boolean instant) {
        // Entities that are not living are skipped and appear in neither count. For example, with
        // 5 targets where 2 turn, 1 is already turned, 1 is refused and 1 is a dropped item, the
        // message reads 2 turned and 1 refused.
        int turned = 0;
        int refused = 0; // 感染体に変えられなかった数
        for (Entity e : targets) {
            if (e instanceof LivingEntity livingEntity) {
                if (GenericInfection.turn(livingEntity, instant)) {
                    turned++;
                } else if (!GenericInfection.isTurned(livingEntity)) {
                    // 既に変わった Mob は数えない
                    refused++;
                }
            }
        }
        // The message is built inside a Supplier lambda, which can only capture effectively final
        // locals, so the counters are copied here.
        final int turn = turned;
        final int ref = refused;
        // Passing true lets the message also be broadcast to other operators and the log, while
        // list below passes false and answers only the sender.
        src.sendSuccess(() -> Component.literal(turn + " 体を汎用の感染体に変えた"
                + (instant ? "(すぐ)" : "")
                + (ref > 0 ? "・なれない " + ref + " 体(専用の G1 がある・植物側・除外の種)" : "")), true);
        // The command result is the number that actually turned, not the number of targets.
        return turned;
    }

    private static int revert(CommandSourceStack src, Collection<? extends Entity> targets) {
        int reverted = 0;
        for (Entity e : targets) {
            if (e instanceof LivingEntity livingEntity && GenericInfection.revert(livingEntity)) {
                reverted++;
            }
        }
        final int count = reverted;
        src.sendSuccess(() -> Component.literal(count + " 体を戻した"), true);
        return reverted;
    }

    private static int list(CommandSourceStack src, int radius) {
        // The tick is read once so that every row's elapsed time and transforming state are
        // measured against the same moment.
        long now = src.getLevel().getGameTime();
        // AABB.ofSize takes full side lengths, so radius * 2 gives a cube reaching radius blocks
        // each way rather than a sphere. A radius of 32 searches a 64-block cube, and only turned
        // entities pass the filter.
        List<? extends LivingEntity> found = src.getLevel().getEntitiesOfClass(LivingEntity.class,
                AABB.ofSize(src.getPosition(), radius * 2, radius * 2, radius * 2),
                GenericInfection::isTurned);
        StringBuilder sb = new StringBuilder(
                "変わった Mob " + found.size() + " 体(起動してから変えた回数 " + GenericInfection.turnedCount + ")");
        int shown = 0;
        for (LivingEntity e : found) {
            // The post-increment lets rows 0 to 19 print, and the 21st entity ends the loop with a
            // remainder line. For example, with 25 found the report shows 20 rows followed by "ほか
            // 5 体".
            if (shown++ >= 20) {
                sb.append("\n…ほか ").append(found.size() - 20).append(" 体");
                break;
            }
            GenericInfected data = OvAttach.getData(e, ModAttachments.GENERIC_INFECTED);
            // This is the number of ticks since the transformation started, and it is shown
            // against transformTicks while the entity is still changing.
            long elapsed = now - data.startTick;
            // Locale.ROOT keeps the decimal point a period regardless of the server locale. The
            // seed is printed as 16 zero-padded hex digits.
            sb.append(String.format(Locale.ROOT, "\n%s #%d %.0f,%.0f,%.0f 体力 %.1f/%.1f %s%s 種 %016x",
                    BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()), e.getId(),
                    e.getX(), e.getY(), e.getZ(), e.getHealth(), e.getMaxHealth(),
                    data.transforming(now) ? "変わる途中 " + elapsed + "/" + data.transformTicks + " tick" : "変わり終えた",
                    data.boss ? "・ボス" : "", data.seed));
            // 今の狙いと予備
            LivingEntity victim = (e instanceof Mob mobSelf) ? GenericInfectionAi.targetOf(mobSelf) : null;
            // Only Mob instances have a target; any other living entity shows "なし".
            sb.append("\n  狙い ").append(victim == null ? "なし"
                    : BuiltInRegistries.ENTITY_TYPE.getKey(victim.getType()) + " #" + victim.getId())
                    .append(" 予備 ").append(data.fallbackOn);
            // 動いている Goal と、標的選びの Goal（* は動いているもの）
            if (e instanceof Mob mob) {
                sb.append(" 動いている Goal ");
                // Only goals that are currently running are listed from the goal selector, while
                // the target selector lists every goal and marks the running ones with *.
                mob.goalSelector.getAvailableGoals().stream().filter(WrappedGoal::isRunning)
                        .forEach(g -> sb.append(g.getGoal().getClass().getSimpleName()).append(' '));
                sb.append("| 標的 ");
                mob.targetSelector.getAvailableGoals().forEach(
                        g -> sb.append(g.getGoal().getClass().getSimpleName()).append(g.isRunning() ? "* " : " "));
            }
        }
        final String text = sb.toString();
        src.sendSuccess(() -> Component.literal(text), false);
        // The result is the total found, including any entries cut from the report.
        return found.size();
    }
}
