/*
 * Runs integration tests of ThirdService's two checks: isSecretKey for calls that carry a k
 * parameter, and authAccess for a signed-in user. Before each test, UtilsService issues a token
 * for u1, and the cookies are read back from a new request the way a later call would send them.
 * Redis is then seeded with the token-to-user entry and u1's hash, whose userDuty JSON grants app
 * aolai. A separate Jedis connection to the configured host and port seeds and inspects Redis
 * directly.
 */
package cn.ps1.aolai.service;

import static org.junit.Assert.*;

import cn.ps1.aolai.utils.ConfUtil;
import cn.ps1.aolai.utils.Digest;

import java.util.Collections;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

import redis.clients.jedis.Jedis;

@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:aolai-context.xml")
public class ThirdServiceTest {

	@Autowired
	private ThirdService third;

	@Autowired
	private UtilsService utils;

	private final Jedis jedis = new Jedis(ConfUtil.getConf("redis.host"),
			Integer.parseInt(ConfUtil.getConf("redis.port")));
	/**
	 * Replaced within a test before reuse, since output written to a mock response accumulates.
	 */
	private MockHttpServletResponse rsp = new MockHttpServletResponse();
	private Map<String, String> cookies;

	/** Signs user u1 in: the token cookies on a response, and the user's hash in Redis. */
	@Before
	public void signIn() {
		MockHttpServletRequest req = new MockHttpServletRequest();
		// The Referer supplies the cookie domain, as UtilsServiceTest checks.
		req.addHeader("Referer", "http://www.ps1.cn/app/");
		MockHttpServletResponse login = new MockHttpServletResponse();
		utils.newToken(req, login, "u1", "127.0.0.1");
		MockHttpServletRequest next = new MockHttpServletRequest();
		// Copying the issued cookies onto a fresh request lets getCookies decode them as it would
		// for a real follow-up call.
		next.setCookies(login.getCookies());
		cookies = utils.getCookies(next);
		jedis.set("t." + cookies.get("token"), "u1");
		jedis.hset("u.u1", "userDuty", "{\"aolai\":\"1\"}");
	}

	/**
	 * Both tests that pass authAccess use /app/saveUser with userName and userAge, the pair
	 * valid.properties gives for saveUser. k and jsonstr are left off when null.
	 */
	private MockHttpServletRequest request(String k, String jsonstr) {
		MockHttpServletRequest req = new MockHttpServletRequest("POST", "/app/saveUser");
		if (k != null) req.addParameter("k", k);
		if (jsonstr != null) req.addParameter("jsonstr", jsonstr);
		return req;
	}

	@Test
	public void checksInternalCalls() {
		String appKey = utils.getConf("app.key");
		MockHttpServletRequest req = request(appKey, "{\"a\":\"1\"}");
		// A k equal to app.key is accepted, and jsonstr is parsed as plain JSON into the json
		// attribute.
		assertTrue(third.isSecretKey(req));
		assertEquals(Collections.singletonMap("a", "1"), req.getAttribute("json"));
		// The reply decrypts with the app key, so an accepted app-key request has its replies
		// encrypted with that key.
		assertEquals("{\"a\":\"1\"}", Digest.decrypt(utils.success(req.getAttribute("json"), req).get("info"), appKey));
		// The MD5 hex of the app key is also accepted, even with no jsonstr.
		assertTrue(third.isSecretKey(request(DigestUtils.md5Hex(appKey), null)));
		assertFalse(third.isSecretKey(request(null, null)));
		assertFalse(third.isSecretKey(request("DFJKM", null)));

		// k.<k> maps to a ticket and a.<ticket> maps back to k. The payload is encrypted with
		// ticket followed by k.
		jedis.set("k.DFJKM", "QSVWXZ");
		jedis.set("a.QSVWXZ", "DFJKM");
		req = request("DFJKM", Digest.encrypt("{\"ticket\":\"QSVWXZ\"}", "QSVWXZDFJKM"));
		assertTrue(third.isSecretKey(req));
		// On success, certId is set to k and the decrypted payload is stored as json.
		assertEquals("DFJKM", req.getAttribute("certId"));
		assertEquals("QSVWXZ", utils.obj2Map(req.getAttribute("json")).get("ticket"));
		// A payload whose ticket differs from the stored one is rejected.
		assertFalse(third.isSecretKey(request("DFJKM", Digest.encrypt("{\"ticket\":\"QSVWX\"}", "QSVWXZDFJKM"))));
	}

	@Test
	public void grantsSignedInUserWithValidParams() throws Exception {
		String cert = cookies.get("certId");
		MockHttpServletRequest req = request(null, Digest.encrypt("{\"userName\":\"Ann\",\"userAge\":\"3\"}", cert));
		assertTrue(third.authAccess(req, rsp, cookies));
		assertEquals("u1", req.getAttribute("userId"));
		assertEquals(cert, req.getAttribute("certId"));
		// The payload was encrypted with the certId cookie, which authAccess also copies to the
		// request.
		assertEquals("Ann", utils.obj2Map(req.getAttribute("json")).get("userName"));
	}

	@Test
	public void deniesUnknownUser() throws Exception {
		jedis.del("u.u1");
		// With the user's hash gone, access is denied, the body is status "3" and the token entry
		// is removed from Redis.
		assertFalse(third.authAccess(request(null, null), rsp, cookies));
		assertEquals("{\"status\":\"3\"}", rsp.getContentAsString());
		assertNull(jedis.get("t." + cookies.get("token")));
	}

	@Test
	public void deniesUserWithoutDutyOrParams() throws Exception {
		String json = Digest.encrypt("{\"userName\":\"Ann\"}", cookies.get("certId"));
		// Omitting userAge is denied with status "2".
		assertFalse(third.authAccess(request(null, json), rsp, cookies));
		assertEquals("{\"status\":\"2\"}", rsp.getContentAsString());

		// A duty without aolai is also denied with status "2", even though no parameters are sent.
		jedis.hset("u.u1", "userDuty", "{\"other\":\"1\"}");
		rsp = new MockHttpServletResponse();
		assertFalse(third.authAccess(request(null, null), rsp, cookies));
		assertEquals("{\"status\":\"2\"}", rsp.getContentAsString());
	}
}
