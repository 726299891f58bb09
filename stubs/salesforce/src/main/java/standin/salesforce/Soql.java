// Stands in for Salesforce's SOQL engine: the query forms the plug-in builds, evaluated over the stand-in's records.
package standin.salesforce;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Parses one SELECT statement from its tokens, top down, and evaluates it over the Store's
 * records. query() builds a Query holding the select list, the WHERE predicate, the ORDER BY paths
 * and the LIMIT and OFFSET values. rows() then filters, sorts and slices the records of the
 * queried type, and render() shapes each row with nested parent objects and child subquery
 * results. Errors come out as ApiError carrying Salesforce error codes.
 */
final class Soql {
    private static final Set<String> CLAUSES = Set.of("where", "order", "limit", "offset", "group", "with", "for", "using");

    /** A field path from the queried object: the reference fields walked, then the field read. */
    static final class Path {
        final List<JSONObject> steps = new ArrayList<>();
        JSONObject field;
    }

    static final class Query {
        Store.SType type;
        JSONObject childRel;
        boolean count;
        final Map<String, String> aliases = new HashMap<>();
        final List<Object> select = new ArrayList<>();
        Predicate<JSONObject> where = r -> true;
        final List<Path> order = new ArrayList<>();
        final List<Boolean> desc = new ArrayList<>();
        int limit = Integer.MAX_VALUE;
        int offset;
    }

    private final Store store;
    private final List<String> t;
    private int p;

    Soql(Store store, String text) {
        this.store = store;
        this.t = tokens(text);
    }

    /** Runs the query: the rows as the API returns them, or only their number for count(). */
    JSONObject run() {
        Query q = query(null);
        if (p < t.size()) {
            throw malformed("unexpected token: '" + t.get(p) + "'");
        }
        List<JSONObject> rows = rows(q, store.all(q.type.name));
        JSONArray records = new JSONArray();
        if (!q.count) {
            rows.forEach(r -> records.put(render(q, r)));
        }
        // All rows come back in this one answer with done set to true, whereas Salesforce splits
        // large results into batches, giving done false and a nextRecordsUrl.
        return new JSONObject().put("totalSize", rows.size()).put("done", true).put("records", records);
    }

    private List<JSONObject> rows(Query q, List<JSONObject> base) {
        List<JSONObject> rows = new ArrayList<>();
        base.stream().filter(q.where).forEach(rows::add);
        for (int i = q.order.size() - 1; i >= 0; i--) {
            Path path = q.order.get(i);
            Comparator<JSONObject> by = (a, b) -> compare(value(a, path), value(b, path));
            rows.sort(q.desc.get(i) ? by.reversed() : by);
        }
        return new ArrayList<>(rows.subList(Math.min(q.offset, rows.size()), (int) Math.min(rows.size(), (long) q.offset + q.limit)));
    }

    private JSONObject render(Query q, JSONObject record) {
        JSONObject out = new JSONObject().put("attributes", new JSONObject(record.getJSONObject("attributes").toMap()));
        for (Object item : q.select) {
            if (item instanceof Path) {
                put(out, record, (Path) item, 0);
                continue;
            }
            Query sub = (Query) item;
            List<JSONObject> kids = rows(sub, store.where(sub.type.name, sub.childRel.getString("field"), record.getString("Id")));
            JSONArray rendered = new JSONArray();
            kids.forEach(k -> rendered.put(render(sub, k)));
            out.put(sub.childRel.getString("relationshipName"), kids.isEmpty() ? JSONObject.NULL
                    : new JSONObject().put("totalSize", kids.size()).put("done", true).put("records", rendered));
        }
        return out;
    }

    private void put(JSONObject out, JSONObject record, Path path, int i) {
        if (i == path.steps.size()) {
            String name = path.field.getString("name");
            out.put(name, record.has(name) ? record.get(name) : JSONObject.NULL);
            return;
        }
        String rel = path.steps.get(i).getString("relationshipName");
        JSONObject target = store.get(record.optString(path.steps.get(i).getString("name"), null));
        if (target == null) {
            if (!out.has(rel)) {
                out.put(rel, JSONObject.NULL);
            }
            return;
        }
        JSONObject nested = out.optJSONObject(rel);
        if (nested == null) {
            nested = new JSONObject().put("attributes", new JSONObject(target.getJSONObject("attributes").toMap()));
            out.put(rel, nested);
        }
        put(nested, target, path, i + 1);
    }

    private Object value(JSONObject record, Path path) {
        for (JSONObject step : path.steps) {
            record = store.get(record.optString(step.getString("name"), null));
            if (record == null) {
                return null;
            }
        }
        Object v = record.opt(path.field.getString("name"));
        return v == JSONObject.NULL ? null : v;
    }

    // ---- parsing

