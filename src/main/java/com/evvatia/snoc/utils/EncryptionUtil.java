package com.evvatia.snoc.utils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import com.evvatia.common.configuration.PropertiesLoader;

/**
 * The maker's decryption of stored credentials: AES (ECB, PKCS5 padding) of a Base64 text with the 16-character key
 * of the setting ENCRYPTION_KEY.
 */
public final class EncryptionUtil {

	private EncryptionUtil() {
	}

	public static String decrypt(String encrypted) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(
				PropertiesLoader.getValueFor("ENCRYPTION_KEY").getBytes(StandardCharsets.UTF_8), "AES"));
		return new String(cipher.doFinal(Base64.getDecoder().decode(encrypted)), StandardCharsets.UTF_8);
	}
}
