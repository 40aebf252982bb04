/*
 * Generic table access driven by table metadata: each logical table's columns are rows in the
 * GMETA table, read by getMetaList, turned by getDto into an alias-to-column map (the "dto") and
 * cached in Redis under "m." plus the table name. The add, delete, update, find, exists and count
 * calls first fetch that dto. They then turn caller keys into real column names, adding a locale
 * suffix for i18n columns, drop unknown keys, and pass parameter maps to AolaiDao. A non-null
 * "base" makes the physical table base.table, while metadata lookups always use the bare table
 * name.
 */
package cn.ps1.aolai.service;

import cn.ps1.aolai.dao.AolaiDao;
import cn.ps1.aolai.utils.Const;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring service; the private overloads hold the logic and take an explicit dto and physical
 * table, while the public overloads resolve those from base and table.
 */
@Service
public class AolaiService {
	private static Logger LOG = LoggerFactory.getLogger(AolaiService.class);
	
	/**
	 * Name of the metadata table that getMetaList, getMeta, addMeta and delMeta read or write.
	 */
	private static final String META = "GMETA";
	
	@Autowired
	private AolaiDao	 aolaiDao;

	@Autowired
	private RedisService redisSvc;

	@Autowired
	private UtilsService utilsSvc;
	
	/**
	 * Maps the metadata keys read elsewhere (field, alias, type, null, i18n, pkey, default and
	 * others) to GMETA columns. It serves as the dto when GMETA itself is queried, and since it
	 * has no "!" marker entries every key is selected as a plain column.
	 */
	private static Map<String, String> gmeta = new HashMap<String, String>();
	 
	static {
		gmeta.put("field",   "META_FIELD");
		gmeta.put("alias",   "META_ALIAS");
		gmeta.put("name",    "META_NAME");
		gmeta.put("type",    "META_TYPE");
		gmeta.put("null",    "META_NULL");
		gmeta.put("i18n",    "META_I18N");
		gmeta.put("pkey",    "META_PKEY");
		gmeta.put("width",   "META_WIDTH");
		gmeta.put("default", "META_DEFAULT");
		gmeta.put("sort",    "META_SORT");
	}

	/**
	 * 
	 * 新增记录
	 *
	 * @param table	表名,来自基于页面记录传入
	 * @param dto	字段映射表
	 * @param data	字段数组
	 */
	private Map<String, String> addRecord(String table,  Map<String, String> dto, Map<String, Object>data, boolean dupl) {
		// setFieldData keeps only keys known to dto, renamed to their columns with their values.
		// If none survive, or data is empty, result code "2" is returned without touching the
		// database.
		data = setFieldData(dto, data, true);
		if (utilsSvc.isEmpty(data)) return utilsSvc.result("2");
		Map<String, String> pm = new HashMap<>();
		pm.put("table", table);
		// The DAO gets "dupl"="1" only when duplicate keys are allowed; without it the insert is a
		// normal one.
		if (dupl) pm.put("dupl", "1");
		LOG.info("-> addRecord..." + data);
		return utilsSvc.result(aolaiDao.addOne(pm, data) > 0);
	}

	/**
	 * 
	 * 新增记录
	 *
	 * @param table	表名,来自基于页面记录传入
	 * @param data	字段数组
	 * @param dupl 	是否允许键重复，允许重复为真 
	 */
	public Map<String, String> addRecord(String table, Map<String, Object> data, boolean dupl) {
		return addRecord(table, getDto(table), data, dupl);
	}

	public Map<String, String> addRecord(String table, Map<String, Object> data) {
		return addRecord(table, data, false);
	}

	/**
	 * With a null base the physical table is the bare name; the dto is always looked up by the
	 * bare name, so metadata is shared across bases.
	 */
	public Map<String, String> addRecord(Object base, String table, Map<String, Object> data, boolean dupl) {
		String db = base == null ? table : getTable(base, table);
		return addRecord(db, getDto(table), data, dupl);
	}
	
	public Map<String, String> addRecord(Object base, String table, Map<String, Object> data) {
		String db = base == null ? table : getTable(base, table);
		return addRecord(db, getDto(table), data, false);
	}

