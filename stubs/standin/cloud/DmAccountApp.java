/* Stand-in for the account app (AccountManager type com.elvator.dmaccount), another program: it signs a
 * user in at the cloud's login.do and keeps the account, its token and the account JSON in the
 * AccountManager, where NewDAuth finds them. */
package standin.cloud;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import cn.hutool.crypto.SecureUtil;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elvator.support.auth.NewDAuth;
import com.github.kevinsawicki.http.HttpRequest;

public class DmAccountApp {
    public static boolean signIn(Context context, String loginname, String password) {
        JSONObject reply = JSON.parseObject(HttpRequest.post("http://cloud.example:8080/cloud/api/auth/login.do")
                .form("loginname", loginname).form("password", SecureUtil.md5(password)).body());
        if (reply.getIntValue("code") != 200) {
            return false;
        }
        AccountManager manager = AccountManager.get(context);
        Account account = new Account(loginname, NewDAuth.ACCOUNT_TYPE);
        manager.addAccountExplicitly(account, null, null);
        manager.setAuthToken(account, NewDAuth.AUTH_TOKEN_TYPE, reply.getString("token"));
        manager.setUserData(account, NewDAuth.KEY_ACCOUNT, reply.getString("user"));
        return true;
    }
}
