package com.meltelor.hms;

import org.jeromq.codec.Proxy;

public class HEncoder extends Proxy.ProxyEncoder {

    public HEncoder(int bufsize) {
        super(bufsize);
    }

    @Override
    protected byte[] getHeader(byte[] body) {
        // A LINK_ACK that rejects the link is an encoding error
        if (body[5] == HMSMessage.LINK_ACK && body[8] == HMSMessage.CODE_NOT_ALLOWED) {
            encoding_error();
        }

        return null;
    }

    @Override
    protected int headerSize() {
        return 0;
    }

}