	/**
	 * 批量增加数据
	 *
	 * @param table 表名,来自外部传入
	 * @param dto 字段映射表
	 * @param items 插入数据
	 */
	private Map<String, String> batchAdd(String table, Map<String, String> dto, List<Map<String, Object>> items, Object lang, boolean dupl) {
		// The column list comes from the first item only. That item gets the "i18n" locale written
		// into it, which changes the caller's map, and setFieldData in key mode maps each column
		// to its alias rather than to a value. The insert columns are therefore the known aliases
		// present in the first item.
		if (items.size() == 0) return utilsSvc.result("2");
		Map<String, Object> data = items.get(0);
		data.put("i18n", lang);
		data = setFieldData(dto, data, false);
		if (utilsSvc.isEmpty(data)) return utilsSvc.result("2");

		Map<String, String> pm = new HashMap<>();
		pm.put("table", table);
		if (dupl) pm.put("dupl", "1");

		LOG.info("->batchAdd..." + pm);
		return utilsSvc.result(aolaiDao.batchAdd(pm, data, items) > 0);
	}

	/**
	 * 批量增加数据
	 *
	 * @param table 表名,来自外部传入
	 * @param items 插入数据
	 * @param dupl 是否允许键重复
	 */
	public Map<String, String> batchAdd(Object base, String table, List<Map<String, Object>> items, Object lang, boolean dupl) {
		String db = base == null ? table : getTable(base, table);
		Map<String,String> dto = getDto(table);
		return batchAdd(db, dto, items, lang, dupl);
	}

	public Map<String, String> batchAdd(String table, List<Map<String, Object>> items, Object lang, boolean dupl) {
		return batchAdd(table, getDto(table), items, lang, dupl);
	}

	public Map<String, String> batchAdd(String table, List<Map<String, Object>> items, Object lang) {
		return batchAdd(table, items, lang, false);
	}

	public Map<String, String> batchAdd(String table, List<Map<String, Object>> items) {
		return batchAdd(table, items, null);
	}

	/**
	 * Request-style entry: "fields" holds a JSON array of rows, and duplicates are allowed
	 * whenever the key "duplte" is present, whatever its value.
	 */
	public Map<String, String> batchAdd(Map<String, String> map) {
		List<Map<String, Object>> list = utilsSvc.json2List(map.get("fields"));
		return batchAdd(map.get("base"), map.get("table"), list, map.get("i18n"), map.containsKey("duplte"));
	}

	/**
	 * 删除数据
	 *
	 * @param table 表名
	 * @param where 数据关键字
	 */
	private Map<String, String> delete(String table, Map<String, String> dto, Map<String, Object> where, Object joint) {
		// A given joint replaces the default "=" operator for every condition. An empty condition
		// yields code "2" rather than a delete without a WHERE.
		Map<String, Object> cond = setCondition(dto, where, joint);
		if (utilsSvc.isEmpty(cond)) return utilsSvc.result("2");
	
		LOG.info("-> delete..." + cond);
		Map<String, String> pm = new HashMap<>();
		pm.put("table", table);
		return utilsSvc.result(aolaiDao.delete(pm, cond) > 0);
	}

	public Map<String, String> delete(String table, Map<String, Object> where, Object joint) {
		return delete(table, getDto(table), where, joint);
	}

	public Map<String, String> delete(String table, Map<String, Object> where) {
		return delete(table, getDto(table), where, null);
	}
	
	public Map<String, String> delete(Object base, String table, Map<String, Object> where, Object joint) {
		return delete(getTable(base, table), getDto(table), where, joint);
	}

	public Map<String, String> delete(Object base, String table, Map<String, Object> where) {
		return delete(base, table, where, null);
	}

	public Map<String, String> delete(Map<String, String> params) {
		Map<String, Object> where = utilsSvc.json2Map(params.get("where"));
		return delete(params.get("base"), params.get("table"), where);
	}

	/**
	 *
	 * 批量删除数据
	 *
	 * @param list 删除数据的关键字
	 */
	private Map<String, String> batchDelete(String table, Map<String, String> dto, List<Map<String, Object>> list) {
		// Each item is deleted by its own DAO call, and items whose keys match nothing in the dto
		// are skipped. Success means at least one row was deleted in total; for example, three
		// items where one has unknown keys and the others delete 1 and 0 rows give count 1, which
		// is success.
		int count = 0;
		Map<String, String> map = new HashMap<>();
		for (int i = 0; i < list.size(); i++) {
			Map<String, Object> cond = setCondition(dto, list.get(i), null);
			if (utilsSvc.isEmpty(cond)) continue;
			map.put("table", table);
			count += aolaiDao.delete(map, cond);
		}
		return utilsSvc.result(count > 0);
	}

	public Map<String, String> batchDelete(Object base, String table, List<Map<String, Object>> list) {
		return batchDelete(getTable(base, table), getDto(table), list);
	}

	public Map<String, String> batchDelete(Object base, String table, Object where) {
		// where is turned into text with String.valueOf and parsed as a JSON array of condition
		// maps.
		String str = String.valueOf(where);
		return batchDelete(base, table, utilsSvc.json2List(str));
	}

