// Stand-in for Forge 1.20.1's net.minecraftforge.common.capabilities.CapabilityToken (plain host stand-in, not the real class).
package net.minecraftforge.common.capabilities;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/** Made as an anonymous subclass, it carries the capability's type in its generic superclass. */
public abstract class CapabilityToken<T> {
    protected final String getType() {
        Type t = getClass().getGenericSuperclass();
        if (!(t instanceof ParameterizedType pt)) throw new IllegalStateException("CapabilityToken without a type argument");
        Type arg = pt.getActualTypeArguments()[0];
        if (arg instanceof ParameterizedType inner) arg = inner.getRawType();
        return arg.getTypeName();
    }
}
