/*
 * Checks HCache's two read paths on messages whose bodies are decimal numbers. getLast returns up
 * to n of a topic's newest messages, oldest first. getLatest returns those added within a window
 * of milliseconds. Each test points ZLogManager at a fresh folder and shuts it down afterwards.
 */
package com.meltelor.hms;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jeromq.ZLogManager;
import org.jeromq.ZMQ.Msg;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HCacheTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private HCache cache;

    @Before
    public void setUp() throws IOException {
        ZLogManager.instance().config().set("base_dir", tmp.newFolder().getPath());
        // Built with 4, the cache is expected to keep only the four newest messages of a topic, as
        // the first test asserts.
        cache = new HCache(4);
    }

    @After
    public void tearDown() {
        ZLogManager.instance().shutdown();
    }

    private void put(String topic, int... values) {
        for (int v : values)
            cache.put(topic, new Msg(String.valueOf(v)));
    }

    private static List<String> values(List<Msg> msgs) {
        List<String> result = new ArrayList<String>();
        for (Msg m : msgs)
            result.add(new String(m.data()));
        return result;
    }

    @Test
    public void getLastReturnsNewestInOrder() {
        put("full", 1, 2, 3, 4, 5, 6);
        assertEquals(Arrays.asList("4", "5", "6"), values(cache.getLast("full", 3)));
        assertEquals(Arrays.asList("5", "6"), values(cache.getLast("full", 2)));
        // Asking for 10 of six stored messages yields only 3 to 6, the newest four.
        assertEquals(Arrays.asList("3", "4", "5", "6"), values(cache.getLast("full", 10)));

        put("part", 1, 2);
        assertEquals(Arrays.asList("1", "2"), values(cache.getLast("part", 3)));
    }

    @Test
    public void getLatestKeepsOnlyRecordsInsideWindow() throws InterruptedException {
        put("full", 1, 2, 3, 4, 5);
        put("part", 1);
        // The 600 ms pause puts the earlier messages well outside the 300 ms window used below.
        Thread.sleep(600);
        put("full", 6, 7);
        put("part", 2);
        assertEquals(Arrays.asList("6", "7"), values(cache.getLatest("full", 300)));
        assertEquals(Arrays.asList("2"), values(cache.getLatest("part", 300)));
    }

}
