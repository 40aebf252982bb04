/*
 * Runs integration tests of AolaiService against the context in aolai-context.xml. Before each
 * test, TTEST is dropped if it exists, its three columns are registered and the table is created
 * from them. Then the rows a/Ann/30, b/Bob/20 and c/Cid/40 are batch-added under locale ZH, so
 * every test starts from those three rows. Small helpers build maps from key/value pairs, and zh
 * adds the i18n entry that picks which locale column of NAME is read or written.
 */
package cn.ps1.aolai.service;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:aolai-context.xml")
public class AolaiServiceTest {

	@Autowired
	private AolaiService aolai;

	/** TTEST: id (key), name (one column per locale), age (INT); created anew for each test. */
	@Before
	public void createTestTable() {
		// Dropping first keeps rows left by an earlier test out of this one and lets createTable
		// run on a missing table.
		if (aolai.tableExists("aolai", "TTEST")) aolai.dropTable(null, "TTEST");
		aolai.addMeta(meta("ID", "id", "VARCHAR(16)", "1", "0", "1"), true);
		// NAME is the only column with i18n "1", which is why the tests expect both NAME_ZH and
		// NAME_EN to exist.
		aolai.addMeta(meta("NAME", "name", "VARCHAR(32)", "0", "1", "2"), true);
		aolai.addMeta(meta("AGE", "age", "INT", "0", "0", "3"), true);
		aolai.createTable(null, "TTEST");
		// With "ZH" the names go to NAME_ZH only. updatesRecords relies on this when it finds the
		// ZH name unchanged after an EN update.
		aolai.batchAdd("TTEST", Arrays.asList(row("a", "Ann", 30), row("b", "Bob", 20), row("c", "Cid", 40)), "ZH");
	}

	private static Map<String, Object> meta(String field, String alias, String type, String pkey, String i18n, String sort) {
		return map("table", "TTEST", "field", field, "alias", alias, "type", type, "pkey", pkey,
				"null", pkey, "i18n", i18n, "sort", sort);
	}

	private static Map<String, Object> row(String id, String name, int age) {
		return map("id", id, "name", name, "age", age);
	}

	/**
	 * Arguments must alternate a String key and its value. An odd count throws
	 * ArrayIndexOutOfBoundsException, and a non-String key throws ClassCastException.
	 */
	private static Map<String, Object> map(Object... pairs) {
		Map<String, Object> map = new HashMap<>();
		for (int i = 0; i < pairs.length; i += 2) map.put((String) pairs[i], pairs[i + 1]);
		return map;
	}

	/**
	 * Changes and returns the same map, so it can wrap a map built inline.
	 */
	private Map<String, Object> zh(Map<String, Object> where) {
		where.put("i18n", "ZH");
		return where;
	}

	@Test
	public void describesTablesInGmeta() {
		// Rows come back in sort order: id (sort 1) first, then name (sort 2).
		List<Map<String, String>> metas = aolai.getMetaList("TTEST");
		assertEquals(3, metas.size());
		assertEquals("id", metas.get(0).get("alias"));
		assertEquals("1", metas.get(1).get("i18n"));
		// The expected DTO keys are the one key column's alias plus "table".
		assertEquals(Arrays.asList("id", "table"), Arrays.asList(aolai.getDtoKeys("TTEST")));
		// With a locale the alias reads from the suffixed column, and with null from the bare
		// NAME.
		assertTrue(aolai.getFieldAlias(metas, "EN").contains("NAME_EN as 'name'"));
		assertTrue(aolai.getFieldAlias(metas, null).contains("NAME as 'name'"));
		assertTrue(aolai.getMetaTable().contains(map("table", "TTEST")));

		// The expected result is a single PARAM_VAL column.
		List<Map<String, String>> param = aolai.getMeta("getParamVal");
		assertEquals(1, param.size());
		assertEquals("PARAM_VAL", param.get(0).get("field"));

		// After adding X and deleting it by table and alias, the count returns to 3, showing the
		// extra metadata row is gone.
		aolai.addMeta(meta("X", "x", "INT", "0", "0", "9"), false);
		assertEquals("1", aolai.delMeta(Arrays.asList(map("table", "TTEST", "alias", "x"))).get("status"));
		assertEquals(3, aolai.getMetaList("TTEST").size());
	}

