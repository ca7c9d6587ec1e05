package com.veltera.overgrownvegetation.entity.action;

/** 攻撃は4段の時間軸で動く。 */
public enum ActionPhase {
    /** 予告（leadを含む） */
    WINDUP,
    /** 実際に当てに行く区間 */
    EXECUTE,
    /** 技後の硬直 */
    RECOVER,
    /** 終了 */
    DONE
}
