package com.quatatia.salesforce.jira.service;

/**
 * Tells where the add-on runs apart from how it was built. The two flags disagree when a build for
 * the wrong platform is installed.
 */
public interface JiraPluginManager {

    /**
     * Determine if it is installed in a environment with multiple nodes.
     *
     * @return true in case it is installed in a Jira Software Datacenter environment, on the other hand false.
     */
    boolean isInstalledOnJiraDataCenter();

    /**
     * Determine if it the add-on was built for Jira Server or Datacenter. It is useful to warn that a wrong add-on was
     * installed.
     *
     * @return true in case it was built for Jira Software Datacenter, on the other hand false.
     */
    boolean isBuiltForJiraDataCenter();

    /**
     * Getting the version of the add-on to show it for admins.
     *
     * @return a string with the version of the add-on.
     * @throws Exception if the version file is not found or something goes wrong reading the version.
     */
    String getPluginVersion() throws Exception;
}
