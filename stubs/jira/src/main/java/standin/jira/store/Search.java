// Stand-in for Jira's JQL search (SearchService): parses the JQL the plug-in builds (field op value clauses joined by
// AND, OR, NOT and parentheses, then ORDER BY) and runs it over the host's issues and their entity properties.
package standin.jira.store;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import org.json.JSONObject;

/**
 * Parser first splits the JQL into tokens. It then builds a predicate by recursive descent (OR
 * over AND over NOT and parenthesised clauses) and a comparator from ORDER BY. find tests every
 * issue of every project against that predicate and sorts the matches, and search cuts a page from
 * the sorted list. Each clause field gives a list of strings per issue, and the clause holds when
 * any one of them passes.
 */
public final class Search implements SearchService {
    private static final Pattern TOKEN = Pattern.compile(
            "\\s*(\"(?:[^\"\\\\]|\\\\.)*\"|!=|>=|<=|!~|[=<>~(),]|[^\\s=<>~!(),\"]+)");
    private static final Pattern PROPERTY = Pattern.compile("issue\\.property\\[([^\\]]+)]\\.(.+)", Pattern.CASE_INSENSITIVE);

    /** A parsed query: which issues it matches, and in which order. */
    private record Parsed(String getQueryString, Predicate<Issue> where, Comparator<Issue> order) implements Query {
    }

    /** The values of a JQL function call in a clause on a field. */
    public interface FunctionValues {
        List<String> values(String field, String function, List<String> args);
    }

    private final IssueManager issues;
    private final ProjectManager projects;
    private final EntityProperties properties;
    private FunctionValues functions = (field, function, args) -> {
        throw new IllegalArgumentException("Unable to find JQL function '" + function + "'.");
    };
    private BiFunction<String, Issue, List<String>> customFields = (name, issue) -> null;

    public Search(IssueManager issues, ProjectManager projects, EntityProperties properties) {
        this.issues = issues;
        this.projects = projects;
        this.properties = properties;
    }

    /**
     * Adds the plug-ins' JQL functions, and their searchable custom fields: the values a clause name has on an issue,
     * or null when it names no such field (asked with a null issue to know whether it names one).
     */
    public void extend(FunctionValues functions, BiFunction<String, Issue, List<String>> customFields) {
        this.functions = functions;
        this.customFields = customFields;
    }

    public ParseResult parseQuery(ApplicationUser user, String jql) {
        SimpleErrorCollection errors = new SimpleErrorCollection();
        try {
            return new ParseResult(new Parser(jql).parse(), errors);
        } catch (IllegalArgumentException e) {
            errors.addErrorMessage("Error in the JQL Query: " + e.getMessage());
            return new ParseResult(null, errors);
        }
    }

    public SearchResults<Issue> search(ApplicationUser user, Query query, PagerFilter pager) throws SearchException {
        // The user is ignored, so results are not narrowed to the issues that user may browse,
        // unlike Jira.
        List<Issue> found = find(query);
        int from = Math.min(pager.getStart(), found.size());
        return new SearchResults<>(new ArrayList<>(found.subList(from, Math.min(found.size(), from + pager.getMax()))), found.size());
    }

    public long searchCount(ApplicationUser user, Query query) throws SearchException {
        return find(query).size();
    }

    private List<Issue> find(Query query) throws SearchException {
        if (!(query instanceof Parsed parsed)) {
            throw new SearchException("Not a query of this search: " + query);
        }
        return projects.getProjectObjects().stream().map(Project::getId).map(issues::getIssueIdsForProject)
                .flatMap(ids -> issues.getIssueObjects(ids).stream()).filter(parsed.where()).sorted(parsed.order()).toList();
    }

    /** The values a clause's field names on an issue. */
    private Function<Issue, List<String>> field(String name) {
        Matcher property = PROPERTY.matcher(name);
        if (property.matches()) {
            return issue -> propertyValue(properties.value(issue.getId(), property.group(1)), property.group(2));
        }
        return switch (name.toLowerCase(Locale.ROOT)) {
            case "project" -> issue -> List.of(issue.getProjectObject().getKey(), issue.getProjectObject().getName(),
                    String.valueOf(issue.getProjectObject().getId()));
            case "key", "issuekey", "issue", "id" -> issue -> List.of(issue.getKey(), String.valueOf(issue.getId()));
            case "summary" -> issue -> texts(issue.getSummary());
            case "description" -> issue -> texts(issue.getDescription());
            case "text" -> issue -> texts(Stream.concat(Stream.of(issue.getSummary(), issue.getDescription(), issue.getEnvironment()),
                    issue instanceof StoredIssue stored ? stored.getComments().stream().map(StoredComment::getBody) : Stream.empty()).toArray(String[]::new));
            case "created" -> issue -> List.of(String.valueOf(issue.getCreated().getTime()));
            case "updated" -> issue -> List.of(String.valueOf(issue.getUpdated().getTime()));
            default -> {
                if (customFields.apply(name, null) == null) {
                    throw new IllegalArgumentException("Field '" + name + "' does not exist or you do not have permission to view it.");
                }
                yield issue -> customFields.apply(name, issue);
            }
        };
    }

    private static List<String> texts(String... texts) {
        return Arrays.stream(texts).filter(Objects::nonNull).toList();
    }

    private static List<String> propertyValue(String json, String path) {
        Object value = json == null ? null : new JSONObject(json).optQuery("/" + path.replace('.', '/'));
        return value == null || value == JSONObject.NULL ? List.of() : List.of(value.toString());
    }

