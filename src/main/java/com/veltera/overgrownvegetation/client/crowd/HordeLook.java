package com.veltera.overgrownvegetation.client.crowd;

/**
 * 遠くの群れの描き方。
 */
public enum HordeLook {
    /** 遠くは絵、近くは粗いモデル。 */
    COMBINED,
    /** 絵だけ。 */
    SPRITE,
    /** 粗いモデルだけ。 */
    MODEL
}
