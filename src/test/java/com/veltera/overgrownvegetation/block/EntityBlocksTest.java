/*
 * Places workshop and nest blocks from ModBlocks in the shared test overworld and checks four
 * things. Each block must get its block entity, the decontaminator and factor extractor must make
 * progress under real server ticks, using four workshop blocks must open their menus, and the base
 * palette's decontaminator string must parse with its facing. Each test uses its own strip of
 * surface around x −168 to −150, so placements stay apart. spot finds the surface height, and tick
 * drives the whole server, so block-entity tickers run as they do in play.
 */
package com.veltera.overgrownvegetation.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.veltera.overgrownvegetation.TestServer;
import com.veltera.overgrownvegetation.base.build.BasePlacer;
import com.veltera.overgrownvegetation.base.plan.Facing;
import com.veltera.overgrownvegetation.base.plan.Pal;
import com.veltera.overgrownvegetation.menu.DecontaminatorMenu;
import com.veltera.overgrownvegetation.menu.FactorExtractorMenu;
import com.veltera.overgrownvegetation.menu.PoweredArmorTableMenu;
import com.veltera.overgrownvegetation.menu.ResearchTableMenu;
import com.veltera.overgrownvegetation.port.registries.DeferredBlock;
import com.veltera.overgrownvegetation.registry.ModBlocks;
import com.veltera.overgrownvegetation.registry.ModItems;
import com.veltera.overgrownvegetation.spore.GearContamination;

import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** The workshop and nest blocks placed through the mod's registrations hold their block entities, work and open their menus. */
class EntityBlocksTest {

