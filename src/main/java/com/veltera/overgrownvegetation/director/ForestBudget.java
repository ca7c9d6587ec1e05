package com.veltera.overgrownvegetation.director;

import net.minecraft.server.level.ServerLevel;

/**
 * 森の予算の差し込み口。
 */
public interface ForestBudget {

    /** 今使える予算の総量。 */
    double available(ServerLevel level);

    /** 予算を支払う。足りなければ false。 */
    boolean tryPay(ServerLevel level, double cost);

    /** 予算の払い戻し。 */
    void refund(ServerLevel level, double amount);
}
