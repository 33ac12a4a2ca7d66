/*
 * Exports the result of a named SQL query to an .xlsx file in batches, and records progress and
 * the finished file path in a cache keyed by the request uuid. analysisData reads the request JSON
 * and hands off to exportExcel. exportExcel picks the plain writer (flag 1) or the grouped-header
 * writer, then stores the final result through saveDataInRedis. Both writers count the rows first
 * and split them into sheets and query batches. Each record becomes a row that follows the
 * "key:title" field list, and rows are written batch by batch through one ExcelWriter that streams
 * to the file. The grouped writer orders columns by four fixed field arrays, with each field under
 * a group title.
 */
package com.af.easyexcelutils;

import com.af.plugins.timeoutReturn.TimeCache;
import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.ExcelWriter;
import com.alibaba.excel.support.ExcelTypeEnum;
import com.alibaba.excel.util.ListUtils;
import com.alibaba.excel.write.handler.WriteHandler;
import com.alibaba.excel.write.metadata.WriteSheet;
import com.alibaba.excel.write.metadata.WriteTable;
import com.alibaba.excel.write.metadata.WriteWorkbook;
import com.alibaba.excel.write.metadata.style.WriteCellStyle;
import com.alibaba.excel.write.metadata.style.WriteFont;
import com.alibaba.excel.write.style.HorizontalCellStyleStrategy;
import com.alibaba.excel.write.style.column.SimpleColumnWidthStyleStrategy;
import com.alibaba.excel.write.style.row.SimpleRowHeightStyleStrategy;
import com.aote.rs.SqlService;
import com.aote.sql.SqlServer;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.file.Path;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.transaction.Transactional;

import org.apache.log4j.Logger;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring keeps one shared instance; the field arrays are only read, and each export keeps its
 * working state in local variables.
 */
@Component
@Transactional
public class EasyExcelExportUtil {
    /**
     * Receives the progress objects and the final result of each export, under the request uuid as
     * key.
     */
    @Autowired
    private TimeCache timeCache;

    /**
     * Used for the row total (txgetTotalCnt) and the paged data (txExecute) of the named query,
     * both given the request body as JSON text.
     */
    @Autowired
    private SqlService sqlService;

    /**
     * Runs the plain query that reads the configured maximum number of rows per sheet from
     * t_singlevalue.
     */
    @Autowired
    private SqlServer sqlServer;

    //用户信息列配置，表列字段
    String [] userinfoArray = {
            "f_residential_area",
            "f_user_name",
            "f_idnumber",
            "f_address",
            "f_user_phone",
    };
    //建档信息列配置，表列字段
    String [] fileArray = {
            "f_createfile_date",
            "f_contract_id",
            "f_gas_date",
            "f_gas_person",
            "f_defendcard",
    };
    //表信息列配置，表列字段
    String [] meterArray = {
            "f_meter_brand",
            "f_meternumber",
            "f_meter_type",
            "f_meter_style",
            "f_aroundmeter",
            "f_factory_date",
    };
    //其他设置列配置，表列字段
    String [] otherArray = {
            "f_user_state",
            "f_userinfo_code",
            "f_olduserinfo_code",
            "f_whether_hairpin",
            "f_card_id",
            "f_building",
            "f_unit",
            "f_floor",
            "f_room",
            "f_book_slice_area",
            "f_price_type",
            "f_price_name",
            "value",
            "f_position",
            "f_cost_type",
            "f_metertitles",
            "f_install_date",
            "f_meter_base",
            "f_balance",
            "f_hand_date",
            "f_network_valve",
            "f_valve_state",
            "f_user_type",
            "f_gasproperties",
            "f_open_date",
            "f_credentials",
            "f_people_num",
            "f_ins_stop_date",
            "f_createfile_person",
            "f_depname",
            "f_used_name",
            "f_rent_phone",
            "f_rent_name",
            "f_zuhu_phone",
            "f_is_mgq",
            "f_send_usegas_card",
            "f_usetype",
            "f_table_state",
            "f_initial_base",
            "f_total_usegas_amount",
            "f_total_gas",
            "f_total_fee",
            "f_book_inputtor",
            "f_inputtor",
            "f_userfiles_address",
            "f_install_person",
            "f_meter_book_num",
            "f_meter_book_sort",
            "f_balance_amount",
            "f_times",
            "f_fillcard_times",
            "f_sendsuccess",
            "f_isband",
            "f_bank_accopen",
            "f_bank_name",
            "f_bank_account",
            "f_bank_idnumber",
            "f_bank_pay_number",
            "f_alarm_code",
            "f_maxdate",
            "f_devices_type",
            "f_comments",
    };