	@Test
	public void createsChecksAndDropsTables() {
		assertTrue(aolai.tableExists("aolai", "TTEST"));
		assertTrue(aolai.columnExists("aolai", "NAME_ZH"));
		assertTrue(aolai.columnExists("aolai", "NAME_EN"));
		aolai.dropTable(null, "TTEST");
		assertFalse(aolai.tableExists("aolai", "TTEST"));
	}

	@Test
	public void addsRecords() {
		// The four-argument form also names the base, "aolai".
		assertEquals("1", aolai.addRecord("aolai", "TTEST", zh(row("d", "Dan", 50))).get("status"));
		try {
			// Without the extra flag, a second insert with the same id must raise
			// DuplicateKeyException.
			aolai.addRecord("TTEST", zh(row("d", "Dan", 51)));
			fail("a duplicate key fails without dupl");
		} catch (DuplicateKeyException e) {
		}
		// With true the duplicate is accepted and replaces the row: findOne then reads age 52,
		// returned as a string.
		aolai.addRecord("TTEST", zh(row("d", "Dan", 52)), true);
		assertEquals("52", aolai.findOne("TTEST", zh(map("id", "d"))).get("age"));

		Map<String, String> json = new HashMap<>();
		json.put("table", "TTEST");
		json.put("i18n", "EN");
		// Batch rows arrive as a JSON array string and are written under locale EN.
		json.put("fields", "[{\"id\":\"e\",\"name\":\"Eve\"},{\"id\":\"f\",\"name\":\"Fay\"}]");
		assertEquals("1", aolai.batchAdd(json).get("status"));
		assertEquals("Fay", aolai.findOne("TTEST", map("id", "f", "i18n", "EN")).get("name"));
		// 3 rows from setup, 1 from d and 2 from the batch give 6.
		assertEquals(6, aolai.count("TTEST", null));
	}

	@Test
	public void findsRecords() {
		Map<String, String> args = new HashMap<>();
		args.put("table", "TTEST");
		args.put("limit", "2");
		Map<String, String> order = new HashMap<>();
		order.put("age", "desc");
		// Ages above 20 (Ann 30, Cid 40) sorted descending and limited to 2 give Cid then Ann.
		List<Map<String, String>> list = aolai.findList(args, zh(map("{age}>", 20)), order);
		assertEquals(Arrays.asList("Cid", "Ann"), Arrays.asList(list.get(0).get("name"), list.get(1).get("name")));

		// With joint "like" the value is matched as a pattern. Of Ann, Bob and Cid, only Cid
		// contains "i".
		args.put("joint", "like");
		args.remove("limit");
		list = aolai.findList(args, zh(map("name", "%i%")));
		assertEquals(1, list.size());
		assertEquals("c", list.get(0).get("id"));

		assertEquals("Bob", aolai.findOne("TTEST", zh(map("id", "b"))).get("name"));
		// A missing row yields a map with status "0" instead of null.
		assertEquals("0", aolai.findOne("TTEST", zh(map("id", "z"))).get("status"));
		// queryOne takes a raw select expression, here the ZH column aliased by hand.
		assertEquals("Bob", aolai.queryOne("TTEST", "NAME_ZH as 'name'", map("id", "b")).get("name"));
		assertTrue(aolai.exists("TTEST", map("id", "b")));
		assertFalse(aolai.exists("TTEST", map("id", "z")));
		// The test expects two of the ages 30, 20 and 40 to match {age}> with 30, so the row at
		// exactly 30 is counted.
		assertEquals(2, aolai.count(null, "TTEST", map("{age}>", 30)));
		// A braced key with no operator matches by equality: only Ann at 30.
		assertEquals(1, aolai.count(null, "TTEST", map("{age}", 30)));
	}

