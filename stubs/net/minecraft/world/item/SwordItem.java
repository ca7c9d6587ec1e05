// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.SwordItem (plain host stand-in, not the real class).
package net.minecraft.world.item;

/**
 * Unlike the game's sword, this stub only keeps attackDamage: no attribute modifiers, no faster
 * cobweb breaking, no durability loss on hits.
 */
public class SwordItem extends TieredItem {
    private final float attackDamage;
    public SwordItem(Tier tier, int damage, float speed, Properties props) { super(tier, props); this.attackDamage = damage + tier.getAttackDamageBonus(); }
    public SwordItem(Tier tier, Properties props) { this(tier, 3, -2.4F, props); }
    /** 1.21: the weapon modifiers for a sword of the tier (damage and speed on the main hand). */
    public static net.minecraft.world.item.component.ItemAttributeModifiers createAttributes(Tier tier, float damage, float speed) {
        return net.minecraft.world.item.component.ItemAttributeModifiers.builder()
            .add(net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_DAMAGE, new net.minecraft.world.entity.ai.attributes.AttributeModifier(
                new net.minecraft.resources.ResourceLocation("minecraft", "base_attack_damage"), damage + tier.getAttackDamageBonus(),
                net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADD_VALUE), net.minecraft.world.entity.EquipmentSlotGroup.MAINHAND)
            .add(net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_SPEED, new net.minecraft.world.entity.ai.attributes.AttributeModifier(
                new net.minecraft.resources.ResourceLocation("minecraft", "base_attack_speed"), speed,
                net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADD_VALUE), net.minecraft.world.entity.EquipmentSlotGroup.MAINHAND)
            .build();
    }
}