    /**
     * Failures are logged at debug level before they are rethrown, so they show up only when debug
     * logging is on for this class.
     */
    private static Logger logger = Logger.getLogger(EasyExcelExportUtil.class);

    /**
     * 导出，解析接口数据
     * @param data
     * @param flag 判断表头类型  1：常规表头 其他：复杂表头
     */
    public void analysisData( String data, Integer flag) {
        // The payload must be nested as data.body. A missing key makes getJSONObject throw a
        // JSONException, which reaches the caller unchanged, since this method has no try block.
        JSONObject jsonData = new JSONObject(data);
        JSONObject dataRequest = jsonData.getJSONObject("data");
        JSONObject body = dataRequest.getJSONObject("body");
        //字段名与表头名字对应
        JSONArray field = body.getJSONArray("field");

        // Footer and header default to empty arrays so that the later length() checks skip them.
        // When present, only the first inner array is used: "footer": [["Total","","12"]] gives
        // the row Total, "", 12.
        JSONArray footer = new JSONArray();
        if (body.has("footer")) {
            footer = body.getJSONArray("footer").getJSONArray(0);
        }
        JSONArray header = new JSONArray();
        if(body.has("header")){
            header = body.getJSONArray("header").getJSONArray(0);
        }

        // sqlName, templateName and uuid must be strings; the whole body, including field, header
        // and footer, is passed on as the query parameters.
        String sqlName = body.getString("sqlName");
        String templateName = body.getString("templateName");
        String uuid =  body.getString("uuid");
        // Runs the export synchronously, so this call returns only after the file is written and
        // the final cache entry is stored.
        exportExcel(field,header, body,footer, sqlName, templateName, uuid, flag);
    }

    /**
     * 导出数据至excel
     * @param field 字段集合
     * @param queryData 查询参数
     * @param footer 尾
     * @param sqlName sql名称
     */
    public void exportExcel(JSONArray field, JSONArray header, JSONObject queryData, JSONArray footer, String sqlName, String templateName, String uuid, Integer flag) {
        // Any failure from either writer or from saving the result is logged and rethrown as a
        // RuntimeException that carries only the message text.
        try {
            // 判断flag执行是复杂导出还是常规导出
            String filePath;
            // flag is unboxed for the comparison, so a null flag throws a NullPointerException,
            // which the catch below turns into a RuntimeException. Any value other than 1 picks
            // the grouped writer.
            if (flag == 1) {
                filePath = writeExcel(field, header, queryData, footer, sqlName, templateName, uuid);
            }else {
                filePath= writeComplexHeaderExcel(field, header, queryData, footer, sqlName, templateName, uuid);
            }
            // Stored only after the file is complete, so a reader of the cache sees the file name
            // together with percent 100.
            saveDataInRedis(uuid, filePath);
        } catch (Exception exception) {
            logger.debug(exception);
            throw new RuntimeException(exception.getMessage());
        }
    }


    /**
     * 表头数据
     * @return
     */
    public List<List<String>> getHeadStringList(Map<String, String> map) {
        // Builds one single-level EasyExcel head per column, with each title in its own
        // one-element list. Order follows the map's iteration, which for the LinkedHashMap from
        // analysisHeadToMap is the field order of the request.
        List<List<String>> headList = ListUtils.newArrayList();

        Set<String> keySet = map.keySet();
        keySet.forEach(key -> {
            List<String> list = ListUtils.newArrayList();
            list.add(map.get(key));
            headList.add(list);
        });
        return headList;
    }

    /**
     * 表内容数据(初始表头)
     * @return
     */
    public List<Object> getHeadObjectList(Map<String, String> map) {
        // Returns the same titles as one flat list. It is used as a data row under a custom
        // first-level head, so the column titles appear as an ordinary row.
        List<Object> headList = ListUtils.newArrayList();

        Set<String> keySet = map.keySet();
        keySet.forEach(key -> headList.add(map.get(key)));
        return headList;
    }

    /**
     * 获取表头
     * @param head
     * @return
     */
    public List<List<String>> getHead(JSONArray head) {
        // Each string in head becomes its own single-level column head: ["Name","Amount"] gives
        // [["Name"],["Amount"]].
        List<List<String>> headList = ListUtils.newArrayList();
        for(int i = 0; i<head.length(); i++) {
            List<String> inHeadList = ListUtils.newArrayList();
            inHeadList.add(head.getString(i));
            headList.add(inHeadList);
        }
        return headList;
    }

