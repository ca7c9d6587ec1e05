/*
 * Gives a player a stored attachment entry that no attachment type is bound to, by writing it into
 * the player's saved caps and loading them back. It then fires a non-death clone into a fresh
 * player with the same profile and reads the new player's saved caps. The entry must arrive with
 * its value.
 */
package com.veltera.overgrownvegetation.port.attachment;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.authlib.GameProfile;
import com.veltera.overgrownvegetation.TestServer;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

import org.junit.jupiter.api.Test;

/** A player's stored attachments survive a clone that is not a death. */
class AttachmentCloneTest {

    @Test
    void entriesWithoutABoundTypeAreKeptThroughAClone() throws Exception {
        ServerLevel level = TestServer.overworld();
        UUID id = UUID.randomUUID();
        ServerPlayer original = new ServerPlayer(level.getServer(), level, new GameProfile(id, "traveller"));
        CompoundTag attachments = new CompoundTag();
        // The key lies outside this mod's namespace, so no type is bound to it.
        attachments.putInt("other_mod:kept", 7);
        CompoundTag caps = new CompoundTag();
        // The store's entries live in a compound named by the store key inside the player's
        // ForgeCaps compound.
        caps.put(AttachmentStore.KEY.toString(), attachments);
        CompoundTag saved = original.saveWithoutId(new CompoundTag());
        saved.put("ForgeCaps", caps);
        // Saving, adding the caps and loading again gives the original the entry as if it had been
        // read from disk.
        original.load(saved);

        ServerPlayer back = new ServerPlayer(level.getServer(), level, new GameProfile(id, "traveller"));
        // The false flag marks the clone as not a death, such as a return from the End.
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.Clone(back, original, false));
        CompoundTag stored = back.saveWithoutId(new CompoundTag()).getCompound("ForgeCaps")
                .getCompound(AttachmentStore.KEY.toString());
        // getInt gives 0 for a missing key, so 7 proves the entry was copied.
        assertEquals(7, stored.getInt("other_mod:kept"));
    }
}
