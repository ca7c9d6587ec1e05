// Stand-in for Minecraft 1.20.1's net.minecraft.gametest.framework.GameTest (plain host stand-in, not the real class).
package net.minecraft.gametest.framework;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a game test method. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface GameTest {
    int timeoutTicks() default 100;
    String batch() default "defaultBatch";
    String template() default "";
}
