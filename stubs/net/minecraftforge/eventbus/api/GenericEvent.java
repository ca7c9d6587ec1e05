// Stand-in for Forge 1.20.1's net.minecraftforge.eventbus.api.GenericEvent (plain host stand-in, not the real class).
package net.minecraftforge.eventbus.api;

import java.lang.reflect.Type;

/** An event carrying a generic type; generic listeners receive it only when their filter is that type. */
public class GenericEvent<T> extends Event {
    private final Class<T> type;

    public GenericEvent(Class<T> type) {
        this.type = type;
    }

    public Type getGenericType() {
        return type;
    }
}
