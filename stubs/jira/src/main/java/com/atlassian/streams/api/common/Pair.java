// Stand-in for activity streams' Pair: two values.
package com.atlassian.streams.api.common;

public record Pair<A, B>(A first, B second) {
    public static <A, B> Pair<A, B> pair(A first, B second) {
        return new Pair<>(first, second);
    }
}
