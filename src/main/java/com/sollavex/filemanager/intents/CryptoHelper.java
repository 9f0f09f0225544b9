/*
 * Turns strings into Base64 ciphertext and back. The AES pair derives a 256-bit key from a
 * password with a PBE factory, using a random 16-byte salt and 256 iterations. encryptAes writes
 * Base64 of salt, IV and ciphertext in that order, and decryptAes reads the same layout back.
 * decryptDes instead uses the key string passed to the constructor. On any exception the decrypt
 * methods print the stack trace and return the input unchanged, while encryptAes returns null.
 */
package com.sollavex.filemanager.intents;

import android.util.Base64;

import com.sollavex.filemanager.util.DisplayUtils;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoHelper {
	/**
	 * Used only by decryptDes, where its UTF-8 bytes are the DESede key material; DESedeKeySpec
	 * needs at least 24 bytes.
	 */
	private String key;
	public CryptoHelper(String key) {
		this.key = key;
	}
	
	public String decryptAes(String password, String input) {
		try {
			SecretKeyFactory factory = SecretKeyFactory.getInstance("PBEwithSHA256AND256BITAES-CBC-BC");
			byte[] salt = new byte[16];
			// Decoded layout: bytes 0–15 salt, 16–31 IV, the rest ciphertext; a 64-byte decode
			// leaves 32 bytes of ciphertext.
			byte[] raw = Base64.decode(input, Base64.DEFAULT);
			// chop header
			System.arraycopy(raw, 0, salt, 0, 16);
			
			// Iteration count and key length must match encryptAes exactly, or a different key is
			// derived and doFinal fails.
			PBEKeySpec keySpec = new PBEKeySpec(password.toCharArray(), salt, 256, 256);
			byte[] keyData = factory.generateSecret(keySpec).getEncoded();
			
			SecretKeySpec key = new SecretKeySpec(keyData, "AES/CBC/PKCS5Padding");
			
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(raw, 16, 16));
			byte[] results = cipher.doFinal(raw, 16 + 16, raw.length - 16 - 16);

			return new String(results, "UTF8");
		} catch (Exception ignore) {
			ignore.printStackTrace();
		}
		// On failure the caller gets back the original string, so an undecryptable value passes
		// through as-is.
		return input;
	}

	public String decryptDes(String input) {
		
		try {
			DESedeKeySpec keySpec = new DESedeKeySpec(key.getBytes("UTF8"));
			SecretKey sk = SecretKeyFactory.getInstance("DESede").generateSecret(keySpec);
			byte[] raw = Base64.decode(input, Base64.DEFAULT);
			
			Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
			
			cipher.init(Cipher.DECRYPT_MODE, sk);
			
			byte[] result = cipher.doFinal(raw);
			return new String(result, "UTF8");
		} catch (Exception ignore) {
			ignore.printStackTrace();
		}
		return input;
	}
	
	public String encryptAes(String password, String input) {
		try {
			SecretKeyFactory factory = SecretKeyFactory.getInstance("PBEwithSHA256AND256BITAES-CBC-BC");
			byte[] salt = new byte[16];
			SecureRandom random = new SecureRandom();
			random.nextBytes(salt);
			
			PBEKeySpec keySpec = new PBEKeySpec(password.toCharArray(), salt, 256, 256);
			byte[] keyData = factory.generateSecret(keySpec).getEncoded();
			
			SecretKeySpec key = new SecretKeySpec(keyData, "AES/CBC/PKCS5Padding");
			
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			// A fresh random IV and salt per call mean the same input encrypts to different output
			// each time.
			byte[] iv = new byte[16];
			random.nextBytes(iv);
			cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
			byte[] results = cipher.doFinal(input.getBytes("UTF8"));
			
			// The salt, IV, ciphertext order here fixes the offsets decryptAes reads.
			return Base64.encodeToString(DisplayUtils.concatBytes(salt, iv, results), Base64.DEFAULT);
		} catch (Exception ignore) {
			ignore.printStackTrace();
		}
		return null;
	}
}
