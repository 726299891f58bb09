// Stand-in for Jira's IssueService: validated reads, creates, edits and transitions of issues (standin.jira.store.Issues).
package com.atlassian.jira.bc.issue;

import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import java.util.Map;

public interface IssueService {
    IssueResult getIssue(ApplicationUser user, String key);

    IssueInputParameters newIssueInputParameters();

    CreateValidationResult validateCreate(ApplicationUser user, IssueInputParameters parameters);

    IssueResult create(ApplicationUser user, CreateValidationResult validation);

    UpdateValidationResult validateUpdate(ApplicationUser user, Long issueId, IssueInputParameters parameters);

    IssueResult update(ApplicationUser user, UpdateValidationResult validation);

    TransitionValidationResult validateTransition(ApplicationUser user, Long issueId, int actionId, IssueInputParameters parameters);

    IssueResult transition(ApplicationUser user, TransitionValidationResult validation);

    /** What a service call found or did, with the errors that stopped it. */
    class ServiceResult {
        private final ErrorCollection errors;

        public ServiceResult(ErrorCollection errors) {
            this.errors = errors;
        }

        public boolean isValid() {
            return !errors.hasAnyErrors();
        }

        public ErrorCollection getErrorCollection() {
            return errors;
        }
    }

    class IssueResult extends ServiceResult {
        private final MutableIssue issue;

        public IssueResult(MutableIssue issue, ErrorCollection errors) {
            super(errors);
            this.issue = issue;
        }

        public MutableIssue getIssue() {
            return issue;
        }
    }

    /** A checked create, edit or transition: the issue it applies to and the values it sets. */
    class ValidationResult extends IssueResult {
        private final IssueInputParameters parameters;
        private final Map<String, Object> fieldValuesHolder;

        public ValidationResult(MutableIssue issue, IssueInputParameters parameters, Map<String, Object> fieldValuesHolder,
                                ErrorCollection errors) {
            super(issue, errors);
            this.parameters = parameters;
            this.fieldValuesHolder = fieldValuesHolder;
        }

        public IssueInputParameters getParameters() {
            return parameters;
        }

        public Map<String, Object> getFieldValuesHolder() {
            return fieldValuesHolder;
        }
    }

    class CreateValidationResult extends ValidationResult {
        public CreateValidationResult(IssueInputParameters parameters, Map<String, Object> values, ErrorCollection errors) {
            // Here getIssue always gives null, unlike Jira, where a create validation result
            // carries the unsaved issue built from the input.
            super(null, parameters, values, errors);
        }
    }

    class UpdateValidationResult extends ValidationResult {
        public UpdateValidationResult(MutableIssue issue, IssueInputParameters parameters, Map<String, Object> values,
                                      ErrorCollection errors) {
            super(issue, parameters, values, errors);
        }
    }

    class TransitionValidationResult extends ValidationResult {
        private final int actionId;

        public TransitionValidationResult(MutableIssue issue, int actionId, IssueInputParameters parameters,
                                          Map<String, Object> values, ErrorCollection errors) {
            super(issue, parameters, values, errors);
            this.actionId = actionId;
        }

        public int getActionId() {
            return actionId;
        }
    }
}
