/*
 * Keeps, for each topic, a ring of the most recent messages read from that topic's ZLog, so
 * readers can fetch the newest records by count or by age without touching the log. A background
 * thread started by start() walks every topic that ZLogManager reports and calls refresh() on that
 * topic's ring until a read returns nothing, then sleeps SLEEP milliseconds; stop() interrupts it.
 * Rings are created on first use by get() or put() and kept in a ConcurrentHashMap; within a ring,
 * refresh() writes under the write lock while getLast() and getAfter() read under the read lock.
 */
package com.meltelor.hms;

import java.io.IOException;
import java.nio.channels.ClosedByInterruptException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock.ReadLock;
import java.util.concurrent.locks.ReentrantReadWriteLock.WriteLock;

import org.jeromq.ZLog;
import org.jeromq.ZLog.InvalidOffsetException;
import org.jeromq.ZLogManager;
import org.jeromq.ZMQ.Msg;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HCache {

    private static final Logger LOG = LoggerFactory.getLogger(HCache.class);
    /**
     * Pause in milliseconds between refresher passes over all topics.
     */
    protected static final long SLEEP = 1000;
    /**
     * Capacity given to every ring this cache creates.
     */
    private final int size;

    /**
     * One ring slot; timestamp is when the message entered the cache, not when it was written to
     * the log, and getAfter() compares against it.
     */
    private class Item {
        private final long timestamp;
        private final Msg data;

        public Item(Msg data) {
            timestamp = System.currentTimeMillis();
            this.data = data;
        }

    }

    /**
     * Fixed-capacity ring for one topic: pos is the next slot to overwrite, so once full the slot
     * at pos is the oldest and pos-1 the newest; lastOffset is the log position the next refresh()
     * reads from.
     */
    private class CycleArray {

        /**
         * Most messages requested from the log in one refresh() call.
         */
        private static final int MAX_CHUNK = 1000000;
        private String topic;
        private int pos;
        private final int size;
        private Item[] items;
        private final ZLog log;
        private long lastOffset;
        private final ReentrantReadWriteLock lock;
        private final WriteLock wlock;
        private final ReadLock rlock;

        public CycleArray(String topic, int size) {
            this.topic = topic;
            this.size = size;
            this.items = new Item[size];
            this.pos = 0;
            this.log = ZLogManager.instance().get(topic);
            long[] offsets = log.offsets(-1, 0);
            LOG.info("{} Offets {}", topic, offsets);
            // Starting read position is the first entry of log.offsets(-1, 0), or 0 when it
            // returns none.
            lastOffset = offsets.length == 0 ? 0 : offsets[0];
            this.lock = new ReentrantReadWriteLock();
            this.wlock = lock.writeLock();
            this.rlock = lock.readLock();
        }

        /**
         * Overwrites the oldest slot and wraps pos back to 0 at size; it takes no lock itself, and
         * refresh() calls it under the write lock.
         */
        public void put(Msg data) {
            items[pos] = new Item(data);
            pos++;
            if (pos == size)
                pos = 0;
        }

        /**
         * Returns up to max newest messages, oldest first; max is clamped into 0..size.
         */
        public List<Msg> getLast(int max) {
            if (max > size)
                max = size;
            else if (max < 0)
                max = 0;
            List<Msg> result = new ArrayList<Msg>(max);
            rlock.lock();
            try {
                // Example with size 10, pos 3, max 5: idx is -2, wrapped to 8; if slot 8 is still
                // null the ring has not wrapped, so reading starts at slot 0 and yields the 3
                // stored messages, otherwise slot 8 is taken and the loop goes 9, 0, 1, 2 for 5
                // messages.
                int idx = pos - max;

                // FIXME If there are 20 items and an iteration traverse only 10
                // items
                // then we do not guarantee that next traverse traverse exactly
                // the previous 10 items
                if (idx < 0) {
                    idx += size;
                    if (items[idx] == null) {
                        idx = 0;
                    } else {
                        // Taking this slot before the loop matters when max equals size: idx then
                        // equals pos, and the loop below would otherwise end at once and return
                        // nothing.
                        result.add(items[idx].data);
                        idx++;
                        if (idx == size)
                            idx = 0;
                    }
                }
                while (idx != pos) {
                    result.add(items[idx].data);
                    idx++;
                    if (idx == size)
                        idx = 0;
                }
            } finally {
                rlock.unlock();
            }
            return result;
        }

        // Gets elements after some time limit.
        public List<Msg> getAfter(long limit) {
            // Binary search over virtual indexes pos..pos+size-1, which run oldest to newest and
            // map to slots by idx % size; top and bottom are exclusive bounds, narrowed until top
            // is the first index whose item is at or after limit.
            List<Msg> result = new ArrayList<Msg>(size / 2);
            rlock.lock();
            try {
                int top = pos + size;
                int max = top;
                int bottom = pos - 1;
                int idx = (top + bottom) / 2;

                // No null items below limit
                while (idx > bottom && idx < top) {
                    Item item = items[idx % size];
                    // A null slot means the ring has not wrapped: data then sits in slots 0..pos-1
                    // in time order, so the search restarts over real indexes below this one.
                    if (item == null) {
                        top = idx;
                        bottom = -1;
                    } else {
                        if (item.timestamp < limit) {
                            bottom = idx;
                        } else {
                            top = idx;
                        }
                    }
                    idx = (top + bottom) / 2;
                }

                // The search ends with top equal to bottom + 1 and idx at bottom, so stepping once
                // lands on the first match; with slots holding times 10, 20, 30, 40, pos 0 and
                // limit 25, idx probes 1 then 2, ends at 1, becomes 2, and 30 and 40 are returned.
                if (idx == bottom)
                    idx++;

                // Collects in time order up to the newest slot, stopping early at an unwritten
                // slot.
                while (idx != max) {
                    // no null items between bottom and idx
                    Item item = items[idx % size];
                    if (item == null) {
                        break;
                    } else {
                        result.add(item.data);
                    }
                    idx++;
                }
            } finally {
                rlock.unlock();
            }
            return result;
        }

        /**
         * Reads the next chunk from the log into the ring and returns true only when something was
         * read, so the refresher keeps calling it until the topic is drained.
         */
        public boolean refresh() {
            List<Msg> msgs;
            try {
                msgs = log.readMsg(lastOffset, MAX_CHUNK);
            } catch (ClosedByInterruptException e) {
                return false;
            } catch (IOException e) {
                LOG.error(e.getMessage(), e);
                return false;
            } catch (InvalidOffsetException e) {
                LOG.error("" + lastOffset, e);
                // An offset the log rejects is replaced by the same starting position the
                // constructor uses, and the next call reads from there.
                long[] offsets = log.offsets(-1, 0);
                lastOffset = offsets.length == 0 ? 0 : offsets[0];
                return false;
            }

            if (!msgs.isEmpty()) {
                LOG.debug("Refresh {} Offset: {} Messages: {}", new Object[] {
                        topic, lastOffset, msgs.size()
                });
            }

            wlock.lock();
            try {
                for (Msg msg : msgs) {
                    // Advances by each message's full stored length, header included, so
                    // lastOffset lands on the start of the next one.
                    lastOffset += msg.headerSize() + msg.size();
                    put(msg);
                }
            } finally {
                wlock.unlock();
            }

            return !msgs.isEmpty();
        }

    }

    private final ConcurrentHashMap<String, CycleArray> maps;
    private Thread refresher;

    public HCache(int size) {
        this.maps = new ConcurrentHashMap<String, CycleArray>();
        this.size = size;
    }

    /**
     * Creates a ring on first use; if two threads race, putIfAbsent keeps the first one stored and
     * the other ring is dropped, so all callers share one ring per topic.
     */
    private CycleArray get(String topic) {
        CycleArray cache = maps.get(topic);
        if (cache == null) {
            cache = new CycleArray(topic, size);
            CycleArray old = maps.putIfAbsent(topic, cache);
            if (old != null)
                cache = old;
        }
        return cache;
    }

    /**
     * Puts one record in the cache.
     */
    public void put(String name, Msg data) {
        CycleArray cache = maps.get(name);
        if (cache == null) {
            cache = new CycleArray(name, size);
            CycleArray old = maps.putIfAbsent(name, cache);
            if (old != null)
                cache = old;
        }
        cache.put(data);
    }

    /**
     * Gets the last max records.
     * 
     * Warning: A writer thread can be blocked by the reading thread.
     */
    public List<Msg> getLast(String name, int max) {
        return get(name).getLast(max);
    }

    /**
     * Gets all records written less than millis milliseconds ago
     * 
     * Warning: A writer thread can be blocked by the reading thread.
     */
    public List<Msg> getLatest(String name, int millis) {
        // Turns the age window into an absolute time: millis 5000 at time T returns items cached
        // at or after T-5000.
        return get(name).getAfter(System.currentTimeMillis() - millis);
    }

    /**
     * Start refresher thread.
     */
    public void start() {
        refresher = new Thread(new Runnable() {

            @Override
            public void run() {
                while (!Thread.currentThread().isInterrupted()) {
                    String[] topics = ZLogManager.instance().topics();
                    for (String topic : topics) {
                        boolean refreshed = true;
                        // Keeps refreshing one topic while each read returns messages, so a
                        // backlog larger than one chunk is taken in a single pass.
                        while (refreshed) {
                            refreshed = get(topic).refresh();
                        }
                    }
                    try {
                        Thread.sleep(SLEEP);
                    } catch (InterruptedException e) {
                        // An interrupt during the sleep ends the thread here; one arriving at
                        // other times is seen by the loop condition.
                        break;
                    }
                }
            }
        });
        refresher.start();
    }

    public void stop() {
        if (refresher != null) {
            refresher.interrupt();
        }
    }

}
