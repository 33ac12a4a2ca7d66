/*
 * Each test builds a Spring context over its own H2 database and sends one request body through
 * analysisData with a header flag (1 or 2). The test then reads the TimeCache entry stored under
 * the body's uuid, which must reach percent 100 and names the written file, and reads that
 * workbook back. start must run before export or rows, because it sets the context they use, and
 * close then shuts that context after each test.
 */
package com.af.easyexcelutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import com.af.plugins.timeoutReturn.TimeCache;
import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.ExcelReader;
import com.aote.rs.SqlService;
import com.aote.sql.SqlServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Runs the export bean as the host joins it: a Spring context with the stand-ins over an H2
 * database made by stubs/sample/data.sql, reading each workbook back with EasyExcel.
 */
public class EasyExcelExportUtilTest {
    /** Keeps every value the bean stores, to check the progress steps. */
    public static class RecordingCache extends TimeCache {
        /**
         * Holds the text of each stored value in call order, progress steps and the final entry
         * alike.
         */
        final List<String> values = new ArrayList<>();

        /**
         * The text is recorded before calling super, so the list keeps each value as it was when
         * stored, while getCache still works for export.
         */
        @Override
        public void setCahce(String key, JSONObject value) {
            values.add(value.toString());
            super.setCahce(key, value);
        }
    }

    /**
     * Counts start calls so each test gets a new in-memory database name (test0, test1, …), and
     * rows added through one test's extraInit stay out of the other tests.
     */
    private static int databases;
    private AnnotationConfigApplicationContext context;

    @After
    public void close() {
        context.close();
    }

    private EasyExcelExportUtil start(String extraInit) {
        // Any extraInit must begin with an escaped semicolon ("\;"), as in
        // rowsSplitAcrossSheetsWithProgressPerWrite, so that H2 reads it as more INIT SQL rather
        // than a new URL setting.
        System.setProperty("sql.url", "jdbc:h2:mem:test" + databases++
                + ";DATABASE_TO_LOWER=TRUE;NON_KEYWORDS=VALUE;INIT=RUNSCRIPT FROM 'stubs/sample/data.sql'"
                + extraInit);
        System.setProperty("sql.dir", "src/test/resources/sql");
        // Because RecordingCache extends TimeCache, getBean(TimeCache.class) returns this same
        // recording bean.
        context = new AnnotationConfigApplicationContext(
                EasyExcelExportUtil.class, RecordingCache.class, SqlServer.class, SqlService.class);
        return context.getBean(EasyExcelExportUtil.class);
    }

    private static JSONObject body(String sqlName, String templateName, String... fields) {
        return new JSONObject().put("sqlName", sqlName).put("templateName", templateName)
                .put("uuid", templateName + "-uuid").put("f_user_state", "正常").put("field", fields);
    }

    /**
     * Wraps the body as data.body, the shape analysisData parses.
     */
    private static String request(JSONObject body) {
        return new JSONObject().put("data", new JSONObject().put("body", body)).toString();
    }

    /**
     * Returns the first filename in the cache entry, but only after that entry reports percent
     * 100.
     */
    private String export(JSONObject body, int flag) {
        context.getBean(EasyExcelExportUtil.class).analysisData(request(body), flag);
        JSONObject entry = context.getBean(TimeCache.class).getCache(body.getString("uuid"));
        assertEquals(100, entry.getInt("percent"));
        return entry.getJSONArray("fileName").getJSONObject(0).getString("filename");
    }

    private static List<List<String>> rows(String path, int sheetNo) {
        List<List<String>> rows = new ArrayList<>();
        // headRowNumber(0) makes every row, titles and footer included, come back as data.
        List<Map<Integer, String>> read = EasyExcel.read(path).sheet(sheetNo).headRowNumber(0).doReadSync();
        read.forEach(row -> rows.add(new ArrayList<>(row.values())));
        return rows;
    }

    private static int sheetCount(String path) {
        // Try-with-resources closes the reader once the sheets are counted.
        try (ExcelReader reader = EasyExcel.read(path).build()) {
            return reader.excelExecutor().sheetList().size();
        }
    }

