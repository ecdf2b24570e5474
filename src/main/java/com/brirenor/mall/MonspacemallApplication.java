/*
 * Builds a WeChat API handle once, when the application process starts, and registers the app id
 * with it. Other code reaches the handle through the static field.
 */
package com.brirenor.mall;

import android.app.Application;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class MonspacemallApplication extends Application{
    /**
     * Null until onCreate has run. It is set once per process and is shared by every caller.
     */
    public static IWXAPI mWxApi;
    @Override
    public void onCreate() {
        super.onCreate();
        mWxApi = WXAPIFactory.createWXAPI(this,"YOUR_WECHAT_APP_ID",true);
        mWxApi.registerApp("YOUR_WECHAT_APP_ID");
    }
}
