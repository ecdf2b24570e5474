/*
 * Activity that hosts the eGHL sale page. onCreate builds a frame with a hidden WebView under a
 * waiting image and reads the parameter map from the "EGHL_User_Params" Intent extra. onPostCreate
 * checks the required fields, hashes selected ones with EGHLUtils.getHash, and loads the resulting
 * GET URL. The WebViewClient then watches page loads: once the payment URL finishes it shows the
 * WebView and reports SALE PROCESSING, and once the merchant return URL finishes it reports
 * PAYMENT FINISHED. Reports are sent only if a listener was given through setEPayCallBack.
 */
package com.vallanor.eghl;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

@SuppressLint("SetJavaScriptEnabled")
public class EGHLSaleActivity extends Activity{
	private View epayView = null;
	private WebView epayWeb = null;
	private ImageView epayWaitingImage = null;
	private HashMap<String, String> ePayParams = null;
	private EGHLInterface EGHLCallback = null;
	
	/**
	 * These are set by packetPaymentURL, and onPageFinished compares each loaded URL against
	 * merchRetUrl and paymentURL.
	 */
	String hostGateway = null;
	String merchRetUrl = null;
	String paymentURL = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features have to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		epayView = eghlDrawView();
		setContentView(epayView);
		setTheme(android.R.style.Theme_Light_NoTitleBar);

