// Stand-in for Minecraft 1.20.1's net.minecraft.world.effect.MobEffect (plain host stand-in, not the real class).
package net.minecraft.world.effect;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class MobEffect {
    private final MobEffectCategory category;
    private final int color;

    private final java.util.Map<net.minecraft.world.entity.ai.attributes.Attribute, net.minecraft.world.entity.ai.attributes.AttributeModifier> attributeModifiers = new java.util.LinkedHashMap<>();

    protected MobEffect(MobEffectCategory category, int color) { this.category = category; this.color = color; }

    /** 1.21: a modifier the effect puts on the attribute while it lasts (amount times amplifier + 1). */
    public MobEffect addAttributeModifier(net.minecraft.core.Holder<net.minecraft.world.entity.ai.attributes.Attribute> attribute,
                                          net.minecraft.resources.ResourceLocation id, double amount,
                                          net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation op) {
        attributeModifiers.put(attribute.value(), new net.minecraft.world.entity.ai.attributes.AttributeModifier(id, amount, op));
        return this;
    }
    /** 1.20.1 form: the modifier under the given UUID string. */
    public MobEffect m_19472_(net.minecraft.world.entity.ai.attributes.Attribute attribute, String uuid, double amount,
                              net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation op) {
        attributeModifiers.put(attribute, new net.minecraft.world.entity.ai.attributes.AttributeModifier(java.util.UUID.fromString(uuid), "effect", amount, op));
        return this;
    }
    /** Puts the effect's modifiers, scaled by amplifier + 1, on the entity's attributes. */
    public void addAttributeModifiers(net.minecraft.world.entity.ai.attributes.AttributeMap map, int amplifier) {
        attributeModifiers.forEach((attr, mod) -> {
            var inst = map.getInstance(attr);
            if (inst == null) return;
            inst.removeModifier(mod.getId());
            inst.addTransientModifier(new net.minecraft.world.entity.ai.attributes.AttributeModifier(mod.id(), mod.getAmount() * (amplifier + 1), mod.getOperation()));
        });
    }
    /** Takes the effect's modifiers off again. */
    public void removeAttributeModifiers(net.minecraft.world.entity.ai.attributes.AttributeMap map) {
        attributeModifiers.forEach((attr, mod) -> {
            var inst = map.getInstance(attr);
            if (inst != null) inst.removeModifier(mod.getId());
        });
    }

    public MobEffectCategory getCategory() { return category; }
    public MobEffectCategory m_19483_() { return getCategory(); }
    public int getColor() { return color; }
    /** "effect.namespace.path" from the effect's registry id. */
    public String getDescriptionId() {
        var id = net.minecraft.core.registries.BuiltInRegistries.MOB_EFFECT.getKey(this);
        return id == null ? "effect.unregistered" : "effect." + id.getNamespace() + "." + id.getPath();
    }
    /** Whether the effect acts this tick (1.21 name; delegates to the 1.20.1 one). */
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) { return m_6584_(duration, amplifier); }
    public boolean m_6584_(int duration, int amplifier) { return false; }
    /** Acts on the entity; false removes the effect (1.21 name; delegates to the 1.20.1 one). */
    public boolean applyEffectTick(LivingEntity entity, int amplifier) { m_6742_(entity, amplifier); return true; }
    public void m_6742_(LivingEntity entity, int amplifier) { }
    public List<ItemStack> getCurativeItems() {
        List<ItemStack> list = new ArrayList<>();
        list.add(new ItemStack(Items.MILK_BUCKET));
        return list;
    }
}
