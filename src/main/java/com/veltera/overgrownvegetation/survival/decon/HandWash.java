package com.veltera.overgrownvegetation.survival.decon;

import com.veltera.overgrownvegetation.data.DeconSpec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LayeredCauldronBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Hand wash: right-clicking a water cauldron with something washable runs ONE unit through
 * {@link Decon#washOne} — the results go to the hand, the inventory or the ground. Work accumulates in the
 * player's persistent data and each full {@code handWorkPerLevel} drains one water level. A per-item-type
 * cooldown follows each wash. A worn-out filter only gets a message.
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class HandWash {

    /** The work accumulator in the player's persistent data. */
    public static final String WORK_KEY = "overgrown_vegetation:hand_wash_work";

    private HandWash() {}

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        Level level = event.getLevel();
        // Only this cauldron block type is handled, and all other blocks keep their normal
        // interaction.
        if (!level.m_8055_(event.getPos()).m_60713_(Blocks.f_152476_)) return;
        Player player = event.getEntity();
        ItemStack held = player.m_21120_(event.getHand());
        if (held.m_41619_()) return;
        Decon.Kind kind = Decon.kind(level, held);
        // a worn-out filter is not washed, but the click is still taken to show the player why
        boolean wornOutFilter = kind == Decon.Kind.NONE && Decon.filterWornOut(held);
        if (kind == Decon.Kind.NONE && !wornOutFilter) return;
        // The cancel also runs on the client, so neither side performs the normal cauldron action.
        event.setCanceled(true); // the wash takes over the vanilla cauldron interaction
        event.setCancellationResult(InteractionResult.m_19078_(level.f_46443_));
        if (level instanceof ServerLevel sl) {
            if (wornOutFilter) {
                player.m_5661_(Component.m_237115_("message.overgrown_vegetation.decon.filter_worn_out"), true);
                return;
            }
            // skip while the item type is on cooldown
            if (player.m_36335_().m_41519_(held.m_41720_())) return;
            wash(sl, event.getPos(), player, event.getHand());
        }
    }

    /** Wash one held unit at the water cauldron. Returns true when a unit was actually washed. */
    public static boolean wash(ServerLevel sl, BlockPos pos, Player player, InteractionHand hand) {
        BlockState state = sl.m_8055_(pos);
        // The block and kind are checked again because this method is public. A worn-out filter
        // reaches NONE here and is refused.
        if (!state.m_60713_(Blocks.f_152476_)) return false;
        ItemStack held = player.m_21120_(hand);
        Decon.Kind kind = Decon.kind(sl, held);
        if (kind == Decon.Kind.NONE) return false;
        DeconSpec spec = Decon.spec();
        // add this wash's work, then drain one water level per full handWorkPerLevel
        CompoundTag persistent = player.getPersistentData();
        int suds = persistent.m_128451_(HandWash.WORK_KEY)
                + (kind == Decon.Kind.MATERIAL ? spec.handWorkMaterial() : spec.handWorkOther());
        // handWorkPerLevel must be positive. For example, stored 3 plus work 6 with 4 per level
        // drains 2 levels and stores 1.
        int levels = suds / spec.handWorkPerLevel();
        persistent.m_128405_(HandWash.WORK_KEY, suds % spec.handWorkPerLevel());
        int drawn = 0;
        // The loop stops once the block is no longer this type. Levels still owed then are
        // dropped, because the work was already reduced.
        while (drawn < levels && sl.m_8055_(pos).m_60713_(Blocks.f_152476_)) {
            LayeredCauldronBlock.m_153559_(sl.m_8055_(pos), sl, pos); // one level down
            drawn++;
        }
        // the results go to the hand when emptied, else to the inventory, else at the player's feet
        ItemStack single = held.m_41620_(1);
        for (ItemStack part : Decon.washOne(sl, single, sl.f_46441_, GearDirt.handStep())) {
            if (part.m_41619_()) continue;
            // The hand is checked for each result, so when the hand empties the first result fills
            // it and any spores go to the inventory.
            if (player.m_21120_(hand).m_41619_()) {
                player.m_21008_(hand, part);
            } else if (!player.m_150109_().m_36054_(part)) {
                player.m_36176_(part, false);
            }
        }
        if (spec.handCooldownTicks() > 0) {
            // The cooldown is placed on the type of the washed input, not on the result's type.
            player.m_36335_().m_41524_(single.m_41720_(), spec.handCooldownTicks());
        }
        // sound + particles at the cauldron
        sl.m_5594_(null, pos, SoundEvents.f_11917_, SoundSource.BLOCKS, 0.35F,
                1.3F + sl.f_46441_.m_188501_() * 0.3F);
        sl.m_8767_(ParticleTypes.f_123769_, pos.m_123341_() + 0.5, pos.m_123342_() + 0.95,
                pos.m_123343_() + 0.5, 8, 0.2, 0.05, 0.2, 0.0);
        return true;
    }

}
