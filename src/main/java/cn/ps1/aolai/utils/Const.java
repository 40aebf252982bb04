/*
 * Holds shared constants with no behavior of their own: the UTF-8 charset, date pattern strings,
 * single-letter Redis key prefixes, durations in seconds and a list of SQL operator and keyword
 * tokens.
 */
package cn.ps1.aolai.utils;

import java.nio.charset.Charset;

/**
 * UTILS块的常量定义
 */
public class Const {
	// ======================= encode/decode =======================
	public static final String UTF8 = "UTF-8";
	/**
	 * Resolved once from UTF8, so callers can pass a Charset to getBytes and String constructors
	 * without naming the encoding again.
	 */
	public static final Charset CHARSET = Charset.forName(UTF8);
	public static final String JSON_STR = "jsonstr";
	public static final String MON = "yyyyMM";
	public static final String DAY = "yyyyMMdd";
	public static final String SDF = "yyyy-MM-dd";  // SimpleDateFormat
	public static final String DTF = "yyyy-MM-dd HH:mm:ss"; // DateTimeFormat
	// ======================= redis =========================
	public static final String RDS_APPID = "a.";
	/**
	 * Each prefix is one letter and a dot, like RDS_APPID above, and is meant to start a Redis
	 * key.
	 */
	public static final String RDS_TOKEN = "t.";
	public static final String RDS_DENY = "d.";
	public static final String RDS_LOSS = "l.";
	public static final String RDS_META = "m.";
	public static final String RDS_USER = "u.";
	public static final String RDS_BASE = "b.";
	public static final String RDS_ORGN = "o.";
	public static final String RDS_COMP = "c.";
	public static final String RDS_FLAG = "f.";
	public static final String RDS_CERT = "k.";
	public static final String RDS_CODE = "v.";
	public static final String RDS_ADDR = "i.";
	public static final String RDS_ROLE = "r.";
	// ======================= 时长(秒) =========================
	public static final int TEN_DD = 864000;
	public static final int TWO_DD = 172800;
	public static final int ONE_DD = 86400;
	public static final int TEN_HH = 36000;
	public static final int TWO_HH = 7200;
	public static final int ONE_HH = 3600;
	public static final int TEN_MM = 600;
	public static final int TWO_MM = 120;
	public static final int ONE_MM = 60;
	/**
	 * Unlike the values above, this is in milliseconds: 120000 ms is 120 seconds.
	 */
	public static final int TIMEOUT = 120000;  // 超时时间120sec
	// ======================= sql 格式 =======================
	
	public static final String[] SQL_EXPR = new String[]{
		"=", ">", "<", ">=", "<=", "<>", "!=", "!",
		"REGEXP", "RLIKE", "IN", "NOT", "IS", "AND", "OR", "(", ")", "NULL",
		"LIKE", "||", "&&", "BETWEEN"
	};
}
