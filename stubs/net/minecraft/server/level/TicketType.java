// Stand-in for Minecraft 1.20.1's net.minecraft.server.level.TicketType (plain host stand-in, not the real class).
package net.minecraft.server.level;

import java.util.Comparator;

/** A kind of chunk ticket: its name, how its keys compare and how long it lasts (0: until removed). */
public class TicketType<T> {
    private final String name;
    private final Comparator<T> comparator;
    private final long timeout;

    private TicketType(String name, Comparator<T> comparator, long timeout) {
        this.name = name;
        this.comparator = comparator;
        this.timeout = timeout;
    }

    public static <T> TicketType<T> create(String name, Comparator<T> comparator) { return new TicketType<>(name, comparator, 0L); }
    public static <T> TicketType<T> create(String name, Comparator<T> comparator, int lifespan) { return new TicketType<>(name, comparator, lifespan); }

    @Override public String toString() { return name; }
}
