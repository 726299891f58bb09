// Stand-in for Active Objects: the ActiveObjects service over an H2 database.
package standin.jira.ao;

import com.atlassian.activeobjects.external.ActiveObjects;
import net.java.ao.DBParam;
import net.java.ao.EntityStreamCallback;
import net.java.ao.Query;
import net.java.ao.RawEntity;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;

/**
 * Tables come from the entity interfaces (EntityTable); entities are proxies (EntityHandler). The where clauses
 * and criteria of the callers go into the SQL as written, their values as parameters. Each call runs on a
 * connection of its own, or on the thread's one inside executeInTransaction.
 */
public class H2ActiveObjects implements ActiveObjects {
    private final String jdbcUrl;
    private final Deque<Connection> idle = new ConcurrentLinkedDeque<>();
    private final ThreadLocal<Connection> transaction = new ThreadLocal<>();
    private final Map<Class<?>, EntityTable> tables = new ConcurrentHashMap<>();

    private interface Work<R> {
        R run(Connection connection) throws SQLException;
    }

    public H2ActiveObjects(String jdbcUrl) {
        this.jdbcUrl = jdbcUrl;
    }

    /** Runs the work in one transaction, committed when it returns and rolled back when it throws; nested calls join it. */
    public <T> T executeInTransaction(Callable<T> work) throws Exception {
        if (transaction.get() != null) {
            return work.call();
        }
        Connection connection = borrow();
        try {
            connection.setAutoCommit(false);
            transaction.set(connection);
            T result = work.call();
            connection.commit();
            return result;
        } catch (Exception | Error e) {
            connection.rollback();
            throw e;
        } finally {
            transaction.remove();
            connection.setAutoCommit(true);
            idle.push(connection);
        }
    }

    @Override
    public void migrate(Class<? extends RawEntity<?>>... entities) {
        for (Class<? extends RawEntity<?>> type : entities) {
            for (String sql : table(type).createStatements()) {
                execute(sql);
            }
        }
    }

    @Override
    public <T extends RawEntity<K>, K> T[] find(Class<T> type) {
        return find(type, Query.select());
    }

    @Override
    public <T extends RawEntity<K>, K> T[] find(Class<T> type, Query query) {
        EntityTable table = table(type);
        // Only the query's fields, where clause and its parameters, order, offset and limit are
        // used here; its joins, distinct and group-by are ignored, unlike Active Objects, which
        // puts them into the SQL.
        String fields = query.getFields();
        if (!fields.equals("*") && Arrays.stream(fields.split(",")).noneMatch(f -> f.trim().equalsIgnoreCase("ID"))) {
            fields = "ID, " + fields;
        }
        StringBuilder sql = new StringBuilder("SELECT " + fields + " FROM \"" + table.name + "\"" + where(query.getWhereClause()));
        List<Object> params = new ArrayList<>(Arrays.asList(query.getWhereParams()));
        // With no order clause this stub sorts by ID, so callers see a fixed order that Active
        // Objects does not promise, since it adds no ORDER BY of its own.
        sql.append(" ORDER BY ").append(query.getOrderClause() != null ? query.getOrderClause() : "ID");
        if (query.getOffset() != null) {
            sql.append(" OFFSET ? ROWS");
            params.add(query.getOffset());
        }
        if (query.getLimit() != null) {
            sql.append(" FETCH FIRST ? ROWS ONLY");
            params.add(query.getLimit());
        }
        List<Map<String, Object>> rows = select(sql.toString(), params.toArray());
        @SuppressWarnings("unchecked")
        T[] result = (T[]) Array.newInstance(type, rows.size());
        for (int i = 0; i < result.length; i++) {
            result[i] = entity(table, rows.get(i));
        }
        return result;
    }

    @Override
    public <K> int count(Class<? extends RawEntity<K>> type) {
        return count(type, Query.select());
    }

    @Override
    public <K> int count(Class<? extends RawEntity<K>> type, Query query) {
        // As in find, only the where clause and its parameters of the query are applied; joins and
        // distinct are ignored.
        String sql = "SELECT COUNT(*) AS N FROM \"" + table(type).name + "\"" + where(query.getWhereClause());
        return ((Number) select(sql, query.getWhereParams()).get(0).get("N")).intValue();
    }

    @Override
    public <T extends RawEntity<K>, K> T create(Class<T> type, DBParam... params) {
        EntityTable table = table(type);
        List<String> columns = new ArrayList<>();
        Object[] values = new Object[params.length];
        for (int i = 0; i < params.length; i++) {
            columns.add("\"" + params[i].getField() + "\"");
            values[i] = EntityHandler.toJdbc(params[i].getValue());
        }
        String sql = "INSERT INTO \"" + table.name + "\"" + (params.length == 0 ? " DEFAULT VALUES"
                : " (" + String.join(", ", columns) + ") VALUES (" + String.join(", ", columns.stream().map(c -> "?").toList()) + ")");
        int id = withConnection(connection -> {
            try (PreparedStatement statement = connection.prepareStatement(sql, new String[]{"ID"})) {
                bind(statement, values);
                statement.executeUpdate();
                try (ResultSet keys = statement.getGeneratedKeys()) {
                    keys.next();
                    return keys.getInt(1);
                }
            }
        });
        return get(type, (K) Integer.valueOf(id));
    }

