// Stand-in for Forge 1.20.1's net.minecraftforge.event.RegisterGameTestsEvent (plain host stand-in, not the real class).
package net.minecraftforge.event;

import java.lang.reflect.Method;
import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.event.IModBusEvent;

/** Posted on the mod bus; collects the classes (or single methods) that hold game tests. */
public class RegisterGameTestsEvent extends Event implements IModBusEvent {
    private final Set<Method> gameTestMethods;

    public RegisterGameTestsEvent(Set<Method> gameTestMethods) {
        this.gameTestMethods = gameTestMethods;
    }

    public RegisterGameTestsEvent() {
        this(new LinkedHashSet<>());
    }

    public void register(Class<?> testClass) {
        for (Method m : testClass.getDeclaredMethods()) gameTestMethods.add(m);
    }

    public void register(Method testMethod) {
        gameTestMethods.add(testMethod);
    }

    public Set<Method> getGameTestMethods() {
        return gameTestMethods;
    }
}
