/*
 * Unit tests of UtilsService, created directly without a Spring context. They cover the token
 * cookies and their domain, request parameters and client address, result maps and encrypted
 * replies, and JSON conversion. They also cover date, month and money arithmetic, pattern checks,
 * and lookups in the property files.
 */
package cn.ps1.aolai.service;

import static org.junit.Assert.*;

import cn.ps1.aolai.utils.Digest;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.Cookie;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class UtilsServiceTest {

	private final UtilsService utils = new UtilsService();

	private MockHttpServletRequest request() {
		MockHttpServletRequest req = new MockHttpServletRequest("GET", "/app/user/saveUser");
		req.addHeader("Referer", "https://www.ps1.cn:8080/app/index.html");
		return req;
	}

	@Test
	public void setsAndReadsTokenCookies() {
		MockHttpServletResponse rsp = new MockHttpServletResponse();
		Map<String, String> token = utils.newToken(request(), rsp, "user 1", "10.0.0.1");
		assertEquals(5, rsp.getCookies().length);
		for (Cookie c : rsp.getCookies()) {
			assertEquals("ps1.cn", c.getDomain());
			assertEquals(Digest.encodeURIComponent(token.get(c.getName())), c.getValue());
		}
		// The userId cookie is the user id encrypted with the certId value.
		assertEquals("user 1", Digest.decrypt(token.get("userId"), token.get("certId")));
		assertEquals(token.get("token"), token.get("uuid"));

		MockHttpServletRequest req = request();
		req.setCookies(rsp.getCookies());
		// Reading the cookies back decodes them into a map equal to the one newToken returned.
		assertEquals(token, utils.getCookies(req));
		assertEquals(token.get("userId"), utils.getCookie(req, "userId"));
		assertNull(utils.getCookie(req, "none"));

		rsp = new MockHttpServletResponse();
		utils.delCookie(req, rsp, "token");
		// Deleting writes a single cookie with max-age 0. Clearing writes all five that way.
		assertEquals(0, rsp.getCookie("token").getMaxAge());
		assertEquals(1, rsp.getCookies().length);
		rsp = new MockHttpServletResponse();
		utils.clearCookies(req, rsp);
		assertEquals(5, rsp.getCookies().length);
		assertEquals(0, rsp.getCookie("certId").getMaxAge());

		MockHttpServletRequest noReferer = new MockHttpServletRequest();
		noReferer.setServerName("www.ps1.cn");
		rsp = new MockHttpServletResponse();
		utils.newToken(noReferer, rsp, "user 2", "10.0.0.2");
		// With no Referer, the server name gives the same domain.
		assertEquals("ps1.cn", rsp.getCookie("token").getDomain());
	}

	@Test
	public void readsRequestParameters() {
		MockHttpServletRequest req = request();
		req.setParameter("baseId", "7");
		req.setParameter("empty", "");
		req.addPreferredLocale(Locale.ENGLISH);
		Map<String, Object> params = utils.jsonParams(req);
		assertEquals("7", params.get("baseId"));
		// base joins app.code (aolai, see readsConfiguration) and baseId: "aolai_7".
		assertEquals("aolai_7", params.get("base"));
		// The preferred ENGLISH locale becomes "EN", and an empty parameter is left out.
		assertEquals("EN", params.get("i18n"));
		assertFalse(params.containsKey("empty"));

		req.setAttribute("json", new HashMap<>(Collections.singletonMap("i18n", "ZH")));
		// Once a json attribute exists, it is returned as is and the parameters are ignored.
		assertEquals(Collections.singletonMap("i18n", "ZH"), utils.jsonParams(req));

		req.setParameter("jsonstr", Digest.encrypt("{\"name\":\"Ann\"}", "DFJKMQSVWXZ"));
		params = utils.decryptParams(req, "u1", "DFJKMQSVWXZ");
		assertEquals("Ann", params.get("name"));
		// decryptParams decrypts jsonstr with the given key and also stores the result as the json
		// attribute.
		assertEquals(params, req.getAttribute("json"));
		assertTrue(utils.availParams(params, new String[] {"name"}));
		// availParams is true only when every listed name is present.
		assertFalse(utils.availParams(params, new String[] {"name", "age"}));

		// Without X-Forwarded-For, the mock's remote address is used. With it, the first listed
		// address wins.
		assertEquals("127.0.0.1", utils.getClientIp(req));
		req.addHeader("X-Forwarded-For", "1.2.3.4, 5.6.7.8");
		assertEquals("1.2.3.4", utils.getClientIp(req));
		// Only the last path segment of the URI is returned.
		assertEquals("saveUser", utils.getRequestURI(req));
	}

	@Test
	public void buildsResults() {
		// result(false) carries status "0" and nothing else.
		assertEquals(Collections.singletonMap("status", "0"), utils.result(false));
		assertEquals("x", utils.failed("x").get("info"));
		assertEquals("1", utils.success().get("status"));
		Map<String, String> data = Collections.singletonMap("a", "b");
		// result with a data object equals success with it.
		assertEquals(utils.success((Object) data), utils.result(data));
		// A result map passed back to result comes out unchanged, status "2".
		assertEquals(Collections.singletonMap("status", "2"), utils.result(utils.result("2")));

		MockHttpServletRequest req = request();
		req.setAttribute("certId", "DFJKMQSVWXZ");
		Map<String, String> reply = utils.success(Collections.singletonMap("name", "安"), req);
		assertEquals("1", reply.get("status"));
		// With a certId attribute, success puts the JSON of the data, encrypted with it, into
		// info. The non-ASCII name survives the round trip.
		assertEquals("{\"name\":\"安\"}", Digest.decrypt(reply.get("info"), "DFJKMQSVWXZ"));
	}

	@Test
	public void convertsJson() {
		Map<String, Object> map = utils.json2Map("{\"a\":1,\"b\":{\"c\":[1,\"x\"]}}");
		// Numbers stay Integer, and reserialising reproduces the input text.
		assertEquals(1, map.get("a"));
		assertEquals("{\"a\":1,\"b\":{\"c\":[1,\"x\"]}}", utils.obj2Str(map));
		// Text that is not JSON gives an empty map rather than an error.
		assertTrue(utils.json2Map("not json").isEmpty());
		List<Map<String, String>> list = utils.json2List("[{\"id\":\"1\",\"n\":\"a\"},{\"id\":\"2\",\"n\":\"b\"}]");
		assertEquals("b", utils.list2Map(list, "id").get("2").get("n"));
		// list2Map keys the rows by id. With a third name it maps each id to that field alone: "1"
		// to "a".
		assertEquals("a", utils.list2Map(list, "id", "n").get("1"));

		Map<String, Object> node = utils.node2Obj("{\"b\":{\"c\":[1,\"x\"],\"d\":{\"e\":true}}}", "b");
		assertEquals(Arrays.asList("1", "x"), node.get("c"));
		// node2Obj picks node b and turns leaf values into strings, both in arrays and in nested
		// objects.
		assertEquals(Collections.singletonMap("e", "true"), node.get("d"));
	}

	@Test
	public void handlesDatesNumbersAndMatching() {
		assertEquals("2026/12/01", utils.timeFormat("20261201", "yyyyMMdd", "yyyy/MM/dd"));
		// timeDiff is in milliseconds: 90 seconds gives 90000.
		assertEquals(90000, utils.timeDiff("2026-01-01 00:00:00", "2026-01-01 00:01:30"));
		// Month arithmetic crosses year boundaries, both forward by one and back by 13.
		assertEquals("202701", utils.nextMonth("202612"));
		assertEquals("202511", utils.prevMonth("202612", 13));
		assertEquals(String.valueOf(Integer.parseInt(utils.today("yyyy")) + 1), utils.nextYear("yyyy", 1));
		assertTrue(utils.isInteger("-12"));
		assertFalse(utils.isInteger("1.2"));
		assertTrue(utils.isNumeric("-1.25"));
		assertTrue(utils.isDatetime("2026-12-12 10:00:00"));
		assertFalse(utils.isDatetime("12/12/2026"));
		// toYuan divides cents by 100 to two decimals, toCent reverses it, and a non-numeric input
		// gives "0.00".
		assertEquals("12.35", utils.toYuan("1235"));
		assertEquals("1235", utils.toCent("12.35"));
		assertEquals("0.00", utils.toYuan("abc"));
		// num2Arr gives running sums of the digits: 1, 1+2=3, 1+2+3=6.
		assertArrayEquals(new int[] {1, 3, 6}, utils.num2Arr("123"));
		// The query is form-encoded, so the space becomes "+".
		assertEquals("a=1+2", utils.buildQuery(Collections.singletonMap("a", "1 2")));
		assertArrayEquals(new String[] {"ps1.cn", "8080"}, utils.getHost("http://ps1.cn:8080/a/b"));
		assertTrue(utils.findIn(new String[] {"=", "LIKE"}, "LIKE"));
		// With a string, findIn searches for the pattern rather than matching the whole text,
		// since "abc123" is not all digits.
		assertTrue(utils.findIn("abc123", "\\d+"));
	}

	@Test
	public void readsConfiguration() {
		assertEquals("aolai", utils.getConf("app.code"));
		// An absent name gives "" from both getArgs and getValid.
		assertEquals("paramVal", utils.getArgs("getParamVal"));
		assertEquals("", utils.getArgs("none"));
		assertEquals("userName;userAge", utils.getValid("saveUser"));
		assertEquals("", utils.getValid("none"));
		assertArrayEquals(new String[] {"ZH", "EN"}, utils.getLocales());
	}
}
