// Stand-in for OfBiz's GenericEntityException: a failure of Jira's entity engine.
package org.ofbiz.core.entity;

public class GenericEntityException extends Exception {
    public GenericEntityException(String message) {
        super(message);
    }
}
