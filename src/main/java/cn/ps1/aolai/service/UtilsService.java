/*
 * Gathers shared helpers for a Spring web layer: reading request parameters, converting JSON,
 * building status maps for responses, handling cookies and client addresses, and working with
 * dates and money amounts. decryptParams stores the decrypted parameter map and the certId and
 * userId as request attributes. jsonParams and success(obj, req) read those attributes back later
 * in the same request, so decryptParams has to run first. All JSON work goes through one static
 * ObjectMapper. Response maps use status "1" for success and "0" for failure. Cookies written by
 * setCookies, delCookie and clearCookies all get the domain from getDomain and the path "/".
 */
package cn.ps1.aolai.service;

import cn.ps1.aolai.utils.ConfUtil;
import cn.ps1.aolai.utils.Digest;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.Closeable;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.regex.Pattern;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Spring bean that holds no instance state; its only fields are the static logger and mapper.
 */
@Service
public class UtilsService {

    private static Logger LOG = LoggerFactory.getLogger(UtilsService.class);

    /**
     * obj2Str, node2Obj, json2Map and json2List all read or write JSON through this one mapper.
     */
    private static ObjectMapper jsonMapper = new ObjectMapper();

    /**
     * Each of these three lookups passes the key straight to the matching ConfUtil call;
     * jsonParams reads the "base.name" prefix through getConf.
     */
    public String getConf(String key) {
        return ConfUtil.getConf(key);
    }

    public String getArgs(String key) {
        return ConfUtil.getParam(key);
    }

    public String getValid(String key) {
        return ConfUtil.getValid(key);
    }

    public Map<String, Object> decryptParams(HttpServletRequest req, String userId, String certId) {
        String jsonStr = req.getParameter("jsonstr");
        Map<String, Object> params = new HashMap<String, Object>();
        // Without a jsonstr parameter the result stays an empty map, but the three attributes
        // below are still set, so success(obj, req) can still find certId.
        if (jsonStr != null) params = json2Map(Digest.decrypt(jsonStr, certId));
        LOG.info("-> jsonStr..." + params.toString());
        req.setAttribute("json", params);
        req.setAttribute("certId", certId);
        req.setAttribute("userId", userId);
        return params;
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> jsonParams(HttpServletRequest req) {
        // The attribute is typed Object, so this calls the Object overload, which returns the very
        // map that decryptParams stored; the entries added below also change that attribute.
        Map<String, Object> params = obj2Map(req.getAttribute("json"));
        // Plain request parameters are used only when there is no decrypted JSON; empty values are
        // dropped, and for a repeated name getParameter keeps only its first value.
        if (params.isEmpty()) {
            Enumeration<String> names = req.getParameterNames();
            while(names.hasMoreElements()) {
                String key = names.nextElement();
                String val = req.getParameter(key);
                if (val.length() != 0) params.put(key, val);
            }
        }
        if (!params.containsKey("i18n")) {
            params.put("i18n", getLocale(req));
        }
        // With base.name set to "db_" and baseId set to "7", base becomes "db_7".
        if (params.containsKey("baseId")) {
            params.put("base", getConf("base.name") + params.get("baseId"));
        }
        return params;
    }

    /**
     * An empty key array always passes, even with an empty map; otherwise every key must be
     * present, though its value may be null.
     */
    public <T> boolean availParams(Map<String, T> map, String[] keys) {
        if (keys.length == 0) return true;
        if (map.isEmpty()) return false;
        for (int i = 0; i < keys.length; i++) {
            if (!map.containsKey(keys[i])) return false;
        }
        return true;
    }

    /**
     * Each character is one digit, and the array holds running sums, so "312" gives [3, 4, 6]; an
     * empty string or any non-digit character throws NumberFormatException.
     */
    public int[] num2Arr(String numStr) {
        String[] oldArr = numStr.split("");
        int[] newArr = new int[oldArr.length];
        int n = 0;
        for (int i = 0; i < oldArr.length; i++) {
            n += Integer.parseInt(oldArr[i]);
            newArr[i] = n;
        }
        return newArr;
    }

    public String arr2Str(String[] arr){
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < arr.length; i++) {
            sb.append(arr[i]);
        }
        return sb.toString();
    }