	public Map<String, String> batchDelete(String table, List<Map<String, Object>> list) {
		return batchDelete(table, getDto(table), list);
	}

	public Map<String, String> batchDelete(String table, Object where) {
		String str = String.valueOf(where);
		return batchDelete(table, utilsSvc.json2List(str));
	}

	/**
	 * Only "table" and "where" are read here; no base is used.
	 */
	public Map<String, String> batchDelete(Map<String, Object> params) {
		String table = String.valueOf(params.get("table"));
		return batchDelete(table, params.get("where"));
	}

	/**
	 * 修改操作
	 *
	 * @param table 表名，来自前台传入
	 * @param fields 要修改的字段及内容（不包含关键字）
	 * @param where 关键字
	 */
	private Map<String, String> update(String table, Map<String, String> dto, Map<String, Object> fields, Map<String, Object> where, Object joint) {
		// Both maps go through setCondition, so the set values also become "COLUMN=" keys. The
		// fields always use "=", and joint applies only to where.
		Map<String, Object> cond = setCondition(dto, where, joint);
		Map<String, Object> vals = setCondition(dto, fields, null);
		// If either side is empty the method returns code "2", so an empty condition never leads
		// to an unconditional update.
		if (utilsSvc.isEmpty(cond) || utilsSvc.isEmpty(vals)) return utilsSvc.result("2");
		Map<String, String> data = new HashMap<String, String>();
		data.put("table", table);
		return utilsSvc.result(aolaiDao.update(data, vals, cond) > 0);
	}

	public Map<String, String> update(Object base, String table, Map<String, Object> fields, Map<String, Object> where, Object joint) {
		Map<String, String> dto = getDto(table);
		return update(getTable(base, table), dto, fields, where, joint);
	}
	
	public Map<String, String> update(Object base, String table, Map<String, Object> fields, Map<String, Object> where) {
		return update(base, table, fields, where, null);
	}

	public Map<String, String> update(String table, Map<String, Object> fields, Map<String, Object> where, Object joint) {
		return update(null, table, fields, where, joint);
	}
	
	public Map<String, String> update(String table, Map<String, Object> fields, Map<String, Object> where) {
		return update(null, table, fields, where, null);
	}
	
	public Map<String, String> update(Map<String, String> map, Object lang) {
		Map<String, Object> fields = utilsSvc.json2Map(map.get("fields"));
		Map<String, Object> where = utilsSvc.json2Map(map.get("where"));

		// The locale goes into both maps, so i18n columns in the SET part and in the WHERE part
		// resolve to the same suffixed column.
		fields.put("i18n", lang);
		where.put("i18n", lang);
		return update(map.get("base"), map.get("table"), fields, where);
	}

	/**
	 * 查询数据列表
	 *
	 * @param args 查询参数：表名、别名、条数等
	 * @param where 相关参数：sql语句中的条件
	 */
	public List<Map<String, String>> findList(Map<String, String> args, Map<String, Object> where, Map<String, String> order) {
		// args carries table, base, alias (a selection key), limit and joint; the locale comes
		// from the "i18n" entry of where.
		String table = args.get("table");
		Map<String, String> dto = getDto(table);

		String base  = args.get("base");	
		String keys  = args.get("alias");
		String limit = args.get("limit");
		String joint = args.get("joint");
		Object lang  = where == null ? null : where.get("i18n");

		Map<String, String> map = new HashMap<String, String>();
		map.put("table", getTable(base, table));
		map.put("alias", setAlias(dto, keys, lang));

		// With a null or empty where, setCondition returns it unchanged, so the DAO gets no
		// conditions.
		Map<String, Object> cond = setCondition(dto, where, joint);
	
		String sort = getOrder(dto, order, lang);
		if (sort.length() > 0) map.put("order", sort);
		// A missing or empty limit uses the configured "limit.rows", "0" means no limit, and any
		// other value is passed as is. For example, limit "0" leaves "limit" out of the map.
		if (utilsSvc.isEmpty(limit)) {
			String rows = utilsSvc.getConf("limit.rows");
			map.put("limit", rows);
		} else if (!"0".equals(limit)) {
			map.put("limit", limit);
		}

		return aolaiDao.findList(map, cond);
	}
	
	public List<Map<String, String>> findList(Map<String, String> args, Map<String, Object> where) {
		return findList(args, where, null);
	}

	public List<Map<String, String>> findList(Object base, String table, String alias, Map<String, Object> where) {
		Map<String, String> args = new HashMap<>();
		if (base != null) args.put("base", String.valueOf(base));
		args.put("table", table);
		args.put("alias", alias);
		return findList(args, where, null);
	}

