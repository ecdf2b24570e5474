/*
 * Client for follow-up eGHL transactions (refund, capture, query, reversal). Callers fill
 * ePayParams through setEGHLParams, then EGHLTransaction hashes selected fields with
 * EGHLUtils.getHash, builds a GET query on the PaymentGateway URL and fetches it on a background
 * thread. The reply is split into key/value pairs in ePayResult, which callers read back through
 * EGHLGetResponseValue. Success and failure are reported through the EGHLInterface set with
 * setEGHLCallBack. Logging is a static switch that applies to every user of EGHLAPI.Log.
 */
package com.vallanor.eghl;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Random;

import javax.net.ssl.HttpsURLConnection;

public class EGHLAPI {


	/**
	 * Status codes passed to EGHLGetStatus: 0 after a transaction reply or a finished payment, and
	 * 1 when the sale page has loaded.
	 */
	public final static int EGHL_STA_OK 			= 0;
	public final static int EGHL_STA_START_PAY 		= 1;

	/**
	 * Error codes passed to EGHLGetError: missing parameters versus network or host failures.
	 */
	public final static int		EGHL_PARAMS_ERR	= 1;
	public final static int		EGHL_HOST_ERR		= 2;

	public final static String EGHL_TRANS_REFUND	= "REFUND";
	public final static String EGHL_TRANS_CAPTURE	= "CAPTURE";
	public final static String EGHL_TRANS_QUERY		= "QUERY";
	public final static String EGHL_TRANS_REVERSAL   = "RSALE";

	public final static int EGHL_SDK_Version = 101;

	/**
	 * This flag is static, so setLog also controls the logging EGHLSaleActivity does through
	 * EGHLAPI.Log.
	 */
	private static boolean enable_log = false;	
	private HashMap<String, String> ePayParams = null;
	private HashMap<String, String> ePayResult = null;
	private EGHLSerializableMap myMap = null;
	private EGHLInterface sEGHLCallback = null;

	@SuppressWarnings("unchecked")
	public EGHLAPI(){
		ePayParams = new HashMap();
		ePayResult = new HashMap();
		myMap = new EGHLSerializableMap();
		myMap.setMap(ePayParams);
	}

	public void setEGHLCallBack(EGHLInterface sEGHLInterface){
		sEGHLCallback = sEGHLInterface;
	}
	
	/**
	 * Builds a 20-character ID from the prefix plus random decimal digits that fill the rest. For
	 * example, prefix "SO" gets 18 digits, and a prefix of 20 or more characters is returned with
	 * no digits added.
	 */
	public String getEGHLRandomID(String prefix){
		String returnValue = new String();
		if(prefix != null){
			returnValue += prefix;
		}
		int prefix_len = returnValue.length();
		int needid_len = 20 - prefix_len;
		int randomValue = 0;
		
		Random ram = new Random();

		for(int n = 0; n < needid_len; n++){
			// nextInt()%10 ranges from -9 to 9, so abs maps it to a digit from 0 to 9.
			randomValue = Math.abs(ram.nextInt()%10);			
			returnValue += String.valueOf(randomValue);			
		}
		return returnValue;
	}
    /**
     * add an attribute
     * @param key
     * @param value
     */
	public void setEGHLParams (String key, String value){
		ePayParams.put(key, value);
	}

    /**
     * remove an attribute
     * @param key
     */
    public void RemoveEGHLParam(String key){
        ePayParams.remove(key);
    }
    /**
     * remove all attribute
     */
    public void clearEGHLParams(){
        ePayParams.clear();
    }

    public EGHLSerializableMap getEGHLPaymentParams(){
		return myMap;
	 }
	
	
	/**
     * send webtrasaction
     * @param trans_type
     */
	public void EGHLTransaction(String trans_type){
		
		if(ePayParams != null){
            //query parameters in request order
			String [] string_order =
		        {
		            "PymtMethod",     //0
		            "ServiceID",      //1
		            "PaymentID",      //2
		            "Amount",         //3
		            "CurrencyCode",   //4
		            "TransactionType",//5
                    "HashValue"       //6
		        };

			// The hash input is these values joined with no separator, Password first, and absent
			// keys are skipped.
			String [] string_hash_order =
		        {
		            "Password",    //0
		            "ServiceID",   //1
		            "PaymentID",   //2
		            "Amount",      //3
		            "CurrencyCode" //4
		        };
            //set trans_type to TransactionType
            ePayParams.put("TransactionType", trans_type);

            // Without a PaymentGateway, the call reports EGHL_PARAMS_ERR and sends nothing. The
            // TransactionType written just above stays in the map.
            String host_str = ePayParams.get("PaymentGateway");
            if((host_str == null) || (host_str.isEmpty())){
                if(sEGHLCallback != null){
					sEGHLCallback.EGHLGetError(EGHL_PARAMS_ERR, "Not set payment gateway");
				}
				return;
			}

            //create hash value
			String hash_str = "";
            for(int i = 0; i < string_hash_order.length; i++){
                String tmp_key = string_hash_order[i];
                String tmp_value = ePayParams.get(tmp_key);
                if(tmp_value != null){
                    hash_str += tmp_value;
				}
            }
			String hash_value = EGHLUtils.getHash(hash_str);
            EGHLAPI.Log(0, trans_type + " Hash: " + hash_value);
			// HashValue is stored in the map so the query loop below picks it up as its last
			// field.
			ePayParams.put("HashValue", hash_value);


            // Only non-empty fields are added, in string_order, each followed by '&' except
            // HashValue. This gives "PymtMethod=..&ServiceID=..&...&HashValue=..".
            String get_param = "";
			int i = 0;
            for(i = 0; i < string_order.length; i++) {
                String tmp_key = string_order[i];
                String tmp_value = ePayParams.get(tmp_key);

                if ((tmp_value != null) && (!tmp_value.isEmpty())) {
                    get_param += tmp_key + "=" + tmp_value;
                    if (i != string_order.length - 1)
                        get_param += "&";
                }
            }
            host_str += "?";
            host_str += get_param;
            EGHLAPI.Log(0, trans_type + " : " + host_str);

            // The request runs asynchronously, so response values exist only after the callback
            // reports EGHL_STA_OK.
            GetHttps(host_str);
			
		} // if(ePayParams != null)
		
	}
	
