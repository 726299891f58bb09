// Stand-in for Active Objects' Query: the select list, where clause with its parameters, order, limit and offset.
package net.java.ao;

/**
 * Only select, where, order, limit and offset are here; Active Objects' Query also offers joins,
 * grouping and distinct.
 */
public class Query {
    private final String fields;
    private String whereClause;
    private Object[] whereParams = new Object[0];
    private String orderClause;
    private Integer limit;
    private Integer offset;

    private Query(String fields) {
        this.fields = fields;
    }

    public static Query select() {
        return new Query("*");
    }

    public static Query select(String fields) {
        return new Query(fields);
    }

    public Query where(String clause, Object... params) {
        this.whereClause = clause;
        this.whereParams = params;
        return this;
    }

    public Query order(String clause) {
        this.orderClause = clause;
        return this;
    }

    public Query limit(int limit) {
        this.limit = limit;
        return this;
    }

    public Query offset(int offset) {
        this.offset = offset;
        return this;
    }

    public String getFields() {
        return fields;
    }

    public String getWhereClause() {
        return whereClause;
    }

    public Object[] getWhereParams() {
        return whereParams;
    }

    public String getOrderClause() {
        return orderClause;
    }

    public Integer getLimit() {
        return limit;
    }

    public Integer getOffset() {
        return offset;
    }
}
