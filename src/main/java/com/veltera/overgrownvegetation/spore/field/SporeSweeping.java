/*
 * Lets a shovel-flatten right-click sweep spore dust off one of the sixteen 4×4 squares of a
 * chunk: on the topmost overworld block, or on a nether block with an open surface above it. A
 * sweep drops spores and reduces the spore field. Each swept square sets a bit in the chunk's
 * SWEPT_DUST mask and stores the cell's deposit as a refill baseline. Chunks with a mask are
 * tracked per dimension in MARKED, filled by sweep and by chunk load. refresh walks that set and
 * clears the mask once dust is gone or the deposit has regrown past the baseline, so the squares
 * can be swept again.
 */
package com.veltera.overgrownvegetation.spore.field;

import com.veltera.overgrownvegetation.ModTags;
import com.veltera.overgrownvegetation.client.ClientSporeDust;
import com.veltera.overgrownvegetation.corruption.NetherSurface;
import com.veltera.overgrownvegetation.corruption.OvergrownLayerData;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.SporeFieldTable;
import com.veltera.overgrownvegetation.phase.PhaseData;
import com.veltera.overgrownvegetation.port.attachment.OvAttach;
import com.veltera.overgrownvegetation.registry.ModAttachments;
import com.veltera.overgrownvegetation.registry.ModBiomes;
import com.veltera.overgrownvegetation.registry.ModItems;

