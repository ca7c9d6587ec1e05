// Stand-in for Forge 1.20.1's net.minecraftforge.fml.util.ObfuscationReflectionHelper (plain host stand-in, not the real class).
package net.minecraftforge.fml.util;

import java.lang.reflect.Field;

import cpw.mods.modlauncher.api.INameMappingService;

public class ObfuscationReflectionHelper {
    /** The stand-in host declares its members under the names the code uses, so names map to themselves. */
    public static String remapName(INameMappingService.Domain domain, String name) {
        return name;
    }

    public static Field findField(Class<?> clazz, String fieldName) {
        try {
            Field f = clazz.getDeclaredField(remapName(INameMappingService.Domain.FIELD, fieldName));
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            throw new UnableToFindFieldException(e);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T, E> T getPrivateValue(Class<? super E> classToAccess, E instance, String fieldName) {
        try {
            return (T) findField(classToAccess, fieldName).get(instance);
        } catch (IllegalAccessException e) {
            throw new UnableToAccessFieldException(e);
        }
    }

    public static class UnableToFindFieldException extends RuntimeException {
        public UnableToFindFieldException(Exception e) {
            super(e);
        }
    }

    public static class UnableToAccessFieldException extends RuntimeException {
        public UnableToAccessFieldException(Exception e) {
            super(e);
        }
    }
}
