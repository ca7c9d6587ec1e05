package com.veltera.overgrownvegetation.client.shader;

import com.veltera.overgrownvegetation.client.VisualQuality;

import java.lang.reflect.Method;

import net.minecraftforge.fml.ModList;

/**
 * Shader-pack detection for Iris or Oculus, queried through the Iris API by
 * reflection.
 */
public final class ShaderPacks {
	private static Boolean irisLoaded;
	private static Method irisInUse;
	private static Object irisApi;

	/** True while Iris or Oculus reports a shader pack in use. */
	public static boolean active() {
		// Detection and the reflective lookup run once, and the results are cached in
		// unsynchronized statics.
		if (irisLoaded == null) {
			irisLoaded = ModList.get().isLoaded("iris") || ModList.get().isLoaded("oculus");
			if (irisLoaded) {
				try {
					Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
					irisApi = api.getMethod("getInstance").invoke(null);
					irisInUse = api.getMethod("isShaderPackInUse");
				} catch (ReflectiveOperationException | LinkageError ignored) {
					// If the lookup fails, active() returns false from then on.
					irisInUse = null;
				}
			}
		}
		if (!irisLoaded || irisInUse == null) return false;
		try {
			// Queried on every call, because whether a pack is in use can change at runtime.
			return (boolean) irisInUse.invoke(irisApi);
		} catch (ReflectiveOperationException ignored) {
			return false;
		}
	}

	/** True while a shader pack is active and effects are enabled alongside it. */
	public static boolean ownEffects() {
		return active() && VisualQuality.effectsWithShaderPack();
	}

	private ShaderPacks() {}
}
