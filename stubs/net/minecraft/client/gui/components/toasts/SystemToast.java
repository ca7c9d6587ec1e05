// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.components.toasts.SystemToast (plain host stand-in, not the real class).
package net.minecraft.client.gui.components.toasts;

import net.minecraft.network.chat.Component;

public class SystemToast {
    private final SystemToastIds id;
    private Component title;
    private Component message;

    public SystemToast(SystemToastIds id, Component title, Component message) {
        this.id = id;
        this.title = title;
        this.message = message;
    }

    public SystemToastIds getToken() { return id; }

    /** Shows a toast of that kind, or updates the one already showing. */
    public static void m_94869_(ToastComponent toasts, SystemToastIds id, Component title, Component message) {
        SystemToast existing = toasts.getToast(SystemToast.class, id);
        if (existing == null) {
            toasts.queued.add(new SystemToast(id, title, message));
        } else {
            existing.title = title;
            existing.message = message;
        }
    }

    public enum SystemToastIds {
        TUTORIAL_HINT, NARRATOR_TOGGLE, WORLD_BACKUP, PACK_LOAD_FAILURE, WORLD_ACCESS_FAILURE, PACK_COPY_FAILURE,
        PERIODIC_NOTIFICATION, UNSECURE_SERVER_WARNING
    }
}