import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.common.ToolActions;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SporeSweeping {

    /**
     * Per-dimension set of packed chunk positions whose mask may be nonzero; refresh only checks
     * chunks in this set.
     */
    private static final Map<ResourceKey<Level>, LongOpenHashSet> MARKED = new HashMap<>();

    private static LongOpenHashSet marked(Level level) {
        return MARKED.computeIfAbsent(level.dimension(), k -> new LongOpenHashSet());
    }

    private SporeSweeping() {}

    @SubscribeEvent
    public static void onChunkLoad(ChunkEvent.Load event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (!(event.getChunk() instanceof LevelChunk chunk)) return;
        // A chunk saved with a nonzero mask rejoins the set on load, so its mask can still be
        // reset after a reload.
        if (OvAttach.getData(chunk, ModAttachments.SWEPT_DUST) != 0) {
            marked(level).add(chunk.getPos().toLong());
        }
    }

    static void refresh(ServerLevel level) {
        LongOpenHashSet set = marked(level);
        if (set.isEmpty()) return;
        LongIterator it = set.iterator();
        while (it.hasNext()) {
            long key = it.nextLong();
            int cx = ChunkPos.getX(key), cz = ChunkPos.getZ(key);
            LevelChunk chunk = level.getChunkSource().getChunkNow(cx, cz);
            // Unloaded chunks leave the set without their data being touched; onChunkLoad adds
            // them back if the mask is still set.
            if (chunk == null) {
                it.remove();
                continue;
            }
            SporeFieldServer.Cell cell = SporeFieldServer.cell(level, cx, cz);
            // A null cell keeps the entry. Otherwise the mask resets when dust reaches 0 or the
            // deposit exceeds the stored refill value, e.g. stored 4.0 and deposit now 4.5.
            if (cell != null && (dustLevel(cell) <= 0
                    || cell.dep() > OvAttach.getData(chunk, ModAttachments.SWEPT_DUST_REFILL))) {
                OvAttach.removeData(chunk, ModAttachments.SWEPT_DUST);
                OvAttach.removeData(chunk, ModAttachments.SWEPT_DUST_REFILL);
                // Flags the chunk for saving so that the removed attachments persist.
                chunk.setUnsaved(true);
                it.remove();
            }
        }
    }

    static void clear() {
        MARKED.clear();
    }

    static int dustLevel(SporeFieldServer.Cell cell) {
        // Gives the deposit as a percentage of the germination threshold, clamped to 0..100; a
        // null cell or a cell past stage 0 counts as no dust. With threshold 8, deposit 6 gives 75
        // and deposit 10 gives 125, which is clamped to 100.
        if (cell == null || cell.stage() > 0) return 0;
        double thresh = DesignData.sporeField().field().germThreshold;
        return (int) Math.max(0, Math.min(100, Math.round(cell.dep() / thresh * 100)));
    }

    /** 所在 4×4 区块的方格格位 = (x 的 0..3) + (z 的 0..3) * 4。同一格只扫一次。 */
    public static int square(BlockPos pos) {
        // Masking with 0xF gives the offset inside the chunk even for negative coordinates, and
        // the shift maps it to 0..3; x = -3 gives 13, then 3, and z = 5 gives 1, so the square is
        // 7.
        int x = (pos.getX() & 0xF) >> 2;
        int z = (pos.getZ() & 0xF) >> 2;
        return z * 4 + x;
    }

    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        // Only a click on the top face, with an item that can flatten like a shovel, qualifies.
        if (event.getFace() != Direction.UP) return;
        ItemStack stack = event.getItemStack();
        if (!stack.canPerformAction(ToolActions.SHOVEL_FLATTEN)) return;
        Level level = event.getLevel();
        BlockPos pos = event.getPos();
        // In the nether the block above must count as open. In the overworld the clicked block
        // must be the highest motion-blocking one (heightmap minus one). Other dimensions are
        // ignored.
        if (level.dimension() == Level.NETHER) {
            if (!NetherSurface.isOpen(level.getBlockState(pos.above()))) return;
        } else if (level.dimension() != Level.OVERWORLD
                || level.getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ()) - 1 != pos.getY()) {
            return;
        }

        // The client only checks its own dust view and cancels, so the default item use does not
        // run; the server repeats the checks and does the actual sweep.
        if (level.isClientSide()) {
            if (ClientSporeDust.hasDustAt(pos)) {
                event.setCanceled(true);
                event.setCancellationResult(InteractionResult.SUCCESS);
            }
            return;
        }
        if (!(level instanceof ServerLevel sl) || !SporeFieldServer.enabled()) return;
        // The hand is mapped to an equipment slot for the break event sent if the tool breaks.
        if (sweep(sl, pos, event.getEntity(), stack, event.getHand() == InteractionHand.MAIN_HAND
                ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND)) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
        }
    }

    /** 该处地表能否显示孢子尘：排除主世界已蔓生区块、蔓生类生物群系、腐化方块与被覆盖的面。 */
    public static boolean dustSurface(Level level, LevelChunk chunk, BlockPos pos) {
        // The overgrown-chunk check needs server phase data, so on the client only the biome, tag
        // and cover checks apply.
        if (level instanceof ServerLevel serverLevel && serverLevel.dimension() == Level.OVERWORLD
                && PhaseData.get(serverLevel).isOvergrownChunk(chunk.getPos())) {
            return false;
        }
        if (ModBiomes.isOvergrownLike(level.getBiome(pos.above()))) return false;
        BlockState state = chunk.getBlockState(pos);
        return !state.is(ModTags.CORRUPTED) && !OvergrownLayerData.isCovered(chunk, pos, state);
    }

    /**
     * 服务端扫一格：尘量 > 0、地表可扫且该方格未扫时，记入扫过掩码与补尘基准、削减孢子场、按比例掉落孢子；
     * 有玩家时播放音效并消耗 1 点耐久。
     */
    public static boolean sweep(ServerLevel level, BlockPos pos, Player player, ItemStack stack, EquipmentSlot slot) {
        // An arithmetic shift floors negative coordinates, so block x = -1 lands in chunk -1.
        int cx = pos.getX() >> 4, cz = pos.getZ() >> 4;
        SporeFieldServer.Cell cell = SporeFieldServer.cell(level, cx, cz);
        // dustLevel returns 0 for a null cell, so cell is non-null past this point.
        if (dustLevel(cell) <= 0) return false;
        LevelChunk chunk = level.getChunkSource().getChunkNow(cx, cz);
        if (chunk == null || !dustSurface(level, chunk, pos)) return false;
        int mask = 1 << square(pos);
        int swept = OvAttach.getData(chunk, ModAttachments.SWEPT_DUST);
        if ((swept & mask) != 0) return false; // 已扫
        SporeFieldTable table = DesignData.sporeField();
        // The mask and the baseline are written before the field is reduced. The baseline is
        // therefore the deposit as read before this sweep.
        OvAttach.setData(chunk, ModAttachments.SWEPT_DUST, swept | mask);
        marked(level).add(chunk.getPos().toLong());
        OvAttach.setData(chunk, ModAttachments.SWEPT_DUST_REFILL, (float) cell.dep());
        chunk.setUnsaved(true);
        // The nether field is changed by queuing a sweep of this chunk on
        // NetherSporeFieldServer.INPUTS; other dimensions call SporeFieldServer.sweep directly
        // with the block position.
        if (level.dimension() == Level.NETHER) {
            final int x = cx, z = cz;
            final double share = table.sweepShare();
            NetherSporeFieldServer.INPUTS.add(f -> f.sweep(x, z, share));
        } else {
            SporeFieldServer.sweep(pos, table.sweepShare());
        }
        // frac is the deposit over the germination threshold, read from the same cell that was
        // read before the sweep.
        int drop = drops(cell.dep() / table.field().germThreshold, table, level.getRandom());
        if (drop > 0) Block.popResourceFromFace(level, pos, Direction.UP, new ItemStack(ModItems.SPORE.get(), drop));
        // With a null player, the spores still drop, but no sound plays and no durability is used.
        if (player != null) {
            level.playSound(null, pos, SoundEvents.SHOVEL_FLATTEN, SoundSource.BLOCKS, 1.0F, 1.0F);
            stack.hurtAndBreak(1, player, p -> p.broadcastBreakEvent(slot));
        }
        return true;
    }

    /** {@code frac ≥ 1} 时必掉 sweepDropMin..sweepDropMax 个；否则以 frac*sweepThinChance 的概率掉 1 个。 */
    static int drops(double frac, SporeFieldTable table, RandomSource random) {
        // The bound is max - min + 1, so the maximum is included; for example, min 1 and max 3
        // yields 1 to 3. This needs max ≥ min.
        if (frac >= 1) return table.sweepDropMin() + random.nextInt(table.sweepDropMax() - table.sweepDropMin() + 1);
        // Thin dust: frac 0.5 with a thin chance of 0.4 gives a 20% chance of one spore.
        return random.nextDouble() < frac * table.sweepThinChance() ? 1 : 0;
    }
}
