package com.veltera.overgrownvegetation.item;

import com.veltera.overgrownvegetation.infect.InfectionProbe;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * The infection probe — hitting an entity with it probes that entity through
 * {@link InfectionProbe} and sends the result to the player as a chat line.
 */
public class InfectionProbeItem extends Item {

    public InfectionProbeItem(Properties props) {
        super(props);
    }

    /** Left-click: probes the target on the server; always returns {@code true}
     *  so the normal attack never goes through. */
    @Override
    public boolean onLeftClickEntity(ItemStack stack, Player player, Entity target) {
        // The probe only runs server-side, but the client path still returns true below, so the
        // normal attack is cancelled on both sides.
        if (player.m_9236_() instanceof ServerLevel level) {
            // A refused player gets only the red line and nothing is probed; the return still
            // blocks the attack.
            if (!InfectionProbe.mayUse(player)) {
                player.m_213846_(Component.m_237115_(
                        "item.overgrown_vegetation.infection_probe.no_permission")
                        .m_130940_(ChatFormatting.RED));
                return true;
            }
            // strike runs first and its result feeds the message, so each left-click probes
            // exactly once.
            player.m_213846_(InfectionProbe.message(target, InfectionProbe.strike(level, target), false));
        }
        return true;
    }

    /** Always shows the enchantment glint. */
    @Override
    public boolean m_5812_(ItemStack stack) {
        return true;
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        // Both lines are always added, hit first and then sneak, whatever the stack or flag.
        tooltip.add(Component.m_237115_(
                "item.overgrown_vegetation.infection_probe.tooltip.hit")
                .m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237115_(
                "item.overgrown_vegetation.infection_probe.tooltip.sneak")
                .m_130940_(ChatFormatting.GRAY));
    }
}
