package com.veltera.overgrownvegetation.purify;

import com.veltera.overgrownvegetation.corruption.pushback.TreeBurn;
import com.veltera.overgrownvegetation.block.OvergrownContainers;
import com.veltera.overgrownvegetation.corruption.CorruptionDropSuppressor;
import com.veltera.overgrownvegetation.covered.CoveredBlocks;
import com.veltera.overgrownvegetation.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FireBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;

/**
 * How vanilla fire behaves on Overgrown blocks.
 *
 * <p>Registers burn odds for the mod's plants, leaves, wood, covered blocks and ground, and
 * replaces the fire tick and burn-out handling where the burning block is one of ours:
 *
 * <ul>
 *   <li>fire standing on overgrown ground or a covered layer may <b>burn the ground</b> below it;</li>
 *   <li>fire on burnt soil with nothing flammable around it <b>goes out</b> by chance or in rain,
 *       otherwise it is rescheduled;</li>
 *   <li>fire over or beside corruption <b>fizzles</b> by chance.</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class VanillaFire {

    /** Chance per tick that a fire over or beside corruption goes out. */
    public static final float FIZZLE_CHANCE = 0.03f;

    /** Chance per tick that a fire on burnt soil with no flammable neighbour goes out. */
    public static final float ASH_FIRE_OUT = 0.03f;

    /** Chance per tick that a fire burns the overgrown ground or covered layer beneath it. */
    public static final float GROUND_CHANCE = 0.15f;

    /** Flammability of the mod's own ground blocks. */
    public static final int GROUND_BURN = 5;

    /** Flammability of plants. */
    public static final int PLANT_BURN = 15;

    /** Flammability of leaves. */
    public static final int LEAF_BURN = 10;

    /** Flammability of logs and wood. */
    public static final int WOOD_BURN = 2;

    /** Flammability of covered blocks, extinguished torches and the overgrown husk. */
    public static final int COVERED_BURN = 5;

    /** Cached so neighbour scans do not clone {@link Direction#values()} every call. */
    private static final Direction[] DIRECTIONS = Direction.values();

    @SubscribeEvent
    public static void onCommonSetup(FMLCommonSetupEvent event) {
        // The odds are written into the fire block's shared tables, so this runs on the main
        // thread after the parallel setup phase instead of inside the event.
        event.enqueueWork(VanillaFire::register);
    }

    static void register() {
        FireBlock fire = (FireBlock) Blocks.FIRE;
        for (Block flower : Burning.plants()) {
            // Blocks that hold a fluid in their default state are skipped, the same rule applied
            // to ground below.
            if (!flower.defaultBlockState().getFluidState().isEmpty()) continue;
            // Encouragement 0: these blocks make no space beside them likelier to catch fire.
            // Flammability is only the chance that a neighbouring fire consumes them.
            fire.setFlammable(flower, /*encouragement*/ 0, /*flammability*/ PLANT_BURN);
        }
        for (Block leaf : Burning.leaves()) {
            fire.setFlammable(leaf, 0, LEAF_BURN);
        }
        for (Block wood : Burning.wood()) {
            fire.setFlammable(wood, 0, WOOD_BURN);
        }
        for (CoveredBlocks.Entry e : CoveredBlocks.entries()) {
            fire.setFlammable(e.block().get(), 0, COVERED_BURN);
        }
        fire.setFlammable(CoveredBlocks.EXTINGUISHED_TORCH.get(), 0, COVERED_BURN);
        fire.setFlammable(CoveredBlocks.EXTINGUISHED_WALL_TORCH.get(), 0, COVERED_BURN);
        fire.setFlammable(ModBlocks.OVERGROWN_HUSK.get(), 0, COVERED_BURN);
        // The mod's own ground blocks. See Burning#isGroundForFireTable.
        for (Block block : BuiltInRegistries.BLOCK) {
            ResourceLocation id = BuiltInRegistries.BLOCK.getKey(block);
            BlockState state = block.defaultBlockState();
            if (!id.getNamespace().equals("overgrown_vegetation")) continue;
            if (!Burning.isGroundForFireTable(block, id)
                    || Burning.isCoveredFamily(state)
                // overgrown containers stay non-flammable
                || state.hasProperty(OvergrownContainers.OVERGROWTH)) {
                continue;
            }
            // submerged blocks are left out
            if (!state.getFluidState().isEmpty()) continue;
            fire.setFlammable(block, 0, GROUND_BURN);
        }
    }

    private VanillaFire() {}

    /**
     * Runs at the position of a fire block about to tick.
     *
     * <p>Returns true when this call removed or rescheduled the fire; false when the
     * {@code doFireTick} rule is off or nothing was done here.
     */
    public static boolean onFireTick(ServerLevel level, BlockPos pos, RandomSource random) {
        // Returning false leaves the tick to the vanilla fire logic.
        if (!level.getGameRules().getBoolean(GameRules.RULE_DOFIRETICK)) return false;
        return step(level, pos, random);
    }

    /** The body of {@link #onFireTick}, without the game rule check. */
    public static boolean step(ServerLevel level, BlockPos pos, RandomSource random) {
        BlockPos below = pos.below();
        BlockState ground = level.getBlockState(below);
        Burning.Kind kind = Burning.kind(ground);
        boolean covered = Burning.isLayerCovered(level, below, ground);
        // Covered layers count as overgrown here, so the fizzle rule below applies over them too.
        boolean overgrown = kind == Burning.Kind.GROUND || covered;
        // A covered layer, or overgrown ground outside the covered family, may burn beneath the fire.
        if ((covered || kind == Burning.Kind.GROUND && !Burning.isCoveredFamily(ground))
                && random.nextFloat() < GROUND_CHANCE) {
            CorruptionDropSuppressor.run(() -> {
                if (Burning.convert(level, below, /*burn*/ true)) BurntLand.noteBurnt(level, below);
            });
            // Re-read because the conversion may have replaced the block. Ground that just became
            // burnt soil then meets the ash rule in this same tick.
            ground = level.getBlockState(below);
        }
        // Over a fire source the tick is left to vanilla: neither the ash rule nor fizzling
        // applies.
        if (ground.isFireSource(level, below, Direction.UP)) return false;
        if (ground.is(PurifyRegistry.BURNT_SOIL.get()) && !hasFlammableNeighbour(level, pos)) {
            // with nothing left to burn: goes out by chance or in rain, otherwise waits a little longer
            if (random.nextFloat() < ASH_FIRE_OUT || level.isRainingAt(pos)) {
                level.removeBlock(pos, false);
            } else {
                // Waits 30–39 ticks. Returning true keeps vanilla from running its own tick on
                // this fire.
                level.scheduleTick(pos, level.getBlockState(pos).getBlock(), 30 + random.nextInt(10));
            }
            return true;
        }
        // Over or beside corruption, a fire occasionally goes out on its own.
        if ((overgrown || nearCorruption(level, pos))
                && random.nextFloat() < FIZZLE_CHANCE) {
            level.removeBlock(pos, false);
            return true;
        }
        return false;
    }

    private static boolean hasFlammableNeighbour(ServerLevel level, BlockPos pos) {
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        for (Direction direction : DIRECTIONS) {
            at.setWithOffset(pos, direction);
            // Asks about the neighbour's face that touches pos.
            if (level.getBlockState(at).isFlammable(level, at, direction.getOpposite())) return true;
        }
        return false;
    }

    /** Whether any neighbour of {@code pos} is an Overgrown block of any kind. */
    private static boolean nearCorruption(ServerLevel level, BlockPos pos) {
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        for (Direction direction : DIRECTIONS) {
            at.setWithOffset(pos, direction);
            // Any kind other than NONE counts, ground included.
            if (Burning.kind(level.getBlockState(at)) != Burning.Kind.NONE) return true;
        }
        return false;
    }

    /**
     * Handles a fire trying to burn the block at {@code pos}.
     *
     * <p>Blocks this class handles are consumed by {@link #consume}; other blocks protected by
     * {@link HiveFireGuard} are only removed, never replaced by fire.
     *
     * @return true if the burn was handled here and the caller should skip its own
     */
    public static boolean onBurnOut(Level level, BlockPos pos, int bound, RandomSource random,
                                    int age, Direction face) {
        // Only the server side is handled. Elsewhere vanilla keeps its own burn-out.
        if (!(level instanceof ServerLevel server)) return false;
        BlockState state = level.getBlockState(pos);
        if (!handles(state)) {
            if (!HiveFireGuard.protects(server, pos)) return false;
            // Same odds as vanilla, but the block is removed rather than set on fire.
            if (random.nextInt(bound) < state.getFlammability(level, pos, face)) {
                // onCaughtFire still runs so blocks that react to catching fire do so before
                // removal.
                state.onCaughtFire(level, pos, face, null);
                level.removeBlock(pos, false);
            }
            // True even when the roll fails, so vanilla never makes its own roll for protected
            // blocks.
            return true;
        }
        if (random.nextInt(bound) < state.getFlammability(level, pos, face)) {
            consume(server, pos, random, age);
        }
        return true;
    }

    /** Whether burning this block is handled here: any Overgrown block or a tree block. */
    public static boolean handles(BlockState state) {
        return Burning.kind(state) != Burning.Kind.NONE || TreeBurn.isTreeBlock(state);
    }

    public static void consume(ServerLevel level, BlockPos pos, RandomSource random,
                                int age) {
        BlockState state = level.getBlockState(pos);
        Burning.Kind kind = Burning.kind(state);
        boolean tree = TreeBurn.isTreeBlock(state);
        // A burning trunk that stands on the ground turns into burnt soil.
        boolean burns = tree && TreeBurn.isWood(state) && TreeBurn.inGround(level, pos);
        CorruptionDropSuppressor.run(() -> {
            // Ground is converted, not removed. Returning early skips the fire, soil and tree
            // steps and the second noteBurnt.
            if (kind == Burning.Kind.GROUND) {
                if (Burning.convert(level, pos, /*burn*/ true)) BurntLand.noteBurnt(level, pos);
                return;
            }
            if (burns) level.setBlock(pos, PurifyRegistry.BURNT_SOIL.get().defaultBlockState(),
                Block.UPDATE_ALL);
            else if (random.nextInt(age + 10) < 5
                    && !level.isRainingAt(pos)
                    && !HiveFireGuard.protects(level, pos)) {
                // Only plain fire carries AGE. Any other fire state is placed as it comes.
                BlockState lit = BaseFireBlock.getState(level, pos);
                if (lit.is(Blocks.FIRE)) {
                    // nextInt(5) / 4 is 1 only on a roll of 4, so the age grows by one in 1 of 5
                    // cases, capped at 15.
                    lit = lit.setValue(FireBlock.AGE, Math.min(age + random.nextInt(5) / 4, 15));
                }
                level.setBlock(pos, lit, Block.UPDATE_ALL);
            } else {
                level.removeBlock(pos, false);
            }
            // Noted for every non-ground Overgrown kind, whether it became fire or soil or was
            // removed.
            if (kind != Burning.Kind.NONE) BurntLand.noteBurnt(level, pos);
            if (tree) TreeBurn.onConsumed(level, pos);
        });
    }
}