    private Query query(Store.SType parent) {
        expect("SELECT");
        List<int[]> items = new ArrayList<>();
        do {
            int start = p;
            if (!peek("(")) {
                next();
            }
            if (peek("(")) {
                skipParens();
            }
            items.add(new int[] {start, p});
        } while (accept(","));
        expect("FROM");
        Query q = new Query();
        String from = next();
        if (parent == null) {
            q.type = store.type(from);
        } else {
            q.childRel = parent.children.get(from.toLowerCase(Locale.ROOT));
            q.type = q.childRel == null ? null : store.type(q.childRel.getString("childSObject"));
        }
        if (q.type == null) {
            throw new ApiError(400, "INVALID_TYPE", parent == null ? "sObject type '" + from + "' is not supported."
                    : "Didn't understand relationship '" + from + "' in FROM part of query call.");
        }
        // GROUP BY, WITH, FOR and USING are listed only so they are not taken as an alias; no such
        // clause is parsed, so run() rejects them as MALFORMED_QUERY, while Salesforce accepts
        // them.
        if (p < t.size() && isName(t.get(p)) && !CLAUSES.contains(t.get(p).toLowerCase(Locale.ROOT))) {
            q.aliases.put(next().toLowerCase(Locale.ROOT), "");
        }
        while (accept(",")) {
            String path = expand(q, next());
            q.aliases.put(next().toLowerCase(Locale.ROOT), path);
        }
        int end = p;
        for (int[] item : items) {
            p = item[0];
            if (accept("(")) {
                q.select.add(query(q.type));
                expect(")");
            } else if (item[1] - item[0] == 3 && t.get(p).equalsIgnoreCase("count")) {
                q.count = true;
            } else {
                q.select.add(path(q, next()));
            }
        }
        p = end;
        if (accept("WHERE")) {
            q.where = or(q);
        }
        if (accept("ORDER")) {
            expect("BY");
            do {
                q.order.add(path(q, next()));
                boolean desc = accept("DESC");
                if (!desc) {
                    accept("ASC");
                }
                q.desc.add(desc);
                // The NULLS FIRST or NULLS LAST choice is read and dropped. Nulls always sort
                // lowest, so they come first when ascending and last when descending, which
                // Salesforce does only by default.
                if (accept("NULLS")) {
                    next();
                }
            } while (accept(","));
        }
        if (accept("LIMIT")) {
            q.limit = number(next());
        }
        if (accept("OFFSET")) {
            q.offset = number(next());
        }
        return q;
    }

    private Predicate<JSONObject> or(Query q) {
        Predicate<JSONObject> a = and(q);
        while (accept("OR")) {
            a = a.or(and(q));
        }
        return a;
    }

    private Predicate<JSONObject> and(Query q) {
        Predicate<JSONObject> a = unary(q);
        while (accept("AND")) {
            a = a.and(unary(q));
        }
        return a;
    }

    private Predicate<JSONObject> unary(Query q) {
        if (accept("NOT")) {
            return unary(q).negate();
        }
        if (accept("(")) {
            Predicate<JSONObject> a = or(q);
            expect(")");
            return a;
        }
        Path path = path(q, next());
        boolean not = accept("NOT");
        if (accept("IN")) {
            expect("(");
            List<Object> values = new ArrayList<>();
            do {
                values.add(literal(next()));
            } while (accept(","));
            expect(")");
            Predicate<JSONObject> in = r -> values.stream().anyMatch(v -> eq(value(r, path), v));
            return not ? in.negate() : in;
        }
        if (accept("LIKE")) {
            Object like = literal(next());
            StringBuilder regex = new StringBuilder();
            for (char c : String.valueOf(like).toCharArray()) {
                // The tokenizer has already removed the backslashes, so an escaped \% or \_ still
                // works as a wildcard here, unlike Salesforce, where it matches the literal
                // character.
                regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
            }
            Pattern pattern = Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
            return r -> value(r, path) != null && pattern.matcher(value(r, path).toString()).matches();
        }
        String op = next();
        Object lit = literal(next());
        switch (op) {
            case "=": return r -> eq(value(r, path), lit);
            case "!=": case "<>": return r -> !eq(value(r, path), lit);
            case "<": return r -> compare(value(r, path), lit) < 0;
            case ">": return r -> compare(value(r, path), lit) > 0;
            case "<=": return r -> compare(value(r, path), lit) <= 0;
            case ">=": return r -> compare(value(r, path), lit) >= 0;
            default: throw malformed("unexpected token: '" + op + "'");
        }
    }

    /** Resolves a (possibly aliased) dotted path against the describe of the queried object. */
    private Path path(Query q, String text) {
        if (!isName(text)) {
            throw malformed("unexpected token: '" + text + "'");
        }
        String[] segs = expand(q, text).split("\\.");
        Store.SType type = q.type;
        Path path = new Path();
        for (int i = 0; i < segs.length - 1; i++) {
            JSONObject ref = type.rels.get(segs[i].toLowerCase(Locale.ROOT));
            if (ref == null) {
                throw invalidField(text, type);
            }
            path.steps.add(ref);
            type = store.type(ref.getJSONArray("referenceTo").getString(0));
        }
        path.field = type.field(segs[segs.length - 1]);
        if (path.field == null) {
            throw invalidField(text, type);
        }
        return path;
    }

