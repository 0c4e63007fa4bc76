/*
 * Hashes that the apps send to the server: a SHA-1 digest written as 40 lower-case hex characters.
 */
package com.quanetia.shared.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class TCStringUtils {

	public static String hashSingleStringForServer(String value) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(value.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Hashes the first string joined to the second, e.g. a password with the server's date. */
	public static String hashTwoStringsForServer(String first, String second) {
		return hashSingleStringForServer(first + second);
	}
}