	public List<Map<String, String>> findList(String table, String alias, Map<String, Object> where) {
		Map<String, String> args = new HashMap<>();
		args.put("table", table);
		args.put("alias", alias);
		return findList(args, where, null);
	}

	/**
	 *
	 * 取单条记录
	 *
	 * @param table 表名
	 * @param where 条件
	 */
	private Map<String, String> findOne(String table, Map<String, String> dto, Map<String, Object> where, String keys) {
		// Unlike the alias-string variant below, this one refuses an empty condition with code "2"
		// and turns a missing row into result(false) instead of null.
		Map<String, Object> cond = setCondition(dto, where, null);
		if (utilsSvc.isEmpty(cond)) return utilsSvc.result("2");

		Map<String, String> map = new HashMap<>();
		map.put("table", table);
		map.put("alias", setAlias(dto, keys, where.get("i18n")));
		map = aolaiDao.findOne(map, cond);
		if (map == null) return utilsSvc.result(false);
		
		return map;
	}

	public Map<String, String> findOne(Object base, String table, Map<String, Object> where, String keys) {
		return findOne(getTable(base, table), getDto(table), where, keys);
	}

	public Map<String, String> findOne(Object base, String table, Map<String, Object> where) {
		return findOne(getTable(base, table), getDto(table), where, null);
	}
	
	public Map<String, String> findOne(String table, Map<String, Object> where, String keys) {
		return findOne(null, table, where, keys);
	}
	
	public Map<String, String> findOne(String table, Map<String, Object> where) {
		return findOne(null, table, where, null);
	}

	public Map<String, String> findOne(Map<String, String> map, String keys) {
		Map<String, Object> where = utilsSvc.json2Map(map.get("where"));
		return findOne(map.get("base"), map.get("table"), where, keys);
	}
	
	public Map<String, String> findOne(Map<String, String> map) {
		return findOne(map, null);
	}

	/**
	 * Takes a ready alias string instead of selection keys and returns the DAO row directly, which
	 * may be null; an empty condition is not rejected here.
	 */
	private Map<String, String> findOne(String table, Map<String, String> dto, String alias, Map<String, Object> where) {
		Map<String, Object> cond = setCondition(dto, where, null);
		Map<String, String> map = new HashMap<>();
		map.put("table", table);
		map.put("alias", alias);
		return aolaiDao.findOne(map, cond);
	}

	public Map<String, String> findOne(Object base, String table, String alias, Map<String, Object> where) {
		return findOne(getTable(base, table), getDto(table), alias, where);
	}

	public Map<String, String> queryOne(String table, String alias, Map<String, Object> where) {
		return findOne(table, getDto(table), alias, where);
	}

	/**
	 * The SQL text is passed straight to the DAO.
	 */
	public List<Map<String, String>> query(String sql) {
		return aolaiDao.query(sql);
	}

	/**
	 *
	 * 是否存在记录
	 *
	 * @param table 表名
	 * @param where 关键字
	 */
	private boolean exists(String table, Map<String, String> dto, Map<String, Object> where, Object joint) {
		Map<String, Object> cond = setCondition(dto, where, joint);
		Map<String, String> map = new HashMap<>();
		map.put("table", table);
		// The DAO's exists returns a row count, and any positive count means true.
		return aolaiDao.exists(map, cond) > 0;
	}

	public boolean exists(Object base, String table, Map<String, Object> where, Object joint) {
		Map<String, String> dto = getDto(table);
		return exists(getTable(base, table), dto, where, joint);
	}
	
	public boolean exists(Object base, String table, Map<String, Object> where) {
		return exists(base, table, where, null);
	}

	public boolean exists(String table, Map<String, Object> where, Object joint) {
		return exists(table, getDto(table), where, joint);
	}

	public boolean exists(String table, Map<String, Object> where) {
		return exists(table, getDto(table), where, null);
	}

	public boolean exists(Map<String, String> map) {
		Map<String, Object> where = utilsSvc.json2Map(map.get("where"));
		return exists(map.get("base"), map.get("table"), where);
	}

	/**
	 *
	 * 记录数
	 *
	 * @param table 表名
	 * @param where 参数:关键字
	 */
	public int count(String table, Map<String, Object> where) {
		return count(null, table, where, null);
	}

	public int count(Object base, String table, Map<String, Object> where) {
		return count(base, table, where, null);
	}
	
