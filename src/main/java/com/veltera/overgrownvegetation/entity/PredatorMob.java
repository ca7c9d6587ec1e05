package com.veltera.overgrownvegetation.entity;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.data.DesignData;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * A mob whose damage and max health grow with the prey it kills. The bonus is
 * applied as a transient attribute modifier scaled by the kill count.
 */
public interface PredatorMob {

    int getPreyKillCount();

    void setPreyKillCount(int count);

    /** A prey kill: bump the count and re-apply the ATK/max-HP bonus. */
    default void registerPreyKill() {
        // For a non-Mob implementer nothing happens, and the count is not incremented.
        if (!(this instanceof Mob mob)) return;
        int kills = getPreyKillCount() + 1;
        setPreyKillCount(kills);
        // The cap is read before and after the bonus so the current health can grow by exactly the
        // difference. For example, at a 0.1 bonus per kill and base 20, going from 2 kills to 3
        // raises the cap from 24 to 26 and heals 2.
        double maxBefore = mob.getMaxHealth();
        applyPreyKillBonus(mob, kills);
        double maxAfter = mob.getMaxHealth();
        // Grow the current health by the same amount the cap grew.
        if (maxAfter > maxBefore) {
            mob.setHealth((float) (mob.getHealth() + (maxAfter - maxBefore)));
        }
    }

    ResourceLocation PREY_KILL_MODIFIER_ID = OvergrownVegetation.id("prey_kill_bonus");

    /** Re-apply the prey-kill bonus for a given kill count. */
    static void applyPreyKillBonus(Mob mob, int kills) {
        reapply(mob, Attributes.MAX_HEALTH, kills);
        reapply(mob, Attributes.ATTACK_DAMAGE, kills);
    }

    private static void reapply(Mob mob, Holder<Attribute> attribute, int kills) {
        AttributeInstance inst = mob.getAttribute(attribute);
        if (inst == null) return;
        // The modifier is removed before it is added again, so it is replaced rather than stacked.
        // The bonus stays linear in kills and never compounds.
        inst.removeModifier(PREY_KILL_MODIFIER_ID);
        // With zero or fewer kills, no modifier is left.
        if (kills > 0) {
            double bonus = DesignData.predation().preyKillBonusPerKill() * kills;
            // A transient modifier is not saved with the entity, so it has to be reapplied from
            // the stored kill count.
            inst.addTransientModifier(new AttributeModifier(
                    PREY_KILL_MODIFIER_ID, bonus, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
    }
}
