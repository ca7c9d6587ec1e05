// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.components.toasts.ToastComponent (plain host stand-in, not the real class).
package net.minecraft.client.gui.components.toasts;

import java.util.ArrayList;
import java.util.List;

/** The toasts waiting to be shown. */
public class ToastComponent {
    final List<SystemToast> queued = new ArrayList<>();

    public <T extends SystemToast> T getToast(Class<? extends T> type, Object token) {
        for (SystemToast toast : queued) {
            if (type.isInstance(toast) && toast.getToken().equals(token)) return type.cast(toast);
        }
        return null;
    }
}
