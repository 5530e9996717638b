/*
 * Public fields that PushMessageLoader fills from one item of the data array.
 */
package com.lormebex.sdk.bean;

/**
 * One message from the push server, with the poll interval the server asked for (ms).
 */
public class PushMessage {
    public int id;
    public int viewType;
    public String title;
    public String body;
    public long interval;
}
