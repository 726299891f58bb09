// Stand-in for SAL's Message: what an upgrade task reports back (the plug-in only passes them on).
package com.atlassian.sal.api.message;

public interface Message {
}