	/**
	 * Returns the DAO's exists count directly rather than a boolean; joint is applied as in
	 * delete.
	 */
	public int count(Object base, String table, Map<String, Object> where, String joint) {
		Map<String, String> map = new HashMap<>();
		map.put("table", getTable(base, table));
		where = setCondition(getDto(table), where, joint);

		return aolaiDao.exists(map, where);
	}

	/**
	 * Puts the computed "alias" select list into the caller's map before the DAO call. keys names
	 * a selection resolved by utilsSvc.getArgs, and table only picks the dto.
	 */
	private List<Map<String, String>> getMenuRole(Map<String, Object> map, String keys, String table) {
		Map<String, String> dto = getDto(table);
		map.put("alias", setAlias(dto, keys, map.get("i18n")));
		return aolaiDao.getMenuRole(map);
	}

	@Deprecated
	public List<Map<String, String>> getMenuRole(Map<String, Object> map) {
		return getMenuRole(map, "getMenuRole", "PAGE");
	}

	@Deprecated
	public List<Map<String, String>> getActionRole(Map<String, Object> map) {
		return getActionRole(map, "getActionRole", "ROLE");
	}

	private List<Map<String, String>> getActionRole(Map<String, Object> map, String keys, String table) {
		Map<String, String> dto = getDto(table);
		map.put("alias", setAlias(dto, keys, map.get("i18n")));
		return aolaiDao.getActionRole(map);
	}
	
	public String getParam(Object base, String paramKey) {
		Map<String, Object> where = new HashMap<>();
		where.put("paramKey", paramKey);

		// Reads the "paramVal" column of the PARAM row whose paramKey matches, using the
		// "getParamVal" selection.
		Map<String, String> result = findOne(base, "PARAM", where, "getParamVal");
		return result.get("paramVal");
	}

	public String getParam(Map<String, Object> params, String paramKey) {
		return getParam(params.get("base"), paramKey);
	}

	/**
	 * Appends "_" plus the locale only when a locale is given and the alias is marked i18n. For
	 * example, dto {name: USER_NAME, name!i: 1} with lang "zh" gives USER_NAME_zh, and with lang
	 * null it stays USER_NAME.
	 */
	private String i18n(Map<String, String> dto, String key, Object lang) {
		String field = dto.get(key);
		if (lang != null && dto.containsKey(key + "!i")) field += "_" + lang;
		return field;
	}

	/**
	 * With order entries, each alias known to dto becomes its column, plus ASC or DESC when the
	 * trimmed, upper-cased value is one of those; unknown aliases are skipped. For example, {name:
	 * " desc ", x: "asc"} gives "USER_NAME DESC". With no entries, the order is the primary-key
	 * columns, in the dto's iteration order and without locale suffix.
	 */
	private String getOrder(Map<String, String> dto, Map<String, String> data, Object lang) {
		String str = "";
		if (data != null && !data.isEmpty()) {
			for (Map.Entry<String, String> e : data.entrySet()) {
				String key = e.getKey();
				if (dto.containsKey(key)) {
					if (str.length() > 0) str += ",";
					String field = i18n(dto, key, lang);
					str += field;
					String dir = e.getValue() == null ? "" : e.getValue().trim().toUpperCase();
					if ("ASC".equals(dir) || "DESC".equals(dir)) str += " " + dir;
				}
			}
			return str;
		}

		for (Map.Entry<String, String> e : dto.entrySet()) {
			String key = e.getKey();
			// Matches entries such as "id!p" whose value is "1" and strips the marker to find the
			// column.
			if (key.indexOf("!p") > 0 && "1".equals(e.getValue())) {
				if (str.length() > 0) str += ",";
				key = key.substring(0, key.indexOf("!p"));
				str += dto.get(key);
			}
		}
		return str;
	}

	/**
	 * Builds DAO condition keys of the form column plus operator. Known aliases map directly, and
	 * keys containing "{" are templates checked by getWhere. All other keys are dropped, including
	 * "i18n" unless it is a dto alias.
	 */
	private <T> Map<String, T> setCondition(Map<String, String> dto, Map<String, T> where, Object joint) {
		if (utilsSvc.isEmpty(where)) return where;

		// A given joint gets a leading space, so joint "like" turns alias name into "USER_NAME
		// like", while the default "=" is attached directly, as in "USER_NAME=".
		joint = (joint == null) ? "=" : ' ' + joint.toString();
		Map<String, T> cond = new HashMap<>();
		Pattern p = Pattern.compile("\\{");
		Object lang = where.get("i18n");

		for (Map.Entry<String, T> e : where.entrySet()) {
			String key = e.getKey();

			if (dto.containsKey(key)) {
				key = i18n(dto, key, lang) + joint;
				cond.put(key, e.getValue());
				continue;
			}

			// Template keys that fail validation give null and are left out instead of failing the
			// call.
			if (p.matcher(key).find()) {
				key = getWhere(dto, key, lang);
				if (key != null)
					cond.put(key + joint, e.getValue());
			}
		}
		return cond;
	}

