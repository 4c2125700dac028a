/*
 * Only time is mutable, letting the queue count it down; in HelpersTest a notice pushed with 12
 * goes out after loops of 5 and 7.
 */
package com.lansabex;

/**
 * A queued notice: its text and the seconds left until it is sent.
 */
public class NotisVo {
    private String msg;
    private float time;

    public NotisVo(String msg, float time) {
        this.msg = msg;
        this.time = time;
    }

    public String getMsg() {
        return msg;
    }

    public float getTime() {
        return time;
    }

    public void setTime(float time) {
        this.time = time;
    }
}
