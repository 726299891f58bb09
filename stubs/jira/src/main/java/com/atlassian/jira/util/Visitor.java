// Stand-in for Jira's Visitor: a callback handed each element in turn.
package com.atlassian.jira.util;

public interface Visitor<T> {
    void visit(T element);
}
