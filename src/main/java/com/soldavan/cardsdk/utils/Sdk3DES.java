package com.soldavan.cardsdk.utils;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

/**
 * SDK 3DES 工具
 * @ClassName: Sdk3DES
 */
public class Sdk3DES {

	private static final String UTF_8 = "UTF-8";
	/**
	 * 密钥算法
	 */
	public static final String KEY_ALGORITHM = "DESede";

	/**
	 * 3DES加密
	 * @param data 明文
	 * @param key  密钥
	 * @return Base64编码后的字符串
	 * @throws Exception
	 */
	public static String encryptThreeDESECB(String data, String key) throws Exception{
		// 创建密钥
		DESedeKeySpec dks = new DESedeKeySpec(key.getBytes(UTF_8));
		SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(KEY_ALGORITHM);//创建密钥工厂
		SecretKey secretKey = keyFactory.generateSecret(dks);//将DESedeKeySpec对象转成SecretKey对象
		Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");//定义加密算法或转换(3DES)
		cipher.init(Cipher.ENCRYPT_MODE, secretKey);
		byte[] encryptData = cipher.doFinal(data.getBytes(UTF_8));//加密
		return new String(Base64.encode(encryptData)).replaceAll("\r", "").replaceAll("\n", "");
	}
	
	/**
	 * 3DES解密
	 * @param data 密文
	 * @param key  密钥
	 * @return 解密后的字符串
	 * @throws Exception
	 */
	public static String decryptThreeDESECB(String data, String key) throws Exception{
		byte[] inputData = Base64.decode(data);
		DESedeKeySpec dks = new DESedeKeySpec(key.getBytes(UTF_8));
		//创建密钥工厂
		SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(KEY_ALGORITHM);
		//将DESedeKeySpec对象转换成SecretKey对象
		SecretKey secretKey = keyFactory.generateSecret(dks);
		Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, secretKey);
		byte[] decryptData = cipher.doFinal(inputData);
		return new String(decryptData, UTF_8);
	}
}
