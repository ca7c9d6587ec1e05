/*
 * Gates developer name-tag checks: a tag is read only when the ov.devbridge system property is set
 * or the world runs on a GameTestServer; otherwise every lookup sees an empty string.
 */
package com.veltera.overgrownvegetation.entity;

import net.minecraft.gametest.framework.GameTestServer;
import net.minecraft.world.entity.Entity;

/** 開発用の名前タグ判定。システムプロパティ ov.devbridge が立っているか、GameTest サーバー上でだけ有効。 */
public final class DevNames {

    /**
     * The property is read once, when the class loads.
     */
    private static final boolean DEV = Boolean.getBoolean("ov.devbridge");

    private DevNames() {}

    public static boolean enabled(Entity entity) {
        return DEV || entity.m_9236_().m_7654_() instanceof GameTestServer;
    }

    /** 開発用の名前タグ（無効なら空文字列）。 */
    public static String of(Entity entity) {
        // Untagged or disabled entities give "", so startsWith and contains checks are always
        // false for them.
        return entity.m_8077_() && enabled(entity) ? entity.m_7770_().getString() : "";
    }

    /** 名前タグが nostroll で始まるか。 */
    public static boolean noStroll(Entity entity) {
        return of(entity).startsWith("nostroll");
    }

    /** 名前タグに任意の語を含むか。 */
    public static boolean has(Entity entity, String word) {
        return of(entity).contains(word);
    }
}
