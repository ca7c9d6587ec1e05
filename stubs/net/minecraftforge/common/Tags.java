// Stand-in for Forge 1.20.1's net.minecraftforge.common.Tags (plain host stand-in, not the real class).
package net.minecraftforge.common;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;

/** Forge's shared tags; their contents come from the loaded tag data. */
public class Tags {
    public static class Blocks {
        public static final TagKey<Block> COBBLESTONE = tag("cobblestone");
        public static final TagKey<Block> GLASS = tag("glass");
        public static final TagKey<Block> GLASS_PANES = tag("glass_panes");
        public static final TagKey<Block> GRAVELS = tag("gravel");
        public static final TagKey<Block> ORES = tag("ores");
        public static final TagKey<Block> STONE = tag("stone");
        public static final TagKey<Block> STONES = tag("stone");

        private static TagKey<Block> tag(String name) {
            return TagKey.create(Registries.BLOCK, new ResourceLocation("forge:" + name));
        }
    }

    public static class Items {
        public static final TagKey<Item> SHEARS = tag("shears");
        public static final TagKey<Item> TOOLS_BOW = tag("tools/bows");
        public static final TagKey<Item> TOOLS_CROSSBOW = tag("tools/crossbows");
        public static final TagKey<Item> RANGED_WEAPON_TOOLS = tag("tools/ranged_weapons");

        private static TagKey<Item> tag(String name) {
            return TagKey.create(Registries.ITEM, new ResourceLocation("forge:" + name));
        }
    }

    public static class EntityTypes {
        public static final TagKey<EntityType<?>> BOSSES = TagKey.create(Registries.ENTITY_TYPE, new ResourceLocation("forge:bosses"));
    }

    public static class Biomes {
        public static final TagKey<Biome> IS_SWAMP = TagKey.create(Registries.BIOME, new ResourceLocation("forge:is_swamp"));
    }
}
