// Stand-in for OSWorkflow's InvalidInputException: a validator's refusal of a transition, with its message.
package com.opensymphony.workflow;

public class InvalidInputException extends WorkflowException {
    public InvalidInputException(String message) {
        super(message);
    }
}
