package com.edu.utils;

/** The outcome of a piece of work: a value, and whether it succeeded. */
public class Computation<T> {
    private final T mValue;
    private final boolean mSucceeded;

    public Computation(T value, boolean succeeded) {
        mValue = value;
        mSucceeded = succeeded;
    }

    public static <T> Computation<T> ok(T value) {
        return new Computation<>(value, true);
    }

    public static <T> Computation<T> err() {
        return new Computation<>(null, false);
    }

    public T getValue() {
        return mValue;
    }

    public boolean succeeded() {
        return mSucceeded;
    }
}
