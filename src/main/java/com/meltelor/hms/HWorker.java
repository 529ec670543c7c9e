/*
 * Handles client requests forwarded over an in-process DEALER socket. loop() reads each request as
 * a run of frames: routing frames up to the empty delimiter are echoed back with SNDMORE so the
 * reply reaches the same client, then the header frame is parsed and the body frame is dispatched
 * by type. LINK registers a session keyed by the identity bytes, SUBMIT appends records to the
 * topic's ZLog, LAST_REQ answers from this worker's own HCache, and SESSION_CLOSE_REQ drops the
 * session. sendResponse() then ends the reply with a header echoing version and serial, the
 * matching ack type, and a body built by prepareResponse().
 */
package com.meltelor.hms;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;

import org.jeromq.ZLog;
import org.jeromq.ZLogManager;
import org.jeromq.ZMQ;
import org.jeromq.ZMQ.Msg;
import org.jeromq.ZMQException.CtxTerminated;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HWorker extends Thread {

    /**
     * Session for a linked client: the 4-byte cin and 16-byte vin from its LINK, and the time of
     * its last LINK or SUBMIT, which expire() checks.
     */
    private class Car {
        byte[] cin;
        byte[] vin;
        long last;

        protected Car(byte[] cin, byte[] vin) {
            this.cin = cin;
            this.vin = vin;
            this.last = System.currentTimeMillis();
        }
    }

    private static final Logger LOG = LoggerFactory.getLogger(HWorker.class);

    // State on receiving a msg from worker
    private static final int START = 0;
    private static final int TOPIC_RECEIVED = 1;
    private static final int HEADER_RECEIVED = 2;
    // FIXME: DEALER prepended the first empty message but ROUTER not
    private static final int MESSAGE_BEGINS = 4;

    private final HCache cache;
    private final String identity;
    private final ZMQ.Socket worker;

    /**
     * Lower bound on session activity times; expire() skips its scan while this is within the last
     * hour.
     */
    private long oldest;
    /**
     * Result code for the current request, reset to CODE_OK before each handler, which may
     * overwrite it.
     */
    private byte code;

    // What to respond with.
    private ByteBuffer response;
    /**
     * Sessions keyed by the identity string built in loop().
     */
    private final HashMap<String, Car> carinfo;
    private final ZLogManager logMgr;

    public HWorker(ZMQ.Context context, String bindAddr, String identity, int cacheSize) {
        // Each worker has its own cache, whose refresher thread is started and stopped in run().
        cache = new HCache(cacheSize);
        this.identity = identity;
        this.oldest = System.currentTimeMillis();
        this.carinfo = new HashMap<String, Car>();
        this.logMgr = ZLogManager.instance();

        // Connect before the server forwards, so that no early request is dropped
        worker = context.socket(ZMQ.DEALER);
        worker.setIdentity(identity);
        worker.connect(bindAddr);
    }

    public void run() {
        LOG.info("Started Worker " + identity);

        cache.start();
        try {
            loop();
        } catch (CtxTerminated e) {
            // here we leave
        }
        LOG.info("Ended Worker " + identity);
        cache.stop();
        worker.close();
    }

    public void loop() {
        int state = START;
        String topic = null;
        boolean more = false;

        // Request parameters
        byte version = 0;
        int serial = 0;
        byte type = 0;
        int length = 0;
        String sid = null;

        while (true) {
            // Blocks for the next frame; a null return ends the loop.
            ZMQ.Msg msg = worker.recvMsg(0);

            if (msg == null)
                break;

            more = worker.hasReceiveMore();
            switch (state) {
                case START:
                    byte[] id = msg.data();
                    if (id == null)
                        continue;

                    // The identity follows HDecoder.getIdentity(): byte 1 holds the topic length
                    // and the topic starts at byte 2.
                    int tsize = id[1];
                    topic = new String(id, 2, tsize);
                    // One char a byte, so that no two sessions share a key
                    sid = new String(id, StandardCharsets.ISO_8859_1);
                    state = TOPIC_RECEIVED;
                    // Echoing the identity frame lets the server route the reply back to the same
                    // client.
                    worker.send(msg, ZMQ.SNDMORE);
                    break;
                case TOPIC_RECEIVED:
                    // Frames are echoed until the empty delimiter that still has more parts; the
                    // header frame follows it.
                    if (msg.size() == 0 && more) {
                        state = MESSAGE_BEGINS;
                    }
                    worker.send(msg, ZMQ.SNDMORE);
                    break;
                case MESSAGE_BEGINS:
                    // Reads the same 8-byte header HDecoder parsed; length is kept unsigned, so
                    // 0x8000 read as -32768 becomes 32768.
                    ByteBuffer buffer = msg.buf();
                    version = buffer.get();
                    serial = buffer.getInt();
                    type = buffer.get();
                    length = buffer.getShort();
                    if (length < 0) {
                        length = 0xFFFF & length;
                    }
                    buffer.rewind();
                    state = HEADER_RECEIVED;
                    break;
                case HEADER_RECEIVED:
                    code = HMSMessage.CODE_OK;
                    handleRequest(type, sid, topic, msg);
                    // Sent without SNDMORE, this frame ends the reply whose routing frames were
                    // echoed earlier.
                    sendResponse(version, serial, type, length, code);
                    state = START;
            }
        }
    }

    private void handleRequest(byte type, String sid, String topic, Msg msg) {
        // Clears any LAST_REQ payload from an earlier request; types other than the four listed
        // leave code and response untouched.
        this.response = null;
        if (type == HMSMessage.LINK) {
            handleLinkRequest(sid, msg);
        } else if (type == HMSMessage.SUBMIT) {
            handleSubmitRequest(sid, topic, msg);
        } else if (type == HMSMessage.SESSION_CLOSE_REQ) {
            handleCloseRequest(sid, msg);
        } else if (type == HMSMessage.LAST_REQ) {
            handleLastRequest(sid, topic, msg);
        }
    }

    /**
     * Body layout: the byte cnt, an unsigned 16-bit record count, a 16-bit timestamp, then
     * recordCnt records of canSize bytes each.
     */
    private void handleSubmitRequest(String sid, String topic, Msg msg) {
        // A submit without a linked session is answered with CODE_INVALID.
        Car car = carinfo.get(sid);
        if (car == null) {
            code = HMSMessage.CODE_INVALID;
            return;
        }
        car.last = System.currentTimeMillis();

        ZLog log = logMgr.get(topic);
        ByteBuffer buf = msg.buf();
        // Five bytes cover the 1 + 2 + 2 byte prefix.
        if (buf.remaining() < 5) {
            code = HMSMessage.CODE_INVALID;
            return;
        }
        byte cnt = buf.get();
        cnt++;

        int recordCnt = buf.getShort();
        if (recordCnt < 0) {
            recordCnt = 0xFFFF & recordCnt;
        }

        int timestamp = buf.getShort();
        int canSize = 18;

        // Example: recordCnt 3 needs 54 more bytes; fewer makes the whole submit invalid and
        // nothing is appended.
        if (buf.remaining() < recordCnt * canSize) {
            code = HMSMessage.CODE_INVALID;
            return;
        }

        for (int i = 0; i < recordCnt; i++) {
            // Each stored record is cin, then vin, then the record bytes: 4 + 16 + 18 = 38 bytes
            // for a session created by LINK.
            Msg data = new Msg(car.cin.length + car.vin.length + canSize);
            data.put(car.cin, 0);
            data.put(car.vin, car.cin.length);
            buf.get(data.data(), car.cin.length + car.vin.length, canSize);
            try {
                // Workers share the topic's log
                synchronized (log) {
                    log.append(data);
                }
            } catch (IOException e) {
                // A failed append stops the loop; records already appended stay in the log.
                code = HMSMessage.CODE_DISK_ERROR;
                break;
            }
        }
    }

    private void handleLastRequest(String sid, String topic, Msg msg) {
        // Body is a flag byte and a 4-byte value: flag 0 asks for the last value messages, flag 1
        // for those cached in the last value milliseconds; another flag or a short body leaves the
        // LAST_ACK body empty.
        if (msg.buf().remaining() < 5)
            return;
        int flag = msg.buf().get();
        int value = msg.buf().getInt();
        List<Msg> messages = null;

        if (flag == 0) {
            // The topic comes from the client identity, not from the body.
            messages = cache.getLast(topic, value);
        } else if (flag == 1) {
            messages = cache.getLatest(topic, value);
        }

        if (messages == null || messages.isEmpty())
            return;

        // Messages that don't fit in the response are left out
        response = ByteBuffer.allocate(65535);
        for (Msg m : messages) {
            // Each entry is copied as header bytes then data; the 65535-byte buffer keeps the body
            // within the unsigned 16-bit length field of the reply.
            if (response.remaining() < m.headerSize() + m.size())
                break;
            response.put(m.header());
            response.put(m.data());
        }
        // Flipped so prepareResponse() copies from 0 to the written end.
        response.flip();
    }

    /**
     * Process link request
     */
    private void handleLinkRequest(String sid, Msg msg) {
        // Sessions idle for over an hour are pruned only when a LINK arrives.
        expire();
        ByteBuffer buf = msg.buf();
        // A LINK body needs 4 cin bytes followed by 16 vin bytes.
        if (buf.remaining() < 20) {
            code = HMSMessage.CODE_INVALID;
            return;
        }
        byte[] cin = new byte[4];
        byte[] vin = new byte[16];

        buf.get(cin);
        buf.get(vin);

        verifyCarInfo(sid, cin, vin);
    }

    /**
     * Verify if CIN is OK
     */
    private void verifyCarInfo(String sid, byte[] cin, byte[] vin) {
        // A matching cin is refused with CODE_NOT_ALLOWED and stores no session; HEncoder treats a
        // LINK_ACK carrying that code as an encoding error.
        if (Arrays.equals(cin, new byte[] {
                0, 0, 0, 0
        })) {
            code = HMSMessage.CODE_NOT_ALLOWED;
            return;
        }

        // A later LINK from the same identity replaces the stored session.
        carinfo.put(sid, new Car(cin, vin));
    }

    private void handleCloseRequest(String sid, Msg msg) {
        // A close for an unknown identity still gets an empty SESSION_CLOSE_ACK.
        carinfo.remove(sid);
    }

    private void expire() {
        // While oldest is less than an hour old the scan is skipped; otherwise it drops sessions
        // idle over an hour and lowers oldest to any earlier remaining activity time.
        long expire = System.currentTimeMillis() - (60 * 60 * 1000);
        if (oldest > expire)
            return; // Not expired yet.

        Iterator<Entry<String, Car>> it = carinfo.entrySet().iterator();
        while (it.hasNext()) {
            Car car = it.next().getValue();
            long last = car.last;
            if (last < expire) {
                it.remove();
            } else {
                if (oldest > last)
                    oldest = last;
            }
        }
    }

    /**
     * Writes version, serial, ack type and a 2-byte length, fills the body through a slice after
     * it, then goes back to set the length; 65543 is 8 header bytes plus the largest 65535-byte
     * body.
     */
    private void sendResponse(byte version, int serial, byte type, int length, byte code) {
        ByteBuffer res = ByteBuffer.allocate(65543);

        // Set response type
        byte resType;
        switch (type) {
            case HMSMessage.LINK:
                resType = HMSMessage.LINK_ACK;
                break;
            case HMSMessage.SUBMIT:
                resType = HMSMessage.SUBMIT_ACK;
                break;
            case HMSMessage.SESSION_CLOSE_REQ:
                resType = HMSMessage.SESSION_CLOSE_ACK;
                break;
            case HMSMessage.LAST_REQ:
                resType = HMSMessage.LAST_ACK;
                break;
            default:
                throw new RuntimeException();
        }

        // Write header
        res.put(version);
        res.putInt(serial);
        res.put(resType);

        // Mark and skip length
        res.mark();
        // Placeholder for the length; the slice taken next shares res's content from the following
        // byte, so the body is written in place.
        res.putShort((short) 0);

        // Get buffer
        ByteBuffer body = res.slice();

        // Prepare body
        prepareResponse(type, body, code);

        // Restore actual length and pass data
        body.flip();
        // Returns to the marked length slot; writing the short moves position to the body start,
        // and the next step skips the body written through the slice.
        res.reset();
        res.putShort((short) body.remaining());
        
        res.position(res.position() + body.remaining());
        
        // Flipped so only header plus body are sent.
        res.flip();

        worker.send(new Msg(res), 0);
    }

    /**
     * LINK and SUBMIT bodies are the single code byte, a close ack has an empty body, and LAST_ACK
     * carries the messages from handleLastRequest(), cleared here after use.
     */
    private void prepareResponse(byte type, ByteBuffer res, byte code) {
        switch (type) {
            case HMSMessage.LINK:
                res.put(code);
                break;
            case HMSMessage.SUBMIT:
                res.put(code);
                break;
            case HMSMessage.SESSION_CLOSE_REQ:
                break;
            case HMSMessage.LAST_REQ:
                if (response != null)
                    res.put(response);
                response = null;
                break;
            default:
                throw new RuntimeException();
        }
    }

    public String getIdentity() {
        return identity;
    }

}
