/*
 * Provides the operator-only (level 2) /ov region command for overgrowth regions: with no argument
 * it reports the region, biome, corrupted-column count and nearest other regions around the
 * calling player. The tp subcommands find the nearest sample of a chosen variant with a square
 * ring search, push the landing point deeper into that region, and place the player on the surface
 * there. The corrupt subcommand forces a square of chunks into the overgrown biome, and convert
 * runs both conversion checks on the loaded chunks of a square. Every subcommand needs a player
 * source, and the ring search shares the grid spacing and distance limit constants.
 */
package com.veltera.overgrownvegetation.corruption;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.veltera.overgrownvegetation.ModTags;
import com.veltera.overgrownvegetation.config.OvergrownVegetationConfig;
import com.veltera.overgrownvegetation.registry.OvergrowthVariant;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.event.RegisterCommandsEvent;

/**
 * /ov region — 過繁茂の環境地域の診断と、開発用のテレポート・手動汚染・変換判定。
 *
 * <p>サブコマンドは「tp」「corrupt」「convert」の3つ。引数なしでは現在地の診断を出す。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RegionCommand {

    /**
     * Spacing in blocks between sample points, both between rings and along each ring's edge.
     */
    private static final int SEARCH_STEP = 32;
    /**
     * Largest ring half-width searched, which allows at most 8192 / 32 = 256 rings.
     */
    private static final int SEARCH_LIMIT = 8192;

    private RegionCommand() {
    }

    @SubscribeEvent
    public static void onRegisterCommands(final RegisterCommandsEvent event) {
        LiteralArgumentBuilder<CommandSourceStack> region = Commands.literal("region")
                .requires(source -> source.hasPermission(2))
                .executes(RegionCommand::show);

        LiteralArgumentBuilder<CommandSourceStack> tp = Commands.literal("tp");
        for (OvergrowthVariant variant : OvergrowthVariant.values()) {
            // One literal per variant, named by the lower-cased enum constant, so FUNGAL_SWAMP
            // becomes fungal_swamp.
            tp.then(Commands.literal(variant.name().toLowerCase()).executes(ctx -> teleport(ctx, variant)));
        }
        region.then(tp);
        // With no radius, corrupt uses 2, a 5×5 square of 25 chunks; an explicit radius must lie
        // between 0 and 16.
        region.then(Commands.literal("corrupt")
                .executes(ctx -> corrupt(ctx, 2))
                .then(Commands.argument("radiusChunks", IntegerArgumentType.integer(0, 16))
                        .executes(ctx -> corrupt(ctx, IntegerArgumentType.getInteger(ctx, "radiusChunks")))));
        // With no radius, convert uses 3, a 7×7 square of 49 chunks.
        region.then(Commands.literal("convert")
                .executes(ctx -> convert(ctx, 3))
                .then(Commands.argument("radiusChunks", IntegerArgumentType.integer(0, 16))
                        .executes(ctx -> convert(ctx, IntegerArgumentType.getInteger(ctx, "radiusChunks")))));

        // Brigadier merges literal nodes of the same name, so this region branch joins other
        // subcommands under the shared ov root.
        event.getDispatcher().register(Commands.literal("ov").then(region));
    }

    private static int show(final CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // Throws when the source is not a player, so running it from the console fails with a
        // command error.
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        ServerLevel level = player.serverLevel();
        BlockPos pos = player.blockPosition();
        OvergrowthVariant here = OvergrowthRegionMap.variantAt(level, pos.getX(), pos.getZ());
        ctx.getSource().sendSuccess(() -> Component.literal(
                "現在地の環境: " + label(here)
                        + "  (地域サイズ " + OvergrownVegetationConfig.COMMON.overgrowthRegionSize.get()
                        + " ブロック, シード " + level.getSeed() + ")"), false);

        ChunkPos cp = player.chunkPosition();
        String biomeName = level.getBiome(cp.getMiddleBlockPosition(level.getSeaLevel()))
                .unwrapKey().map(k -> k.location().toString()).orElse("?");
        // Fetching the chunk here can load it, unlike convert, which skips chunks that are not
        // loaded.
        int corrupted = countCorruptedColumns(level, cp);
        // Columns needed out of 256, rounded up; a threshold of 0.6 gives 153.6, which becomes
        // 154.
        int required = (int) Math.ceil(OvergrownVegetationConfig.COMMON.overgrownBiomeThreshold.get() * 256.0);
        ctx.getSource().sendSuccess(() -> Component.literal(
                "このチャンク: biome=" + biomeName
                        + "  汚染列 " + corrupted + "/256 (過繁茂に必要 " + required + "、陸チャンクでは未汚染の水底を分母から除く)"), false);
        // チャンク中央とは別に、足元の位置そのもののバイオームと水の色も出す。
        Holder<Biome> hereBiome = level.getBiome(pos);
        String hereName = hereBiome.unwrapKey().map(k -> k.location().toString()).orElse("?");
        int waterColor = hereBiome.value().getWaterColor();
        ctx.getSource().sendSuccess(
                () -> Component.literal("足元の位置: biome=" + hereName
                        + "  water_color=#" + String.format("%06X", waterColor)),
                false);

        // The search also records the player's own region, and the loop below skips it.
        Map<OvergrowthVariant, BlockPos> nearest = findNearest(level, pos, here);
        for (OvergrowthVariant variant : OvergrowthVariant.values()) {
            if (variant == here) {
                continue;
            }
            BlockPos found = nearest.get(variant);
            String line = found == null
                    ? label(variant) + ": " + SEARCH_LIMIT + " ブロック以内に無し"
                    : label(variant) + ": 約 " + (int) Math.sqrt(found.distSqr(pos))
                    + " ブロック先 (x=" + found.getX() + ", z=" + found.getZ() + ")";
            ctx.getSource().sendSuccess(() -> Component.literal(line), false);
        }
        return 1;
    }

    private static int teleport(final CommandContext<CommandSourceStack> ctx, final OvergrowthVariant target)
            throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        ServerLevel level = player.serverLevel();
        BlockPos pos = player.blockPosition();

        OvergrowthVariant here = OvergrowthRegionMap.variantAt(level, pos.getX(), pos.getZ());
        BlockPos dest;
        // Already standing in the target region, the destination is the player's own position, and
        // pushInward returns it unchanged because the direction length is 0.
        if (here == target) {
            dest = pos;
        } else {
            dest = findNearest(level, pos, here).get(target);
            if (dest == null) {
                ctx.getSource().sendFailure(Component.literal(label(target) + " は " + SEARCH_LIMIT + " ブロック以内に見つかりません"));
                return 0;
            }
        }
        // 目的地から少し内側へ押し込んだ位置を着地点にする。
        BlockPos inner = pushInward(level, pos, dest, target);
        // The landing point is centred on the block and placed one block above the motion-blocking
        // height at that column.
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING, inner.getX(), inner.getZ());
        player.teleportTo(level, inner.getX() + 0.5, y + 1.0, inner.getZ() + 0.5,
                player.getYRot(), player.getXRot());
        BlockPos shown = inner;
        ctx.getSource().sendSuccess(() -> Component.literal(
                label(target) + " へテレポートしました (x=" + shown.getX() + ", z=" + shown.getZ() + ")"), true);
        return 1;
    }

    /** 周囲のチャンクを過繁茂バイオームへ強制的に書き換える(書き換えたチャンク数を返す)。 */
    private static int corrupt(final CommandContext<CommandSourceStack> ctx, final int radius)
            throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        ServerLevel level = player.serverLevel();
        ChunkPos center = player.chunkPosition();

        // Collects a (2r + 1)² square centred on the player's chunk; radius 0 gives only that
        // chunk.
        List<ChunkPos> chunks = new ArrayList<>();
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                chunks.add(new ChunkPos(center.x + dx, center.z + dz));
            }
        }

        int converted = OvergrownBiomeConverter.forceOvergrownBatch(level, chunks);
        OvergrowthVariant here = OvergrowthRegionMap.variantAt(level, center);
        int asked = chunks.size();
        ctx.getSource().sendSuccess(() ->
                Component.literal(converted + " / " + asked + " チャンクを過繁茂バイオーム(" + label(here) + ")に書き換えました"
                        + (converted < asked ? "(残りは既に過繁茂)" : "")), true);
        return converted;
    }

    /** 周囲の読み込み済みチャンクで変換判定を走らせる(バイオームが変わったチャンク数を返す)。 */
    private static int convert(final CommandContext<CommandSourceStack> ctx, final int radius)
            throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        ServerLevel level = player.serverLevel();
        ChunkPos center = player.chunkPosition();
        int changed = 0;
        int total = 0;
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                ChunkPos cp = new ChunkPos(center.x + dx, center.z + dz);
                // Only chunks that are already loaded are judged and counted, so the total can be
                // smaller than the square.
                if (!level.hasChunk(cp.x, cp.z)) {
                    continue;
                }
                total++;
                BlockPos mid = cp.getMiddleBlockPosition(level.getSeaLevel());
                // A change is detected by comparing the biome holder at the chunk middle at sea
                // level, so a chunk whose biome changed only elsewhere is not counted.
                var before = level.getBiome(mid);
                // Both conversion checks run on every loaded chunk, the overgrowth one first.
                OvergrownBiomeConverter.maybeConvertToOvergrowth(level, cp);
                OvergrownBiomeConverter.maybeConvert(level, cp);
                if (level.getBiome(mid) != before) {
                    changed++;
                }
            }
        }
        // Copies are needed because the lambda below can only capture effectively final locals,
        // and the counters were reassigned in the loop.
        int c = changed;
        int t = total;
        ctx.getSource().sendSuccess(() -> Component.literal(t + " チャンクを判定し、" + c + " チャンクのバイオームが変わりました"), true);
        return changed;
    }

    private static int countCorruptedColumns(final ServerLevel level, final ChunkPos cp) {
        LevelChunk chunk = level.getChunk(cp.x, cp.z);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        int count = 0;
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                // The ocean-floor heightmap ignores water, so each column tests its top solid
                // block against the corrupted tag, including the floor under water.
                int y = chunk.getHeight(Heightmap.Types.OCEAN_FLOOR, x, z);
                cursor.set(cp.getMinBlockX() + x, y, cp.getMinBlockZ() + z);
                if (chunk.getBlockState(cursor).is(ModTags.CORRUPTED)) {
                    count++;
                }
            }
        }
        return count;
    }

    /** 各地域の「足元から見て最も近いサンプル点」を格子探索で集める。 */
    private static Map<OvergrowthVariant, BlockPos> findNearest(final ServerLevel level, final BlockPos from,
                                                                 final OvergrowthVariant here) {
        Map<OvergrowthVariant, BlockPos> result = new EnumMap<>(OvergrowthVariant.class);
        // Every variant except the current one must be found before the search can stop early.
        int wanted = OvergrowthVariant.values().length - 1;
        long seed = level.getSeed();
        // 現在地の地域は探す対象ではないので、見つかった数から除いて数える。
        for (int ring = 1; ring * SEARCH_STEP <= SEARCH_LIMIT
                && result.size() - (result.containsKey(here) ? 1 : 0) < wanted; ring++) {
            int r = ring * SEARCH_STEP;
            for (int i = -ring; i <= ring; i++) {
                int off = i * SEARCH_STEP;
                check(seed, from.getX() + off, from.getZ() - r, from, result);
                check(seed, from.getX() + off, from.getZ() + r, from, result);
                check(seed, from.getX() - r, from.getZ() + off, from, result);
                check(seed, from.getX() + r, from.getZ() + off, from, result);
            }
        }
        return result;
    }

    private static void check(final long seed, final int x, final int z, final BlockPos from,
                              final Map<OvergrowthVariant, BlockPos> result) {
        // The region is computed from the world seed and coordinates alone, so sampling does not
        // touch chunks.
        OvergrowthVariant v = OvergrowthRegionMap.variantAt(seed, x, z);
        BlockPos p = new BlockPos(x, from.getY(), z);
        BlockPos old = result.get(v);
        // Within one variant the sample closest to the player wins, so a later ring only replaces
        // an earlier point if it is nearer.
        if (old == null || p.distSqr(from) < old.distSqr(from)) {
            result.put(v, p);
        }
    }

    /** 足元から目的地への向きにさらに進み、まだ目的の地域にある最後の点を着地点にする。 */
    private static BlockPos pushInward(final ServerLevel level, final BlockPos from, final BlockPos dest,
                                       final OvergrowthVariant target) {
        // Unit direction from the player toward the destination; a length under 1 block means they
        // coincide and there is no direction to push along.
        double dx = dest.getX() - from.getX();
        double dz = dest.getZ() - from.getZ();
        double len = Math.sqrt(dx * dx + dz * dz);
        if (len < 1) {
            return dest;
        }
        dx /= len;
        dz /= len;
        BlockPos best = dest;
        // Steps of 16 blocks up to 96 (three grid steps), stopping at the first point outside the
        // target; heading +X from x=1000 checks x=1016 through x=1096.
        for (int d = 16; d <= SEARCH_STEP * 3; d += 16) {
            int x = dest.getX() + (int) Math.round(dx * d);
            int z = dest.getZ() + (int) Math.round(dz * d);
            if (OvergrowthRegionMap.variantAt(level, x, z) != target) {
                break;
            }
            // Only X and Z advance, and the Y is kept from the destination because the caller
            // replaces it with the surface height.
            best = new BlockPos(x, dest.getY(), z);
        }
        return best;
    }

    private static String label(@Nullable OvergrowthVariant variant) {
        // A null variant gets a fallback label instead of reaching the switch.
        if (variant == null) {
            return "なし";
        }
        // The switch expression must cover every enum constant, so adding a variant will not
        // compile until it gets a label here.
        return switch (variant) {
            case JUNGLE -> "密林 (jungle)";
            case SWAMP -> "湿地 (swamp)";
            case FUNGAL_SWAMP -> "菌湿地帯 (fungal_swamp)";
        };
    }
}
