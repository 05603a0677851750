/*
 * Obtains authentication tokens per project and keeps them in two static maps keyed by project id,
 * one holding the token and one holding the time it was requested. fetchToken first looks for a
 * cached token younger than five hours. On a miss it builds a password-authentication JSON body,
 * posts it to the user's token endpoint plus /v3/auth/tokens, takes the token from the
 * X-Subject-Token response header and stores it with its request time. getCachedToken applies the
 * same age check without any network call and returns null on a miss.
 */
package com.huawei.rasr;

import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.rasr.bean.UserInfo;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Response;

public class TokenService {
    /**
     * These maps are shared by every caller in the process, and a cache entry counts only when
     * both this map and tokenTimestamps hold the project id.
     */
    private static ConcurrentHashMap<String, String> tokenCache = new ConcurrentHashMap<>(); // key为projectId, value为token
    private static ConcurrentHashMap<String, Long> tokenTimestamps = new ConcurrentHashMap<>(); // key为projectId, value为时间戳

    /**
     * 获取缓存中的token
     * @param projectId 项目ID
     * @return token
     */
    public static String getCachedToken(String projectId) {
        long currentTime = System.currentTimeMillis();

        if (tokenCache.containsKey(projectId) && tokenTimestamps.containsKey(projectId)) {
            long cachedTime = tokenTimestamps.get(projectId);

            // 如果缓存的token未过期（5小时内有效）
            if (currentTime - cachedTime < 5 * 60 * 60 * 1000) { // 5小时 = 18000000毫秒
                Log.d("TokenService", "use token cache");
                return tokenCache.get(projectId);
            }
        }

        return null; // 如果没有有效的缓存，返回null
    }
    /**
     * 获取token
     * @param userInfo 用户信息
     */
    public static String fetchToken(UserInfo userInfo) throws Exception{
        String projectId=userInfo.getProjectId();
        // This time is taken before the request is sent, so the stored timestamp, and with it the
        // five-hour window, starts from the moment of asking rather than receiving.
        long currentTime = System.currentTimeMillis();

        // 如果缓存中存在token且未过期，直接返回缓存的token
        if (tokenCache.containsKey(projectId) && tokenTimestamps.containsKey(projectId)) {
            long cachedTime = tokenTimestamps.get(projectId);
            if (currentTime - cachedTime < 5 * 60 * 60 * 1000) { // 5小时 = 18000000毫秒
                Log.d("TokenService", "use token cache");
                return tokenCache.get(projectId); // 返回缓存中的token
            }
        }
        JSONObject jsonObject=buildAuthRequest(userInfo.getUserName(),userInfo.getPassword(),userInfo.getDomainName(),userInfo.getServiceRegion());
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json; charset=UTF-8");
        Response response=HttpHelper.post(userInfo.getTokenEndpoint()+"/v3/auth/tokens", headers, jsonObject.toJSONString());
        String token = response.headers().get("X-Subject-Token");
        // A missing or empty header is the only failure signal checked; the body is read just to
        // put the server's message into the log and the thrown exception.
        if (TextUtils.isEmpty(token)){
            String errMsg=response.body().string();
            Log.e("TokenService","Fail to get token, please check the username and password. "+errMsg);
            throw new Exception("获取token失败，"+errMsg);
        }else {
            response.close();
            // 将token缓存起来，并记录申请时间
            tokenCache.put(projectId, token);
            tokenTimestamps.put(projectId, currentTime);

            return token;
        }
    }

    /**
     * Produces
     * {"auth":{"identity":{"methods":["password"],"password":{"user":{"name","password","domain":{"name"}}}},"scope":{"project":{"name":serviceRegion}}}},
     * where the scope's project name is the region string and not the project id.
     */
    private static JSONObject buildAuthRequest(String userName,String password,String domainName,String serviceRegion) {
        JSONObject auth = new JSONObject();
        JSONObject identity = new JSONObject();
        JSONArray methods = new JSONArray();
        methods.add("password");
        identity.put("methods", methods);

        JSONObject passwordObj = new JSONObject();
        JSONObject user = new JSONObject();
        user.put("name", userName);
        user.put("password", password);
        JSONObject domain = new JSONObject();
        domain.put("name", domainName);
        user.put("domain", domain);
        passwordObj.put("user", user);
        identity.put("password", passwordObj);

        JSONObject scope = new JSONObject();
        JSONObject project = new JSONObject();
        project.put("name", serviceRegion);
        scope.put("project", project);

        auth.put("identity", identity);
        auth.put("scope", scope);

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("auth", auth);
        return jsonObject;
    }
}
