/*
 * Runs a real HServer on a free local port with two workers, a three-record cache and a temporary
 * data directory, then drives it over raw TCP in its binary format. send and call frame a request
 * as a version byte 1, an int serial, a type byte, an unsigned short length and the body. call
 * also checks that the reply echoes the version, the serial and the expected reply type. link,
 * submit and last build the LINK, SUBMIT and LAST_REQ bodies on top of call. stored rebuilds the
 * 40-byte records that tests expect both in LAST_ACK and in the segment file, which they read
 * directly.
 */
package com.meltelor.hms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

/**
 * Each request of the wire format, spoken over TCP on 127.0.0.1.
 */
public class HServerTest {

    /**
     * Sixteen bytes, so a LINK body is 4 bytes of cin plus this VIN, 20 in all.
     */
    private static final byte[] VIN = "VIN0123456789ABC".getBytes();
    /**
     * Smaller than the five records lastReturnsNewestRecordsUpToCacheSize submits, so the limit
     * shows in LAST_ACK.
     */
    private static final int CACHE_SIZE = 3;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    // A dead worker makes shutDown() wait for ever
    @Rule
    public Timeout timeout = Timeout.seconds(30);

    private File baseDir;
    private int port;
    private HServer server;

    @Before
    public void setUp() throws IOException {
        baseDir = tmp.newFolder("data");
        server = start();
    }

    @After
    public void tearDown() {
        server.shutDown();
    }

    private Properties conf() throws IOException {
        // Binding port 0 lets the OS pick a free port, and the socket is closed at once so the
        // server can bind it; each call picks a new port.
        try (ServerSocket ss = new ServerSocket(0)) {
            port = ss.getLocalPort();
        }
        Properties conf = new Properties();
        conf.setProperty("port", String.valueOf(port));
        conf.setProperty("num.workers", "2");
        conf.setProperty("cache_size", String.valueOf(CACHE_SIZE));
        conf.setProperty("base_dir", baseDir.getPath());
        // The largest test writes 21001 records of 40 bytes, 840040 bytes, so every test's records
        // stay in the first segment, 00000000000000000000.dat.
        conf.setProperty("segment_size", "1048576");
        return conf;
    }

    private HServer start() throws IOException {
        HServer s = new HServer(conf());
        s.start();
        return s;
    }

