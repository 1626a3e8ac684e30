package com.valdanix.util.msg.pub.util;

import java.io.UnsupportedEncodingException;

public class NameUtil {
	/**
	 *
	 * @param name
	 * @Description:计算Name种子
	 * @return: int
	 */
	public static int calcSeed(String name,int seed){
		int result = 0;
		try{
			if(name != null){
				byte[] byteName = name.getBytes("UTF-8");
				int sum = 0;
				// Java bytes are signed, so non-ASCII UTF-8 bytes subtract; floorMod keeps the result
				// in 0 to seed-1. For example, "ab" with seed 10 gives 195 % 10 = 5.
				for (byte b : byteName) {
					sum += b;
				}
				// A seed of 0 throws ArithmeticException here; a null name returns 0.
				result = Math.floorMod(sum, seed);
			}
		}catch (UnsupportedEncodingException e){
			e.printStackTrace();
		}
		return result;
	}
}
