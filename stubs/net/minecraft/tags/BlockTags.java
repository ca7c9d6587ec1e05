// Stand-in for Minecraft 1.20.1's net.minecraft.tags.BlockTags (plain host stand-in, not the real class).
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

/**
 * Block tag keys in the minecraft namespace. A runtime-named (f_…) field is the vanilla tag the mod's use of it shows (the
 * Mojang-named field itself where the stand-in has one); one whose tag that use does not show keeps its own name as id.
 */
public final class BlockTags {
    private BlockTags() {}

    private static TagKey<Block> create(String name) { return TagKey.create(Registries.BLOCK, new ResourceLocation("minecraft", name)); }
    public static TagKey<Block> create(ResourceLocation id) { return TagKey.create(Registries.BLOCK, id); }

    public static final TagKey<Block> BASE_STONE_OVERWORLD = create("base_stone_overworld");
    public static final TagKey<Block> DAMPENS_VIBRATIONS = create("dampens_vibrations");
    public static final TagKey<Block> DIRT = create("dirt");
    public static final TagKey<Block> DOORS = create("doors");
    public static final TagKey<Block> FENCES = create("fences");
    public static final TagKey<Block> FIRE = create("fire");
    public static final TagKey<Block> FLOWERS = create("flowers");
    public static final TagKey<Block> ICE = create("ice");
    /**
     * Minecraft 1.20.1's BlockTags has no INCORRECT_FOR_*_TOOL keys, as those tags came in later
     * versions, so these three exist only in this stub.
     */
    public static final TagKey<Block> INCORRECT_FOR_DIAMOND_TOOL = create("incorrect_for_diamond_tool");
    public static final TagKey<Block> INCORRECT_FOR_IRON_TOOL = create("incorrect_for_iron_tool");
    public static final TagKey<Block> INCORRECT_FOR_NETHERITE_TOOL = create("incorrect_for_netherite_tool");
    public static final TagKey<Block> LEAVES = create("leaves");
    public static final TagKey<Block> LOGS = create("logs");
    public static final TagKey<Block> MINEABLE_WITH_AXE = create("mineable_with_axe");
    public static final TagKey<Block> MINEABLE_WITH_HOE = create("mineable_with_hoe");
    public static final TagKey<Block> MINEABLE_WITH_PICKAXE = create("mineable_with_pickaxe");
    public static final TagKey<Block> MINEABLE_WITH_SHOVEL = create("mineable_with_shovel");
    public static final TagKey<Block> SAND = create("sand");
    public static final TagKey<Block> SAPLINGS = create("saplings");
    public static final TagKey<Block> SNOW = create("snow");
    public static final TagKey<Block> TERRACOTTA = create("terracotta");
    public static final TagKey<Block> f_13029_ = SAND;
    public static final TagKey<Block> f_13030_ = create("stairs");
    public static final TagKey<Block> f_13032_ = create("walls");
    public static final TagKey<Block> f_13035_ = LEAVES;
    public static final TagKey<Block> f_13039_ = FENCES;
    /**
     * This key and the other f_ keys built from their own names get ids such as
     * minecraft:f_13041_, which no vanilla block tag uses. A pack's vanilla tag files therefore
     * never fill them, unlike Minecraft, where each field names a real tag.
     */
    public static final TagKey<Block> f_13041_ = create("f_13041_");
    public static final TagKey<Block> f_13047_ = ICE;
    public static final TagKey<Block> f_13055_ = create("fence_gates");
    public static final TagKey<Block> f_13061_ = BASE_STONE_OVERWORLD;
    public static final TagKey<Block> f_13062_ = create("f_13062_");
    public static final TagKey<Block> f_13063_ = create("f_13063_");
    public static final TagKey<Block> f_13073_ = create("f_13073_");
    public static final TagKey<Block> f_13076_ = FIRE;
    public static final TagKey<Block> f_13077_ = create("f_13077_");
    public static final TagKey<Block> f_13090_ = create("planks");
    public static final TagKey<Block> f_13091_ = create("stone_bricks");
    public static final TagKey<Block> f_13095_ = create("wooden_doors");
    public static final TagKey<Block> f_13096_ = create("wooden_stairs");
    public static final TagKey<Block> f_13097_ = create("wooden_slabs");
    public static final TagKey<Block> f_13098_ = create("wooden_fences");
    public static final TagKey<Block> f_13102_ = create("wooden_trapdoors");
    public static final TagKey<Block> f_13103_ = DOORS;
    public static final TagKey<Block> f_13104_ = SAPLINGS;
    public static final TagKey<Block> f_13106_ = LOGS;
    public static final TagKey<Block> f_144266_ = create("stone_ore_replaceables");
    public static final TagKey<Block> f_144267_ = create("deepslate_ore_replaceables");
    public static final TagKey<Block> f_144274_ = DIRT;
    public static final TagKey<Block> f_144275_ = create("f_144275_");
    public static final TagKey<Block> f_144279_ = create("f_144279_");
    public static final TagKey<Block> f_144283_ = create("f_144283_");
    public static final TagKey<Block> f_198156_ = create("f_198156_");
    public static final TagKey<Block> f_278394_ = create("f_278394_");
    public static final TagKey<Block> f_278411_ = create("f_278411_");
}
