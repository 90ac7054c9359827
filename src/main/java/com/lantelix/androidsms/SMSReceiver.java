/*
 * Joins the message parts of an incoming SMS broadcast into one text and stores it in Global's
 * static fields, together with the sender, a set SMSMerker flag and a line appended to the log.
 */
package com.lantelix.androidsms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

public class SMSReceiver extends BroadcastReceiver {

	// hands an incoming SMS to MainActivity.sendBluetooth() through Global
	@Override
	public void onReceive(Context context, Intent intent) {
		// The parts are concatenated in the order the intent delivers them, and number keeps the
		// address of the last part.
		String text = "";
		String number = null;
		for (SmsMessage sms : Telephony.Sms.Intents.getMessagesFromIntent(intent)) {
			number = sms.getOriginatingAddress();
			text = text + sms.getMessageBody();
		}
		// If the intent holds no parts, number stays null and Global is left unchanged.
		if (number != null) {
			Global.INNUMBER = number;
			Global.INSMS = text;
			Global.SMSMerker = 1;
			Global.messages = Global.messages + number + ": " + text + "\n";
		}
	}
}