    /**
     * 生成表头Map
     * @param head 表头
     * @return
     */
    public Map<String, String> analysisHeadToMap(JSONArray head) {
        // Each item is split at its first colon into field key and column title:
        // "f_user_name:User" maps f_user_name to User, and "a:b:c" maps a to b:c. An item without
        // a colon makes indexOf return -1, and substring then throws. A repeated key keeps its
        // first position but takes the later title.
        Map<String, String> headMap = new LinkedHashMap<>();
        for (int i = 0; i < head.length(); i++) {
            String headItem = head.get(i).toString();
            headMap.put(headItem.substring(0, headItem.indexOf(":")),
                    headItem.substring(headItem.indexOf(":")+1));
        }
        return headMap;
    }

    /**
     * 保存至redis
     * @param uuid
     * @param filePath
     * @throws Exception
     */
    public void saveDataInRedis(String uuid, String filePath) throws Exception {
        try {
            // The final value has the shape {"percent":100,"fileName":[{"filename":path}]} and is
            // stored under the same uuid as the progress objects written during export.
            JSONObject fileResult = new JSONObject();
            fileResult.put("percent", 100);
            JSONArray fileName = new JSONArray();
            JSONObject filename = new JSONObject();
            filename.put("filename", filePath);
            fileName.put(filename);
            fileResult.put("fileName", fileName);
            //存入缓存（key=请求的UUID，value=导出文件存放的地址）
            timeCache.setCahce(uuid, fileResult);
        } catch (Exception exception) {
            // The original exception is only logged; the caller receives a RuntimeException with a
            // fixed message.
            logger.debug(exception);
            throw new RuntimeException("存储到redis发生异常");
        }
    }

    /**
     * 获取文件地址
     * @param filename
     * @return
     * @throws UnsupportedEncodingException
     */
    public String getFilePath(String filename) throws UnsupportedEncodingException {
        String excelFileName;
        if (filename == null) {
            // A null name gets a random UUID file name; the callers shown always pass the uuid
            // folder and templateName plus ".xlsx", so this branch does not run for them.
            excelFileName = UUID.randomUUID() + ".xlsx";
        } else {
            excelFileName = filename;
        }
        // Files go to an excel folder beside WEB-INF. The class-path root is cut at its first
        // "WEB-INF", so ".../app/WEB-INF/classes/" gives ".../app/excel/". A path without WEB-INF
        // is kept whole, and excel/ is appended to it.
        String path = EasyExcelExportUtil.class.getClassLoader().getResource("").getPath();
        String rootPath = path.split("WEB-INF")[0];
        String filePath = rootPath + "excel/" + excelFileName;
        // Both paths are made absolute and normalized, so ".." segments are resolved before the
        // check. A name such as "../x.xlsx" resolves outside the excel folder and is rejected, and
        // so is a name that resolves to the folder itself.
        Path basePath = new File(rootPath + "excel/").getAbsoluteFile().toPath().normalize();
        Path targetPath = new File(filePath).getAbsoluteFile().toPath().normalize();
        if (!targetPath.startsWith(basePath) || targetPath.equals(basePath)) {
            throw new IllegalArgumentException("文件名不合法: " + excelFileName);
        }
        // Returns the path as built, not its normalized form.
        return filePath;
    }

    /**
     * 写入单元格样式
     * @return
     */
    private HorizontalCellStyleStrategy createDefaultStyle() {
        // 头部单元格策略
        WriteCellStyle headWriteCellStyle = new WriteCellStyle();
        // 头背景
        headWriteCellStyle.setFillForegroundColor(IndexedColors.WHITE.getIndex());

        WriteFont headFont = new WriteFont();
        headFont.setFontHeightInPoints((short) 10);
        headFont.setBold(false);
        headWriteCellStyle.setWriteFont(headFont);

        //居中
        headWriteCellStyle.setHorizontalAlignment(HorizontalAlignment.CENTER);

        // 内容样式策略（此处设置内容居中）
        WriteCellStyle contentWriteCellStyle = new WriteCellStyle();
        contentWriteCellStyle.setHorizontalAlignment(HorizontalAlignment.CENTER);
        // 字体大小
        WriteFont contentFont = new WriteFont();
        contentFont.setFontHeightInPoints((short) 10);
        contentWriteCellStyle.setWriteFont(contentFont);

        // The head style applies to head rows and the content style to all data rows. This
        // includes the title row and the footer, since both are written as data.
        return new HorizontalCellStyleStrategy(headWriteCellStyle, contentWriteCellStyle);
    }

