// Stand-in for Jira's NumberTool: number formatting for Velocity views, done by velocity-tools' NumberTool.
package com.atlassian.jira.util.velocity;

public class NumberTool extends org.apache.velocity.tools.generic.NumberTool {
}
