/*
 * Receives WeChat's reply to the app's login request. handleIntent routes the intent to onResp. A
 * successful SendAuth response starts GetProfile, which makes two GETs in turn off the main
 * thread: the code is exchanged for a token, then the token for the profile. The activity finishes
 * in every case, on success only after the background work ends.
 */
package com.brirenor.mall.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.brirenor.mall.MonspacemallApplication;
import com.brirenor.mall.core.Constant;
import com.brirenor.mall.core.Core;
import com.brirenor.mall.core.Url;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import org.json.JSONObject;

import okhttp3.Response;

/**
 * WeChat answers the app's SendAuth request here. The authorisation code is turned into an access
 * token and then the user's profile, which LoginActivity.onResume picks up from the DataHolder.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // handleIntent returns false for an intent it cannot read as a WeChat reply, so the screen
        // closes without doing anything.
        if (!MonspacemallApplication.mWxApi.handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // A reply delivered to an already open instance goes through the same handler.
        MonspacemallApplication.mWxApi.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {
    }

    @Override
    public void onResp(BaseResp baseResp) {
        // A cancelled or denied login, or any other response type, only closes the screen and
        // stores nothing.
        if (baseResp instanceof SendAuth.Resp && baseResp.errCode == BaseResp.ErrCode.ERR_OK) {
            new GetProfile().execute(((SendAuth.Resp) baseResp).code);
        } else {
            finish();
        }
    }

    private class GetProfile extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {
            try {
                // Each replace needs its placeholder text, such as "appid=APPID", to appear
                // literally in the URL template. Otherwise the URL goes out unchanged.
                Response response = Core.getInstance().getNetConnection().getRequest(Url.GET_WEIXIN_ACCESS_TOKEN
                        .replace("appid=APPID", "appid=" + Constant.WEIXIN_APP_ID)
                        .replace("secret=SECRET", "secret=" + Constant.WEIXIN_APP_SECRET)
                        .replace("code=CODE", "code=" + strings[0]));
                // An error reply without access_token or openid makes getString throw
                // JSONException. The catch below turns that, and any network failure, into a null
                // result.
                JSONObject token = new JSONObject(response.body().string());
                response = Core.getInstance().getNetConnection().getRequest(Url.GET_WEIXIN_PROFILE
                        .replace("access_token=ACCESS_TOKEN", "access_token=" + token.getString("access_token"))
                        .replace("openid=OPENID", "openid=" + token.getString("openid")));
                // The profile body is returned as raw JSON text, unparsed.
                return response.body().string();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String profile) {
            // On null nothing is stored, so the profile stays unset and the login does not
            // continue.
            if (profile != null) {
                Core.getInstance().getDataHolder().setWeixinProfile(profile);
            }
            finish();
        }
    }
}
