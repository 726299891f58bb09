// Stand-in for activity streams' Option: a value that may be absent; iterating it yields the value if present.
package com.atlassian.streams.api.common;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Optional;

/**
 * Only creation, the emptiness tests, get and iteration are here; the activity streams Option also
 * has map, flatMap, getOrElse and more.
 */
public final class Option<T> implements Iterable<T> {
    private static final Option<?> NONE = new Option<>(null);
    private final T value;

    private Option(T value) {
        this.value = value;
    }

    public static <T> Option<T> some(T value) {
        if (value == null) {
            throw new NullPointerException("some(null)");
        }
        return new Option<>(value);
    }

    @SuppressWarnings("unchecked")
    public static <T> Option<T> none() {
        return (Option<T>) NONE;
    }

    public static <T> Option<T> option(T value) {
        return value == null ? none() : some(value);
    }

    public boolean isDefined() {
        return value != null;
    }

    public boolean isEmpty() {
        return value == null;
    }

    public T get() {
        if (value == null) {
            throw new NoSuchElementException("none().get()");
        }
        return value;
    }

    public Iterator<T> iterator() {
        return Optional.ofNullable(value).stream().iterator();
    }

    @Override
    public String toString() {
        return value == null ? "none()" : "some(" + value + ")";
    }
}
