// Stand-in for Jira's CollectionBuilder: an unmodifiable list of the given elements.
package com.atlassian.jira.util.collect;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class CollectionBuilder {
    private CollectionBuilder() {
    }

    @SafeVarargs
    public static <T> List<T> list(T... elements) {
        return Collections.unmodifiableList(Arrays.asList(elements));
    }
}
