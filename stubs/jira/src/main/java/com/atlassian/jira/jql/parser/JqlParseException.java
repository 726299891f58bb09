// Stand-in for Jira's JqlParseException: JQL text that does not parse.
package com.atlassian.jira.jql.parser;

public class JqlParseException extends Exception {
    public JqlParseException(String message) {
        super(message);
    }
}
