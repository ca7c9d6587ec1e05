// Stand-in for Forge 1.20.1's net.minecraftforge.gametest.PrefixGameTestTemplate (plain host stand-in, not the real class).
package net.minecraftforge.gametest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Whether template names are prefixed with the class name. */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.METHOD })
public @interface PrefixGameTestTemplate {
    boolean value() default true;
}
