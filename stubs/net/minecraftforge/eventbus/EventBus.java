// Stand-in for Forge 1.20.1's net.minecraftforge.eventbus.EventBus (plain host stand-in, not the real class).
package net.minecraftforge.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.GenericEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * An in-memory event bus: listeners keyed by event class, run in priority order (registration order
 * within one priority), cancelled events skip listeners that do not receive cancelled events, and
 * generic events reach only the listeners whose filter is the event's generic type.
 */
public class EventBus implements IEventBus {
    private record Listener(Class<?> eventType, Type genericFilter, EventPriority priority,
            boolean receiveCanceled, long order, Consumer<Event> body) {
    }

    private final String name;
    private final List<Listener> listeners = new ArrayList<>();
    private final Map<Class<?>, List<Listener>> byEventClass = new ConcurrentHashMap<>();
    private long nextOrder;

    /**
     * Here a bus is made directly and its name only shows in toString, whereas Forge builds its
     * buses through BusBuilder.
     */
    public EventBus(String name) {
        this.name = name;
    }

    @Override
    public void register(Object target) {
        boolean statics = target instanceof Class<?>;
        Class<?> owner = statics ? (Class<?>) target : target.getClass();
        for (Class<?> c = owner; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                SubscribeEvent sub = m.getAnnotation(SubscribeEvent.class);
                if (sub == null || Modifier.isStatic(m.getModifiers()) != statics) continue;
                if (m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                    throw new IllegalArgumentException("@SubscribeEvent method " + m + " must take exactly one Event");
                }
                Type filter = null;
                if (GenericEvent.class.isAssignableFrom(m.getParameterTypes()[0])
                        && m.getGenericParameterTypes()[0] instanceof ParameterizedType pt) {
                    Type arg = pt.getActualTypeArguments()[0];
                    filter = arg instanceof ParameterizedType inner ? inner.getRawType() : arg instanceof Class<?> ? arg : null;
                }
                m.setAccessible(true);
                Object receiver = statics ? null : target;
                add(m.getParameterTypes()[0], filter, sub.priority(), sub.receiveCanceled(), event -> invoke(m, receiver, event));
            }
            if (statics) break;
        }
    }

    private static void invoke(Method m, Object receiver, Event event) {
        try {
            m.invoke(receiver, event);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException r) throw r;
            if (cause instanceof Error err) throw err;
            throw new RuntimeException(cause);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public <T extends Event> void addListener(Consumer<T> consumer) {
        addListener(EventPriority.NORMAL, false, eventTypeOf(consumer), consumer);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(EventPriority priority, boolean receiveCancelled, Class<T> eventType, Consumer<T> consumer) {
        add(eventType, null, priority, receiveCancelled, (Consumer<Event>) consumer);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends GenericEvent<? extends F>, F> void addGenericListener(Class<F> genericClassFilter, Consumer<T> consumer) {
        add(eventTypeOf(consumer), genericClassFilter, EventPriority.NORMAL, false, (Consumer<Event>) (Consumer<?>) consumer);
    }

    private synchronized void add(Class<?> eventType, Type filter, EventPriority priority, boolean receiveCanceled, Consumer<Event> body) {
        listeners.add(new Listener(eventType, filter, priority, receiveCanceled, nextOrder++, body));
        byEventClass.clear();
    }

    private synchronized List<Listener> listenersFor(Class<?> eventClass) {
        List<Listener> list = byEventClass.get(eventClass);
        if (list == null) {
            list = new ArrayList<>();
            for (Listener l : listeners) {
                if (l.eventType().isAssignableFrom(eventClass)) list.add(l);
            }
            list.sort(Comparator.comparing(Listener::priority).thenComparingLong(Listener::order));
            list = List.copyOf(list);
            byEventClass.put(eventClass, list);
        }
        return list;
    }

    @Override
    public boolean post(Event event) {
        Type generic = event instanceof GenericEvent<?> g ? g.getGenericType() : null;
        for (Listener l : listenersFor(event.getClass())) {
            if (l.genericFilter() != null && !l.genericFilter().equals(generic)) continue;
            if (event.isCanceled() && !l.receiveCanceled()) continue;
            l.body().accept(event);
        }
        return event.isCanceled();
    }

    /**
     * The event class a listener takes. A class implementing Consumer names it in its type arguments; a
     * lambda or method reference does not keep it, so the listener is handed a plain Object once: its
     * first act is the cast to its event class, and the ClassCastException raised there names that class.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    private static <T> Class<T> eventTypeOf(Consumer<?> consumer) {
        Class<?> cls = consumer.getClass();
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Type t : c.getGenericInterfaces()) {
                if (t instanceof ParameterizedType pt && pt.getRawType() == Consumer.class
                        && pt.getActualTypeArguments()[0] instanceof Class<?> arg) {
                    return (Class<T>) arg;
                }
            }
        }
        // Unlike Forge, which resolves a lambda's event type by reflection alone, this stub runs
        // the listener once at registration with a plain Object and relies on the cast to the
        // event class failing. A listener whose parameter accepts Object runs its body here and is
        // then rejected at the last throw.
        try {
            ((Consumer) consumer).accept(new Object());
        } catch (ClassCastException e) {
            String msg = String.valueOf(e.getMessage());
            String marker = "cannot be cast to class ";
            int i = msg.indexOf(marker);
            StackTraceElement[] trace = e.getStackTrace();
            boolean atEntry = trace.length > 0 && (trace[0].getClassName().equals(EventBus.class.getName())
                    || trace[0].getClassName().equals(cls.getName()));
            if (i >= 0 && atEntry) {
                int start = i + marker.length();
                int end = msg.indexOf(' ', start);
                String name = end < 0 ? msg.substring(start) : msg.substring(start, end);
                try {
                    return (Class<T>) Class.forName(name, false, cls.getClassLoader());
                } catch (ClassNotFoundException notFound) {
                    throw new IllegalArgumentException("listener event class not found: " + name, notFound);
                }
            }
            throw new IllegalArgumentException("cannot tell the event type of listener " + cls.getName(), e);
        }
        throw new IllegalArgumentException("listener " + cls.getName() + " takes any object; name its event class");
    }

    @Override
    public String toString() {
        return "EventBus[" + name + "]";
    }
}
