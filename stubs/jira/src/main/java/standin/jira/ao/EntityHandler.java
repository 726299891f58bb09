// Stand-in for Active Objects' entity instances: a proxy over the entity interface backed by one table row.
package standin.jira.ao;

import net.java.ao.OneToMany;
import net.java.ao.Query;
import net.java.ao.RawEntity;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Any method other than getID, save, equals, hashCode, toString, a column getter or setter, or a
 * one-to-many getter throws UnsupportedOperationException in this stub, so RawEntity methods such
 * as getEntityManager, getEntityType or addPropertyChangeListener fail here, unlike Active
 * Objects, which implements them.
 */
final class EntityHandler implements InvocationHandler {
    private final H2ActiveObjects ao;
    final EntityTable table;
    final int id;
    /** Column values as read from or to be written to the row; a column not read yet is loaded on first use. */
    private final Map<String, Object> values;
    private final Map<String, Object> changed = new LinkedHashMap<>();

    EntityHandler(H2ActiveObjects ao, EntityTable table, int id, Map<String, Object> values) {
        this.ao = ao;
        this.table = table;
        this.id = id;
        this.values = new HashMap<>(values);
    }

    @Override
    public synchronized Object invoke(Object proxy, Method method, Object[] args) {
        String name = method.getName();
        int arity = method.getParameterCount();
        if (name.equals("getID") && arity == 0) {
            return id;
        }
        if (name.equals("save") && arity == 0) {
            if (!changed.isEmpty()) {
                ao.update(table, id, changed);
                changed.clear();
            }
            return null;
        }
        if (name.equals("equals") && arity == 1) {
            EntityHandler other = handler(args[0]);
            return other != null && other.table.name.equals(table.name) && other.id == id;
        }
        if (name.equals("hashCode") && arity == 0) {
            return Objects.hash(table.name, id);
        }
        if (name.equals("toString") && arity == 0) {
            return table.type.getSimpleName() + "{ID=" + id + "}";
        }
        Method many = table.oneToMany.get(name);
        if (many != null) {
            Class<? extends RawEntity<Object>> target = cast(many.getReturnType().getComponentType());
            // Only the annotation's reverse is read; the annotation's where clause is not applied,
            // so every row pointing back at this ID is returned, unlike Active Objects, which adds
            // that clause to the lookup.
            String column = ao.table(target).getters.get(many.getAnnotation(OneToMany.class).reverse());
            return ao.find(target, Query.select().where(column + " = ?", id));
        }
        String column = arity == 0 ? table.getters.get(name) : arity == 1 ? table.setters.get(name) : null;
        if (column == null) {
            throw new UnsupportedOperationException(method.toString());
        }
        if (arity == 1) {
            values.put(column, toJdbc(args[0]));
            changed.put(column, toJdbc(args[0]));
            return null;
        }
        if (!values.containsKey(column)) {
            ao.row(table, id).forEach(values::putIfAbsent);
        }
        return fromJdbc(method.getReturnType(), values.get(column));
    }

    private Object fromJdbc(Class<?> type, Object value) {
        if (value == null) {
            // a primitive getter of a NULL column reads as 0 or false
            return type.isPrimitive() ? Array.get(Array.newInstance(type, 1), 0) : null;
        }
        if (RawEntity.class.isAssignableFrom(type)) {
            return ao.get(cast(type), ((Number) value).intValue());
        }
        if (type == Integer.class || type == int.class) {
            return ((Number) value).intValue();
        }
        if (type == Long.class || type == long.class) {
            return ((Number) value).longValue();
        }
        if (type == Double.class || type == double.class) {
            return ((Number) value).doubleValue();
        }
        if (type == Date.class) {
            return new Date(((Date) value).getTime());
        }
        return value;
    }

    /** The value as a query parameter: an entity by its ID, a date as a timestamp. */
    static Object toJdbc(Object value) {
        EntityHandler entity = handler(value);
        if (entity != null) {
            return entity.id;
        }
        if (value instanceof Date && !(value instanceof Timestamp)) {
            return new Timestamp(((Date) value).getTime());
        }
        return value;
    }

    static EntityHandler handler(Object value) {
        if (value != null && Proxy.isProxyClass(value.getClass())
                && Proxy.getInvocationHandler(value) instanceof EntityHandler) {
            return (EntityHandler) Proxy.getInvocationHandler(value);
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends RawEntity<Object>> cast(Class<?> type) {
        return (Class<? extends RawEntity<Object>>) type;
    }
}