    /**
     * A missing key becomes the text "null", and both that and a value such as "1.5" throw
     * NumberFormatException.
     */
    public int getInt(Map<String, Object> map, String key) {
        String str = String.valueOf(map.get(key));
        return Integer.valueOf(str);
    }

    /**
     * No copy is made; a non-map value fails the cast here, while entries of the wrong type fail
     * only later, when they are read.
     */
    @SuppressWarnings("unchecked")
    public <T> Map<String, T> obj2Map(Object data) {
        if (data == null) return new HashMap<String, T>();
        return (Map<String, T>) data;
    }

    @SuppressWarnings("unchecked")
    public <T> List<Map<String, T>> obj2List(Object data) {
        if (data == null) return new ArrayList<Map<String, T>>();
        return (List<Map<String, T>>) data;
    }

    /**
     * Every value is stored as its String.valueOf text, so null values become "null" and numbers
     * lose their type.
     */
    public Map<String, String> obj2Map(Map<String, Object> obj) {
        Map<String, String> map = new HashMap<String, String>();
        for (Entry<String, Object> e : obj.entrySet()) {
            map.put(e.getKey(), String.valueOf(e.getValue()));
        }
        return map;
    }

    public Map<String, Object> map2Obj(Map<String, String> obj) {
        Map<String, Object> map = new HashMap<String, Object>();
        for (Entry<String, String> e : obj.entrySet()) {
            map.put(e.getKey(), e.getValue());
        }
        return map;
    }

    /**
     * Returns null instead of throwing when Jackson cannot serialize obj, so callers such as
     * success(obj, req) pass that null on.
     */
    public String obj2Str(Object obj) {
        try {
            return jsonMapper.writeValueAsString(obj);
        } catch (Exception e) {
            LOG.error(e.getMessage());
            return null;
        }
    }

    /**
     * Blank input or a parse error gives an empty map; with a path, only that top-level field is
     * converted, and an absent field gives an empty map because a missing node has no fields.
     */
    public Map<String, Object> node2Obj(String jsonStr, String path) {
        try {
            if (!isEmpty(jsonStr)) {
                JsonNode node = jsonMapper.readTree(jsonStr);
                return node2Obj(path == null ? node : node.path(path));
            }
        } catch (Exception e) {
            LOG.error("-> node2Obj...");
            e.printStackTrace();
        }
        return new HashMap<String, Object>();
    }

    public Map<String, Object> node2Obj(String jsonStr) {
        return node2Obj(jsonStr, null);
    }

    // Values and arrays are returned under the empty key "" and unwrapped by the caller
    public Map<String, Object> node2Obj(JsonNode jsonNode) {
        // Builds the tree recursively, every scalar rendered as text by asText:
        // {"a":1,"b":[2,{"c":3}]} becomes {a="1", b=["2", {c="3"}]}.
        Map<String, Object> map = new HashMap<String, Object>();
        if (jsonNode.isValueNode()) {
            map.put("", jsonNode.asText());
        } else if (jsonNode.isArray()) {
            List<Object> list = new ArrayList<Object>();
            Iterator<JsonNode> it = jsonNode.iterator();
            while (it.hasNext()) {
                JsonNode p = it.next();
                Map<String, Object> child = node2Obj(p);
                if (child.keySet().size() == 1 && child.keySet().contains("")) {
                    list.add(child.get(""));
                } else {
                    list.add(child);
                }
            }
            map.put("", list);
        } else {
            // Each field keeps its name; a child that converted to a scalar or a list is stored
            // directly rather than as a nested one-entry map.
            Iterator<Entry<String, JsonNode>> it = jsonNode.fields();
            while (it.hasNext()) {
                Entry<String, JsonNode> entity = it.next();
                Map<String, Object> child = node2Obj(entity.getValue());
                if (child.keySet().size() == 1 && child.keySet().contains("")) {
                    map.put(entity.getKey(), child.get(""));
                } else {
                    map.put(entity.getKey(), child);
                }
            }
        }
        return map;
    }

