/*
 * Role a mob holds in its nest; NestSortieGoal lets only RESIDENT mobs roam.
 */
package com.veltera.overgrownvegetation.entity;

/**
 * 虫在母巢中的角色。
 */
public enum NestRole {
    NONE, RESIDENT, BUILDER
}
