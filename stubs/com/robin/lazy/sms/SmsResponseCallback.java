/*
 * One method, called with the message body.
 */
package com.robin.lazy.sms;

/** Stand-in for the SMS library's callback: gets the body of a newly arrived SMS. */
public interface SmsResponseCallback {

    void onCallbackSmsContent(String smsContent);
}