	/**
	 * Returns null for any key absent from the last parsed reply.
	 */
	public String EGHLGetResponseValue(String key){
		if(ePayResult == null)
			return null;
		return ePayResult.get(key);
	}

    public void clearEGHLResponse(){
        ePayResult.clear();
    }

	public static void setLog(boolean logenable){
		enable_log = logenable;
	}

	/**
	 * Level 0 logs as debug, 1 as info, 2 as warning and 3 as error, and any other value falls
	 * back to debug. Nothing is logged until setLog(true) is called.
	 */
	public static void Log(int level, String msg){
		if(enable_log == false)
			return;
		switch(level){
			case 0:
				Log.d("EGHL-API", msg);
				break;
			case 1:
				Log.i("EGHL-API", msg);
				break;
			case 2:
				Log.w("EGHL-API", msg);
				break;
			case 3:
				Log.e("EGHL-API", msg);
				break;
			default:
				Log.d("EGHL-API", msg);
		}
	}


    /**
     * send http GET thread
     * @param stringUrl
     */
    private void GetHttps(final String stringUrl)
    {
        // The network I/O runs on a new thread, and the callbacks are invoked from that thread
        // rather than the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run()
            {
                try
                {
                    URL url = new URL(stringUrl);

                    HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                    conn.setDoOutput(true);
                    conn.setUseCaches(false);
                    // Of the calls in this block, only the TLSSocketFactory construction can throw
                    // the KeyManagementException or NoSuchAlgorithmException caught below.
                    conn.setSSLSocketFactory(new TLSSocketFactory());
                    // Get the response
                    BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    String line;
                    // a reply over several lines is parsed as one, and reported once
                    String reply = "";
                    while ((line = rd.readLine()) != null)
                    {
                        Log(0, line);
                        // For example, the reply lines "A=1" and "B=2" become "A=1&B=2".
                        reply += (reply.isEmpty() ? "" : "&") + line;
                    }
                    // The reply is parsed before the OK status is sent, so the callback can read
                    // values straight away.
                    parse_result(reply);
					if(sEGHLCallback != null){
						sEGHLCallback.EGHLGetStatus(EGHL_STA_OK, "OK");
					}
                    rd.close();
                }
                catch (KeyManagementException | NoSuchAlgorithmException | IOException e)
                {
                    // Any failure, from TLS setup to reading, is reported the same way, as
                    // EGHL_HOST_ERR with "NET ERROR".
                    if(sEGHLCallback != null){
                        sEGHLCallback.EGHLGetError(EGHL_HOST_ERR, "NET ERROR");
                    }
                    e.printStackTrace();
                }
            }
        }).start();
    }


    /**
     * parse the result string
     * @param s
     */
    private boolean parse_result(String s){
        // Each call replaces the whole previous result. A pair that doesn't split into exactly two
        // parts is dropped, so "TxnStatus=0&Bad&X=a=b" keeps only TxnStatus.
        if((ePayResult == null) || (s == null))
            return false;

        String[] string_data = stringAnalytical(s, '&');
        ePayResult.clear();

        for(String tmp : string_data){

            String[] string_tag = stringAnalytical(tmp, '=');

            if(2 == string_tag.length){
                String field = string_tag[0];
                String value = string_tag[1];

                ePayResult.put(field, value);
            }
        }
        return true;
    }

    /**
     * split a string at a separator
     * @param data string data
     * @param ch the separtor
     * @return String []
     */
    private String[] stringAnalytical(String data, char ch){

        // Splits data on ch and drops one leading separator and any trailing one. For example,
        // "a&b&" gives ["a","b"], "&a" gives ["a"], and "a&&b" gives ["a","","b"].
        if(-1 == data.indexOf(ch)){
            String[] str=new String[1];
            str[0]=data;
            return str;
        } else {
            char[] chAy = data.toCharArray();
            int len = chAy.length;
            int tag = 0;
            // Separators at the first and last positions are not counted, because the leading one
            // is stripped below and a trailing one produces no element.
            for(int i = 1; i < len-1; i++){
                if(ch == chAy[i])
                    tag ++;
            }
            String[] str = new String[tag+1];
            int start = data.indexOf(ch);
            if(start == 0){
                data = data.substring(start+1);
            }
            if(-1 == data.indexOf(ch)){
                String[] str2 = new String[1];
                str2[0] = data;
                return str2;
            } else {
                int i = 0;
                while(-1 != data.indexOf(ch)){
                    int index = data.indexOf(ch);
                    str[i++] = data.substring(0, index);
                    data = data.substring(index + 1);
                    if(-1 == data.indexOf(ch)&& data.length() > 0)
                        str[i++] = data.substring(0);
                }
                return str;
            }
        }
    }

}