    @Test
    public void plainHeaderExportWritesTitlesRowsFooterAndStoresPath() {
        start("");
        JSONObject body = body("users", "plain", "f_user_name:姓名", "f_address:地址")
                .put("footer", new JSONArray().put(new JSONArray().put("合计").put("2户")));
        String path = export(body, 1);
        // The file lands under excel/<uuid>/<templateName>.xlsx, so each request gets its own
        // folder.
        assertTrue(path.endsWith("excel/plain-uuid/plain.xlsx"));
        // Another request for the same template leaves this request's file as it was.
        export(body("users", "plain", "f_user_name:姓名").put("uuid", "other-uuid").put("f_user_state", "停用"), 1);
        // The expected rows are the title row, then two data rows with the missing address written
        // as "--", then the footer from the request.
        assertEquals(Arrays.asList(
                Arrays.asList("姓名", "地址"),
                Arrays.asList("张三", "幸福路1号"),
                Arrays.asList("李四", "--"),
                Arrays.asList("合计", "2户")), rows(path, 0));
    }

    @Test
    public void groupedHeaderExportPutsGroupsOverTitlesInGroupOrder() {
        start("");
        String[] fields = {"f_meter_brand:表品牌", "f_user_name:姓名", "f_balance:余额"};
        // Columns follow group order rather than the order of field, so 姓名 comes before 表品牌 even
        // though f_meter_brand is listed first.
        assertEquals(Arrays.asList(
                Arrays.asList("用户信息", "燃气表", "其他"),
                Arrays.asList("姓名", "表品牌", "余额"),
                Arrays.asList("张三", "金卡", "12.5"),
                Arrays.asList("李四", "秦川", "0")), rows(export(body("users", "grouped", fields), 2), 0));
        // Under a first-level header the title row is a data row, in the order of the cells.
        JSONObject withHeader = body("users", "groupedHeader", fields)
                .put("header", new JSONArray().put(new JSONArray().put("用户档案")));
        assertEquals(Arrays.asList(
                Arrays.asList("用户档案"),
                Arrays.asList("姓名", "表品牌", "余额"),
                Arrays.asList("张三", "金卡", "12.5"),
                Arrays.asList("李四", "秦川", "0")), rows(export(withHeader, 2), 0));
    }

    @Test
    public void rowsSplitAcrossSheetsWithProgressPerWrite() {
        // The limit of 5000 rows per sheet comes from t_singlevalue. With 12001 rows that makes
        // sheets of 5000, 5000 and 2001 data rows, each under one title row, so the first data row
        // of the third sheet is 10001.
        start("\\;INSERT INTO t_singlevalue VALUES ('导出单页最大条数', '5000')");
        String path = export(body("many", "split", "f_user_name:编号"), 1);
        assertEquals(3, sheetCount(path));
        assertEquals(5001, rows(path, 0).size());
        List<List<String>> last = rows(path, 2);
        assertEquals(2002, last.size());
        assertEquals(Arrays.asList("10001"), last.get(1));
        List<String> progress = context.getBean(RecordingCache.class).values;
        // Writes of 5000 rows (PER_WRITE_ROW_COUNT) give three writes, which store 33.33 (1/3),
        // then 66.67 (2/3), then an empty object. The fourth and last stored value is the final
        // entry.
        assertEquals(Arrays.asList("{\"percent\":\"33.33\"}", "{\"percent\":\"66.67\"}", "{}"),
                progress.subList(0, 3));
        assertEquals(4, progress.size());
    }

    @Test
    public void rowsStayOnOneSheetWithoutConfiguredLimit() {
        start("");
        String path = export(body("many", "oneSheet", "f_user_name:编号"), 2);
        assertEquals(1, sheetCount(path));
        // Without a configured limit, all 12001 rows go on one sheet. Flag 2 adds a group row and
        // a title row, which gives 12003 rows.
        assertEquals(12003, rows(path, 0).size());
        assertEquals(Arrays.asList("{\"percent\":\"33.33\"}", "{\"percent\":\"66.67\"}", "{}"),
                context.getBean(RecordingCache.class).values.subList(0, 3));
    }

    @Test
    public void templateNameLeavingExcelFolderIsRefused() {
        EasyExcelExportUtil util = start("");
        RuntimeException error = assertThrows(RuntimeException.class,
                () -> util.analysisData(request(body("users", "../outside", "f_user_name:姓名")), 1));
        assertTrue(error.getMessage().contains("文件名不合法"));
        // The refused name must not leave an outside.xlsx at the class-path root either.
        assertFalse(new File(util.getClass().getClassLoader().getResource("").getPath(), "outside.xlsx").exists());
    }

    @Test
    public void requestWithoutSqlNameFails() {
        EasyExcelExportUtil util = start("");
        JSONObject body = body("users", "missing", "f_user_name:姓名");
        body.remove("sqlName");
        // Without sqlName the request fails with a JSONException.
        assertThrows(JSONException.class, () -> util.analysisData(request(body), 1));
    }
}
