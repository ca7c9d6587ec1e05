// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.monster.Monster (plain host stand-in, not the real class).
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

public abstract class Monster extends PathfinderMob implements Enemy {
    protected Monster(EntityType<? extends Monster> type, Level level) { super(type, level); }

    public boolean m_6935_(net.minecraft.world.entity.player.Player player) { return true; }
    public static AttributeSupplier.Builder createMonsterAttributes() { return Mob.createMobAttributes().add(Attributes.ATTACK_DAMAGE); }
    public static AttributeSupplier.Builder m_33035_() { return createMonsterAttributes(); }
}
