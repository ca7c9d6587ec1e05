// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.SpawnEggItem (plain host stand-in, not the real class).
package net.minecraft.world.item;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;

public class SpawnEggItem extends Item {
    private final EntityType<?> defaultType;
    private final int backgroundColor, highlightColor;

    public SpawnEggItem(EntityType<? extends Mob> type, int background, int highlight, Properties props) {
        super(props); this.defaultType = type; this.backgroundColor = background; this.highlightColor = highlight;
    }
    public int getColor(int layer) { return layer == 0 ? backgroundColor : highlightColor; }
    public EntityType<?> getType(net.minecraft.nbt.CompoundTag tag) { return m_43228_(tag); }
    /** The type named by the tag's EntityTag.id, else the egg's own. */
    public EntityType<?> m_43228_(net.minecraft.nbt.CompoundTag tag) {
        if (tag != null && tag.contains("EntityTag", 10)) {
            net.minecraft.nbt.CompoundTag e = tag.getCompound("EntityTag");
            if (e.contains("id", 8)) return EntityType.byString(e.getString("id")).orElse(defaultType);
        }
        return defaultType;
    }
}