    private Socket connect() throws Exception {
        // Retries refused connections every 50 ms for up to 5 s, since the server or the child JVM
        // may not be listening yet; the 5 s read timeout turns a missing reply into a failure
        // instead of a hang.
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            try {
                Socket s = new Socket("127.0.0.1", port);
                s.setSoTimeout(5000);
                return s;
            } catch (ConnectException e) {
                if (System.currentTimeMillis() > end)
                    throw e;
                Thread.sleep(50);
            }
        }
    }

    private static void send(Socket s, int serial, byte type, byte[] body) throws IOException {
        ByteBuffer req = ByteBuffer.allocate(8 + body.length);
        // The 8-byte header is 1 byte of version, 4 of serial, 1 of type and 2 of length.
        req.put((byte) 1).putInt(serial).put(type).putShort((short) body.length).put(body);
        s.getOutputStream().write(req.array());
    }

    /** Sends a request and returns the reply's body, after checking its header. */
    private static byte[] call(Socket s, int serial, byte type, byte[] body, byte replyType)
            throws IOException {
        send(s, serial, type, body);
        DataInputStream in = new DataInputStream(s.getInputStream());
        assertEquals(1, in.readByte());
        assertEquals(serial, in.readInt());
        assertEquals(replyType, in.readByte());
        byte[] reply = new byte[in.readUnsignedShort()];
        in.readFully(reply);
        return reply;
    }

    private static byte link(Socket s, int cin) throws IOException {
        byte[] body = ByteBuffer.allocate(20).putInt(cin).put(VIN).array();
        // Byte 0 of LINK_ACK is the result code, compared with the HMSMessage CODE_ constants.
        return call(s, 1, HMSMessage.LINK, body, HMSMessage.LINK_ACK)[0];
    }

    private static byte[] record(int i) {
        // All 18 bytes equal i, so records with different ids differ in every byte.
        byte[] r = new byte[18];
        Arrays.fill(r, (byte) i);
        return r;
    }

    private static byte[] submitBody(int count, int... ids) {
        ByteBuffer body = ByteBuffer.allocate(5 + 18 * ids.length);
        // The 5-byte header holds a leading 0, the declared count and a zero short; the count is
        // set apart from the records appended, which lets a test send a mismatch.
        body.put((byte) 0).putShort((short) count).putShort((short) 0);
        for (int i : ids)
            body.put(record(i));
        return body.array();
    }

    private static byte submit(Socket s, byte[] body) throws IOException {
        return call(s, 2, HMSMessage.SUBMIT, body, HMSMessage.SUBMIT_ACK)[0];
    }

    /** What LAST_ACK holds for the records of car cin. */
    private static byte[] stored(int cin, int... ids) {
        ByteBuffer b = ByteBuffer.allocate(40 * ids.length);
        for (int i : ids)
            b.put((byte) 38).put((byte) 0).putInt(cin).put(VIN).put(record(i));
        return b.array();
    }

    /** Asks LAST_REQ until it returns count records. */
    private static byte[] last(Socket s, int flag, int value, int count) throws Exception {
        // Flag 0 asks for the newest value records and flag 1 for those within value milliseconds,
        // as the tests below use it.
        byte[] body = ByteBuffer.allocate(5).put((byte) flag).putInt(value).array();
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            byte[] reply = call(s, 3, HMSMessage.LAST_REQ, body, HMSMessage.LAST_ACK);
            // Polls every 100 ms for up to 10 s until the reply holds count records of 40 bytes,
            // so tests don't depend on records showing up the instant SUBMIT_ACK arrives; on
            // timeout the last reply is returned and the caller's assertion fails.
            if (reply.length == 40 * count || System.currentTimeMillis() > end)
                return reply;
            Thread.sleep(100);
        }
    }

    @Test
    public void mainStartsFromSettingsFileAndEndsOnSigterm() throws Exception {
        File file = tmp.newFile("hms.properties");
        try (FileWriter w = new FileWriter(file)) {
            conf().store(w, null);
        }
        File log = tmp.newFile("hms.log");
        // Launches HServer's main in a separate JVM with this test's classpath and the settings
        // file, sending both output streams to hms.log.
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), HServer.class.getName(), file.getPath())
                .redirectErrorStream(true).redirectOutput(log).start();
        try (Socket s = connect()) {
            assertEquals(HMSMessage.CODE_OK, link(s, 7));
            assertEquals(HMSMessage.CODE_OK, submit(s, submitBody(1, 1)));
        } finally {
            // destroy sends the child a termination signal, after which it must end within 10 s
            // and log Ended Server.
            p.destroy();
        }
        assertTrue(p.waitFor(10, TimeUnit.SECONDS));
        String out = new String(Files.readAllBytes(log.toPath()));
        assertTrue(out, out.contains("Server Started on tcp://*:" + port));
        assertTrue(out, out.contains("Started Worker 1"));
        assertTrue(out, out.contains("Ended Server"));
        // The closed log keeps just its record
        assertEquals(40, new File(baseDir, "hms/00000000000000000000.dat").length());
    }

    @Test
    public void linkAcceptsCarAndRefusesZeroCin() throws Exception {
        try (Socket s = connect()) {
            // A 4-byte body is short of the 20 a LINK needs; the server replies CODE_INVALID but
            // keeps the connection, as the next link shows.
            byte[] shortBody = call(s, 1, HMSMessage.LINK, new byte[4], HMSMessage.LINK_ACK);
            assertEquals(HMSMessage.CODE_INVALID, shortBody[0]);
            assertEquals(HMSMessage.CODE_OK, link(s, 7));
        }
        try (Socket s = connect()) {
            // Cin 0 is refused and the server then closes the connection, so read sees end of
            // stream.
            assertEquals(HMSMessage.CODE_NOT_ALLOWED, link(s, 0));
            assertEquals(-1, s.getInputStream().read());
        }
    }

    @Test
    public void sessionsStayApartAcrossManyConnections() throws Exception {
        // Enough connections for the session keys to take every byte value
        for (int i = 0; i < 70; i++) {
            try (Socket a = connect(); Socket b = connect()) {
                link(a, 1);
                link(b, 2);
                // Closing b's session must leave a's in place; a submit with no records still
                // needs a live session to get CODE_OK.
                call(b, 4, HMSMessage.SESSION_CLOSE_REQ, new byte[0], HMSMessage.SESSION_CLOSE_ACK);
                assertEquals("connection " + i, HMSMessage.CODE_OK, submit(a, submitBody(0)));
            }
        }
    }

    @Test
    public void submitAppendsRecordsToLog() throws Exception {
        try (Socket s = connect()) {
            // Submitting before any LINK is refused.
            assertEquals(HMSMessage.CODE_INVALID, submit(s, submitBody(1, 1)));
            link(s, 7);
            assertEquals(HMSMessage.CODE_OK, submit(s, submitBody(2, 1, 2)));
            assertEquals(HMSMessage.CODE_INVALID, submit(s, new byte[4]));
            // A declared count of 3 with only two records is refused, like the 4-byte body above.
            assertEquals(HMSMessage.CODE_INVALID, submit(s, submitBody(3, 3, 4)));
        }
        byte[] log = Files.readAllBytes(new File(baseDir, "hms/00000000000000000000.dat").toPath());
        assertArrayEquals(stored(7, 1, 2), Arrays.copyOf(log, 80));
        // The byte after the two records is still zero, so neither refused submit reached the log.
        assertEquals(0, log[80]);
    }

    @Test
    public void submitsOnSeveralWorkersAtOnceKeepEveryRecord() throws Exception {
        // new int[1000] gives ids of 0, so every record is identical and the final check tests
        // their count and integrity, not their order.
        final byte[] body = submitBody(1000, new int[1000]);
        Socket[] cars = { connect(), connect(), connect() };
        link(cars[0], 7);
        submit(cars[0], submitBody(1, 0));
        // A first SUBMIT sends car 1 to worker 0; cars 0 and 2 go to different workers
        submit(cars[1], body);
        link(cars[1], 7);
        link(cars[2], 7);
        Thread[] threads = new Thread[cars.length];
        for (int c = 0; c < cars.length; c++) {
            final Socket s = cars[c];
            threads[c] = new Thread() {
                public void run() {
                    try {
                        for (int i = 0; i < 7; i++)
                            submit(s, body);
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                }
            };
            threads[c].start();
        }
        for (int c = 0; c < cars.length; c++) {
            threads[c].join();
            cars[c].close();
        }
        byte[] log = Files.readAllBytes(new File(baseDir, "hms/00000000000000000000.dat").toPath());
        // One record from the first submit plus 3 connections × 7 submits × 1000 records gives
        // 21001.
        assertArrayEquals(stored(7, new int[21001]), Arrays.copyOf(log, 40 * 21001));
    }

    @Test
    public void closeEndsSession() throws Exception {
        try (Socket s = connect()) {
            link(s, 7);
            byte[] reply = call(s, 4, HMSMessage.SESSION_CLOSE_REQ, new byte[0],
                    HMSMessage.SESSION_CLOSE_ACK);
            // SESSION_CLOSE_ACK has an empty body.
            assertEquals(0, reply.length);
            assertEquals(HMSMessage.CODE_INVALID, submit(s, submitBody(1, 1)));
        }
    }

    @Test
    public void lastReturnsNewestRecordsUpToCacheSize() throws Exception {
        try (Socket s = connect()) {
            link(s, 7);
            submit(s, submitBody(5, 1, 2, 3, 4, 5));
            // Of five records only the newest three remain, so asking for 10 or Integer.MAX_VALUE
            // gives 3, 4, 5 in submit order.
            assertArrayEquals(stored(7, 3, 4, 5), last(s, 0, 10, CACHE_SIZE));
            assertArrayEquals(stored(7, 4, 5), last(s, 0, 2, 2));
            assertArrayEquals(stored(7, 3, 4, 5), last(s, 0, Integer.MAX_VALUE, CACHE_SIZE));
            // A negative count gives an empty reply, and so does a 1-byte body lacking the int.
            assertEquals(0, last(s, 0, -1, 0).length);
            assertEquals(0, call(s, 3, HMSMessage.LAST_REQ, new byte[1], HMSMessage.LAST_ACK).length);
            assertArrayEquals(stored(7, 5), last(s, 0, 1, 1));
        }
    }

    @Test
    public void latestReturnsRecordsInsideWindow() throws Exception {
        try (Socket s = connect()) {
            link(s, 7);
            submit(s, submitBody(1, 1));
            last(s, 0, 1, 1);
            // The 1500 ms pause puts record 1 outside the window computed below.
            Thread.sleep(1500);
            long before = System.currentTimeMillis();
            submit(s, submitBody(1, 2));
            last(s, 0, 2, 2);
            // The window is the time since just before record 2 was sent plus 700 ms; with 100 ms
            // elapsed it is 800, while record 1 is then at least 1600 ms old.
            int window = (int) (System.currentTimeMillis() - before) + 700;
            assertArrayEquals(stored(7, 2), last(s, 1, window, 1));
        }
    }

    @Test
    public void unknownTypeDropsOnlyItsConnection() throws Exception {
        try (Socket s = connect(); Socket other = connect()) {
            // Type 0x09 is not one the server answers; it closes this connection only, while other
            // keeps working.
            send(s, 9, (byte) 0x09, new byte[3]);
            assertEquals(-1, s.getInputStream().read());
            assertEquals(HMSMessage.CODE_OK, link(other, 7));
        }
    }

    @Test
    public void restartServesNewestSegment() throws Exception {
        try (Socket s = connect()) {
            link(s, 7);
            submit(s, submitBody(2, 1, 2));
        }
        server.shutDown();
        // The new server gets a fresh port but the same baseDir, so LAST must be answered from
        // records written before shutdown.
        server = start();
        try (Socket s = connect()) {
            assertArrayEquals(stored(7, 1, 2), last(s, 0, 5, 2));
        }
    }

}
