// Stand-in for Jira's ComponentAccessor: static access to the host's services, served by the host's registry.
package com.atlassian.jira.component;

import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.AttachmentManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.util.UserManager;
import java.util.function.Function;

public final class ComponentAccessor {
    private static volatile Function<Class<?>, Object> worker;

    private ComponentAccessor() {
    }

    /** Set by the host at its start: the registry the static getters read. */
    public static void initialiseWorker(Function<Class<?>, Object> registry) {
        worker = registry;
    }

    public static <T> T getComponent(Class<T> type) {
        // Called before initialiseWorker, this throws NullPointerException, unlike Jira, whose
        // accessor throws IllegalStateException when it has no worker.
        return type.cast(worker.apply(type));
    }

    public static <T> T getComponentOfType(Class<T> type) {
        return getComponent(type);
    }

    public static AttachmentManager getAttachmentManager() {
        return getComponent(AttachmentManager.class);
    }

    public static ApplicationProperties getApplicationProperties() {
        return getComponent(ApplicationProperties.class);
    }

    public static JiraAuthenticationContext getJiraAuthenticationContext() {
        return getComponent(JiraAuthenticationContext.class);
    }

    public static UserManager getUserManager() {
        return getComponent(UserManager.class);
    }

    public static AvatarService getAvatarService() {
        return getComponent(AvatarService.class);
    }
}
