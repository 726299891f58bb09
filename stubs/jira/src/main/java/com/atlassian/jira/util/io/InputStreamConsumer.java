// Stand-in for Jira's InputStreamConsumer: reads a stream the host opens and closes.
package com.atlassian.jira.util.io;

import java.io.IOException;
import java.io.InputStream;

public interface InputStreamConsumer<T> {
    T withInputStream(InputStream in) throws IOException;
}
