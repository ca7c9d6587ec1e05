// Stand-in for Minecraft 1.20.1's net.minecraft.server.level.ServerPlayer (plain host stand-in, not the real class).
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.Connection;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;

/** A player on the server. */
public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public final MinecraftServer f_8924_;
    public final ServerGamePacketListenerImpl connection;
    public final ServerGamePacketListenerImpl f_8906_;
    public final ServerPlayerGameMode f_8941_ = new ServerPlayerGameMode(this);

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, level.getSharedSpawnPos(), 0.0F, profile);
        this.server = server;
        this.f_8924_ = server;
        this.connection = new ServerGamePacketListenerImpl(new Connection(), this);
        this.f_8906_ = connection;
    }

    private int containerCounter;
    /** Opens the provider's menu as the player's current one. */
    @Override public java.util.OptionalInt m_5893_(net.minecraft.world.MenuProvider provider) {
        if (provider == null) return java.util.OptionalInt.empty();
        containerCounter = containerCounter % 100 + 1;
        net.minecraft.world.inventory.AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) return java.util.OptionalInt.empty();
        f_36096_ = menu;
        return java.util.OptionalInt.of(containerCounter);
    }
    public ServerLevel serverLevel() { return (ServerLevel) level(); }
    public ServerLevel m_284548_() { return serverLevel(); }
    private boolean disconnected;
    public boolean hasDisconnected() { return disconnected; }
    /** Moves the player to the position (players of the stand-in stay in the level they were made in). */
    public void teleportTo(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        moveTo(x, y, z, yRot, xRot);
    }
    public void m_8999_(ServerLevel level, double x, double y, double z, float yRot, float xRot) { teleportTo(level, x, y, z, yRot, xRot); }
    private net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> respawnDimension = net.minecraft.world.level.Level.OVERWORLD;
    private net.minecraft.core.BlockPos respawnPosition;
    private float respawnAngle;
    private boolean respawnForced;
    /** Where the player respawns (null: world spawn). */
    public void setRespawnPosition(net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension, net.minecraft.core.BlockPos pos,
                                   float angle, boolean forced, boolean sendMessage) {
        this.respawnDimension = pos == null ? net.minecraft.world.level.Level.OVERWORLD : dimension;
        this.respawnPosition = pos;
        this.respawnAngle = angle;
        this.respawnForced = forced;
    }
    public void m_9158_(net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension, net.minecraft.core.BlockPos pos,
                        float angle, boolean forced, boolean sendMessage) {
        setRespawnPosition(dimension, pos, angle, forced, sendMessage);
    }

    /** Sends the abilities to the client (none is connected). */
    public void onUpdateAbilities() { }
    public void m_6885_() { onUpdateAbilities(); }
    /** Unlocks the recipes for the player; returns how many were new. */
    public int awardRecipes(java.util.Collection<net.minecraft.world.item.crafting.RecipeHolder<?>> recipes) {
        int n = 0;
        for (net.minecraft.world.item.crafting.RecipeHolder<?> r : recipes) if (knownRecipes.add(r.id())) n++;
        return n;
    }
    /** Unlocks the recipes for the player; returns how many were new. */
    public int m_7281_(java.util.Collection<net.minecraft.world.item.crafting.Recipe<?>> recipes) {
        int n = 0;
        for (net.minecraft.world.item.crafting.Recipe<?> r : recipes) if (knownRecipes.add(r.getId())) n++;
        return n;
    }
    private final java.util.Set<net.minecraft.resources.ResourceLocation> knownRecipes = new java.util.HashSet<>();
}
