// Stand-in for Minecraft 1.20.1's net.minecraft.commands.CommandSourceStack (plain host stand-in, not the real class).
package net.minecraft.commands;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.function.Supplier;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** Who runs a command, where, with which permission level, and where its output goes. */
public class CommandSourceStack {
    private final CommandSource source;
    private final Vec3 worldPosition;
    private final net.minecraft.world.phys.Vec2 rotation;
    private final ServerLevel level;
    private final int permissionLevel;
    private final String textName;
    private final Component displayName;
    private final MinecraftServer server;
    private final boolean silent;
    private final Entity entity;

    public CommandSourceStack(CommandSource source, Vec3 pos, net.minecraft.world.phys.Vec2 rotation, ServerLevel level, int permissionLevel,
                              String textName, Component displayName, MinecraftServer server, Entity entity) {
        this(source, pos, rotation, level, permissionLevel, textName, displayName, server, entity, false);
    }

    protected CommandSourceStack(CommandSource source, Vec3 pos, net.minecraft.world.phys.Vec2 rotation, ServerLevel level, int permissionLevel,
                                 String textName, Component displayName, MinecraftServer server, Entity entity, boolean silent) {
        this.source = source;
        this.worldPosition = pos;
        this.rotation = rotation;
        this.level = level;
        this.permissionLevel = permissionLevel;
        this.textName = textName;
        this.displayName = displayName;
        this.server = server;
        this.entity = entity;
        this.silent = silent;
    }

    public CommandSourceStack withPosition(Vec3 pos) {
        return new CommandSourceStack(source, pos, rotation, level, permissionLevel, textName, displayName, server, entity, silent);
    }
    /**
     * The position is kept as is, whereas Minecraft, when the level changes, scales x and z by the
     * teleport scale between the two dimensions.
     */
    public CommandSourceStack withLevel(ServerLevel l) {
        return new CommandSourceStack(source, worldPosition, rotation, l, permissionLevel, textName, displayName, server, entity, silent);
    }
    public CommandSourceStack withPermission(int p) {
        return new CommandSourceStack(source, worldPosition, rotation, level, p, textName, displayName, server, entity, silent);
    }
    public CommandSourceStack withSuppressedOutput() {
        return new CommandSourceStack(source, worldPosition, rotation, level, permissionLevel, textName, displayName, server, entity, true);
    }

    public boolean hasPermission(int level) { return permissionLevel >= level; }
    public boolean m_6761_(int level) { return hasPermission(level); }
    public Vec3 getPosition() { return worldPosition; }
    public Vec3 m_81371_() { return getPosition(); }
    /** The rotation (x: pitch, y: yaw) commands run with. */
    public net.minecraft.world.phys.Vec2 getRotation() { return rotation; }
    public net.minecraft.world.phys.Vec2 m_81376_() { return getRotation(); }
    public ServerLevel getLevel() { return level; }
    public ServerLevel m_81372_() { return getLevel(); }
    public MinecraftServer getServer() { return server; }
    public MinecraftServer m_81377_() { return getServer(); }
    public Entity getEntity() { return entity; }
    public Entity m_81373_() { return getEntity(); }
    public Component getDisplayName() { return displayName; }
    public ServerPlayer getPlayer() { return entity instanceof ServerPlayer p ? p : null; }
    public ServerPlayer m_230896_() { return getPlayer(); }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer p) return p;
        // This throws a literal English message, where Minecraft throws its translatable "requires
        // a player" error.
        throw new SimpleCommandExceptionType(new LiteralMessage("A player is required to run this command here")).create();
    }
    public ServerPlayer m_81375_() throws CommandSyntaxException { return getPlayerOrException(); }

    /**
     * The broadcast flag is ignored, so success messages reach only this source, whereas Minecraft
     * also forwards them to operators when the flag and the source allow it.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        if (!silent && source.acceptsSuccess()) source.sendSystemMessage(message.get());
    }
    public void m_288197_(Supplier<Component> message, boolean broadcastToAdmins) { sendSuccess(message, broadcastToAdmins); }
    public void sendFailure(Component message) {
        if (!silent && source.acceptsFailure()) source.sendSystemMessage(Component.empty().append(message).withStyle(ChatFormatting.RED));
    }
    public void m_81352_(Component message) { sendFailure(message); }
    public void sendSystemMessage(Component message) {
        if (!silent) source.sendSystemMessage(message);
    }
}
