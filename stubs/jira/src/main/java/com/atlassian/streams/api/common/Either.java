// Stand-in for activity streams' Either: a left value (an error) or a right value (a result); left() and right()
// are the one that is there, or an empty Option.
package com.atlassian.streams.api.common;

public final class Either<L, R> {
    private final L left;
    private final R right;

    private Either(L left, R right) {
        this.left = left;
        this.right = right;
    }

    public static <L, R> Either<L, R> left(L value) {
        return new Either<>(value, null);
    }

    public static <L, R> Either<L, R> right(R value) {
        return new Either<>(null, value);
    }

    public Option<L> left() {
        return Option.option(left);
    }

    public Option<R> right() {
        return Option.option(right);
    }

    public boolean isRight() {
        return right != null;
    }
}