    private static String expand(Query q, String text) {
        int dot = text.indexOf('.');
        String alias = dot < 0 ? null : q.aliases.get(text.substring(0, dot).toLowerCase(Locale.ROOT));
        return alias == null ? text : alias.isEmpty() ? text.substring(dot + 1) : alias + text.substring(dot);
    }

    // ---- values

    private static Object literal(String token) {
        if (token.startsWith("'")) {
            return token.substring(1);
        }
        String lower = token.toLowerCase(Locale.ROOT);
        if (lower.equals("null")) {
            return null;
        }
        if (lower.equals("true") || lower.equals("false")) {
            return Boolean.valueOf(lower);
        }
        if (token.matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal(token);
        }
        // Only dates and date-times written out in full are accepted. Named date literals such as
        // TODAY or LAST_N_DAYS:n, which Salesforce accepts, fall through to MALFORMED_QUERY.
        if (token.matches("\\d{4}-\\d\\d-\\d\\d.*")) {
            return token;
        }
        throw malformed("unexpected token: '" + token + "'");
    }

    private static boolean eq(Object v, Object lit) {
        return v == null || lit == null ? v == lit : compare(v, lit) == 0;
    }

    /** Salesforce's comparison: numbers by value, ids on 15 characters, dates on their instant text, text ignoring case. */
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        String x = a.toString();
        String y = b.toString();
        if (a instanceof Number || b instanceof Number) {
            try {
                return new BigDecimal(x).compareTo(new BigDecimal(y));
            } catch (NumberFormatException e) {
                return x.compareTo(y);
            }
        }
        if (x.matches("[0-9A-Za-z]{18}|[0-9A-Za-z]{15}") && y.matches("[0-9A-Za-z]{18}|[0-9A-Za-z]{15}") && Store.sameId(x, y)) {
            return 0;
        }
        if (x.matches("\\d{4}-\\d\\d-\\d\\d.*") && y.matches("\\d{4}-\\d\\d-\\d\\d.*")) {
            // Date-times are compared as text on at most their first 19 characters, so a time zone
            // offset or fractional seconds are ignored, whereas Salesforce compares the instants.
            int n = Math.min(19, Math.min(x.length(), y.length()));
            return x.substring(0, n).compareTo(y.substring(0, n));
        }
        return x.compareToIgnoreCase(y);
    }

    // ---- tokens

    static List<String> tokens(String s) {
        List<String> out = new ArrayList<>();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'') {
                StringBuilder b = new StringBuilder("'");
                for (i++; i < s.length() && s.charAt(i) != '\''; i++) {
                    char d = s.charAt(i);
                    if (d == '\\' && i + 1 < s.length()) {
                        d = s.charAt(++i);
                        d = d == 'n' ? '\n' : d == 't' ? '\t' : d;
                    }
                    b.append(d);
                }
                if (i++ >= s.length()) {
                    throw malformed("unterminated string");
                }
                out.add(b.toString());
            } else if ("(),".indexOf(c) >= 0) {
                out.add(String.valueOf(c));
                i++;
            } else if ("=!<>".indexOf(c) >= 0) {
                int j = i + 1 < s.length() && c != '=' && "=>".indexOf(s.charAt(i + 1)) >= 0 ? i + 2 : i + 1;
                out.add(s.substring(i, j));
                i = j;
            } else {
                int j = i;
                while (j < s.length() && (Character.isLetterOrDigit(s.charAt(j)) || "_.:-+".indexOf(s.charAt(j)) >= 0)) {
                    j++;
                }
                if (j == i) {
                    throw malformed("unexpected character: '" + c + "'");
                }
                out.add(s.substring(i, j));
                i = j;
            }
        }
        return out;
    }

    private static boolean isName(String token) {
        return Character.isLetter(token.charAt(0)) || token.charAt(0) == '_';
    }

    private boolean peek(String token) {
        return p < t.size() && t.get(p).equalsIgnoreCase(token);
    }

    private boolean accept(String token) {
        boolean found = peek(token);
        p += found ? 1 : 0;
        return found;
    }

    private void expect(String token) {
        if (!accept(token)) {
            throw malformed("expecting '" + token + "'" + (p < t.size() ? ", found '" + t.get(p) + "'" : " at the end"));
        }
    }

    private String next() {
        if (p >= t.size()) {
            throw malformed("unexpected end of query");
        }
        return t.get(p++);
    }

    private void skipParens() {
        int depth = 0;
        do {
            String token = next();
            depth += token.equals("(") ? 1 : token.equals(")") ? -1 : 0;
        } while (depth > 0);
    }

    private static int number(String token) {
        try {
            return Integer.parseInt(token);
        } catch (NumberFormatException e) {
            throw malformed("expecting a number, found '" + token + "'");
        }
    }

    private static ApiError malformed(String message) {
        return new ApiError(400, "MALFORMED_QUERY", message);
    }

    private static ApiError invalidField(String field, Store.SType type) {
        return new ApiError(400, "INVALID_FIELD", "No such column '" + field + "' on entity '" + type.name + "'.");
    }
}
