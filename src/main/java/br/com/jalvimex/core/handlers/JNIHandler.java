/*
 * Holds a user id and beep value; getUserId prefixes the id with its length as one char.
 */
package br.com.jalvimex.core.handlers;

public class JNIHandler {
	public static String userId = "INVALID_ID";

	public static int beep;

	public static String getUserId() {
		return (char) userId.length() + userId;
	}

	public static int getBeep() {
		return beep;
	}
}