		Intent intent = getIntent();
		// The activity expects to be started with an EGHLSerializableMap under "EGHL_User_Params".
		EGHLSerializableMap myMap = (EGHLSerializableMap)intent.getSerializableExtra("EGHL_User_Params");
		ePayParams = myMap.getMap();
	}

	private View eghlDrawView() {

		FrameLayout paymentView = new FrameLayout(this);
		paymentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		epayWaitingImage = new ImageView(this);
	   
      InputStream is = null;
		try {
			is = this.getResources().getAssets().open("guidehandicon.png");
			// The waiting image comes from an asset. If the asset can't be opened, the image stays
			// empty and the page still loads.
			if(is != null){
	     		Bitmap bitmap = BitmapFactory.decodeStream(is);
	     		epayWaitingImage.setImageBitmap(bitmap);
	     		is.close();
	     	}
		} catch (IOException e) {
			e.printStackTrace();
		}

        epayWeb = new WebView(this);
        epayWeb.getSettings().setJavaScriptEnabled(true);
        epayWeb.getSettings().setJavaScriptEnabled(true);
        epayWeb.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        epayWeb.getSettings().setAllowContentAccess(true);
        epayWeb.getSettings().setDomStorageEnabled(true);
        epayWeb.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        epayWeb.setWebViewClient(new EGHLWebView());
        // The WebView stays hidden until onPageFinished sees the payment URL and swaps it with the
        // waiting image.
        epayWeb.setVisibility(View.INVISIBLE);
        
        paymentView.addView(epayWeb);
        // The image is added last, so it draws above the WebView in the FrameLayout.
        paymentView.addView(epayWaitingImage);
		
		return paymentView;
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		
		// This runs after onCreate has filled ePayParams. A null result means a required field was
		// missing, and then nothing is loaded.
		paymentURL = packetPaymentURL(ePayParams);
		if(paymentURL == null){
			if(EGHLCallback != null)
				EGHLCallback.EGHLGetError(EGHLAPI.EGHL_PARAMS_ERR, "PARAMS ERROR");
		}else{
		 	epayWeb.loadUrl(paymentURL);
		}
	}

	/**
	 * Returns null if the map is null, or if any key in string_host_order is missing or empty, in
	 * which case the first such key is reported. Otherwise it returns PaymentGateway, then "?",
	 * then the URL-encoded non-empty fields of string_get_full in order. As a side effect it
	 * writes HashValue into the given map.
	 */
	private String packetPaymentURL(HashMap<String, String> hashMap){

		//Built the eGHL host url
		if(hashMap == null){
				return null;
		}

		/* packet the http get url */
			//check the important value exist
			String [] string_host_order =
		        {
		            "ServiceID",
		            "Amount",
		            "MerchantName",
		            "PaymentID",
		            "OrderNumber",
		            "CurrencyCode",
		            "LanguageCode",
		            "PymtMethod",
		            "PageTimeout",
		            "TransactionType",
		            "MerchantReturnURL",
		            "PaymentGateway"
		        };

			// The hash input is these values concatenated in this order with no separator,
			// skipping absent keys.
			String [] string_hash_order =
		        {
		            "Password",    
		            "ServiceID",    
		            "PaymentID",    
		            "MerchantReturnURL", 
		            "MerchantApprovalURL",
		            "MerchantUnApprovalURL",
		            "MerchantCallbackURL",
		            "Amount",
		            "CurrencyCode",
		            "CustIP",
		            "PageTimeout",
		            "CardNo",  
		            "Token"
		        };
			
			// This is the query field order, with HashValue last; it is computed just before this
			// list is used.
			String [] string_get_full =
		        {
		            "TransactionType",
		            "PymtMethod",
		            "ServiceID",
		            "PaymentID",
		            "OrderNumber",
		            "PaymentDesc",
		            "Amount",
		            "CustIP",
		            "CustName",
		            "CustEmail",
		            "CustPhone",
		            "MerchantName",
		            "CurrencyCode",
		            "LanguageCode",
		            "PageTimeout",
		            "PromoCode",
		            "B4TaxAmt",   
		            "TaxAmt",    
		            "EPPMonth", 
		            "CardHolder",
		            "CardNo",    
		            "CardExp",    
		            "CardCVV2",    
		            "IssuingBank",
		            "TokenType", 
		            "Token",    
		            "MerchantReturnURL",
		            "MerchantCallbackURL",
		            "MerchantApprovalURL",
		            "MerchantUnApprovalURL",
        			"Param6",
        			"Param7",
		            "HashValue"
		        };

			EGHLAPI.Log(0, "eGHL payment entry-params detect ...");
			// The loop stops at the first missing key, so only that key is reported. It also
			// captures the gateway and return URL that are needed later.
			for(int i = 0; i < string_host_order.length; i++){
				String key = string_host_order[i];
				String value = hashMap.get(key);

				EGHLAPI.Log(0, key + " = " + value);
				if((value == null) || (value.isEmpty())){
					String msg = "No value in tag: " + string_host_order[i].toString();
					EGHLAPI.Log(3, msg);
					if(EGHLCallback != null)
						EGHLCallback.EGHLGetError(EGHLAPI.EGHL_PARAMS_ERR, msg);
					return null;
				}else if(key.compareToIgnoreCase("PaymentGateway") == 0){
					hostGateway = value;
				}else if(key.compareToIgnoreCase("MerchantReturnURL") == 0){
					merchRetUrl = value;
				}
			}

			String hash_str = "";
			String get_param = "";

			for(int i = 0; i < string_hash_order.length; i++){
				String tmp_key = string_hash_order[i];
				String tmp_value = hashMap.get(tmp_key);
				if(tmp_value != null){
					hash_str += tmp_value;
				}
			}
			String hash_value = EGHLUtils.getHash(hash_str);
            EGHLAPI.Log(0, "Payment Hash: " + hash_value);
			// HashValue is written back into the caller's map, which is the same map this activity
			// holds as ePayParams.
			hashMap.put("HashValue", hash_value);

			for(int i = 0 ; i < string_get_full.length; i++){
				String tmp_key = string_get_full[i];
				String tmp_value = hashMap.get(tmp_key);
				String tmp_encoded = null;
				
				if((tmp_value != null) && (!tmp_value.isEmpty())){
					try {
						// Each value is percent-encoded, for example "a b&c" becomes "a+b%26c".
						tmp_encoded = URLEncoder.encode(tmp_value, "US-ASCII");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}

					get_param += tmp_key + "=" + tmp_encoded;
					// HashValue is never empty and is listed last, so the query never ends with
					// '&'.
					if(i != string_get_full.length - 1)
						get_param += "&";
				}
			}

			// hostGateway was captured during the validation loop above.
			get_param = hostGateway + "?" + get_param;
			return get_param;
	}

	public void setEPayCallBack(EGHLInterface eghlInterface){
		EGHLCallback = eghlInterface;
	}
	
	@Override
	public void onBackPressed(){
		EGHLAPI.Log(0, "Payment exit");
		// Going back closes the page without reporting any status to the callback.
		finish();
	}
	
	@Override
	protected void onPause(){
		super.onPause();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		EGHLAPI.Log(0, "Payment destroy");
	}
	
	private class EGHLWebView extends WebViewClient{
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			EGHLAPI.Log(0, "onPageStarted  "+url);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			EGHLAPI.Log(0, "onPageFinished  "+url);
			
			// This is an exact string match, so a return URL loaded with extra query text does not
			// count as finished.
			if(url.compareTo(merchRetUrl) == 0){
				if(EGHLCallback != null){
					EGHLCallback.EGHLGetStatus(EGHLAPI.EGHL_STA_OK, "PAYMENT FINISHED");
				}
			}
			
			// A match with paymentURL means the sale page itself has loaded, so it is revealed.
			if(url.compareTo(paymentURL) == 0){
				if(EGHLCallback != null){
					EGHLCallback.EGHLGetStatus(EGHLAPI.EGHL_STA_START_PAY, "SALE PROCESSING"); 
				}
				epayWeb.setVisibility(View.VISIBLE);
				epayWaitingImage.setVisibility(View.INVISIBLE);
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// The error is only reported; the views stay as they are.
			EGHLAPI.Log(3, "onReceivedError  "+description+" ..."+failingUrl);										
			if(EGHLCallback != null){
				EGHLCallback.EGHLGetError(EGHLAPI.EGHL_HOST_ERR, description);
			}
		}
		
		
		/**
		 * Cancelling makes that load fail, and no callback is sent for it.
		 */
		@Override
		public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
		     // invalid certificates are never accepted
		     handler.cancel();
		}
	}

}
