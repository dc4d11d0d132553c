/*
 * Stand-in for the host platform (not its code): SQL on one in-memory H2 database, whatever the
 * route, with the tables of src/main/resources/schema.sql. execute() is how setup data goes in.
 */
package kd.bos.db;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;

public class DB {
    private static Connection connection;

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        try (PreparedStatement statement = prepare(sql, params); ResultSet rs = statement.executeQuery()) {
            List<Row> rows = new ArrayList<>();
            while (rs.next()) {
                Map<String, Object> values = new HashMap<>();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    values.put(rs.getMetaData().getColumnLabel(i).toLowerCase(Locale.ROOT), rs.getObject(i));
                }
                rows.add(new Row(values));
            }
            return new DataSet(rows);
        } catch (SQLException e) {
            throw new IllegalStateException(algoKey + ": " + e.getMessage(), e);
        }
    }

    public static int execute(DBRoute route, String sql, Object... params) {
        try (PreparedStatement statement = prepare(sql, params)) {
            return statement.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** Drops every table and creates the schema anew. */
    public static synchronized void reset() {
        try (Statement statement = connection().createStatement();
                InputStream in = DB.class.getResourceAsStream("/schema.sql")) {
            statement.execute("DROP ALL OBJECTS");
            for (String ddl : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";")) {
                if (!ddl.isBlank()) {
                    statement.execute(ddl);
                }
            }
        } catch (SQLException | IOException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static PreparedStatement prepare(String sql, Object[] params) throws SQLException {
        PreparedStatement statement = connection().prepareStatement(sql);
        for (int i = 0; params != null && i < params.length; i++) {
            statement.setObject(i + 1, params[i]);
        }
        return statement;
    }

    private static synchronized Connection connection() throws SQLException {
        if (connection == null) {
            connection = DriverManager.getConnection("jdbc:h2:mem:fr;DB_CLOSE_DELAY=-1");
            reset();
        }
        return connection;
    }
}
