/*
 * Holds either a value or an error. Success depends only on error being null, so a failure built
 * with a null error reads as a success, and a success may carry a null value.
 */
package com.elvovia.ad;

/** 処理の結果。成功なら値を、失敗ならエラーを持つ */
public class Result<T> {
    private final T value;
    private final Object error;

    private Result(T value, Object error) {
        this.value = value;
        this.error = error;
    }

    public static <T> Result<T> success(T value) {
        return new Result<>(value, null);
    }

    public static <T> Result<T> failure(Object error) {
        return new Result<>(null, error);
    }

    public boolean isSuccess() {
        return error == null;
    }

    public T getValue() {
        return value;
    }

    public Object getError() {
        return error;
    }
}
