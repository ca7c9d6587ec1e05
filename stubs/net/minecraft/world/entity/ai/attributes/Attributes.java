// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.attributes.Attributes (plain host stand-in, not the real class).
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;

/** The vanilla attributes: 1.21 names as holders, 1.20.1 runtime names as the attributes themselves. */
public class Attributes {
    private static Attribute register(String id, Attribute attribute) {
        return Registry.register(BuiltInRegistries.registry(Registries.ATTRIBUTE), new ResourceLocation("minecraft", id), attribute);
    }
    private static Holder<Attribute> holder(Attribute attribute) { return BuiltInRegistries.<Attribute>registry(Registries.ATTRIBUTE).wrapAsHolder(attribute); }

    /**
     * Minecraft 1.20.1 also registers generic.luck, zombie.spawn_reinforcements and
     * horse.jump_strength, and none of them exist in this stub. It also gives the attack_knockback
     * attribute no holder field.
     */
    public static final Attribute f_22276_ = register("generic.max_health", new RangedAttribute("attribute.name.generic.max_health", 20.0, 1.0, 1024.0).setSyncable(true));
    public static final Attribute f_22277_ = register("generic.follow_range", new RangedAttribute("attribute.name.generic.follow_range", 32.0, 0.0, 2048.0));
    public static final Attribute f_22278_ = register("generic.knockback_resistance", new RangedAttribute("attribute.name.generic.knockback_resistance", 0.0, 0.0, 1.0));
    public static final Attribute f_22279_ = register("generic.movement_speed", new RangedAttribute("attribute.name.generic.movement_speed", 0.7, 0.0, 1024.0).setSyncable(true));
    public static final Attribute f_22280_ = register("generic.flying_speed", new RangedAttribute("attribute.name.generic.flying_speed", 0.4, 0.0, 1024.0).setSyncable(true));
    public static final Attribute f_22281_ = register("generic.attack_damage", new RangedAttribute("attribute.name.generic.attack_damage", 2.0, 0.0, 2048.0));
    public static final Attribute f_22282_ = register("generic.attack_knockback", new RangedAttribute("attribute.name.generic.attack_knockback", 0.0, 0.0, 5.0));
    public static final Attribute f_22283_ = register("generic.attack_speed", new RangedAttribute("attribute.name.generic.attack_speed", 4.0, 0.0, 1024.0).setSyncable(true));
    public static final Attribute f_22284_ = register("generic.armor", new RangedAttribute("attribute.name.generic.armor", 0.0, 0.0, 30.0).setSyncable(true));
    public static final Attribute f_22285_ = register("generic.armor_toughness", new RangedAttribute("attribute.name.generic.armor_toughness", 0.0, 0.0, 20.0).setSyncable(true));

    public static final Holder<Attribute> MAX_HEALTH = holder(f_22276_);
    public static final Holder<Attribute> FOLLOW_RANGE = holder(f_22277_);
    public static final Holder<Attribute> KNOCKBACK_RESISTANCE = holder(f_22278_);
    public static final Holder<Attribute> MOVEMENT_SPEED = holder(f_22279_);
    public static final Holder<Attribute> FLYING_SPEED = holder(f_22280_);
    public static final Holder<Attribute> ATTACK_DAMAGE = holder(f_22281_);
    public static final Holder<Attribute> ATTACK_SPEED = holder(f_22283_);
    public static final Holder<Attribute> ARMOR = holder(f_22284_);
    public static final Holder<Attribute> ARMOR_TOUGHNESS = holder(f_22285_);
    // 1.21 additions the code reads
    public static final Holder<Attribute> SCALE = holder(register("generic.scale", new RangedAttribute("attribute.name.generic.scale", 1.0, 0.0625, 16.0).setSyncable(true)));
    /**
     * In 1.20.1, horses use horse.jump_strength with a default of 0.7 and a maximum of 2.0. This
     * stub registers generic.jump_strength instead, with a default of 0.42 and a maximum of 32.
     */
    public static final Holder<Attribute> JUMP_STRENGTH = holder(register("generic.jump_strength", new RangedAttribute("attribute.name.generic.jump_strength", 0.42, 0.0, 32.0).setSyncable(true)));
    public static final Holder<Attribute> STEP_HEIGHT = holder(register("generic.step_height", new RangedAttribute("attribute.name.generic.step_height", 0.6, 0.0, 10.0).setSyncable(true)));
    public static final Holder<Attribute> ENTITY_INTERACTION_RANGE = holder(register("player.entity_interaction_range", new RangedAttribute("attribute.name.player.entity_interaction_range", 3.0, 0.0, 64.0).setSyncable(true)));
    public static final Holder<Attribute> BLOCK_BREAK_SPEED = holder(register("player.block_break_speed", new RangedAttribute("attribute.name.player.block_break_speed", 1.0, 0.0, 1024.0).setSyncable(true)));
    public static final Holder<Attribute> SWEEPING_DAMAGE_RATIO = holder(register("player.sweeping_damage_ratio", new RangedAttribute("attribute.name.player.sweeping_damage_ratio", 0.0, 0.0, 1.0).setSyncable(true)));
    public static final Holder<Attribute> FALL_DAMAGE_MULTIPLIER = holder(register("generic.fall_damage_multiplier", new RangedAttribute("attribute.name.generic.fall_damage_multiplier", 1.0, 0.0, 100.0).setSyncable(true)));
}
