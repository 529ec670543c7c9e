/*
 * Frames incoming requests for the router socket: each request begins with an 8-byte header of a
 * version byte, a 4-byte serial, a type byte and an unsigned 16-bit length, and parseHeader()
 * returns that length, or -1 for a type outside the four request types. getIdentity() builds the
 * identity the router puts in front of a request, which HWorker parses back for the topic and a
 * session key.
 */
package com.meltelor.hms;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

import org.jeromq.codec.Proxy;

public class HDecoder extends Proxy.ProxyDecoder {

    // TODO Start at random values
    private static AtomicInteger id = new AtomicInteger();

    private static String topic;
    static {
        // TODO Read from some place
        topic = "hms";
    }
    /**
     * Set by parseHeader() and read by getIdentity() to pick the first identity byte.
     */
    private byte type;

    public HDecoder(int bufsize, long limit) {
        super(bufsize, limit);
    }

    @Override
    protected boolean preserveHeader() {
        return true;
    }

    @Override
    protected byte[] getIdentity() {
        // Layout: one tag byte, the topic length, the topic bytes, then a 4-byte counter value; a
        // LINK takes its tag from the shared counter, other types from the topic hash.
        ByteBuffer buffer = ByteBuffer.allocate(topic.length() + 6);
        if (type == HMSMessage.LINK) {
            // Identity for the client's first message
            buffer.put((byte) (0xFF & id.incrementAndGet()));
        } else {
            buffer.put((byte) (0xFF & topic.hashCode()));
        }
        buffer.put((byte) topic.length());
        buffer.put(topic.getBytes());
        buffer.putInt(id.incrementAndGet()); // TODO Read from property
        return buffer.array();
    }

    @Override
    protected int parseHeader(byte[] header) {
        ByteBuffer buffer = ByteBuffer.wrap(header);
        buffer.get();// skip version
        buffer.getInt(); // skip serial
        type = buffer.get();
        if (!checkType(type))
            return -1;

        // The length is an unsigned short
        int length = buffer.getShort();
        if (length < 0) {
            // Restores the unsigned value: 0xFFFF read as a short is -1 and becomes 65535.
            length = 0xFFFF & length;
        }
        return length;
    }

    private boolean checkType(byte type) {
        return type == HMSMessage.LINK ||
                type == HMSMessage.SUBMIT ||
                type == HMSMessage.SESSION_CLOSE_REQ ||
                type == HMSMessage.LAST_REQ;
    }

    @Override
    protected boolean parseBody(byte[] body) {
        return true;
    }

    @Override
    protected int headerSize() {
        return 8;
    }

}
