package com.veltera.overgrownvegetation.survival.decon;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;

/**
 * The equipment shower: a player standing on the pad gets {@code showerPerTick} dirt washed off every dirty
 * equipped slot per call, with a few particles above the pad when something came off.
 */
public final class GearShower {

    private GearShower() {}

    /** The standing region above the pad: from the pad's top up to 1.6 blocks above its base. */
    public static AABB standBox(BlockPos pos) {
        // The box covers 0.6 blocks starting at the pad's top face, so a player standing on the
        // pad intersects it.
        return new AABB(pos.m_123341_(), pos.m_123342_() + 1.0, pos.m_123343_(),
                pos.m_123341_() + 1.0, pos.m_123342_() + 1.6, pos.m_123343_() + 1.0);
    }

    /** Wash everything dirty on every living, non-spectator player on the pad; true when anything washed. */
    static boolean washStanding(ServerLevel sl, BlockPos pos, WasherBlockEntity be) {
        int perTick = GearDirt.spec().showerPerTick();
        // A non-positive setting turns the shower off entirely.
        if (perTick <= 0) return false;
        AABB box = standBox(pos);
        boolean washedAny = false;
        for (Player player : sl.m_6443_(Player.class, box, LivingEntity::m_6084_)) {
            if (player.m_5833_()) continue; // spectators are skipped
            // The non-short-circuit |= makes sure every player on the pad is washed, not just the
            // first dirty one.
            washedAny |= washPlayer(player, perTick);
        }
        // Particles appear only on every fourth game tick, while washing happens on every call.
        if (washedAny && sl.m_46467_() % 4L == 0L) {
            sl.m_8767_(ParticleTypes.f_123769_, pos.m_123341_() + 0.5, pos.m_123342_() + 1.3,
                    pos.m_123343_() + 0.5, 10, 0.25, 0.4, 0.25, 0.0);
        }
        return washedAny;
    }

    /** Lower every dirty equipped slot of the player by {@code amount}; true when anything was washed. */
    public static boolean washPlayer(Player player, int amount) {
        boolean washedAny = false;
        for (EquipmentSlot slot : GearDirt.SLOTS) {
            ItemStack stack = player.m_6844_(slot);
            // Each dirty slot is lowered by the full amount. wash floors the result at 0.
            if (GearDirt.dirt(stack) > 0) {
                GearDirt.wash(stack, amount);
                washedAny = true;
            }
        }
        return washedAny;
    }
}
