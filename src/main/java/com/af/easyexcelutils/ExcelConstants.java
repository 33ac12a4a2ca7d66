package com.af.easyexcelutils;

/**
 * 导出分页常量
 */
public class ExcelConstants {
    //每次查询写入行数
    public static final Integer PER_WRITE_ROW_COUNT = 5000;
    //数据库无设置时每个sheet页最大行数，需为PER_WRITE_ROW_COUNT的整数倍
    public static final Integer PER_SHEET_ROW_COUNT = 1000000;
}
