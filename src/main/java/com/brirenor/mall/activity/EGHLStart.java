/*
 * Runs a payment sale through EGHLSaleActivity, reading the caller's parameters from the
 * "EGHL_User_Params" extra. It registers a callback that reports the outcome to the calling
 * activity through setResult and then finishes. Status 0 ends with result code 0. An error ends
 * with code 1 and a "msg" extra such as "Err: 5 timeout".
 */
package com.brirenor.mall.activity;

import android.content.Intent;
import android.os.Bundle;

import com.vallanor.eghl.EGHLInterface;
import com.vallanor.eghl.EGHLSaleActivity;
import com.vallanor.eghl.EGHLSerializableMap;

import java.util.HashMap;
import java.util.Map;

public class EGHLStart extends EGHLSaleActivity {

    private String TAG = "EGHL-SDEMO";

    private EGHLInterface EPayCallback = null;
    private HashMap<String,String> eGHLParams = null;

    /**
     * Only assigned when the reported status is 0.
     */
    int statusCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Get user payment parameter sent from activity

        eGHLParams = ((EGHLSerializableMap) getIntent().getSerializableExtra("EGHL_User_Params")).getMap();

        for ( Map.Entry<String, String> param : eGHLParams.entrySet() ) {
        }

        //Get call back from user
        EPayCallback = new EGHLInterface() {

            @Override
            public void EGHLGetStatus(int status, String details) {
                // Any non-zero status sets no result and leaves the activity open.
                if (status == 0) {
                    statusCode = status;
                    setResult(0);
                    finish();
                }
            }

            @Override
            public void EGHLGetError(int code, String errormsg ) {
                // The error code and message are folded into one string, because the caller gets a
                // single "msg" extra.
                String err = "Err: " + code + " " + errormsg;
                Intent data = new Intent();
                data.putExtra("msg",err);
                setResult(1,data);
                finish();
            }
        };

        // The callback takes effect only once it is registered with the superclass.
        setEPayCallBack(EPayCallback);
    }

}
