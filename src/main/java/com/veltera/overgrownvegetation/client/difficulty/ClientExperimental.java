package com.veltera.overgrownvegetation.client.difficulty;

import net.minecraft.client.Minecraft;
import net.minecraft.world.item.CreativeModeTabs;

/** Client-side handling of the Experimental toggle. */
public final class ClientExperimental {

    private ClientExperimental() {
    }

    /**
     * Rebuilds the creative tab contents after the Experimental setting changed. Does nothing without a
     * player and a level.
     */
    public static void onChanged() {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null) return;
        // The flag is true only when both conditions hold. Both fields were checked above because
        // they are dereferenced here and below.
        boolean visible = minecraft.f_91066_.m_257871_().m_231551_() && minecraft.f_91074_.m_36337_();
        var tab = minecraft.f_91074_.f_108617_.m_247016_();
        // The permission flag is passed inverted, so it differs from the cached one and triggers a rebuild.
        CreativeModeTabs.m_269226_(tab, !visible, minecraft.f_91073_.m_9598_());
    }
}