    /**
     * The type T is erased, so Jackson builds values as its default types for Object; on a parse
     * failure the empty map is kept, and either way the input is logged at debug, cut to 200
     * characters.
     */
    public <T> Map<String, T> json2Map(String str) {
        Map<String, T> map = new HashMap<String, T>();
        if (isEmpty(str)) return map;
        try {
            map = jsonMapper.readValue(str, new TypeReference<Map<String, T>>(){});
        } catch(Exception e) {
            LOG.error("-> json2Map...");
            e.printStackTrace();
        }
        if (str.length() > 200) {
            LOG.debug("-> json2Map..." + str.substring(0, 200) + "...");
        } else {
            LOG.debug("-> json2Map..." + str);
        }
        return map;
    }

    /**
     * Behaves like json2Map, but expects a JSON array of objects and returns an empty list on
     * blank or unparsable input.
     */
    public <T> List<Map<String, T>> json2List(String str) {
        List<Map<String, T>> list = new ArrayList<Map<String, T>>();
        if (isEmpty(str)) return list;
        try {
            list = jsonMapper.readValue(str, new TypeReference<List<Map<String, T>>>(){});
        } catch(Exception e) {
            LOG.error("-> json2List..." + e.getMessage());
        }
        if (str.length() > 200) {
            LOG.debug("-> json2List..." + str.substring(0, 200) + "...");
        } else {
            LOG.debug("-> json2List..." + str);
        }
        return list;
    }

    /**
     * Indexes items by the value under key; items sharing that value overwrite one another so the
     * last wins, and items lacking the key go under the null key.
     */
    public Map<String, Map<String, String>> list2Map(List<Map<String, String>> list, String key) {
        Map<String, Map<String, String>> map = new HashMap<String, Map<String, String>>();
        if (list == null || key == null) return map;
        for (int i = 0; i < list.size(); i++) {
            Map<String, String> item = list.get(i);
            map.put(item.get(key), item);
        }
        return map;
    }

    /**
     * Uses the same indexing as the method above but keeps only each item's val field, with the
     * same last-wins rule.
     */
    public Map<String, String> list2Map(List<Map<String, String>> list, String key, String val) {
        Map<String, String> map = new HashMap<String, String>();
        if (list == null || key == null || val == null) return map;
        for (int i = 0; i < list.size(); i++) {
            Map<String, String> item = list.get(i);
            map.put(item.get(key), item.get(val));
        }
        return map;
    }

    public Map<String, String> result(String status) {
        Map<String, String> result = new HashMap<String, String>();
        result.put("status", status);
        return result;
    }

    public Map<String, String> result(boolean status) {
        return result(status ? "1" : "0");
    }

    /**
     * info is added only when it is non-null, while failed always adds it.
     */
    public Map<String, String> result(String status, String info) {
        Map<String, String> result = result(status);
        if (info != null) result.put("info", info);
        return result;
    }

    /**
     * A map that already has a status is returned as it is; any other map resolves to
     * success(Object) and is wrapped as {status="1", info=map}.
     */
    public Object result(Map<String, String> map) {
        if (map.containsKey("status")) {
            return map;
        } else {
            return success(map);
        }
    }

    public Map<String, String> failed(String info) {
        Map<String, String> result = result("0");
        result.put("info", info);
        return result;
    }

    public Map<String, String> success() {
        return result("1");
    }

    public Map<String, String> success(String info) {
        return result("1", info);
    }

    /**
     * Unlike the String overloads, this keeps info as an object, so it is serialized as nested
     * JSON rather than as text.
     */
    public Map<String, Object> success(Object obj) {
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("status", "1");
        result.put("info", obj);
        return result;
    }

    /**
     * Serializes obj to JSON and passes it to Digest.encrypt with the request's certId attribute,
     * which decryptParams sets earlier in the request.
     */
    public Map<String, String> success(Object obj, HttpServletRequest req) {
        String cert = String.valueOf(req.getAttribute("certId"));
        String info = Digest.encrypt(obj2Str(obj), cert);
        return result("1", info);
    }

    public Object getAttr(HttpServletRequest req, String key) {
        return req.getAttribute(key);
    }

