/*
 * Helpers for the eGHL client: a lowercase-hex SHA-256 digest of a string, used for HashValue, and
 * normalising an amount string to two decimals.
 */
package com.vallanor.eghl;

import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class EGHLUtils {

	public static String HexToString(byte[] data, int b, int e) {
		String s = new String();
		int tmp;
		for (int i = b; i < e; i++) {
			// A signed byte is mapped into the range 0 to 255, for example -1 gives 255+0 = 255
			// and -128 gives 255-127 = 128. Each byte then becomes two lowercase hex digits.
			tmp = data[i];
			if (tmp < 0) {
				tmp = 255 + ++tmp;
			}
			s += Integer.toHexString(tmp >> 4);
			s += Integer.toHexString(tmp & 15);
		}
		return s;
	}

	public static String getHash(String hash_data){
		MessageDigest md = null;

		try {
			md = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			Log.i("hash sha256",e.toString());
		} 

		md.reset();

	    // getBytes() uses the platform default charset, so non-ASCII input is hashed as that
	    // charset encodes it.
	    byte[] output = md.digest(hash_data.getBytes());

        return HexToString(output, 0, output.length);
	}

	/**
	 * The decimal part is truncated, not rounded: "12.345" gives "12.34", ".5" gives "0.50", and
	 * "7" gives "7.00".
	 */
	public static String toStandardAmount(String amount){
		String integer = null;
		String decimal = null;
		//如果是空或者是null 返回0.00
		if((amount == null) || (amount.isEmpty()) || (amount.compareTo("0.00") == 0))
			return "0.00";

		//判断是否含有“.” 如果没含有 直接返回
		if(!amount.contains(".")){
			return amount + ".00";
		}
		
		//如果含有“.” 取出小数点左边和右边的数字
		integer = amount.substring(0, amount.indexOf("."));
		decimal = amount.substring(amount.indexOf(".") + 1, amount.length());

		//如果整数为空 认为是个0.gg这样的类型
		if((integer == null) || (integer.isEmpty())){
			integer = "0";
		}

		//如果不为空 小数点右边小于2位数 进行补0 然后返回
		if(decimal.length() < 2){
			decimal = (decimal + "00").substring(0, 2);
			return integer + "." + decimal;
		}else if(decimal.length() > 2){
			decimal = decimal.substring(0, 2);
			return integer + "." + decimal;
		}
		
		return integer + "." + decimal;
	}
	

}
