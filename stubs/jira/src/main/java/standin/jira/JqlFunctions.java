// Stand-in for Jira's JQL function registry: the plug-in's jql-function modules, each made once and initialised with
// its module (fname, list), run by the JQL search for a clause such as issue in fname(args).
package standin.jira;

import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.query.QueryCreationContext;
import com.atlassian.jira.plugin.jql.function.JqlFunction;
import com.atlassian.jira.plugin.jql.function.JqlFunctionModuleDescriptor;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.FunctionOperand;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import standin.jira.PluginDescriptor.Module;

public final class JqlFunctions {
    private final JiraStandIn jira;
    private final Map<String, JqlFunction> functions = new ConcurrentHashMap<>();

    JqlFunctions(JiraStandIn jira) {
        this.jira = jira;
    }

    /**
     * The values of the function call in a clause on the field, as the current user: the function validates its
     * arguments first, and its error messages end the search (IllegalArgumentException).
     */
    public List<String> values(String field, String name, List<String> args) {
        JqlFunction function = function(name);
        FunctionOperand operand = new FunctionOperand(name, args);
        TerminalClause clause = () -> field;
        MessageSet messages = function.validate(Users.current(), operand, clause);
        if (messages.hasAnyErrors()) {
            throw new IllegalArgumentException(String.join(" ", messages.getErrorMessages()));
        }
        return function.getValues(new QueryCreationContext() { }, operand, clause).stream().map(QueryLiteral::getStringValue).toList();
    }

    private synchronized JqlFunction function(String name) {
        if (functions.isEmpty()) {
            for (Module module : jira.getDescriptor().modules("jql-function")) {
                try {
                    JqlFunction function = (JqlFunction) jira.createBean(jira.loadClass(module.className()));
                    boolean list = Boolean.parseBoolean(module.childText("list"));
                    function.init(new JqlFunctionModuleDescriptor() {
                        public String getFunctionName() {
                            return module.childText("fname");
                        }

                        public boolean isList() {
                            return list;
                        }
                    });
                    functions.put(function.getFunctionName().toLowerCase(), function);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        JqlFunction function = functions.get(name.toLowerCase());
        if (function == null) {
            throw new IllegalArgumentException("Unable to find JQL function '" + name + "'.");
        }
        return function;
    }
}
