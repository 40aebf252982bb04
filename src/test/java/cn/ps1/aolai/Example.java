/*
 * Builds the Spring context from aolai-context.xml and registers two DEMO columns. It then
 * recreates the DEMO table from that metadata, inserts two rows and prints them all. Closing the
 * context in try-with-resources releases its beans when main ends.
 */
package cn.ps1.aolai;

import cn.ps1.aolai.service.AolaiService;

import java.util.HashMap;
import java.util.Map;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * The library's short example: describes a table in GMETA, creates it, adds two records and
 * lists them. Run it against the servers that .ci/run started (see the README).
 */
public class Example {

	public static void main(String[] args) {
		try (ClassPathXmlApplicationContext ctx = new ClassPathXmlApplicationContext("aolai-context.xml")) {
			AolaiService aolai = ctx.getBean(AolaiService.class);
			aolai.addMeta(meta("USER_ID", "userId", "VARCHAR(32)", "1", "1"), true);
			aolai.addMeta(meta("USER_NAME", "userName", "VARCHAR(64)", "0", "2"), true);
			// The table is dropped first, so a second run does not create it over an existing
			// DEMO.
			if (aolai.tableExists("aolai", "DEMO")) aolai.dropTable(null, "DEMO");
			aolai.createTable(null, "DEMO");

			aolai.addRecord("DEMO", record("u1", "Alice"));
			aolai.addRecord("DEMO", record("u2", "Bob"));
			System.out.println(aolai.findList("DEMO", null, null));
		}
	}

	private static Map<String, Object> meta(String field, String alias, String type, String pkey, String sort) {
		Map<String, Object> meta = new HashMap<>();
		meta.put("table", "DEMO");
		meta.put("field", field);
		meta.put("alias", alias);
		meta.put("type", type);
		meta.put("pkey", pkey);
		// The pkey flag is reused for "null", so USER_ID gets "1" for both and USER_NAME gets "0".
		meta.put("null", pkey);
		meta.put("sort", sort);
		return meta;
	}

	private static Map<String, Object> record(String userId, String userName) {
		Map<String, Object> record = new HashMap<>();
		// Record keys are the column aliases, not the field names.
		record.put("userId", userId);
		record.put("userName", userName);
		return record;
	}
}
