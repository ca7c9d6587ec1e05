package com.veltera.overgrownvegetation.port.capabilities;

import net.minecraftforge.common.capabilities.Capability;

/**
 * ブロック関連 Capability の直参照ハンドル。NeoForge 側 {@code BlockCapability<T, C>} と同じ
 * API 面（型パラメータ付き）を持つ。
 *
 * <p>{@link net.minecraftforge.common.capabilities.ForgeCapabilities} の値を NeoForge の API 形
 * （{@code BlockCapability<Type, Ctx>}）で包むラッパー。型パラメータ {@code C} は呼び出し側の
 * シグネチャを揃えるためだけのもの。
 */
public record BlockCapability<T, C>(Capability<T> forge) {
}
