/*
 * Static fields shared across the app: a pending-message flag, an incoming number and text, and
 * the log of sent messages.
 */
package com.lantelix.androidsms;

public class Global {
	public static char SMSMerker='\0';
	public static String INNUMBER;
	public static String INSMS;
	public static char anzmess='\0';
	public static String messages="";
}