    /**
     * 构造自定义WriteHandler列表
     * @return
     */
    private List<WriteHandler> getCustomWriteHandlerList() {
        // A new list is built on each call, so each sheet gets its own handler instances.
        List<WriteHandler> list = Lists.newLinkedList();
        list.add(createDefaultStyle());
        // Every column gets width 18. SimpleRowHeightStyleStrategy takes the head height first and
        // the content height second, here 15 for both.
        list.add(new SimpleColumnWidthStyleStrategy(18));
        list.add(new SimpleRowHeightStyleStrategy((short) 15, (short) 15));
        return list;
    }

    /**
     * 常规写入Excel
     * @param field
     * @param queryData
     * @param footer
     * @param sqlName
     * @throws Exception
     */
    public String writeExcel(JSONArray field, JSONArray header, JSONObject queryData, JSONArray footer, String sqlName, String templateName, String uuid) throws Exception {
        // Both are declared outside the try so that the finally block can close whatever was
        // opened before a failure.
        FileOutputStream fos = null;
        ExcelWriter excelWriter = null;
        logger.info("导出开始时间" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        try {
            // Each request writes under its own uuid folder, so exports with the same templateName
            // do not overwrite each other.
            String filepath = getFilePath(uuid + "/" + templateName + ".xlsx");

            //自动创建文件夹
            String dirPath = filepath.substring(0, filepath.lastIndexOf("/") + 1);
            // mkdirs also creates missing parent folders. If the folder cannot be made, opening
            // the stream below fails.
            File file = new File(dirPath);
            if (!file.exists()){
                file.mkdirs();
            }

            // Opening the stream creates or truncates the file before any query runs.
            fos = new FileOutputStream(filepath);
            // step 1:表头对应
            Map<String, String> headToMap = analysisHeadToMap(field);
            // step 2:获取所有数据条数
            String result = sqlService.txgetTotalCnt(sqlName, queryData.toString());
            //取出最大单页数
            JSONArray sheetResult = sqlServer.query("select * from t_singlevalue where name = '导出单页最大条数'");

            JSONObject jsonObject = new JSONObject(result);
            // The count query's JSON result must hold the row total under "n".
            Integer totalCount = jsonObject.getInt("n");
            // step 3 初始化ExcelWriter & 计算总写入数
            WriteWorkbook writeWorkbook = new WriteWorkbook();
            //直接写入磁盘
            writeWorkbook.setOutputStream(fos);
            writeWorkbook.setExcelType(ExcelTypeEnum.XLSX);
            excelWriter = new ExcelWriter(writeWorkbook);
            Integer writeDataRows = ExcelConstants.PER_WRITE_ROW_COUNT; //每次写入行数
            // redisCount is the number of query batches across all sheets, found by ceiling
            // division, and it sets the size of each progress step.
            Integer redisCount = totalCount % writeDataRows == 0 ? totalCount / writeDataRows : totalCount / writeDataRows + 1; //计算 * 写入多少次 *
            Integer sheetDataRows;//每个sheet页行数
            Integer sheetNum;//判断sheet数量
            if(sheetResult.length() == 0)//如果数据库无设置最大单页数，使用默认最大单页数
            {
                sheetDataRows = ExcelConstants.PER_SHEET_ROW_COUNT;
                // Ceiling division.
                sheetNum = totalCount % sheetDataRows == 0 ? totalCount / sheetDataRows : totalCount / sheetDataRows + 1;
            }else{
                // Only the first matching row is used. Its value must parse as an int, or parseInt
                // throws and the export fails; a value of 0 makes the modulo below throw an
                // ArithmeticException.
                String value = sheetResult.getJSONObject(0).getString("value");
                sheetDataRows = Integer.parseInt(value);
                sheetNum = totalCount % sheetDataRows == 0 ? totalCount / sheetDataRows : totalCount / sheetDataRows + 1;
            }
            // With no rows one sheet is still written, so the workbook holds its head and footer.
            sheetNum = Math.max(sheetNum, 1);

            // One list is reused for every batch and cleared after each write, so it only ever
            // holds one batch plus an optional title row and footer.
            List<List<Object>> dataList = ListUtils.newArrayList();
            logger.info("总条数" + totalCount);
            logger.info("Sheet数量" + sheetNum);
            // count is the page number passed to txExecute. It starts at 1 and keeps rising across
            // sheets, so sheet 2 continues with the page after sheet 1's last.
            Integer count = 1; //每次开始index
            Double saveRedis = 0.0; //redis实时记录
            DecimalFormat df = new DecimalFormat("0.00"); //控制保留小数位数
            //按照sheet页逐页写入
            for (int i = 1; i <= sheetNum; i++) {
                Integer writeCount;
                //根据sheet页位置确定需要查询次数
                if (i < sheetNum) {
                    // A full sheet needs ceil(sheetDataRows / writeDataRows) batches. With 23000
                    // rows, 10000 per sheet and 5000 per batch there are 3 sheets: sheets 1 and 2
                    // run 2 batches each, and the last sheet has 3000 rows and 1 batch.
                    writeCount = sheetDataRows % writeDataRows == 0 ? sheetDataRows / writeDataRows : sheetDataRows / writeDataRows + 1;
                } else {
                    // The last sheet holds the rows left after the full sheets before it.
                    Integer lastSheetRows = totalCount - sheetDataRows * (sheetNum - 1);
                    // Math.max keeps at least one batch, so an empty result still writes the head,
                    // title row and footer. With 0 rows, sheetNum is 1, lastSheetRows is 0 and
                    // writeCount is 1.
                    writeCount = Math.max(lastSheetRows % writeDataRows == 0 ? lastSheetRows / writeDataRows : lastSheetRows / writeDataRows + 1, 1);
                }
                // Each sheet is built fresh with its own number, the name templateName plus i
                // (template Users gives Users1, Users2), and its own style handlers.
                logger.info("写多少次" + writeCount);
                //step 1: parameter settings
                WriteSheet sheet = EasyExcel.writerSheet().build();
                // step 1.1: 必须要指定SheetNo
                sheet.setSheetNo(i);
                // step 1.2: sheet页sheetName
                sheet.setSheetName(templateName + i);
                // step 2 : 是否设置自定义样式, 设置一些样式
                sheet.setCustomWriteHandlerList(this.getCustomWriteHandlerList());

                // step 3: 设置需要输出的字段
                WriteTable head = new WriteTable();
                // 区分出一级表头和初始表头
                if (header.length() > 0) {
                    // With a custom header, the head row shows those labels and the field titles
                    // become the first data row. That row is added once per sheet, before the
                    // first batch, so it tops each sheet.
                    head.setHead(getHead(header)); //写入一级表头
                    dataList.add(getHeadObjectList(headToMap)); //写入数据表头
                } else {
                    // Without a custom header, the field titles themselves form the head row.
                    head.setHead(getHeadStringList(headToMap)); //写数据表头
                }
                // step 4.1: 根据每一个sheet页，计算需要写入次数，需要查询分页，注意索引count
                for (int z = 1; z <= writeCount; z++) {
                    logger.info("查询开始时间" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                    // Fetches page count, of writeDataRows rows, from the named query. The records
                    // come back as a JSON array of objects keyed by column name.
                    JSONArray jsonArray = new JSONArray(sqlService.txExecute(sqlName, count, writeDataRows, queryData.toString()));
                    logger.info("查询结束时间" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                    // step 5 ：重新将字段复制到dataList
                    for (int j = 0; j < jsonArray.length(); j++) {

                        // Cells follow headToMap order, and only keys the record has add a cell.
                        // Null or empty-string values are replaced by "--" in the record before
                        // they are copied.
                        List<Object> list = ListUtils.newArrayList();
                        JSONObject obj = jsonArray.getJSONObject(j);
                        headToMap.forEach((key, value) -> {
                            if (obj.has(key)) {
                                if (obj.isNull(key) || "".equals(obj.get(key))) {
                                    obj.put(key, "--");
                                }
                                list.add(obj.get(key));
                            }
                        });
                        dataList.add(list);
                    }
                    // The footer row is added only after the last batch of the last sheet, so it
                    // appears once, at the end of the workbook.
                    if (footer.length() > 0 && (z == writeCount) && (i == sheetNum)) {
                        // toList turns the JSONArray into plain Java values that EasyExcel can
                        // write as cells.
                        List<Object> footerList = footer.toList();
                        dataList.add(footerList);
                    }

                    logger.info("写入开始时间" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                    // Repeated writes to the same sheet and table add rows below the ones already
                    // written.
                    excelWriter.write(dataList, sheet, head);
                    logger.info("写入结束时间" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));

                    // With 5 batches in all, writes 1 to 4 store 20.00, 40.00, 60.00 and 80.00.
                    // The last write stores an object without percent, and exportExcel then stores
                    // 100 through saveDataInRedis.
                    JSONObject redisObj = new JSONObject();
                    // With at most one batch in total, each write adds 50. Otherwise every write
                    // but the very last adds 100 / redisCount; saveDataInRedis stores the 100.
                    // For example, with 4 batches the first three writes add 25.00 each.
                    if (redisCount <= 1) {
                        saveRedis += 50.00;
                        redisObj.put("percent", df.format(saveRedis));
                    } else if (i != sheetNum || z != writeCount) {
                        saveRedis += 100.00 / (redisCount);
                        redisObj.put("percent", df.format(saveRedis));
                    }
                    // The object is stored after every batch, so anyone polling the uuid sees the
                    // latest progress.
                    this.timeCache.setCahce(uuid, redisObj);

                    // count advances once per batch, whether or not that page returned any rows.
                    count++;
                    dataList.clear();
                }
            }
            // Shutting down ExcelWriter to ensure the output stream can write to disk properly
            excelWriter.finish();
            // finish writes the workbook into fos, and the flush pushes it out before the path is
            // returned.
            fos.flush();
            logger.info("文件地址" + filepath);
            logger.info("导出结束时间" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            return filepath;
        } catch (Exception exception) {
            logger.debug(exception);
            // Rewrapped as a checked Exception that keeps the cause; exportExcel then turns it
            // into a RuntimeException.
            throw new Exception(exception.getMessage(), exception);
        } finally {
            // Finishing again after a normal finish does nothing; after an exception it releases
            // the writer's temporary files.
            if (excelWriter != null) {
                excelWriter.finish();
            }
            if (fos != null) {
                fos.close();
            }
        }

    }

    /**
     * 复杂表头写入Excel
     */
    public String writeComplexHeaderExcel(JSONArray field, JSONArray header, JSONObject queryData, JSONArray footer, String sqlName, String templateName, String uuid) throws Exception {
        // Uses the same file, paging, progress and cleanup steps as writeExcel; only the choice
        // and order of the columns differ.
        FileOutputStream fos = null;
        ExcelWriter excelWriter = null;
        logger.info("导出开始时间" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        try {
            // Uses the same uuid folder layout as writeExcel, so both writers hand exportExcel the
            // same kind of path for the final cache entry.
            String filepath = getFilePath(uuid + "/" + templateName + ".xlsx");

            //自动创建文件夹
            String dirPath = filepath.substring(0, filepath.lastIndexOf("/") + 1);
            File file = new File(dirPath);
            if (!file.exists()){
                file.mkdirs();
            }

            fos = new FileOutputStream(filepath);
            // step 1:表头对应
            Map<String, String> headToMap = analysisHeadToMap(field);
            // step 2:获取所有数据条数
            String result = sqlService.txgetTotalCnt(sqlName, queryData.toString());
            //取出最大单页数
            JSONArray sheetResult = sqlServer.query("select * from t_singlevalue where name = '导出单页最大条数'");

            JSONObject jsonObject = new JSONObject(result);
            Integer totalCount = jsonObject.getInt("n");
            // step 3 初始化ExcelWriter & 计算总写入数
            WriteWorkbook writeWorkbook = new WriteWorkbook();
            //直接写入磁盘
            writeWorkbook.setOutputStream(fos);
            writeWorkbook.setExcelType(ExcelTypeEnum.XLSX);
            excelWriter = new ExcelWriter(writeWorkbook);
            // Ceiling division: 12001 rows in batches of 5000 gives 3 queries.
            Integer writeDataRows = ExcelConstants.PER_WRITE_ROW_COUNT; //每次写入行数
            Integer redisCount = totalCount % writeDataRows == 0 ? totalCount / writeDataRows : totalCount / writeDataRows + 1; //计算 * 写入多少次 *
            Integer sheetDataRows;//每个sheet页行数
            Integer sheetNum;//判断sheet数量
            if(sheetResult.length() == 0)//如果数据库无设置最大单页数，使用默认最大单页数
            {
                sheetDataRows = ExcelConstants.PER_SHEET_ROW_COUNT;
                sheetNum = totalCount % sheetDataRows == 0 ? totalCount / sheetDataRows : totalCount / sheetDataRows + 1;
            }else{
                String value = sheetResult.getJSONObject(0).getString("value");
                sheetDataRows = Integer.parseInt(value);
                sheetNum = totalCount % sheetDataRows == 0 ? totalCount / sheetDataRows : totalCount / sheetDataRows + 1;
            }
            // With no rows one sheet is still written, so the workbook holds its head and footer.
            sheetNum = Math.max(sheetNum, 1);

            List<List<Object>> dataList = ListUtils.newArrayList();

            logger.info("总条数" + totalCount);
            logger.info("Sheet数量" + sheetNum);
            Integer count = 1; //每次开始index
            Double saveRedis = 0.0; //redis实时记录
            DecimalFormat df = new DecimalFormat("0.00"); //控制保留小数位数
            //按照sheet页逐页写入
            for (int i = 1; i <= sheetNum; i++) {
                Integer writeCount;
                //根据sheet页位置确定需要查询次数
                if (i < sheetNum) {
                    writeCount = sheetDataRows % writeDataRows == 0 ? sheetDataRows / writeDataRows : sheetDataRows / writeDataRows + 1;
                } else {
                    // The last sheet holds the rows left after the full sheets before it.
                    Integer lastSheetRows = totalCount - sheetDataRows * (sheetNum - 1);
                    writeCount = Math.max(lastSheetRows % writeDataRows == 0 ? lastSheetRows / writeDataRows : lastSheetRows / writeDataRows + 1, 1);
                }
                logger.info("写多少次" + writeCount);
                //step 1: parameter settings
                WriteSheet sheet = EasyExcel.writerSheet().build();

                // step 1.1: 必须要指定SheetNo
                sheet.setSheetNo(i);
                // step 1.2: sheet页sheetName
                sheet.setSheetName(templateName + i);
                // step 2 : 是否设置自定义样式, 设置一些样式
                sheet.setCustomWriteHandlerList(this.getCustomWriteHandlerList());

                // step 3: 设置需要输出的一级表头（有一级表头）和初始表头（无一级表头）
                WriteTable head = new WriteTable();
                // Field groups come from the four fixed arrays. Request fields not listed in any
                // array are left out of both the head and the data rows, and columns follow array
                // order, not request order. The list is rebuilt for each sheet.
                List<Map<String, String>> complexHeadMapList = getComplexHeadMapList(headToMap);
                // 区分出一级表头和初始表头
                if (header.length() > 0) {
                    head.setHead(getHead(header)); //写入一级表头
                    // The title row follows the group order of the data cells below it.
                    List<Object> titleList = ListUtils.newArrayList();
                    // Titles are read from the group maps in order, so the title row lines up with
                    // the data cells, which are built the same way.
                    complexHeadMapList.forEach(map -> titleList.addAll(map.values()));
                    dataList.add(titleList); //写入数据表头
                } else {
                    // Each column gets a two-level head, the group name above the field title,
                    // such as ["用户信息", "Name"]. Adjacent columns with the same group name share
                    // one merged top cell, as EasyExcel merges equal head cells by default.
                    head.setHead(getComplexHeadStringList(headToMap)); //写数据表头
                }
                // step 4.1: 根据每一个sheet页，计算需要写入次数，需要查询分页，注意索引count
                for (int z = 1; z <= writeCount; z++) {
                    logger.info("查询开始时间" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                    JSONArray jsonArray = new JSONArray(sqlService.txExecute(sqlName, count, writeDataRows, queryData.toString()));
                    logger.info("查询结束时间" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                    // step 5 ：重新将字段复制到dataList
                    for (int j = 0; j < jsonArray.length(); j++) {
                        List<Object> list = ListUtils.newArrayList();
                        JSONObject obj = jsonArray.getJSONObject(j);
                        // Each single-entry map adds at most one cell, in the same group order as
                        // the head; null or empty values become "--" as in writeExcel.
                        complexHeadMapList.forEach(
                            map -> {
                                Set<String> keySet = map.keySet();
                                keySet.forEach(key -> {
                                    if (obj.has(key)) {
                                        if (obj.isNull(key) || "".equals(obj.get(key))) {
                                            obj.put(key, "--");
                                        }
                                        list.add(obj.get(key));
                                    }
                                });
                            }
                        );
                        dataList.add(list);
                    }
                    if (footer.length() > 0 && (z == writeCount) && (i == sheetNum)) {
                        List<Object> footerList = footer.toList();
                        dataList.add(footerList);
                    }

                    logger.info("写入开始时间" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                    excelWriter.write(dataList, sheet, head);
                    logger.info("写入结束时间" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                    JSONObject redisObj = new JSONObject();
                    // Same progress steps as in writeExcel: equal shares per batch, with the final
                    // 100 stored by saveDataInRedis.
                    if (redisCount <= 1) {
                        saveRedis += 50.00;
                        redisObj.put("percent", df.format(saveRedis));
                    } else if (i != sheetNum || z != writeCount) {
                        saveRedis += 100.00 / (redisCount);
                        redisObj.put("percent", df.format(saveRedis));
                    }
                    this.timeCache.setCahce(uuid, redisObj);
                    count++;
                    dataList.clear();
                }
            }
            // Shutting down ExcelWriter to ensure the output stream can write to disk properly
            excelWriter.finish();
            fos.flush();
            logger.info("文件地址" + filepath);
            logger.info("导出结束时间" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            return filepath;
        } catch (Exception exception) {
            logger.debug(exception);
            throw new Exception(exception.getMessage(), exception);
        } finally {
            // Finishing again after a normal finish does nothing; after an exception it releases
            // the writer's temporary files.
            if (excelWriter != null) {
                excelWriter.finish();
            }
            if (fos != null) {
                fos.close();
            }
        }

    }

    /**
     * 复杂表头 创建表头集合，有一级表头的
     * @return
     */
    public List<List<String>> getComplexHeadStringList( Map<String, String> map) {
        // Builds the head and the map list side by side through CycleHeader but returns only the
        // head. getComplexHeadMapList repeats the same four calls and returns the maps, so the
        // n-th head and the n-th map describe the same column while both use the same arrays in
        // the same order.
        List<List<String>> headStringList = ListUtils.newArrayList();
        List<Map<String, String>> jsonObjectList = ListUtils.newArrayList();
        //根据对应字段进行操作
        //用户信息
        CycleHeader(headStringList, jsonObjectList, userinfoArray, map, "用户信息");
        //建档信息
        CycleHeader(headStringList, jsonObjectList, fileArray, map, "建档信息");
        //表信息
        CycleHeader(headStringList, jsonObjectList, meterArray, map, "燃气表");
        //其他设置
        CycleHeader(headStringList, jsonObjectList, otherArray, map, "其他");

        return headStringList;
    }

    /**
     * 复杂表头 创建表头集合，有一级表头的 字段数据集
     * @return
     */
    public List<Map<String,String>> getComplexHeadMapList( Map<String, String> map) {
        // Returns one single-entry map {key: title} per column, in group order: user info, file
        // info, meter, then the others.
        List<List<String>> headStringList = ListUtils.newArrayList();
        List<Map<String, String>> jsonObjectList = ListUtils.newArrayList();
        //根据对应字段进行操作
        //用户信息
        CycleHeader(headStringList, jsonObjectList, userinfoArray, map, "用户信息");
        //建档信息
        CycleHeader(headStringList, jsonObjectList, fileArray, map, "建档信息");
        //表信息
        CycleHeader(headStringList, jsonObjectList, meterArray, map, "燃气表");
        //其他设置
        CycleHeader(headStringList, jsonObjectList, otherArray, map, "其他");

        return jsonObjectList;
    }

    /**
     * 按分组字段顺序生成两级表头（一级为分组名）及对应字段集
     */
    public void CycleHeader(List<List<String>> headStringList,
                            List<Map<String, String>> jsonObjectList,
                            String [] array,
                            Map<String, String> map,
                            String head) {
        // The outer loop walks the fixed array, so columns follow its order. Since map keys are
        // unique, the inner scan matches at most one key per entry. Array [f_user_name, f_address]
        // with map {f_address: Address, f_user_name: Name} gives heads [head, Name] then [head,
        // Address]. A name repeated in the array adds the column twice; names absent from map add
        // nothing.
        for (String str :array) {
            map.forEach((key, value)->{
                if (str.equals(key)) {
                    // The HashMap holds a single entry, so its iteration order does not matter.
                    Map<String,String> mapRes = new HashMap<>();
                    List<String> headList = ListUtils.newArrayList();
                    headList.add(head);
                    headList.add(value);
                    // map.get(key) is the same value as value here, since key was just matched
                    // from this map's own entries.
                    mapRes.put(key,map.get(key));
                    headStringList.add(headList);
                    jsonObjectList.add(mapRes);
                }
            });
        }
    }

}
