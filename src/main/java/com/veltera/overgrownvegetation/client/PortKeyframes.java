/*
 * Samples a GeckoLib keyframe track at a given time and returns the eased value. The static
 * initializer looks up the keyframe, value and constant classes by name and binds method handles
 * for length, start value, end value, the value getter and the AnimationPoint constructor. value
 * uses those handles to find the active keyframe and convert its endpoints, then passes an
 * AnimationPoint to EasingType. The handles are fixed once at class load and shared by every call.
 */
package com.veltera.overgrownvegetation.client;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.List;

import software.bernie.geckolib.core.animation.EasingType;
import software.bernie.geckolib.core.keyframe.AnimationPoint;

/**
 * GeckoLib のキーフレーム列をメソッドハンドル越しに参照して補間するサンプラ。
 * Keyframe / IValue / Constant はクラス名で引いている。
 */
public final class PortKeyframes {

    /**
     * Each handle is adapted with asType so its receiver is Object. invokeExact then matches the
     * call sites below, which hold keyframes and values as plain Object and cast the results
     * exactly to double or AnimationPoint.
     */
    private static final MethodHandle LENGTH;
    private static final MethodHandle START;
    private static final MethodHandle END;
    private static final MethodHandle GET;
    private static final MethodHandle POINT;
    private static final Class<?> CONSTANT;

    static {
        try {
            ClassLoader loader = PortKeyframes.class.getClassLoader();
            // Passing false loads the classes without initializing them. If any class or member is
            // missing, the ReflectiveOperationException becomes ExceptionInInitializerError and
            // the whole class cannot be used.
            Class<?> keyframe = Class.forName(
                    "software.bernie.geckolib.core.keyframe.Keyframe", false, loader);
            Class<?> value = Class.forName("com.eliotlash.mclib.math.IValue", false, loader);
            CONSTANT = Class.forName("com.eliotlash.mclib.math.Constant", false, loader);
            // publicLookup resolves only public members, so every looked-up method and the
            // constructor must be public.
            MethodHandles.Lookup lk = MethodHandles.publicLookup();
            LENGTH = lk.findVirtual(keyframe, "length", MethodType.methodType(double.class))
                    .asType(MethodType.methodType(double.class, Object.class));
            START = lk.findVirtual(keyframe, "startValue", MethodType.methodType(value))
                    .asType(MethodType.methodType(Object.class, Object.class));
            END = lk.findVirtual(keyframe, "endValue", MethodType.methodType(value))
                    .asType(MethodType.methodType(Object.class, Object.class));
            GET = lk.findVirtual(value, "get", MethodType.methodType(double.class))
                    .asType(MethodType.methodType(double.class, Object.class));
            POINT = lk.findConstructor(AnimationPoint.class, MethodType.methodType(
                            void.class, keyframe, double.class, double.class, double.class, double.class))
                    .asType(MethodType.methodType(AnimationPoint.class,
                            Object.class, double.class, double.class, double.class, double.class));
        } catch (ReflectiveOperationException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private PortKeyframes() {}

    /**
     * キーフレーム列を {@code time} の地点で補間して返す（空なら 0）。
     * {@code degrees} が {@code true} の時は定数以外の値をラジアンに直し、
     * さらに {@code mirror} が {@code true} なら符号を反転する。
     */
    public static double value(List<?> keyframes, double time, boolean degrees, boolean mirror) {
        if (keyframes.isEmpty()) {
            return 0.0D;
        }
        try {
            double clockTime = 0.0D;
            // This is the fallback when the loop never breaks. If time is at or past the summed
            // lengths, the last keyframe is used and lerpTime stays equal to the full time rather
            // than an offset inside that keyframe.
            Object current = keyframes.get(keyframes.size() - 1);
            double lerpTime = time;
            // Lengths are summed in order. With lengths 10, 20 and 5 and time 15, the sum reaches
            // 30 at the second keyframe, which is chosen with lerpTime 15 - (30 - 20) = 5. A time
            // of exactly 10 fails the strict comparison at the first keyframe and lands on the
            // second with lerpTime 0.
            for (Object keyframe : keyframes) {
                double length = (double) LENGTH.invokeExact(keyframe);
                clockTime += length;
                if (clockTime > time) {
                    current = keyframe;
                    lerpTime = time - (clockTime - length);
                    break;
                }
            }
            Object start = START.invokeExact(current);
            Object end = END.invokeExact(current);
            double startValue = (double) GET.invokeExact(start);
            double endValue = (double) GET.invokeExact(end);
            // Only non-constant endpoints are converted from degrees and optionally negated. A
            // Constant endpoint passes through unchanged even when degrees is true, and mirror has
            // no effect unless degrees is set.
            if (degrees) {
                if (!CONSTANT.isInstance(start)) {
                    startValue = Math.toRadians(startValue);
                    if (mirror) {
                        startValue = -startValue;
                    }
                }
                if (!CONSTANT.isInstance(end)) {
                    endValue = Math.toRadians(endValue);
                    if (mirror) {
                        endValue = -endValue;
                    }
                }
            }
            double totalLength = (double) LENGTH.invokeExact(current);
            AnimationPoint point = (AnimationPoint) POINT.invokeExact(
                    current, lerpTime, totalLength, startValue, endValue);
            return EasingType.lerpWithOverride(point, null);
        } catch (Throwable t) {
            throw new IllegalStateException("GeckoLib のキーフレームを読めない", t);
        }
    }
}
