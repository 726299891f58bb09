// Stand-in for Jira's VelocityRequestContextFactory: the request context of Velocity views.
package com.atlassian.jira.util.velocity;

public interface VelocityRequestContextFactory {
}
