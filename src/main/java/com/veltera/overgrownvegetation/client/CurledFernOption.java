/*
 * Exposes the curled-fern detail setting as a boolean option, where true means
 * CurledFernDetail.FULL and false means REDUCED. get() builds one instance lazily and re-syncs its
 * value with GeoStaticGeometry.detail() on later calls. Toggling the option calls apply, which
 * sets and saves the client config entry and then calls GeoStaticGeometry.applyDetailChange.
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.config.CurledFernDetail;
import com.veltera.overgrownvegetation.config.OvergrownClientConfig;

import net.minecraft.client.OptionInstance;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * 巻草の密度スイッチをゲームのオプション画面に出す。
 * 書き込み先はクライアント設定なので、設定ファイルと同じ値を読み書きする。
 */
public final class CurledFernOption {

    private static final String KEY = "options.overgrown_vegetation.show_all_ferns";

    /**
     * Created on the first get() call and reused for every later one.
     */
    private static @Nullable OptionInstance<Boolean> INSTANCE;

    /** 初回に作り、以降は設定の現在値に合わせて返す。 */
    public static OptionInstance<Boolean> get() {
        CurledFernDetail detail = GeoStaticGeometry.detail();
        if (INSTANCE == null) {
            INSTANCE = OptionInstance.m_257874_(KEY,
                    OptionInstance.m_231535_(
                            Component.m_237115_(KEY + ".tooltip")),
                    detail == CurledFernDetail.FULL, CurledFernOption::apply);
        } else {
            // 値が設定と食い違っていたら追従する
            INSTANCE.m_231514_(detail == CurledFernDetail.FULL);
        }
        return INSTANCE;
    }

    /** スイッチの現在値=巻草を全部出すかどうか。 */
    public static boolean showAll() {
        return GeoStaticGeometry.detail() == CurledFernDetail.FULL;
    }

    public static void apply(boolean showAll) {
        // Does nothing until the client config spec is loaded, so a toggle made earlier is not
        // stored.
        if (!OvergrownClientConfig.SPEC.isLoaded()) return;
        CurledFernDetail detail = showAll ? CurledFernDetail.FULL : CurledFernDetail.REDUCED;
        // Skips the save and the geometry update when nothing differs, for example apply(true)
        // while detail is already FULL.
        if (GeoStaticGeometry.detail() == detail) return;
        OvergrownClientConfig.CLIENT.curledFernDetail.set(detail);
        // The value is set and saved before applyDetailChange is called.
        OvergrownClientConfig.CLIENT.curledFernDetail.save();
        GeoStaticGeometry.applyDetailChange();
    }

    private CurledFernOption() {}
}