	@Test
	public void updatesRecords() {
		assertEquals("1", aolai.update("TTEST", map("age", 21), map("id", "b")).get("status"));
		assertEquals("21", aolai.findOne("TTEST", zh(map("id", "b"))).get("age"));

		Map<String, String> json = new HashMap<>();
		json.put("table", "TTEST");
		json.put("fields", "{\"name\":\"Bea\"}");
		json.put("where", "{\"id\":\"b\"}");
		// The fields and where parts arrive as JSON strings, and locale EN writes NAME_EN only, so
		// the ZH name stays Bob.
		assertEquals("1", aolai.update(json, "EN").get("status"));
		assertEquals("Bea", aolai.findOne("TTEST", map("id", "b", "i18n", "EN")).get("name"));
		assertEquals("Bob", aolai.findOne("TTEST", zh(map("id", "b"))).get("name"));
	}

	@Test
	public void deletesRecords() {
		assertEquals("1", aolai.delete("TTEST", map("id", "a")).get("status"));
		assertEquals("1", aolai.batchDelete("TTEST", Arrays.asList(map("id", "b"))).get("status"));
		// Here the rows to delete are given as a JSON array string.
		assertEquals("1", aolai.batchDelete("TTEST", (Object) "[{\"id\":\"c\"}]").get("status"));
		assertEquals(0, aolai.count("TTEST", null));
	}

	@Test
	public void runsGivenSql() {
		// Raw SQL results are keyed by column name (ID), not by alias.
		List<Map<String, String>> rows = aolai.query("SELECT ID FROM TTEST WHERE AGE > 25 ORDER BY ID");
		assertEquals(Arrays.asList(map("ID", "a"), map("ID", "c")), rows);
	}

	@Test
	public void readsParams() {
		// PARAM is not recreated per test, so true keeps a rerun from failing on the existing key.
		aolai.addRecord("PARAM", map("paramKey", "site", "paramVal", "aolai"), true);
		assertEquals("aolai", aolai.getParam((Object) null, "site"));
		// An absent key gives null.
		assertNull(aolai.getParam((Object) null, "none"));
	}

	@Test
	public void readsMenusAndActionsOfRole() {
		aolai.addRecord("PAGE", map("pageId", "p1", "pageName", "Users", "pageUrl", "/users"), true);
		aolai.addRecord("PAGE", map("pageId", "p2", "pageName", "Roles", "pageUrl", "/roles"), true);
		aolai.addRecord("ROLE", map("roleId", "r1", "pageId", "p1", "roleAction", "edit"), true);

		// The second argument is a name string. The expected rows are keyed by alias, with p2
		// second.
		List<Map<String, String>> pages = aolai.findList("PAGE", "getMenuRole", null);
		assertEquals(map("pageId", "p2", "pageName", "Roles", "pageUrl", "/roles"), pages.get(1));

		// Only pages linked to r1 through ROLE are returned, so p2 is left out.
		List<Map<String, String>> menus = aolai.getMenuRole(map("roleId", "r1"));
		assertEquals(1, menus.size());
		assertEquals("/users", menus.get(0).get("pageUrl"));
		assertEquals(Arrays.asList(map("roleId", "r1", "pageId", "p1", "roleAction", "edit")),
				aolai.getActionRole(map("roleId", "r1")));
	}

	@Test
	public void dropsConditionsOutsideTheRules() {
		Map<String, String> dto = new HashMap<>();
		dto.put("age", "AGE");
		// The alias inside braces is mapped through the dto, and the operator after it is kept.
		assertEquals("AGE>", aolai.getWhere(dto, "{age}>"));
		// An alias missing from the dto, or trailing text beyond the operator, gives null.
		assertNull(aolai.getWhere(dto, "{size}>"));
		assertNull(aolai.getWhere(dto, "{age};DROP TABLE"));
		// When every condition is rejected, delete returns status "2" and removes nothing, and
		// update does the same. The count of 3 confirms no row changed.
		assertEquals("2", aolai.delete("TTEST", map("{age};DROP TABLE", 1)).get("status"));
		assertEquals("2", aolai.update("TTEST", map("age", 1), map("unknown", 1)).get("status"));
		assertEquals(3, aolai.count("TTEST", null));
	}
}
