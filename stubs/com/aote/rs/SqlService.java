package com.aote.rs;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.aote.sql.SqlServer;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Stand-in for the host application's SqlService: runs the named SQL in <sql.dir>/<sqlName>.sql
 * (system property sql.dir, default stubs/sample), binding its :name placeholders from the
 * request body's top-level values, through SqlServer.
 */
public class SqlService {
    private static final Pattern PLACEHOLDER = Pattern.compile(":(\\w+)");

    @Autowired
    private SqlServer sqlServer;

    public String txgetTotalCnt(String sqlName, String params) throws Exception {
        List<Object> values = new ArrayList<>();
        String sql = "select count(*) n from (" + namedSql(sqlName, params, values) + ") t";
        return sqlServer.query(sql, values.toArray()).getJSONObject(0).toString();
    }

    public String txExecute(String sqlName, int pageNo, int pageSize, String params) throws Exception {
        List<Object> values = new ArrayList<>();
        String sql = namedSql(sqlName, params, values) + " limit ? offset ?";
        values.add(pageSize);
        values.add((pageNo - 1) * pageSize);
        return sqlServer.query(sql, values.toArray()).toString();
    }

    private String namedSql(String sqlName, String params, List<Object> values) throws Exception {
        String sql = new String(Files.readAllBytes(Paths.get(System.getProperty("sql.dir", "stubs/sample"),
                sqlName + ".sql")), StandardCharsets.UTF_8).trim();
        JSONObject body = new JSONObject(params);
        Matcher matcher = PLACEHOLDER.matcher(sql);
        while (matcher.find()) {
            values.add(body.opt(matcher.group(1)));
        }
        return matcher.replaceAll("?");
    }
}
