/*
 * Stand-in for the ERP platform (kd.bos): builds SQL text together with its parameters.
 */
package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SqlBuilder {

    private final StringBuilder sql = new StringBuilder();

    private final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String text, Object... values) {
        sql.append(text);
        params.addAll(Arrays.asList(values));
        return this;
    }

    /**
     * Appends "prefix IN (?,...)"; an empty array gives "prefix IN (NULL)", which matches nothing.
     */
    public SqlBuilder appendIn(String prefix, Object[] values) {
        String marks = values.length == 0 ? "NULL" : String.join(",", Collections.nCopies(values.length, "?"));
        return append(prefix + " IN (" + marks + ")", values);
    }

    public String getSql() {
        return sql.toString();
    }

    public Object[] getParams() {
        return params.toArray();
    }
}
