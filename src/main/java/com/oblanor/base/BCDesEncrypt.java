/*
 * Turns request and reply bodies into cipher text and back; encrypt and decrypt each build a fresh
 * cipher through cipher(), keyed from KEY's UTF-8 bytes, so no cipher state is shared between
 * calls.
 */
package com.oblanor.base;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES transport of the request and reply bodies: DES/ECB/PKCS5Padding over UTF-8 text, Base64
 * without line breaks. The server holds the same key.
 */
public class BCDesEncrypt {

	private static final String KEY = "sw0rd#13";

	public static String encrypt(String text) {
		try {
			byte[] out = cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes(StandardCharsets.UTF_8));
			return Base64.encodeToString(out, Base64.NO_WRAP);
		} catch (Exception e) {
			// Every failure is rethrown unchecked, so callers of encrypt need no try block, while
			// decrypt passes its checked exceptions on to the caller.
			throw new IllegalStateException(e);
		}
	}

	public static String decrypt(String text) throws Exception {
		// trim drops whitespace around the reply, such as a trailing newline, before the Base64
		// decoding.
		byte[] out = cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(text.trim(), Base64.NO_WRAP));
		return new String(out, StandardCharsets.UTF_8);
	}

	private static Cipher cipher(int mode) throws Exception {
		SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(mode, factory.generateSecret(new DESKeySpec(KEY.getBytes(StandardCharsets.UTF_8))));
		return cipher;
	}
}