	public String getWhere(Map<String, String> dto, String whr) {
		return getWhere(dto, whr, null);
	}
	
	/**
	 * Splits on "{". The text before the first brace and the text after each "}" must contain only
	 * words listed in Const.SQL_EXPR, and each braced name must be a dto alias, which is replaced
	 * by its column with any locale suffix. For example, "{age}" splits into "" and "age}", then
	 * into "age" and "", giving the age column. Any failing part returns null.
	 */
	public String getWhere(Map<String, String> dto, String whr, Object lang) {
		String[] arr = whr.split("\\{");
		if (arr.length < 2 || !isValidExpr(arr[0])) return null;

		for (int i = 1; i < arr.length; i++) {
			// The -1 limit keeps a trailing empty string, so "age}" yields two parts and the text
			// after the brace is always present to check.
			String[] key = arr[i].split("\\}", -1);
			if (!dto.containsKey(key[0])) return null;
			if (!isValidExpr(key[1])) return null;
			key[0] = i18n(dto, key[0], lang);
			arr[i] = key[0] + key[1];
		}

		return utilsSvc.arr2Str(arr);
	}

	/**
	 * Splits the trimmed, upper-cased text on single spaces and requires every non-empty word to
	 * appear in Const.SQL_EXPR; blank text counts as valid.
	 */
	private boolean isValidExpr(String val) {
		val = val.trim();

		if (val.length() > 0) {
			String[] arr = val.toUpperCase().split(" ");

			for (String str : arr) {
				if (str.length() > 0)
					if (!utilsSvc.findIn(Const.SQL_EXPR, str)) return false;
			}
		}

		return true;
	}

	/**
	 * Filters params down to dto aliases, renamed to their columns with any locale suffix, and
	 * returns null for empty input. isVal true stores the value, for single inserts; false stores
	 * the alias itself, which batchAdd uses as a column-to-alias map.
	 */
	private Map<String, Object> setFieldData(Map<String, String> dto, Map<String, Object> params, boolean isVal) {
		if (utilsSvc.isEmpty(params)) return null;

		Object lang = params.get("i18n");
		Map<String, Object> data = new HashMap<>();
		for (Map.Entry<String, Object> e : params.entrySet()) {
			String key = e.getKey();
			if (!dto.containsKey(key)) continue;
			key = i18n(dto, key, lang);
			data.put(key, isVal ? e.getValue() : e.getKey());
		}

		return data;
	}

	public String setAlias(Object table, String keys, Object lang) {
		return setAlias(getDto(table), keys, lang);
	}
	
	/**
	 * Builds the SELECT list. keys is resolved by utilsSvc.getArgs into a ";"-separated alias
	 * list, and each alias is rendered by the four-argument form; if keys or its resolution is
	 * empty, every column of the dto is selected.
	 */
	private String setAlias(Map<String, String> dto, String keys, Object lang) {
		if (utilsSvc.isEmpty(keys)) return setAlias(dto, lang);

		String val = utilsSvc.getArgs(keys);
		if (val.length() == 0) return setAlias(dto, lang);

		String[] arr = val.split(";");
		String alias = "";
		for (int i = 0; i < arr.length; i++) {
			if (i > 0) alias += ",";
			alias += setAlias(dto, arr[i], dto.get(arr[i]), lang);
		}
		return alias;
	}

	/**
	 * Skips the "!t", "!p" and "!i" marker entries, so only real aliases are selected,
	 * comma-separated.
	 */
	private String setAlias(Map<String, String> dto, Object lang) {
		String alias = "";
		for (Map.Entry<String, String> e : dto.entrySet()) {
			String key = e.getKey();
			if (key.contains("!")) continue;
			if (alias.length() > 0) alias += ",";
			alias += setAlias(dto, key, e.getValue(), lang);
		}
		return alias;
	}

	/**
	 * Wraps the column according to its metadata type. Types that start with T and have more
	 * characters get DATE_FORMAT, types starting with I, D, B or S get CAST AS CHAR, and only
	 * other types take the locale suffix. For example, type "INT(11)" on column ID gives "CAST(ID
	 * AS CHAR) as 'id'"; with no type entry the column is used bare.
	 */
	private String setAlias(Map<String, String> dto, String key, String val, Object lang) {
		String type = dto.get(key + "!t");
		if (type != null) {
			if (type.matches("T.+"))
				val = "DATE_FORMAT(" + val + ",'%Y-%m-%d %T')";
			else if (type.matches("[IDBS].+"))
				val = "CAST(" + val + " AS CHAR)";
			else if (lang != null && dto.containsKey(key + "!i"))
				val += "_" + lang;
		}
		return val + " as '" + key + "'";
	}

