/*
 * Registers the ov perf g1 command tree with four debug subcommands, hatch, evolve, skills and
 * burst, each backed by one private handler. The permission check on the perf node covers every
 * node below it. Each subcommand has a bare form with defaults (radius 16, or width 0.6 and height
 * 1.95) plus forms with range-checked arguments. Every handler works from the source's level and
 * position, acts on nearby corpse block entities or developed parasitized entities, or fires a
 * death burst. It then sends a success message with broadcast on and returns the affected count,
 * or 1 for burst.
 */
package com.veltera.overgrownvegetation.corpse;

import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.veltera.overgrownvegetation.block.CorruptedCorpseBlockEntity;
import com.veltera.overgrownvegetation.entity.DevelopedParasitized;
import com.veltera.overgrownvegetation.entity.g1.G1Developed;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * {@code /ov perf g1 ...} — debug commands for the G1 infection and evolution system. OP level ≥ 2.
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class G1Command {

    private G1Command() {}

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // Brigadier rejects arguments out of range before any handler runs: radius must be 1–64,
        // width 0.1–4 and height 0.1–5. The width-only form keeps the default height of 1.95.
        event.getDispatcher().register(Commands.m_82127_("ov")
                .then(Commands.m_82127_("perf").requires(s -> s.m_6761_(2))
                        .then(Commands.m_82127_("g1")
                                .then(Commands.m_82127_("hatch")
                                        .executes(c -> hatch(c.getSource(), 16))
                                        .then(Commands.m_82129_("radius", IntegerArgumentType.integer(1, 64))
                                                .executes(c -> hatch(c.getSource(),
                                                        IntegerArgumentType.getInteger(c, "radius")))))
                                .then(Commands.m_82127_("evolve")
                                        .executes(c -> evolve(c.getSource(), 16))
                                        .then(Commands.m_82129_("radius", IntegerArgumentType.integer(1, 64))
                                                .executes(c -> evolve(c.getSource(),
                                                        IntegerArgumentType.getInteger(c, "radius")))))
                                .then(Commands.m_82127_("skills")
                                        .executes(c -> skills(c.getSource(), 16))
                                        .then(Commands.m_82129_("radius", IntegerArgumentType.integer(1, 64))
                                                .executes(c -> skills(c.getSource(),
                                                        IntegerArgumentType.getInteger(c, "radius")))))
                                .then(Commands.m_82127_("burst")
                                        .executes(c -> burst(c.getSource(), 0.6f, 1.95f))
                                        .then(Commands.m_82129_("width",
                                                        FloatArgumentType.floatArg(0.1f, 4f))
                                                .executes(c -> burst(c.getSource(),
                                                        FloatArgumentType.getFloat(c, "width"), 1.95f))
                                                .then(Commands.m_82129_("height",
                                                                FloatArgumentType.floatArg(0.1f, 5f))
                                                        .executes(c -> burst(c.getSource(),
                                                                FloatArgumentType.getFloat(c, "width"),
                                                                FloatArgumentType.getFloat(c, "height")))))))));
    }

    /**
     * {@code /ov perf g1 burst [width] [height]} — spawn the death burst ({@link G1DeathBurst}) four
     * blocks in front of the command source and report the size value, sphere radius and air
     * percentage.
     */
    private static int burst(CommandSourceStack source, float width, float height) {
        ServerLevel level = source.m_81372_();
        // The direction uses pitch 0 and the source's yaw, so it is always horizontal and the
        // burst lands four blocks ahead at the source's own height.
        Vec3 look = Vec3.m_82498_(0, source.m_81376_().f_82471_);
        Vec3 pos = source.m_81371_().m_82549_(look.m_82490_(4.0));
        // This runs the full burst with multiplier 1, sound and sphere. Its return value is the
        // air percentage, which is 0 where corruption is off or inhibited, or outside the
        // overworld and nether.
        double peak = G1DeathBurst.burst(level, pos, width, height);
        // Size and radius are recomputed with the same formulas only for the report. For the
        // defaults: 0.6 × 0.6 × 1.95 = 0.702, cube root ≈ 0.889, radius round(1.389) = 1, air 23 ×
        // 0.889 ≈ 20.4 %.
        double size = G1DeathBurst.size(width, height);
        int radius = G1DeathBurst.sphereRadius(size);
        source.m_288197_(() -> Component.m_237113_(String.format(
                Locale.ROOT,
                "G1 の破裂: 幅 %.2f 高さ %.2f(大きさ %.2f)・汚染の半径 %d・浮遊 +%.0f%%",
                width, height, size, radius, peak)), true);
        return 1;
    }

    /**
     * {@code /ov perf g1 skills [radius]} — debug only: make the skills of every developed
     * parasitized within the radius ready to use.
     */
    private static int skills(CommandSourceStack source, int radius) {
        ServerLevel level = source.m_81372_();
        // The box is centred on the source with side radius × 2, so it reaches radius blocks in
        // each direction. Radius 16 gives a 32-block cube.
        List<DevelopedParasitized> list = level.m_45976_(DevelopedParasitized.class,
                AABB.m_165882_(source.m_81371_(), radius * 2, radius * 2, radius * 2));
        for (DevelopedParasitized e : list) {
            e.forceSkillsReady();
            // zombie developed ones also call their allies against the command source entity
            if (e.dev() == G1Developed.ZOMBIE && source.m_81373_() instanceof LivingEntity leader) {
                e.callAllies(leader);
            }
        }
        int count = list.size();
        source.m_288197_(() -> Component.m_237113_("1 段目の種の技を使える状態にした: " + count + " 体"), true);
        // The command result equals the number of entities found, so it is 0 when none are in
        // range.
        return count;
    }

    /**
     * {@code /ov perf g1 evolve [radius]} — debug only: immediately start the first-stage
     * evolve-in flow (see {@link DevelopedParasitized#startEvolveIn}) of every developed
     * parasitized within the radius.
     */
    private static int evolve(CommandSourceStack source, int radius) {
        ServerLevel level = source.m_81372_();
        List<DevelopedParasitized> list = level.m_45976_(DevelopedParasitized.class,
                AABB.m_165882_(source.m_81371_(), radius * 2, radius * 2, radius * 2));
        // This is applied to every entity found, without any check on its current state.
        list.forEach(DevelopedParasitized::startEvolveIn);
        int count = list.size();
        source.m_288197_(() -> Component.m_237113_("1 段目に evolve_in を流させた: " + count + " 体"), true);
        return count;
    }

    /**
     * {@code /ov perf g1 hatch [radius]} — make every G1 corpse block within the radius rise
     * (see {@link CorruptedCorpseBlockEntity#rise}).
     */
    private static int hatch(CommandSourceStack source, int radius) {
        ServerLevel level = source.m_81372_();
        // The scan covers the inclusive cube from center − radius to center + radius, which is (2r
        // + 1)³ positions. Radius 16 checks 35,937 positions.
        BlockPos center = BlockPos.m_274446_(source.m_81371_());
        List<BlockPos> bodies = new ArrayList<>();
        for (BlockPos pos : BlockPos.m_121940_(center.m_7918_(-radius, -radius, -radius),
                center.m_7918_(radius, radius, radius))) {
            // The iterated position is a reused mutable instance, so an immutable copy is stored
            // in the list.
            if (level.m_7702_(pos) instanceof CorruptedCorpseBlockEntity) bodies.add(pos.m_7949_());
        }
        for (BlockPos body : bodies) {
            // All positions are collected before any rise. The block entity is checked again here,
            // so a position whose corpse block entity is gone by now is skipped.
            if (level.m_7702_(body) instanceof CorruptedCorpseBlockEntity be) be.rise(level, body);
        }
        // The count is the number of collected positions, not the number of rises that actually
        // ran.
        int count = bodies.size();
        source.m_288197_(() -> Component.m_237113_("G1 の死体を起き上がらせた: " + count + " 体"), true);
        return count;
    }

}
