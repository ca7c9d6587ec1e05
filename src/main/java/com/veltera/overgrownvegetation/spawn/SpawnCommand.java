/*
 * Registers the /ov perf spawns command tree, gated at permission level 2. The lurker branch tries
 * one fog lurker spawn at the source's X and Z, tags a success and reports the result. The march
 * branch passes integer coordinates to PlantMarch.begin for nearby mobs.
 */
package com.veltera.overgrownvegetation.spawn;

import com.mojang.brigadier.arguments.IntegerArgumentType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** 検証用コマンド: 霧の潜伏者の召喚と、指定座標への行進命令。 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SpawnCommand {

    private SpawnCommand() {}

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent e) {
        // The permission check sits on the perf node, so every branch below it inherits it.
        e.getDispatcher().register(Commands.m_82127_("ov")
                .then(Commands.m_82127_("perf").requires(s -> s.m_6761_(2))
                .then(Commands.m_82127_("spawns")
                        .then(Commands.m_82127_("lurker").executes(c -> {
                            CommandSourceStack src = c.getSource();
                            Vec3 at = src.m_81371_();
                            // trySpawn gets the source position's X and Z and the level's random
                            // source; no Y is passed.
                            Mob m = FogLurkers.trySpawn(src.m_81372_(), at.f_82479_, at.f_82481_, src.m_81372_().m_213780_());
                            if (m != null) m.m_20049_("ov_fog_lurker_manual"); // 手動召喚の印
                            src.m_288197_(() -> Component.m_237113_(m == null
                                    ? "出せなかった(汚染地帯の外・見通しの縁に木が無い)"
                                    : "霧の中の本物: " + m.m_6095_().m_20676_().getString()
                                    + " (" + m.m_146903_() + ", " + m.m_146904_() + ", " + m.m_146907_() + ")"), false);
                            // The command returns 1 after a spawn and 0 otherwise.
                            return m == null ? 0 : 1;
                        }))
                        // 検証用の直指定行進命令。実行位置から32ブロック内の行進可能な兵を指定座標へ歩かせる。
                        .then(Commands.m_82127_("march")
                                .then(Commands.m_82129_("x", IntegerArgumentType.integer())
                                .then(Commands.m_82129_("z", IntegerArgumentType.integer())
                                .executes(c -> march(c.getSource(),
                                        IntegerArgumentType.getInteger(c, "x"),
                                        IntegerArgumentType.getInteger(c, "z")))))))));
    }

    private static int march(CommandSourceStack src, int x, int z) {
        ServerLevel sl = src.m_81372_();
        Vec3 at = src.m_81371_();
        int n = 0;
        // Inflating a zero-size box by 32 searches a 64-block cube centered on the source, so mobs
        // up to 32 blocks away on each axis are included, and corner mobs farther than that.
        for (Mob m : sl.m_45976_(Mob.class, new AABB(at, at).m_82400_(32))) {
            // The target is the block center, and the order is stored with base id -1. Mobs that
            // fail begin's checks are skipped and not counted.
            if (PlantMarch.begin(m, -1, x + 0.5, z + 0.5)) n++;
        }
        // The feedback lambda needs a final copy, because n changes inside the loop.
        int fn = n;
        src.m_288197_(() -> Component.m_237113_(fn + " 体を (" + x + ", " + z + ") へ歩かせた"), false);
        // Returns the number of mobs that received an order.
        return n;
    }
}
