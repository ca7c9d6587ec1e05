/*
 * Registers the attachment store capability, gives every entity, level chunk, level and block
 * entity its own fresh store, and carries stored values across when a player is cloned. init must
 * be called with the mod bus so registration happens there, while attaching and cloning are hooked
 * on the game bus.
 */
package com.veltera.overgrownvegetation.port.attachment;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.RegisterCapabilitiesEvent;
import net.minecraftforge.event.AttachCapabilitiesEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.IEventBus;

/**
 * Forge イベントと {@link AttachmentStore} の接続。
 *
 * Entity / LevelChunk / Level / BlockEntity の 4 つに同じ {@link AttachmentStore} ケイパビリティを付ける。
 */
public final class AttachmentEvents {
    private AttachmentEvents() {}

    public static void init(IEventBus modBus) {
        // Registering the class is what makes the capability obtained from the token in
        // AttachmentStore usable.
        modBus.addListener((RegisterCapabilitiesEvent event) -> event.register(AttachmentStore.class));

        // Each attach event creates a new store, so no two holders share a map; all use the same
        // key.
        MinecraftForge.EVENT_BUS.addGenericListener(Entity.class,
                (AttachCapabilitiesEvent<Entity> event) -> event.addCapability(AttachmentStore.KEY, new AttachmentStore()));
        MinecraftForge.EVENT_BUS.addGenericListener(LevelChunk.class,
                (AttachCapabilitiesEvent<LevelChunk> event) -> event.addCapability(AttachmentStore.KEY, new AttachmentStore()));
        MinecraftForge.EVENT_BUS.addGenericListener(Level.class,
                (AttachCapabilitiesEvent<Level> event) -> event.addCapability(AttachmentStore.KEY, new AttachmentStore()));
        MinecraftForge.EVENT_BUS.addGenericListener(BlockEntity.class,
                (AttachCapabilitiesEvent<BlockEntity> event) -> event.addCapability(AttachmentStore.KEY, new AttachmentStore()));

        // Clone fires with the old player already invalidated, which is why onClone revives its
        // capabilities first.
        MinecraftForge.EVENT_BUS.addListener(AttachmentEvents::onClone);
    }

    /**
     * プレイヤー複製時に旧プレイヤーの attachment を新プレイヤーへ写す。
     *
     * 旧プレイヤーのケイパビリティは無効化済みなので、一時的に復活させてから読み、最後に再び無効化する。
     */
    private static void onClone(PlayerEvent.Clone event) {
        Player original = event.getOriginal();
        original.reviveCaps();
        try {
            // If either side has no store, nothing is copied and the new player keeps its own
            // defaults.
            AttachmentStore from = original.getCapability(AttachmentStore.CAPABILITY).orElse(null);
            AttachmentStore to = event.getEntity().getCapability(AttachmentStore.CAPABILITY).orElse(null);
            if (from != null && to != null) {
                // The death flag decides whether only copyOnDeath types and no unknown entries
                // move across, or everything serializable moves across.
                to.copyFrom(from, event.isWasDeath());
            }
        } finally {
            // Runs in finally so the old player ends up invalidated again even if copying throws.
            original.invalidateCaps();
        }
    }
}
