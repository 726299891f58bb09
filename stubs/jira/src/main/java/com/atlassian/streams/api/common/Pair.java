// Stand-in for activity streams' Pair: two values kept together.
package com.atlassian.streams.api.common;

/**
 * Unlike the library's Pair, this one defines no equals or hashCode.
 */
public final class Pair<A, B> {
    private final A first;
    private final B second;

    private Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public static <A, B> Pair<A, B> pair(A first, B second) {
        return new Pair<>(first, second);
    }

    public A first() {
        return first;
    }

    public B second() {
        return second;
    }
}