    @Override
    public <T extends RawEntity<K>, K> T get(Class<T> type, K key) {
        EntityTable table = table(type);
        Map<String, Object> row = row(table, ((Number) key).intValue());
        return row == null ? null : entity(table, row);
    }

    @Override
    public void delete(RawEntity<?>... entities) {
        for (RawEntity<?> entity : entities) {
            EntityHandler handler = EntityHandler.handler(entity);
            update("DELETE FROM \"" + handler.table.name + "\" WHERE ID = ?", handler.id);
        }
    }

    @Override
    public <K> int deleteWithSQL(Class<? extends RawEntity<K>> type, String criteria, Object... parameters) {
        return update("DELETE FROM \"" + table(type).name + "\"" + where(criteria), parameters);
    }

    @Override
    public <T extends RawEntity<K>, K> void stream(Class<T> type, EntityStreamCallback<T, K> callback) {
        stream(type, Query.select(), callback);
    }

    @Override
    public <T extends RawEntity<K>, K> void stream(Class<T> type, Query query, EntityStreamCallback<T, K> callback) {
        // Every matching row is loaded before the first callback, and the callback gets the same
        // writable proxies find returns, whose setters and save work; Active Objects streams the
        // rows and passes read-only entities.
        for (T entity : find(type, query)) {
            callback.onRowRead(entity);
        }
    }

    EntityTable table(Class<?> type) {
        return tables.computeIfAbsent(type, EntityTable::new);
    }

    /** The whole row of this ID, or null. */
    Map<String, Object> row(EntityTable table, int id) {
        List<Map<String, Object>> rows = select("SELECT * FROM \"" + table.name + "\" WHERE ID = ?", id);
        return rows.isEmpty() ? null : rows.get(0);
    }

    void update(EntityTable table, int id, Map<String, Object> changed) {
        List<String> sets = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        changed.forEach((column, value) -> {
            sets.add("\"" + column + "\" = ?");
            values.add(value);
        });
        values.add(id);
        update("UPDATE \"" + table.name + "\" SET " + String.join(", ", sets) + " WHERE ID = ?", values.toArray());
    }

    private <T> T entity(EntityTable table, Map<String, Object> row) {
        int id = ((Number) row.get("ID")).intValue();
        @SuppressWarnings("unchecked")
        T proxy = (T) Proxy.newProxyInstance(table.type.getClassLoader(), new Class<?>[]{table.type},
                new EntityHandler(this, table, id, row));
        return proxy;
    }

    private static String where(String clause) {
        return clause == null || clause.isBlank() ? "" : " WHERE " + clause;
    }

    private List<Map<String, Object>> select(String sql, Object... params) {
        return withConnection(connection -> {
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                bind(statement, params);
                try (ResultSet rs = statement.executeQuery()) {
                    ResultSetMetaData meta = rs.getMetaData();
                    List<Map<String, Object>> rows = new ArrayList<>();
                    while (rs.next()) {
                        Map<String, Object> row = new HashMap<>();
                        for (int i = 1; i <= meta.getColumnCount(); i++) {
                            row.put(meta.getColumnLabel(i), rs.getObject(i));
                        }
                        rows.add(row);
                    }
                    return rows;
                }
            }
        });
    }

    private int update(String sql, Object... params) {
        return withConnection(connection -> {
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                bind(statement, params);
                return statement.executeUpdate();
            }
        });
    }

    private void execute(String sql) {
        withConnection(connection -> {
            try (Statement statement = connection.createStatement()) {
                return statement.execute(sql);
            }
        });
    }

    private static void bind(PreparedStatement statement, Object[] params) throws SQLException {
        for (int i = 0; i < params.length; i++) {
            statement.setObject(i + 1, EntityHandler.toJdbc(params[i]));
        }
    }

    private <R> R withConnection(Work<R> work) {
        Connection own = transaction.get();
        Connection connection = own != null ? own : borrow();
        try {
            return work.run(connection);
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        } finally {
            if (own == null) {
                idle.push(connection);
            }
        }
    }

    private Connection borrow() {
        Connection connection = idle.poll();
        if (connection != null) {
            return connection;
        }
        try {
            connection = DriverManager.getConnection(jdbcUrl, "sa", "");
            try (Statement statement = connection.createStatement()) {
                // the callers' SQL names the columns KEY and VALUE unquoted, as Active Objects allows
                statement.execute("SET NON_KEYWORDS KEY, VALUE");
            }
            return connection;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