	/**
	 * Builds the dto from the given metadata rows directly, without going through the Redis cache.
	 */
	public String getFieldAlias(List<Map<String, String>> meta, Object lang) {
		return setAlias(getDto(meta), lang);
	}

	/**
	 * Checks the cache first, a Redis hash under "m." plus the table name. On a miss the dto is
	 * built from GMETA and stored for Const.TEN_HH. A table with no metadata rows yields null, and
	 * nothing is cached.
	 */
	private Map<String, String> getDto(Object table) {
		String key = "m." + table;
		Map<String, String> dto = redisSvc.hmget(key);
		if (dto == null) {
			dto = getDto(getMetaList(table));
			if (dto != null) redisSvc.hmset(key, dto, Const.TEN_HH);
		}

		return dto;
	}
	
	/**
	 * Flattens the metadata rows into one map: alias to column, alias!t to type, alias!p to the
	 * pkey flag, and alias!i only for rows with i18n "1". For example, row {alias: name, field:
	 * USER_NAME, type: VARCHAR(20), pkey: 0, i18n: 1} adds name, name!t, name!p and name!i.
	 */
	private Map<String, String> getDto(List<Map<String, String>> metaList) {
		if (metaList.size() == 0) return null;

		Map<String, String> dto = new HashMap<>();
		Map<String, String> meta;

		for (int i = 0; i < metaList.size(); i++) {
			meta  = metaList.get(i);
			String alias = meta.get("alias"); 

			dto.put(alias, meta.get("field"));
			dto.put(alias + "!t", meta.get("type"));
			dto.put(alias + "!p", meta.get("pkey"));
			if ("1".equals(meta.get("i18n")))
				dto.put(alias + "!i", meta.get("i18n"));
		}

		return dto;
	}

	public String[] getDtoKeys() {
		return getDtoKeys(gmeta);
	}

	/**
	 * Returns the map's keys with "table" appended as the last element, so the array is one longer
	 * than the map.
	 */
	public String[] getDtoKeys(Map<String, String> map) {
		String[] keys = new String[map.size() + 1];
		map.keySet().toArray(keys);
		keys[map.size()] = "table"; 

		return keys;
	}

	/**
	 * Keeps only primary-key aliases, so the result is those aliases followed by "table".
	 */
	public String[] getDtoKeys(String table) {
	    List<Map<String, String>> list = getMetaList(table);

	    Map<String, String> map = new HashMap<>();
	    for (Map<String, String> meta : list) {
	    	if ("1".equals(meta.get("pkey")))
	    		map.put(meta.get("alias"), meta.get("field"));
	    }

	    return getDtoKeys(map);	
	}
	
	/**
	 * Reads a table's metadata rows sorted by META_SORT, with columns aliased via gmeta. Each row
	 * therefore uses keys such as field, alias, type, null, pkey, i18n and default, which getDto
	 * and getMetaSql read.
	 */
	public List<Map<String, String>> getMetaList(Object table) {
		Map<String, String> map = new HashMap<>();
		Map<String, Object> cond = new HashMap<>();

		map.put("table", META);
		map.put("alias", setAlias(gmeta, null));
		map.put("order", "META_SORT");
		cond.put("META_TABLE=", table);

		return aolaiDao.findList(map, cond);
	}

	public List<Map<String, String>> getMeta(String args) {
		String keys = utilsSvc.getArgs(args);

		Map<String, String> map = new HashMap<>();
		Map<String, Object> cond = new HashMap<>();

		map.put("table", META);
		map.put("alias", setAlias(gmeta, null));
		map.put("order", "META_SORT");
		// Backslashes and single quotes are doubled before the aliases are placed inside quotes.
		// For example, args resolving to "a;b" gives the value "('a','b')" for the key "META_ALIAS
		// in ".
		keys = keys.replace("\\", "\\\\").replace("'", "''");
		cond.put("META_ALIAS in ", "('" + keys.replace(";", "','") + "')");

		return aolaiDao.findList(map, cond);
	}

	/**
	 * For example, base "db1" and table "USER" give "db1.USER", and a null base gives "USER".
	 */
	public String getTable(Object base, String table) {
		return base == null ? table : base + "." + table;
	}
	
