// Stand-in for DataFixerUpper's com.mojang.serialization.DataResult (plain host stand-in, not the real class).
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/** A success with its value, or an error with its message (and maybe a partial value). */
public final class DataResult<R> {
    private final R value;
    private final boolean success;
    private final Supplier<String> message;

    private DataResult(R value, boolean success, Supplier<String> message) {
        this.value = value;
        this.success = success;
        this.message = message;
    }

    public static <R> DataResult<R> success(R value) { return new DataResult<>(value, true, null); }
    public static <R> DataResult<R> error(Supplier<String> message) { return new DataResult<>(null, false, message); }
    public static <R> DataResult<R> error(Supplier<String> message, R partial) { return new DataResult<>(partial, false, message); }

    public boolean isSuccess() { return success; }
    public boolean isError() { return !success; }
    public Optional<R> result() { return success ? Optional.ofNullable(value) : Optional.empty(); }
    public Optional<String> errorMessage() { return success ? Optional.empty() : Optional.of(message.get()); }
    public Optional<R> resultOrPartial(Consumer<String> onError) {
        if (success) return Optional.ofNullable(value);
        onError.accept(message.get());
        return Optional.ofNullable(value);
    }
    public Optional<R> resultOrPartial() { return Optional.ofNullable(value); }
    public R getOrThrow() {
        if (!success) throw new IllegalStateException(message.get());
        return value;
    }
    public R getOrThrow(boolean allowPartial, Consumer<String> onError) {
        if (success) return value;
        String m = message.get();
        onError.accept(m);
        if (allowPartial && value != null) return value;
        throw new RuntimeException(m);
    }
    public <T> DataResult<T> map(Function<? super R, ? extends T> f) {
        return success ? success(f.apply(value)) : new DataResult<>(value == null ? null : f.apply(value), false, message);
    }
    public <T> DataResult<T> flatMap(Function<? super R, DataResult<T>> f) {
        // An error drops its partial value here without calling the function; DataFixerUpper's
        // error applies the function to a partial value when one is present and joins both
        // messages.
        return success ? f.apply(value) : new DataResult<>(null, false, message);
    }
    public DataResult<R> mapError(java.util.function.UnaryOperator<String> f) {
        return success ? this : new DataResult<>(value, false, () -> f.apply(message.get()));
    }
    @Override public String toString() { return success ? "DataResult.Success[" + value + "]" : "DataResult.Error['" + message.get() + "']"; }
}