    /**
     * Creates a fresh certId, stores userId only after Digest.encrypt with that key, and uses one
     * uuid8 value for both token and uuid; all five entries are also sent as cookies before the
     * map is returned.
     */
    public Map<String, String> newToken(HttpServletRequest req, HttpServletResponse rsp, String userId, String ip) {
        String certId = Digest.randKey();
        Map<String, String> map = new HashMap<String, String>();
        map.put("userId", Digest.encrypt(userId, certId));
        map.put("token", Digest.uuid8());
        map.put("certId", certId);
        map.put("ipAddr", ip);
        map.put("uuid", map.get("token"));
        LOG.info("-> newToken..." + ip);
        setCookies(req, rsp, map);
        return map;
    }

    /**
     * Returns the first item whose key field equals val, or null when nothing matches or any
     * argument is null.
     */
    public Map<String, String> findIn(List<Map<String, String>> list, String key, String val) {
        if (list == null || key == null || val == null) return null;
        for (int i = 0; i < list.size(); i++) {
            if (val.equals(list.get(i).get(key))) return list.get(i);
        }
        return null;
    }

    public boolean findIn(List<String> list, String str) {
        if (list == null || str == null) return false;
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).equals(str)) return true;
        }
        return false;
    }

    public boolean findIn(String[] arr, String str) {
        if (arr == null || str == null) return false;
        for (int i = 0; i < arr.length; i++) {
            if (arr[i].equals(str)) return true;
        }
        return false;
    }

    /**
     * find accepts a match anywhere in str, while isMatch needs the whole string to match, so
     * "a1b" with "\\d" passes here but not in isMatch.
     */
    public boolean findIn(String str, String regex) {
        if (str == null || regex == null) return false;
        return Pattern.compile(regex).matcher(str).find();
    }

    public boolean isMatch(String str, String regex) {
        if (str == null || regex == null) return false;
        Pattern p = Pattern.compile(regex);
        return p.matcher(str).matches();
    }

    public boolean isInteger(String str) {
        return isMatch(str, "^-?\\d+$");
    }

    /**
     * Accepts an optional minus sign and an optional fraction that has digits after the dot:
     * "-3.5" passes, while "3." and ".5" do not.
     */
    public boolean isNumeric(String str) {
        return isMatch(str, "^(-?\\d+)(\\.\\d+)?$");
    }

    /**
     * Only the leading text has to parse, and SimpleDateFormat is lenient by default, so an
     * out-of-range field such as month 13 rolls over instead of failing.
     */
    public boolean isDatetime(String str) {
        try {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            formatter.parse(str);
            return true;
        } catch(ParseException e) {
            return false;
        }
    }

    /**
     * Returns null when strTime does not fit fromPattern; otherwise it renders the same instant
     * again, so a yyyyMMdd value gains dashes with toPattern "yyyy-MM-dd".
     */
    public String timeFormat(String strTime, String fromPattern, String toPattern) {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat(fromPattern);
        try {
            cal.setTime(sdf.parse(strTime));
        } catch (ParseException e) {
            LOG.error("-> timeFormat...");
            e.printStackTrace();
            return null;
        }
        sdf = new SimpleDateFormat(toPattern);
        return sdf.format(cal.getTime());
    }

    /**
     * Gives the milliseconds from begin to end, negative when end comes first; one hour apart
     * gives 3600000.
     */
    public long timeDiff(Date begin, Date end) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(end);
        long millis = cal.getTimeInMillis();
        cal.setTime(begin);
        millis -= cal.getTimeInMillis();
        return millis;
    }

    /**
     * A null end means the current time; a null begin or any unparsable value gives 0.
     */
    public long timeDiff(String begin, String end) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            if (end == null) end = today("yyyy-MM-dd HH:mm:ss");
            if (begin == null) return 0;
            return timeDiff(sdf.parse(begin), sdf.parse(end));
        } catch (ParseException e) {
            LOG.error("-> timeDiff...");
            e.printStackTrace();
        }
        return 0;
    }

    public String today(String pattern) {
        return today(pattern, Calendar.getInstance());
    }

    private String today(String pattern, Calendar cal) {
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        return sdf.format(cal.getTime());
    }

    /**
     * Shifts the current time by y years, going back for a negative y, and formats the result with
     * pattern.
     */
    public String nextYear(String pattern, int y) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.YEAR, y);
        return today(pattern, cal);
    }

    /**
     * month must be in yyyyMM form; Calendar.add carries across years, so adding 1 to a December
     * value gives January of the next year, and unparsable input returns null.
     */
    public String nextMonth(String month, int m) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMM");
        Calendar cal = Calendar.getInstance();
        try {
            cal.setTime(sdf.parse(month));
        } catch (ParseException e) {
            LOG.error("-> nextMonth...");
            e.printStackTrace();
            return null;
        }
        cal.add(Calendar.MONTH, m);
        return sdf.format(cal.getTime());
    }

    public String nextMonth(String month) {
        return nextMonth(month, 1);
    }

    public String prevMonth(String month, int m) {
        return nextMonth(month, -m);
    }

    public String prevMonth(String month) {
        return prevMonth(month, 1);
    }

    public String[] getHost(String uri) {
        int idx = uri.indexOf("://");
        uri = idx > 0 ? uri.substring(idx + 3) : uri;
        idx = uri.indexOf('/');
        uri = idx > 0 ? uri.substring(0, idx) : uri;
        return uri.split(":");
    }

    public String getRequestURI(HttpServletRequest req) {
        LOG.info("-> HttpRequest..." + req.getHeader("Referer"));
        String uri = req.getRequestURI();
        LOG.info("-> HttpRequest..." + uri);
        // Returns only the last path segment, so "/api/user/list" gives "list".
        return uri.substring(uri.lastIndexOf('/') + 1);
    }

    private String getDomain(HttpServletRequest req) {
        String ref = req.getHeader("Referer");
        LOG.info("-> host..." + ref);
        String host = ref == null ? req.getServerName() : getHost(ref)[0];
        LOG.debug("-> getDomain..." + host);
        String[] arr = host.split("\\.");
        return arr.length == 3 ? arr[1]+"."+arr[2] : host;
    }

    /**
     * Each value is URI-encoded here and decoded by getCookies and getCookie, so the two sides
     * must stay paired; a null map writes nothing.
     */
    public void setCookies(HttpServletRequest req, HttpServletResponse rsp, Map<String, String> map) {
        if (map == null) return;
        String domain = getDomain(req);
        for (Entry<String, String> e : map.entrySet()) {
            String val = Digest.encodeURIComponent(e.getValue());
            Cookie c = new Cookie(e.getKey(), val);
            c.setDomain(domain);
            c.setPath("/");
            rsp.addCookie(c);
        }
    }

    public Map<String, String> getCookies(HttpServletRequest req) {
        Map<String, String> map = new HashMap<String, String>();
        Cookie[] cookies = req.getCookies();
        if (cookies == null) return map;
        for (Cookie c : cookies) {
            String val = Digest.decodeURIComponent(c.getValue());
            map.put(c.getName(), val);
        }
        return map;
    }

    public String getCookie(HttpServletRequest req, String key) {
        Cookie[] cookies = req.getCookies();
        if (cookies != null) {
            for (Cookie c : cookies) {
                if (c.getName().equals(key)) {
                    return Digest.decodeURIComponent(c.getValue());
                }
            }
        }
        return null;
    }

    /**
     * A cookie is removed only if it is sent again with the domain and path used to set it and a
     * max age of 0; only the first cookie with that name is handled.
     */
    public void delCookie(HttpServletRequest req, HttpServletResponse rsp, String key) {
        Cookie[] cookies = req.getCookies();
        if (cookies != null) {
            for (Cookie c : cookies) {
                if (c.getName().equals(key)) {
                    c.setDomain(getDomain(req));
                    c.setPath("/");
                    c.setMaxAge(0);
                    rsp.addCookie(c);
                    break;
                }
            }
        }
    }

    /**
     * Expires every cookie the request sent, using the same domain and path as setCookies.
     */
    public void clearCookies(HttpServletRequest req, HttpServletResponse rsp) {
        Cookie[] cookies = req.getCookies();
        if (cookies != null) {
            String domain = getDomain(req);
            for (Cookie c : cookies) {
                c.setDomain(domain);
                c.setPath("/");
                c.setMaxAge(0);
                rsp.addCookie(c);
            }
        }
    }

    /**
     * Falls back to the loopback address text when the local host name cannot be resolved.
     */
    public String getLocalIp() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            e.printStackTrace();
            return "127.0.0.1";
        }
    }

    /**
     * A forwarded list such as "x, y" keeps only its first entry; an empty header, or one reading
     * "unknown", falls back to the socket's remote address.
     */
    public String getClientIp(HttpServletRequest req) {
        String ip = req.getHeader("X-Forwarded-For");
        LOG.info("-> X-Forwarded-For..." + ip);
        if(ip == null || ip.length() == 0 || "unknown".equalsIgnoreCase(ip)) {
            ip = req.getRemoteAddr();
        }
        if (ip != null && ip.indexOf(',') > 0) {
            ip = ip.substring(0, ip.indexOf(','));
        }
        return ip;
    }

    /**
     * Returns the upper-cased language of the request's preferred locale, such as "EN"; jsonParams
     * uses it as the default i18n value.
     */
    public String getLocale(HttpServletRequest req) {
        return req.getLocale().getLanguage().toUpperCase();
    }

    public final String[] getLocales() {
        return getConf("i18n.locales").split(",");
    }

    /**
     * Entries with an empty key or value are skipped, values pass through Digest.urlEncode, and
     * pairs follow the map's iteration order, so {a=1, b=""} gives "a=1".
     */
    public String buildQuery(Map<String, String> params) {
        if (params == null || params.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        boolean isJoint = false;
        for (Entry<String, String> e : params.entrySet()) {
            String key = e.getKey();
            String val = e.getValue();
            if (notEmpty(key, val)) {
                if (isJoint) {
                    sb.append("&");
                } else {
                    isJoint = true;
                }
                sb.append(key).append("=").append(Digest.urlEncode(val));
            }
        }
        return sb.toString();
    }

    /**
     * No arguments gives false; otherwise the result is true only when every value is non-null and
     * has non-empty text.
     */
    public boolean notEmpty(String... values) {
        if(values == null || values.length == 0) return false;
        for (int i = 0; i < values.length; i++) {
            if(isEmpty(values[i])) return false;
        }
        return true;
    }

    /**
     * A non-null object counts as empty only when its String.valueOf text is empty.
     */
    public boolean isEmpty(Object str) {
        return str == null || String.valueOf(str).length() == 0;
    }

    public <T> boolean isEmpty(Map<String, T> map) {
        return map == null || map.isEmpty();
    }

    /**
     * Steps up from min but never past max: min 10, step 5 and max 12 give 12.
     */
    public int toStep(int min, int max, int step) {
        int num = min + step;
        if (num > max) num = max;
        return num;
    }

    /**
     * Closes each non-null argument on its own; a failure is printed and skipped so that the rest
     * still close.
     */
    public void close(Closeable... closeables) {
        if (closeables != null && closeables.length > 0) {
            for (Closeable closeable : closeables) {
                if (closeable != null) {
                    try {
                        closeable.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Parses cents as a double and divides by 100, keeping two decimals, so "1234" gives "12.34";
     * unparsable input gives "0.00".
     */
    public String toYuan(String cents) {
        try {
            double d = Double.valueOf(cents);
            return new DecimalFormat("0.00").format(d / 100);
        } catch (Exception e) {
            LOG.error(e.getMessage());
            return "0.00";
        }
    }

    /**
     * Multiplies by 100 and rounds to a whole number rather than truncating, so "12.34", held as
     * 1233.9999..., still gives "1234"; unparsable input gives "0".
     */
    public String toCent(String yuan) {
        try {
            double d = Double.valueOf(yuan);
            return new DecimalFormat("#0").format(d * 100);
        } catch (Exception e) {
            LOG.error(e.getMessage());
            return "0";
        }
    }
}
