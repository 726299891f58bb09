// Stand-in for Jira's workflow engine as far as the plug-in's workflow modules go: conditions, validators and
// post-functions (workflow-condition, workflow-validator, workflow-function modules) configured on the host
// workflow's transitions with the arguments their factory makes of the posted form, and run when an issue is
// transitioned.
package standin.jira;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.plugin.workflow.WorkflowPluginFactory;
import com.opensymphony.workflow.Condition;
import com.opensymphony.workflow.FunctionProvider;
import com.opensymphony.workflow.InvalidInputException;
import com.opensymphony.workflow.Validator;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.jira.PluginDescriptor.Module;

public final class Workflows {
    private static final List<String> TYPES = List.of("workflow-condition", "workflow-validator", "workflow-function");

    /** A module configured on a transition (action id) with its arguments. */
    private record Configured(int actionId, Module module, Map<?, ?> args) {
    }

    private final JiraStandIn jira;
    private final List<Configured> configured = new CopyOnWriteArrayList<>();

    Workflows(JiraStandIn jira) {
        this.jira = jira;
    }

    /** Adds the module of that key to the transition, its arguments made by its factory from the posted form. */
    @SuppressWarnings("rawtypes")
    public void add(int actionId, String moduleKey, Map<String, String[]> form) throws ClassNotFoundException {
        Module module = TYPES.stream().flatMap(type -> jira.getDescriptor().modules(type).stream())
                .filter(m -> m.key().equals(moduleKey)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No workflow module " + moduleKey));
        Map args = ((WorkflowPluginFactory) jira.createBean(jira.loadClass(module.className()))).getDescriptorParams(form);
        configured.add(new Configured(actionId, module, args));
    }

    /** Takes every module off the workflow. */
    public void clear() {
        configured.clear();
    }

    /**
     * Transitions the issue as the current user: the transition's conditions must pass, then its validators, then
     * the host moves the issue and runs the post-functions. Returns the refusal, or null when the issue moved.
     */
    public String transition(Issue issue, int actionId) throws Exception {
        Map<String, Object> vars = Map.of("issue", issue);
        for (Configured c : on(actionId, "workflow-condition")) {
            if (!((Condition) bean(c, "condition-class")).passesCondition(vars, c.args(), null)) {
                return "The workflow operation is not available for issue " + issue.getKey() + ".";
            }
        }
        for (Configured c : on(actionId, "workflow-validator")) {
            try {
                ((Validator) bean(c, "validator-class")).validate(vars, c.args(), null);
            } catch (InvalidInputException e) {
                return e.getMessage();
            }
        }
        IssueService issues = (IssueService) jira.getHostServices().get(IssueService.class);
        IssueService.TransitionValidationResult validation = issues.validateTransition(Users.current(), issue.getId(), actionId,
                issues.newIssueInputParameters());
        if (!validation.isValid()) {
            return String.join(" ", validation.getErrorCollection().getErrorMessages());
        }
        issues.transition(Users.current(), validation);
        for (Configured c : on(actionId, "workflow-function")) {
            ((FunctionProvider) bean(c, "function-class")).execute(vars, c.args(), null);
        }
        return null;
    }

    private List<Configured> on(int actionId, String type) {
        return configured.stream().filter(c -> c.actionId() == actionId && c.module().type().equals(type)).toList();
    }

    private Object bean(Configured c, String classElement) throws ClassNotFoundException {
        return jira.createBean(jira.loadClass(c.module().childText(classElement)));
    }
}
