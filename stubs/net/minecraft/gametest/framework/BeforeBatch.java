// Stand-in for Minecraft 1.20.1's net.minecraft.gametest.framework.BeforeBatch (plain host stand-in, not the real class).
package net.minecraft.gametest.framework;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a method run before a batch of game tests. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface BeforeBatch {
    String batch();
}