	/**
	 * Copy of gmeta plus the table column, so that addMeta and delMeta also write and match
	 * META_TABLE.
	 */
	private Map<String, String> getMetaDto() {
		Map<String, String> map = new HashMap<>();
		map.putAll(gmeta);
		map.put("table",     "META_TABLE");
		return map;
	}

	public Map<String, String> addMeta(Map<String, Object> data, boolean dupl) {
		return addRecord(META, getMetaDto(), data, dupl);
	}

	public Map<String, String> delMeta(List<Map<String,Object>> list) {
		return batchDelete(META, getMetaDto(), list);
	}

	public List<Map<String, String>> getMetaTable() {
		return aolaiDao.getMetaTable();
	}
	
	/**
	 * 查询表是否存在
	 */
	public boolean tableExists(Object base, String table) {
		Map<String, String> map = new HashMap<>();
		Map<String, Object> cond = new HashMap<>();
		// Matches information_schema by schema and table name; any positive count means the table
		// exists.
		cond.put("TABLE_SCHEMA=", base);
		cond.put("TABLE_NAME=", table);

		map.put("table", "information_schema.TABLES");
		return aolaiDao.exists(map, cond) > 0;
	}

	/**
	 * 查询字段是否存在
	 */
	public boolean columnExists(Object base, String column) {
		Map<String, String> map = new HashMap<>();
		Map<String, Object> cond = new HashMap<>();
		// Only schema and column name are matched, so a column of that name in any table of the
		// schema counts.
		cond.put("TABLE_SCHEMA=", base);
		cond.put("COLUMN_NAME=",  column);

		map.put("table", "information_schema.COLUMNS");
		return aolaiDao.exists(map, cond) > 0;
	}

	/**
	 * 删除表
	 */
	public Map<String,String> dropTable(Object base, String table) {
		Map<String, String> map = new HashMap<>();
		map.put("table", getTable(base, table));
		// After the drop, the cached dto under "m." plus the bare table name is removed, so the
		// next getDto rebuilds it from GMETA.
		aolaiDao.drop(map);
		redisSvc.del("m." + table);
		return utilsSvc.result(true);
	}

	/**
	 *
	 * 创建表
	 */
	public Map<String, String> createTable(Object base, String table) {
		Map<String, String> map = new HashMap<>();
		
		map.put("table", getTable(base, table));
		// Column definitions come from the bare table's GMETA rows, read directly rather than from
		// the cache.
		map.put("fields", getMetaSql(getMetaList(table)));
		LOG.debug("-> createTable..." + map);
		aolaiDao.create(map);

		return utilsSvc.result(true);
	}

	/**
	 * 字段定义
	 */
	private String getMetaSql(List<Map<String, String>> meta) {
		// Builds the column list for CREATE TABLE from the metadata rows, in the order they are
		// given.
		String sql = "";
		Map<String, String> map;
		String pkey = "";
		String[] lang = utilsSvc.getLocales();

		for (int i = 0; i < meta.size(); i++) {
			if (i > 0) sql += ",";
			map = meta.get(i);
			// An i18n field becomes one column per locale from utilsSvc.getLocales. For example,
			// field NAME with type VARCHAR(20) and locales zh and en gives "NAME_zh
			// VARCHAR(20),NAME_en VARCHAR(20)"; if the field is a key, both columns join the
			// primary key.
			if ("1".equals(map.get("i18n"))) {
				for (int j = 0; j < lang.length; j++) {
					if (j > 0) sql += ",";

					String field = map.get("field") + "_" + lang[j];

					sql += field + " " + map.get("type");

					// A null flag of "1" adds NOT NULL, and a non-empty default follows it as a
					// DEFAULT clause.
					if (map.get("null").equals("1")) sql += " NOT NULL";
					if (map.get("pkey").equals("1")) {
						if (pkey.length() > 0) pkey += ",";
						pkey += field;
					}

					if (map.get("default").length() > 0) sql += " DEFAULT " + map.get("default");
				}
			} else {
				String field = map.get("field");
				sql += field + " " + map.get("type");
				
				if (map.get("null").equals("1")) sql += " NOT NULL";
				if (map.get("pkey").equals("1")) {
					if (pkey.length() > 0) pkey += ",";
					pkey += field;
				}

				if (map.get("default").length() > 0) sql += " DEFAULT " + map.get("default");
			}
		}

		// For example, key fields ID and CODE give a trailing ",PRIMARY KEY (ID,CODE)"; with no
		// key fields the clause is left out.
		if (pkey.length() > 0) sql += ",PRIMARY KEY (" + pkey + ")";

		return sql;
	}
}
