/*
 * Holds the data of a powered-armor blueprint: which armor part it targets, its MK level and an
 * upgrade tree. It can be encoded two ways: as a Codec for saved data and as a StreamCodec for
 * network buffers. type() maps the part string onto a vanilla armor type.
 */
package com.veltera.overgrownvegetation.item;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import com.veltera.overgrownvegetation.port.network.ByteBufCodecs;
import com.veltera.overgrownvegetation.port.network.StreamCodec;
import net.minecraft.world.item.ArmorItem;

/**
 * A powered-armor blueprint: the armor part it is for, its MK level and its upgrade tree.
 */
public record PoweredArmorBlueprint(String part, int mk, PoweredArmorTree tree) {

    /**
     * part is required; mk defaults to 1 and tree to PoweredArmorTree.NONE when absent.
     */
    public static final Codec<PoweredArmorBlueprint> CODEC =
            RecordCodecBuilder.create(instance -> instance.group(
                    Codec.STRING.fieldOf("part").forGetter(PoweredArmorBlueprint::part),
                    Codec.INT.optionalFieldOf("mk", 1).forGetter(PoweredArmorBlueprint::mk),
                    PoweredArmorTree.CODEC.optionalFieldOf("tree", PoweredArmorTree.NONE).forGetter(PoweredArmorBlueprint::tree)
            ).apply(instance, PoweredArmorBlueprint::new));

    /**
     * Fields are written and read in this order: UTF-8 string, variable-length int, then the tree.
     * Both sides must use the same layout.
     */
    public static final StreamCodec<ByteBuf, PoweredArmorBlueprint> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.STRING_UTF8, PoweredArmorBlueprint::part,
                    ByteBufCodecs.VAR_INT, PoweredArmorBlueprint::mk,
                    PoweredArmorTree.STREAM_CODEC, PoweredArmorBlueprint::tree,
                    PoweredArmorBlueprint::new);

    /** The armor type whose name matches the part, or null if none does. */
    public ArmorItem.Type type() {
        // Matched by exact, case-sensitive equality with each type's name, e.g. "chestplate" gives
        // CHESTPLATE.
        for (ArmorItem.Type type : ArmorItem.Type.values()) {
            if (type.getName().equals(this.part)) return type;
        }
        // Reached when no type name equals part, so callers receive null.
        return null;
    }
}
