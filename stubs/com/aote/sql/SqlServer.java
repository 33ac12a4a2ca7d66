package com.aote.sql;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the host application's SqlServer: runs SQL through JDBC on the database at system
 * property sql.url (default: an in-memory H2 database loaded from stubs/sample/data.sql).
 */
public class SqlServer {
    private Connection connection;

    public synchronized JSONArray query(String sql, Object... params) throws Exception {
        if (connection == null) {
            connection = DriverManager.getConnection(System.getProperty("sql.url",
                    "jdbc:h2:mem:export;DATABASE_TO_LOWER=TRUE;NON_KEYWORDS=VALUE;"
                            + "INIT=RUNSCRIPT FROM 'stubs/sample/data.sql'"));
        }
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                statement.setObject(i + 1, params[i]);
            }
            JSONArray rows = new JSONArray();
            try (ResultSet resultSet = statement.executeQuery()) {
                ResultSetMetaData meta = resultSet.getMetaData();
                while (resultSet.next()) {
                    JSONObject row = new JSONObject();
                    for (int c = 1; c <= meta.getColumnCount(); c++) {
                        Object value = resultSet.getObject(c);
                        row.put(meta.getColumnLabel(c), value == null ? JSONObject.NULL : value);
                    }
                    rows.put(row);
                }
            }
            return rows;
        }
    }
}
