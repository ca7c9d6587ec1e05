/*
 * Holds the three branch levels of a powered armor piece as an immutable record. It has a codec
 * for saved data and a stream codec for the network. The index constants let generic code address
 * a branch through level and withLevel. isEmpty marks the all-zero tree, which
 * PoweredArmorItem.setTree stores as no component.
 */
package com.veltera.overgrownvegetation.item;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import com.veltera.overgrownvegetation.port.network.ByteBufCodecs;
import com.veltera.overgrownvegetation.port.network.StreamCodec;

/**
 * 一件实装动力装甲的成长树: 防御 / 穿甲 / 耐久 三条分支各长几级.
 */
public record PoweredArmorTree(int defense, int toughness, int durability) {
    /**
     * Branch indices accepted by level and withLevel; BRANCHES is their count.
     */
    public static final int DEFENSE = 0;
    public static final int TOUGHNESS = 1;
    public static final int DURABILITY = 2;
    public static final int BRANCHES = 3;

    public static final PoweredArmorTree NONE = new PoweredArmorTree(0, 0, 0);

    /**
     * Each field is optional and defaults to 0, so a missing key decodes as level 0.
     */
    public static final Codec<PoweredArmorTree> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.INT.optionalFieldOf("defense", 0).forGetter(PoweredArmorTree::defense),
            Codec.INT.optionalFieldOf("toughness", 0).forGetter(PoweredArmorTree::toughness),
            Codec.INT.optionalFieldOf("durability", 0).forGetter(PoweredArmorTree::durability)
    ).apply(instance, PoweredArmorTree::new));

    /**
     * The fields are written as var-ints in the order defense, toughness, durability, and read
     * back in the same order.
     */
    public static final StreamCodec<ByteBuf, PoweredArmorTree> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, PoweredArmorTree::defense,
            ByteBufCodecs.VAR_INT, PoweredArmorTree::toughness,
            ByteBufCodecs.VAR_INT, PoweredArmorTree::durability,
            PoweredArmorTree::new
    );

    public int level(int index) {
        return switch (index) {
            case DEFENSE -> defense;
            case TOUGHNESS -> toughness;
            case DURABILITY -> durability;
            // Any index outside 0–2 reads as level 0.
            default -> 0;
        };
    }

    public PoweredArmorTree withLevel(int index, int level) {
        return switch (index) {
            case DEFENSE -> new PoweredArmorTree(level, toughness, durability);
            case TOUGHNESS -> new PoweredArmorTree(defense, level, durability);
            case DURABILITY -> new PoweredArmorTree(defense, toughness, level);
            // An unknown index returns this tree unchanged.
            default -> this;
        };
    }

    public boolean isEmpty() {
        return defense == 0 && toughness == 0 && durability == 0;
    }
}
