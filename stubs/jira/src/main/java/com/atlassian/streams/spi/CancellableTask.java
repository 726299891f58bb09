// Stand-in for activity streams' CancellableTask: a task whose call() gives the result.
package com.atlassian.streams.spi;

import java.util.concurrent.Callable;

public interface CancellableTask<T> extends Callable<T> {
}
