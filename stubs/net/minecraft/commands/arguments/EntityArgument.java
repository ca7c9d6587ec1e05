// Stand-in for Minecraft 1.20.1's net.minecraft.commands.arguments.EntityArgument (plain host stand-in, not the real class).
package net.minecraft.commands.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Entities named by @e/@a/@p/@r/@s, a player name or a UUID (no [filters] in the stand-in). */
public class EntityArgument implements ArgumentType<EntityArgument.Selector> {
    private static final SimpleCommandExceptionType NO_ENTITIES = new SimpleCommandExceptionType(new LiteralMessage("No entity was found"));

    private EntityArgument() {}

    public static EntityArgument entities() { return new EntityArgument(); }
    public static EntityArgument m_91460_() { return entities(); }

    public static Collection<? extends Entity> getEntities(CommandContext<CommandSourceStack> ctx, String name) throws CommandSyntaxException {
        Collection<? extends Entity> found = ctx.getArgument(name, Selector.class).find(ctx.getSource());
        if (found.isEmpty()) throw NO_ENTITIES.create();
        return found;
    }
    public static Collection<? extends Entity> m_91461_(CommandContext<CommandSourceStack> ctx, String name) throws CommandSyntaxException {
        return getEntities(ctx, name);
    }

    @Override public Selector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        if (reader.canRead() && reader.peek() == '@') {
            reader.skip();
            char kind = reader.canRead() ? reader.read() : ' ';
            if ("eaprs".indexOf(kind) < 0) {
                reader.setCursor(start);
                throw new SimpleCommandExceptionType(new LiteralMessage("Unknown selector type")).createWithContext(reader);
            }
            return new Selector(kind, null);
        }
        String word = reader.readUnquotedString();
        if (word.isEmpty()) throw new SimpleCommandExceptionType(new LiteralMessage("Invalid name or UUID")).createWithContext(reader);
        return new Selector('n', word);
    }

    /** A parsed selector. */
    public record Selector(char kind, String name) {
        /** The entities the selector names, seen from the source. */
        public List<Entity> find(CommandSourceStack source) {
            if (kind == 's') return source.getEntity() == null ? List.of() : List.of(source.getEntity());
            List<Entity> all = new ArrayList<>();
            Iterable<ServerLevel> levels = source.getServer() != null ? source.getServer().getAllLevels() : List.of(source.getLevel());
            // This stub gathers entities only inside this fixed box, and @e keeps entities that
            // are not alive. Minecraft's selectors walk every entity of the level without a box,
            // and @e there selects only living entities.
            AABB everywhere = new AABB(-3.0E7, -1.0E4, -3.0E7, 3.0E7, 1.0E4, 3.0E7);
            for (ServerLevel level : levels) all.addAll(level.getEntities((Entity) null, everywhere, e -> true));
            Vec3 at = source.getPosition();
            switch (kind) {
                case 'e': return all;
                case 'a': { List<Entity> out = new ArrayList<>(); for (Entity e : all) if (e instanceof Player) out.add(e); return out; }
                case 'p': case 'r': {
                    List<Entity> players = new ArrayList<>();
                    for (Entity e : all) if (e instanceof Player) players.add(e);
                    if (players.isEmpty()) return players;
                    if (kind == 'r') return List.of(players.get(source.getLevel().getRandom().nextInt(players.size())));
                    players.sort(Comparator.comparingDouble(e -> e.position().distanceToSqr(at)));
                    return List.of(players.get(0));
                }
                default: {
                    UUID id = null;
                    try { id = UUID.fromString(name); } catch (IllegalArgumentException ignored) { }
                    List<Entity> out = new ArrayList<>();
                    for (Entity e : all) {
                        // Player names must match exactly in this stub. Minecraft looks a named
                        // player up through the player list, which ignores case.
                        if (id != null ? e.getUUID().equals(id) : (e instanceof Player && e.getName().getString().equals(name))) out.add(e);
                    }
                    return out;
                }
            }
        }
    }
}
