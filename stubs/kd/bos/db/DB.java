/*
 * Stand-in for the ERP platform (kd.bos): SQL through JDBC, by default on an in-memory H2 database
 * (setting fa.db.url, with fa.db.user and fa.db.password). The DDL file fa_schema.sql shipped with
 * the main code is applied on the first connection.
 */
package kd.bos.db;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;

/**
 * The DBRoute argument is ignored: every call opens its own JDBC connection to the one configured
 * database and commits there. The platform instead picks the database by route. Query results are
 * read fully into memory before the connection closes.
 */
public class DB {

    private static final AtomicLong IDS = new AtomicLong(System.currentTimeMillis());

    private static boolean schemaApplied;

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, new Object[0]);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        return queryDataSet(algoKey, route, sql.getSql(), sql.getParams());
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        try (Connection connection = connect();
             PreparedStatement statement = prepare(connection, sql, params);
             ResultSet resultSet = statement.executeQuery()) {
            ResultSetMetaData meta = resultSet.getMetaData();
            List<Row> rows = new ArrayList<>();
            while (resultSet.next()) {
                Map<String, Object> columns = new HashMap<>();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    columns.put(meta.getColumnLabel(i), resultSet.getObject(i));
                }
                rows.add(new Row(columns));
            }
            return new DataSet(rows);
        } catch (SQLException e) {
            throw new IllegalStateException(algoKey + ": " + e.getMessage(), e);
        }
    }

    public static int execute(DBRoute route, String sql, Object[] params) {
        try (Connection connection = connect(); PreparedStatement statement = prepare(connection, sql, params)) {
            return statement.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * Runs the statement once per parameter row, all in one transaction.
     */
    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramRows) {
        try (Connection connection = connect(); PreparedStatement statement = connection.prepareStatement(sql)) {
            connection.setAutoCommit(false);
            for (Object[] params : paramRows) {
                bind(statement, params);
                statement.addBatch();
            }
            int[] counts = statement.executeBatch();
            connection.commit();
            return counts;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static long genLongId(String table) {
        return IDS.incrementAndGet();
    }

    private static PreparedStatement prepare(Connection connection, String sql, Object[] params) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        bind(statement, params);
        return statement;
    }

    private static void bind(PreparedStatement statement, Object[] params) throws SQLException {
        for (int i = 0; i < params.length; i++) {
            Object value = params[i];
            boolean plainDate = value instanceof Date && !(value instanceof java.sql.Date || value instanceof Timestamp);
            statement.setObject(i + 1, plainDate ? new Timestamp(((Date) value).getTime()) : value);
        }
    }

    private static synchronized Connection connect() throws SQLException {
        Connection connection = DriverManager.getConnection(System.getProperty("fa.db.url", "jdbc:h2:mem:fa;DB_CLOSE_DELAY=-1"),
                System.getProperty("fa.db.user", "sa"), System.getProperty("fa.db.password", ""));
        if (!schemaApplied) {
            try (InputStream in = DB.class.getResourceAsStream("/fa_schema.sql");
                 Scanner scanner = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter(";");
                 Statement statement = connection.createStatement()) {
                while (scanner.hasNext()) {
                    String ddl = scanner.next().trim();
                    if (!ddl.isEmpty()) {
                        statement.execute(ddl);
                    }
                }
            } catch (IOException e) {
                throw new SQLException(e);
            }
            schemaApplied = true;
        }
        return connection;
    }
}