    /** Whether a value holds every word of a text search: case-insensitive words, a trailing * matches the word's start. */
    private static boolean contains(String value, String search) {
        List<String> words = Arrays.asList(value.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}*]+"));
        return Arrays.stream(search.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}*]+")).filter(term -> !term.isEmpty())
                .allMatch(term -> words.stream().anyMatch(word -> term.endsWith("*")
                        ? word.startsWith(term.substring(0, term.length() - 1)) : word.equals(term)));
    }

    private static int compare(String a, String b) {
        try {
            return Double.compare(Double.parseDouble(a), Double.parseDouble(b));
        } catch (NumberFormatException e) {
            return a.compareToIgnoreCase(b);
        }
    }

    private static Comparator<Issue> byKey() {
        return Comparator.comparing((Issue issue) -> issue.getProjectObject().getKey())
                .thenComparingLong(issue -> Long.parseLong(issue.getKey().substring(issue.getKey().lastIndexOf('-') + 1)));
    }

    private final class Parser {
        private final String jql;
        private final List<String> tokens = new ArrayList<>();
        private int next;

        Parser(String jql) {
            this.jql = jql;
            Matcher matcher = TOKEN.matcher(jql);
            int at = 0;
            while (at < jql.length() && matcher.find(at) && matcher.start() == at) {
                tokens.add(matcher.group(1));
                at = matcher.end();
            }
            if (!jql.substring(at).isBlank()) {
                throw new IllegalArgumentException("cannot read '" + jql.substring(at) + "'");
            }
        }

        Parsed parse() {
            Predicate<Issue> where = peek("order") ? issue -> true : or();
            Comparator<Issue> order = Comparator.comparing(Issue::getId);
            if (peek("order")) {
                next++;
                expect("by");
                // Only one sort field is read in this stub, so "ORDER BY a, b" fails on the comma,
                // while Jira accepts several.
                String field = take();
                Comparator<Issue> by = List.of("key", "issuekey").contains(field.toLowerCase(Locale.ROOT)) ? byKey()
                        : Comparator.comparing(issue -> field(field).apply(issue).get(0), Search::compare);
                order = peek("desc") ? by.reversed() : by;
                if (peek("asc") || peek("desc")) {
                    next++;
                }
            }
            if (next < tokens.size()) {
                throw new IllegalArgumentException("unexpected '" + tokens.get(next) + "'");
            }
            return new Parsed(jql, where, order);
        }

        private Predicate<Issue> or() {
            Predicate<Issue> left = and();
            while (peek("or")) {
                next++;
                left = left.or(and());
            }
            return left;
        }

        private Predicate<Issue> and() {
            Predicate<Issue> left = unary();
            while (peek("and")) {
                next++;
                left = left.and(unary());
            }
            return left;
        }

        private Predicate<Issue> unary() {
            if (peek("not")) {
                next++;
                return unary().negate();
            }
            if (peek("(")) {
                next++;
                Predicate<Issue> inner = or();
                expect(")");
                return inner;
            }
            String name = unquote(take());
            Function<Issue, List<String>> field = field(name);
            String operator = take();
            // After a field, only "in" followed by a function call is read. A plain list such as
            // "in (A, B)" fails at expect("(") because the "(" was taken as the function name.
            // "not in" and "is EMPTY" reach the unsupported-operator error, though Jira accepts
            // all three.
            if (operator.equalsIgnoreCase("in")) {
                String function = take();
                expect("(");
                List<String> args = new ArrayList<>();
                while (!peek(")")) {
                    args.add(unquote(take()));
                    if (peek(",")) {
                        next++;
                    }
                }
                expect(")");
                List<String> values = functions.values(name, function, args);
                return issue -> field.apply(issue).stream().anyMatch(v -> values.stream().anyMatch(v::equalsIgnoreCase));
            }
            String value = unquote(take());
            Predicate<String> test = switch (operator) {
                case "=" -> v -> v.equalsIgnoreCase(value);
                case "!=" -> v -> !v.equalsIgnoreCase(value);
                case ">" -> v -> compare(v, value) > 0;
                case ">=" -> v -> compare(v, value) >= 0;
                case "<" -> v -> compare(v, value) < 0;
                case "<=" -> v -> compare(v, value) <= 0;
                // Words match exactly here, or by prefix with a trailing *, with no stemming as in
                // Jira's text search.
                case "~" -> v -> contains(v, value.replaceAll("~(?=\\s|$)", ""));
                case "!~" -> v -> !contains(v, value.replaceAll("~(?=\\s|$)", ""));
                default -> throw new IllegalArgumentException("operator '" + operator + "' is not supported");
            };
            return issue -> field.apply(issue).stream().anyMatch(test);
        }

        private boolean peek(String word) {
            return next < tokens.size() && tokens.get(next).equalsIgnoreCase(word);
        }

        private String take() {
            if (next >= tokens.size()) {
                throw new IllegalArgumentException("the query ends too early");
            }
            return tokens.get(next++);
        }

        private void expect(String word) {
            if (!take().equalsIgnoreCase(word)) {
                throw new IllegalArgumentException("expected '" + word + "'");
            }
        }

        private String unquote(String token) {
            return token.startsWith("\"") ? token.substring(1, token.length() - 1).replaceAll("\\\\(.)", "$1") : token;
        }
    }
}
