/*
 * Runs the server: it reads settings from a properties file, configures the shared ZLogManager,
 * then binds a ROUTER on TCP with the HMS decoder and encoder and a second ROUTER on an in-process
 * address. It starts numWorkers HWorker threads that connect to the in-process socket with
 * identities "0", "1" and so on, and hands both sockets and those identities to
 * ZDevice.addressDevice. When that call returns, the log manager is shut down and both sockets
 * closed; a JVM shutdown hook calls shutDown(), which terminates the context.
 */
package com.meltelor.hms;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;

import org.jeromq.ZDevice;
import org.jeromq.ZLogManager;
import org.jeromq.ZMQ;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HServer extends Thread {

    private static final Logger LOG = LoggerFactory.getLogger(HServer.class);

    private final ZMQ.Context context;
    private final int numIOs;
    private final int numWorkers;
    private final int port;
    private final int cacheSize;
    private final String bind;
    private final ArrayList<byte[]> workers;

    public HServer(Properties conf) {
        this.numIOs = Integer.parseInt(conf.getProperty("num.io_threads", "1"));
        this.numWorkers = Integer.parseInt(conf.getProperty("num.workers", "1"));
        this.port = Integer.parseInt(conf.getProperty("port", "5555"));
        // Per-topic ring capacity handed to each worker's HCache.
        this.cacheSize = Integer.parseInt(conf.getProperty("cache_size", "1260"));
        this.bind = "tcp://*:" + port;

        ZLogManager.ZLogConfig zc = ZLogManager.instance().config();
        zc.set("base_dir", conf.getProperty("base_dir"));
        // Default segment size is 512 MiB.
        zc.set("segment_size",
                Long.parseLong(conf.getProperty("segment_size", (512 * 1024 * 1024) + "")));
        LOG.info("Data is stored at " + zc.get("base_dir"));

        workers = new ArrayList<byte[]>();
        context = ZMQ.context(numIOs);
    }

    public void run() {
        // Prepare our context and sockets
        String workerBind = "inproc://worker";

        ZMQ.Socket router = context.socket(ZMQ.ROUTER);
        ZMQ.Socket inrouter = context.socket(ZMQ.ROUTER);

        router.setDecoder(HDecoder.class);
        router.setEncoder(HEncoder.class);

        router.bind(bind);

        inrouter.bind(workerBind);

        // Each worker's identity string is also stored as bytes in workers, the list handed to the
        // device, so the two must match.
        for (int i = 0; i < numWorkers; ++i) {
            String id = String.valueOf(i);
            HWorker w = new HWorker(context, workerBind, id, cacheSize);
            w.start();
            workers.add(id.getBytes());
        }

        // Start
        LOG.info("Server Started on " + bind);

        // Forwarding to the workers and send back resp to callers
        ZDevice.addressDevice(router, inrouter, workers);

        LOG.info("Ended Server");

        ZLogManager.instance().shutdown();
        // Clean up
        router.close();
        inrouter.close();
    }

    /**
     * Terminating the context makes blocked socket calls fail; HWorker catches the resulting
     * CtxTerminated to leave its loop.
     */
    synchronized public void shutDown() {
        // Stop all socket activities
        context.term();
    }

    /**
     * Starts the server with the properties file named by the first argument.
     */
    public static void main(String[] args) throws IOException {
        Properties conf = new Properties();
        // args[0] must name the properties file.
        try (FileInputStream in = new FileInputStream(args[0])) {
            conf.load(in);
        }
        final HServer server = new HServer(conf);
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                server.shutDown();
            }
        });
        // Runs run() on a new non-daemon thread, so main returns while the server keeps the JVM
        // alive.
        server.start();
    }

}
