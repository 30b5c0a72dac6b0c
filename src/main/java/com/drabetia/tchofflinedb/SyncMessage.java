/*
 * Wraps sync status reports as Android Messages: the process number becomes Message.what and a
 * SyncMessage holding process name, code, text and payload rides in obj, so Handlers can switch on
 * what and then read the fields.
 */
package com.drabetia.tchofflinedb;

import android.os.Message;

public class SyncMessage {

    public int processInt;
    public String process;
    public int code;
    public String message;
    public Object payload;

    public SyncMessage(int processInt, String process, int code, String message, Object payload) {
        this.processInt = processInt;
        this.process = process;
        this.code = code;
        this.message = message;
        this.payload = payload;
    }

    /**
     * Shorter overloads default code to 0 and message and payload to null.
     */
    public static Message newMessage(int processInt, String process) {
        return newMessage(processInt, process, 0, null, null);
    }

    public static Message newMessage(int processInt, String process, int code, String message) {
        return newMessage(processInt, process, code, message, null);
    }

    public static Message newMessage(int processInt, String process, int code, String message, Object payload) {
        SyncMessage syncMsg = new SyncMessage(processInt, process, code, message, payload);

        Message msg = new Message();
        msg.what = processInt;
        msg.obj = syncMsg;

        return msg;
    }
}
