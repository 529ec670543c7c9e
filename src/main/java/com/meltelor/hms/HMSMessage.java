/*
 * Protocol constants: request and acknowledgement type bytes, each ack one above its request, and
 * the result codes HWorker writes into response bodies.
 */
package com.meltelor.hms;

public class HMSMessage {

    public static final byte LINK = 0x01;
    public static final byte LINK_ACK = 0x02;
    public static final byte SUBMIT = 0x03;
    public static final byte SUBMIT_ACK = 0x04;
    public static final byte SESSION_CLOSE_REQ = 0x05;
    public static final byte SESSION_CLOSE_ACK = 0x06;
    public static final byte LAST_REQ = 0x07;
    public static final byte LAST_ACK = 0x08;

    public static final byte CODE_OK = 0x00;
    public static final byte CODE_INVALID = 0x01;
    public static final byte CODE_NOT_ALLOWED = 0x02;
    public static final byte CODE_DISK_ERROR = 0x02;
    public static final byte CODE_SERVER_ERROR = 0x03;

}
