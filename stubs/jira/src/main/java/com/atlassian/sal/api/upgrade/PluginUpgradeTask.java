// Stand-in for SAL's PluginUpgradeTask: run by the host, once, while the plug-in's stored build is below its number.
package com.atlassian.sal.api.upgrade;

import com.atlassian.sal.api.message.Message;

import java.util.Collection;

public interface PluginUpgradeTask {
    int getBuildNumber();

    String getShortDescription();

    Collection<Message> doUpgrade() throws Exception;

    String getPluginKey();
}