    /** A free spot on the surface in this test's part of the shared overworld. */
    private static BlockPos spot(ServerLevel level, int x, int z) {
        // MOTION_BLOCKING gives the first free Y above the column's top motion-blocking block, so
        // the new block sits on the surface, not inside the terrain.
        return new BlockPos(x, level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z), z);
    }

    private static void tick(ServerLevel level, int ticks) {
        // Each call runs one full server tick. The supplier answers true, so tickServer is told it
        // has time left.
        for (int i = 0; i < ticks; i++) level.getServer().tickServer(() -> true);
    }

    @Test
    void eachPlacedBlockHoldsItsBlockEntity() throws Exception {
        ServerLevel level = TestServer.overworld();
        Map<DeferredBlock<Block>, Class<?>> blocks = Map.of(
                ModBlocks.ARBORA_EGG, ArboraEggBlockEntity.class,
                ModBlocks.ARBORA_STORAGE_POD, ArboraStoragePodBlockEntity.class,
                ModBlocks.SPORE_NODE, SporeNodeBlockEntity.class,
                ModBlocks.LITHOPLEURA_HUSK, LithopleuraHuskBlockEntity.class,
                ModBlocks.DECONTAMINATOR, DecontaminatorBlockEntity.class,
                ModBlocks.FACTOR_EXTRACTOR, FactorExtractorBlockEntity.class,
                ModBlocks.RESEARCH_TABLE, ResearchTableBlockEntity.class);
        int x = -168;
        for (Map.Entry<DeferredBlock<Block>, Class<?>> e : blocks.entrySet()) {
            BlockPos pos = spot(level, x, 102);
            // Each placement steps two blocks along x. The seven blocks land at x −168, −166, …,
            // −156.
            x += 2;
            level.setBlock(pos, e.getKey().get().defaultBlockState(), Block.UPDATE_ALL);
            // Map.of has no fixed iteration order, so the block id in the message is what tells
            // which placement lacked its block entity or had the wrong type.
            assertInstanceOf(e.getValue(), level.getBlockEntity(pos), e.getKey().getId().toString());
        }
    }

    @Test
    void decontaminatorCleansADirtyToolByAStep() throws Exception {
        ServerLevel level = TestServer.overworld();
        BlockPos pos = spot(level, -168, 106);
        level.setBlock(pos, ModBlocks.DECONTAMINATOR.get().defaultBlockState(), Block.UPDATE_ALL);
        DecontaminatorBlockEntity decontaminator = (DecontaminatorBlockEntity) level.getBlockEntity(pos);
        ItemStack pick = new ItemStack(Items.IRON_PICKAXE);
        GearContamination.setPercent(pick, 30.0F);
        decontaminator.setItem(0, pick);

        // Waits the configured ticks for one percent, with a floor of one tick so a zero setting
        // still runs the ticker once. 30% should then read as 29%.
        tick(level, Math.max(1, GearContamination.spec().decontaminationTicksPerPercent()));
        assertEquals(29.0F, GearContamination.percent(decontaminator.getItem(0)), 0.01F);
        // LIT is read after the same ticks, while the pick still holds 29%, so the block must
        // still count as working.
        assertTrue(level.getBlockState(pos).getValue(BlockStateProperties.LIT), "lit while it works");
    }

    @Test
    void factorExtractorTurnsItsInputIntoTheResult() throws Exception {
        ServerLevel level = TestServer.overworld();
        BlockPos pos = spot(level, -168, 110);
        level.setBlock(pos, ModBlocks.FACTOR_EXTRACTOR.get().defaultBlockState(), Block.UPDATE_ALL);
        FactorExtractorBlockEntity extractor = (FactorExtractorBlockEntity) level.getBlockEntity(pos);
        extractor.setItem(FactorExtractorBlockEntity.SLOT_INPUT, new ItemStack(ModItems.SPORE_SAC.get()));
        // The time comes from the recipe the block entity itself looks up for this input, so the
        // test follows any change to that recipe.
        int time = FactorExtractorBlockEntity.recipeFor(level, extractor.getItem(FactorExtractorBlockEntity.SLOT_INPUT))
                .value().time();

        // Both assertions pass only if one craft finishes within exactly time server ticks.
        tick(level, time);
        assertTrue(extractor.getItem(FactorExtractorBlockEntity.SLOT_INPUT).isEmpty(), "the spore sac was used");
        assertSame(ModItems.FACTOR_SPORE.get(), extractor.getItem(FactorExtractorBlockEntity.SLOT_OUTPUT).getItem());
    }

    @Test
    void usingTheWorkshopBlocksOpensTheirMenus() throws Exception {
        ServerLevel level = TestServer.overworld();
        // A fresh player on the test server. It is never added to the level and is only moved and
        // used as the block's user.
        ServerPlayer player = new ServerPlayer(level.getServer(), level, new GameProfile(UUID.randomUUID(), "worker"));
        Map<DeferredBlock<Block>, Class<?>> menus = Map.of(
                ModBlocks.RESEARCH_TABLE, ResearchTableMenu.class,
                ModBlocks.DECONTAMINATOR, DecontaminatorMenu.class,
                ModBlocks.FACTOR_EXTRACTOR, FactorExtractorMenu.class,
                ModBlocks.POWERED_ARMOR_TABLE, PoweredArmorTableMenu.class);
        int x = -160;
        for (Map.Entry<DeferredBlock<Block>, Class<?>> e : menus.entrySet()) {
            BlockPos pos = spot(level, x, 114);
            // The blocks are three apart along x, at −160, −157, −154 and −151.
            x += 3;
            level.setBlock(pos, e.getKey().get().defaultBlockState(), Block.UPDATE_ALL);
            // Moves the player one and a half blocks south of the block's corner, just past its
            // southern face, before the stillValid check below.
            player.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 1.5, 0.0F, 0.0F);
            BlockState state = level.getBlockState(pos);
            // The hit result aims at the block's centre on its top face, as a click there would.
            state.use(level, player, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
            // f_36096_ is read straight off the player. The id in the message tells which block
            // opened the wrong menu or none.
            assertInstanceOf(e.getValue(), player.f_36096_, e.getKey().getId().toString());
            assertTrue(player.f_36096_.stillValid(player), e.getKey().getId() + " menu valid by its block");
        }
    }

    @Test
    void theBasePaletteReadsTheDecontaminator() throws Exception {
        ServerLevel level = TestServer.overworld();
        // Pal.decontaminator builds the palette string for a south-facing decontaminator.
        // BasePlacer.state parses it against the level as base building does.
        BlockState state = BasePlacer.state(level, Pal.decontaminator(Facing.SOUTH));
        assertTrue(state.is(ModBlocks.DECONTAMINATOR.get()), state.toString());
        assertEquals(Direction.SOUTH, state.getValue(DecontaminatorBlock.FACING));
    }
}
