/*
 * Gates requests from other systems and from logged-in users. isSecretKey accepts the configured
 * app key, plain or as its MD5. Otherwise it looks up a ticket in Redis under "k."+key, decrypts
 * the jsonstr parameter with it, and stores the parsed map and the key as request attributes.
 * authAccess decrypts the userId cookie with certId, loads the user from Redis, checks that this
 * app's code is among the user's duties and validates the decrypted parameters. Each rejection
 * writes a JSON status to the response and returns false.
 */
package cn.ps1.aolai.service;

import cn.ps1.aolai.utils.Digest;

import java.io.PrintWriter;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.digest.DigestUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 第三方业务处理
 */
@Service
public class ThirdService {

    private static Logger LOG = LoggerFactory.getLogger(ThirdService.class);

    /**
     * Loaded from app.key on the first checkAppKey call and then cached for the whole class; a
     * null Md5Key is what triggers the load.
     */
    private static String AppKey = null;
    private static String Md5Key = null;

    @Autowired private AolaiService aolaiSvc;
    @Autowired private HttpService httpSvc;
    @Autowired private RedisService redisSvc;
    @Autowired private UtilsService utilsSvc;

    /**
     * 检查传入的key或key的MD5值是否与系统定义的app.key一致
     * @param k
     * @return
     */
    private boolean checkAppKey(Object k) {
        if (null == Md5Key) {
            AppKey = utilsSvc.getConf("app.key");
            Md5Key = DigestUtils.md5Hex(AppKey);
        }
        // Matches when k equals either the raw key or its lowercase hex MD5, so callers may send
        // either form.
        return AppKey.equals(k) || Md5Key.equals(k);
    }

    /**
     * 第三方登录逻辑
     * @param req request请求
     * @return boolean 始终返回false
     */
    public boolean thirdLogin(HttpServletRequest req, HttpServletResponse rsp, Map<String, String> cookies) {
        if(cookies.containsKey("userId") && cookies.containsKey("bindId")) {
        }
        return false;
    }

    /**
     * 验证请求是否是系统内部调用
     * @param req
     * @return
     */
    public boolean isSecretKey(HttpServletRequest req) {
        String jsonStr = req.getParameter("jsonstr");
        Object k = req.getParameter("k");
        // Without a k parameter, neither the app-key path nor the ticket path can apply.
        if (k == null) {
            return false;
        }
        if (checkAppKey(k)) {
            //key有效时直接放行
            if (null == jsonStr) {
                return true;
            }
            // With a valid app key, jsonstr is parsed as plain JSON and not decrypted, and the key
            // itself becomes certId.
            return setAttr(req,utilsSvc.json2Map(jsonStr),k);
        }

        //说明使用的是ticket的方式
        String ticket = redisSvc.get("k." + k);
        if(null == ticket) {
            return false;
        }
        //用ticket加passkey的方式解密jsonstr
        jsonStr = Digest.decrypt(jsonStr, ticket+k);
        Map<String,Object> map = utilsSvc.json2Map(jsonStr);
        //必须是一致的JSONSTR里的信息，所以校验用户提供的ticket是否正确
        if(!ticket.equals(map.get("ticket"))) {
            return false;
        }
        //从REDIS服务的匹配关系中验证Ticket必须对应相同的passkey，
        //否则就是非法的用户请求
        String certKey = redisSvc.get("a." + ticket);
        // The reverse entry "a."+ticket must point back to the same k that found the ticket, so a
        // ticket reached through one key cannot be used with another.
        if(null == certKey || !k.equals(certKey)) {
            return false;
        }
        return setAttr(req,map,certKey);
    }

    /**
     * Stores the payload as json and the accepted key as certId for later handlers; it returns
     * true so callers can return its result directly.
     */
    private boolean setAttr(HttpServletRequest req, Object obj, Object certStr) {
        req.setAttribute("json",obj);
        req.setAttribute("certId", certStr);
        return true;
    }

    /**
     * 控制访问
     * @param req
     * @param rsp
     * @return 如果是false表示需要立即返回response也就是拒绝访问理由放在response里
     *         如果是true表示不需要更改response也就是不拒绝访问，需要继续完成请求
     */
    public boolean authAccess(HttpServletRequest req, HttpServletResponse rsp, Map<String, String> cookies) throws Exception {
        //通过cookies中的userId和certId验证token有效性
        String cert = cookies.get("certId");
        String userId = Digest.decrypt(cookies.get("userId"), cert);
        //从REDIS服务器中获取用户信息
        Map<String, String> user = redisSvc.getUserInfo(userId);
        if(null == user) {
            //Token无效，清除token
            redisSvc.clearToken(cookies);
            // The stale token is dropped before the rejection is written with status 3.
            return invlidToken(rsp);
        }
        //验证用户权限是否能操作
        Map<String, Object> tmp = utilsSvc.json2Map(user.get("userDuty"));
        String appCode = utilsSvc.getConf("app.code");
        // userDuty is a JSON object keyed by app code; a user whose duties lack this app's
        // app.code is rejected with status 2.
        if(!tmp.containsKey(appCode)) {
            //无权访问该模块
            return invlidParams(rsp);
        }
        //验证请求参数是否有效
        String uri = utilsSvc.getRequestURI(req);
        // An empty result means no parameter checks; otherwise, for example, a value with two
        // semicolon-separated entries is split into an array of two and passed to availParams.
        String args = utilsSvc.getValid(uri);
        LOG.info("-> authAccess..." + uri + tmp.toString());
        //解密请求参数
        tmp = utilsSvc.decryptParams(req,userId,cert);
        if(args.length()>0 && !utilsSvc.availParams(tmp,args.split(";"))) {
            //请求参数无效
            return invlidParams(rsp);
        }

        return true;
    }

    /**
     * 无效的结果
     * @param rsp
     * @param status
     * @return
     * @throws Exception
     */
    private boolean invalidResult(HttpServletResponse rsp, String status)throws Exception  {
        // Content type and encoding are both set before getWriter, so the JSON body is written as
        // UTF-8.
        rsp.setContentType("application/json;charset=UTF-8");
        rsp.setCharacterEncoding("UTF-8");
        PrintWriter out = rsp.getWriter();
        out.write(utilsSvc.obj2Str(utilsSvc.result(status)));
        out.flush();
        // Closing the writer commits the response, so nothing more can be written after a false
        // return.
        out.close();
        return false;
    }

    /**
     * 无效的TOKEN
     * @param rsp
     * @return
     * @throws Exception
     */
    public boolean invlidToken(HttpServletResponse rsp)throws Exception {
        // Status "3" tells the client its token is no longer valid.
        return this.invalidResult(rsp,"3");
    }

    /**
     * 无效的参数
     * @param rsp
     * @return
     * @throws Exception
     */
    public boolean invlidParams(HttpServletResponse rsp)throws Exception {
        // Status "2" marks a refused module or invalid request parameters.
        return this.invalidResult(rsp,"2");
    }


}
