/*
 * Drives a game from one loop thread: run calls onStart, then each pass delivers queued general
 * events, then key events, sends a tick event with the elapsed milliseconds, and either calls
 * onUpdate and repaints or, during a pack load, reads one resource entry and repaints. Key
 * callbacks and other code feed two ring buffers through postEvent, and the loop drains them into
 * onEvent. Packs are numbered class resources whose entries go into one shared resources table at
 * a per-pack offset; loadPack queues them, and each finished pack is announced with event 7.
 * Visibility is polled through isShown, and it brackets play with onShow and onHide. Static
 * helpers keep a single record per record store.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Base canvas for a game loop running on its own thread, started once the canvas is built. It queues
 * key and general events, loads resource packs one entry per frame, and calls onUpdate at most
 * once per frame interval.
 */
public abstract class GameCanvas extends FullCanvas implements Runnable
{
    /**
     * Raw key codes matched by the key handlers and getGameAction; they are public and non-final,
     * so other code can reassign them.
     */
    public static int KEY_LEFT = -3;

    public static int KEY_RIGHT = -4;

    public static int KEY_UP = -1;

    public static int KEY_DOWN = -2;

    public static int KEY_SOFTKEY1 = -6;

    public static int KEY_SOFTKEY2 = -7;

    public static int KEY_FIRE = -5;

    public static int KEY_AUX = -8;

    /**
     * Set from this canvas's size in the constructor and shared statically.
     */
    public static int screenWidth;

    public static int screenHeight;

    /**
     * Left soft key codes reach the event queue only while this is true; set by
     * setSoftLeftEnabled.
     */
    private boolean softLeftEnabled = false;

    private boolean softRightEnabled = false;

    private int frameCount = 0;

    /**
     * Milliseconds of shown play time, recomputed each frame as now minus startTime; showNotify
     * rebases startTime so time spent hidden is not counted.
     */
    public long elapsedTime = 0L;

    /**
     * Loaded entries indexed by content id, which is the pack's start offset plus the entry's
     * position; openPack grows it when a pack reaches past the end.
     */
    private Object[] resources;

    /**
     * Type byte of each entry, at the same index as in resources.
     */
    private int[] resourceTypes;

    /**
     * Stream of the pack being read; null once closePack runs.
     */
    private InputStream packStream;

    private int currentPack;

    private int resourceIndex;

    /**
     * Per pack id: first content id, entry count and whether the entries are in place; sized for
     * pack ids 0 to 19.
     */
    private int[] packStart;

    private int[] packCount;

    private boolean[] packLoaded;

    /**
     * Pack ids requested during one load, read in order from packQueueIndex until it reaches
     * packQueueSize.
     */
    private int[] packQueue;

    private int packQueueSize;

    private int packQueueIndex;

    /**
     * Both are -1 while no progress run is active; setProgressTotal starts one at 0.
     */
    private int progressTotal = -1;

    private int progressCount = -1;

    /**
     * Ring of 128 general events: eventHead is the next write slot and eventTail the next read
     * slot, and they are equal when the ring is empty.
     */
    private int[] eventTypes;

    private int[] eventParams;

    private Object[] eventArgs;

    private int eventHead;

    private int eventTail;

    /**
     * Ring of 16 key events, with the key code in keyArgs; one slot stays empty so a full ring can
     * be told from an empty one, which leaves room for 15.
     */
    private int[] keyQueue;

    private int[] keyArgs;

    private int keyHead;

    private int keyTail;

    /**
     * True while packs are being read; run then reads entries instead of calling onUpdate.
     */
    private boolean loading;

    private boolean running;

    /**
     * Minimum milliseconds between onUpdate calls; the constructor sets it to 100.
     */
    private int frameInterval;

    private long lastFrameTime;

    private int repaintInterval;

    private long lastRepaintTime;

    /**
     * Time origin for elapsedTime, set by run and rebased by showNotify.
     */
    private long startTime;

    /**
     * Starts true, so showNotify does nothing until a hide has happened; run resyncs it with
     * isShown on each pass.
     */
    private boolean shown;

    /**
     * Zero means no tick has been measured yet, so run's first pass sends no tick event.
     */
    private long lastTickTime = 0L;

    /**
     * Sizes the tables for 50 resources, 20 packs, 128 general events and 16 key events; of these,
     * only the resource tables grow later, through openPack.
     */
    public GameCanvas()
    {
        this.resources = new Object[50];
        this.resourceTypes = new int[this.resources.length];
        this.packStart = new int[20];
        this.packCount = new int[this.packStart.length];
        this.packLoaded = new boolean[this.packStart.length];
        this.packQueue = new int[this.packCount.length];
        this.packQueueSize = 0;
        this.packQueueIndex = 0;
        this.eventTypes = new int[128];
        this.eventParams = new int[this.eventTypes.length];
        this.eventArgs = new Object[this.eventTypes.length];
        this.eventHead = 0;
        this.eventTail = 0;
        this.keyQueue = new int[16];
        this.keyArgs = new int[this.keyQueue.length];
        this.keyHead = 0;
        this.keyTail = 0;
        this.lastTickTime = 0L;
        screenWidth = getWidth();
        screenHeight = getHeight();
        this.running = true;
        this.shown = true;
        setFrameInterval(100);
    }

    /**
     * Lets a caller run the show or hide handling directly, without waiting for run to poll
     * isShown.
     */
    public final void showCanvas()
    {
        showNotify();
    }

    public final void hideCanvas()
    {
        hideNotify();
    }

    /**
     * Acts only on a change from hidden to shown, so repeated calls run onShow once. The frame
     * clock restarts at now, so no update fires at once for the time spent hidden. startTime is
     * rebased: with elapsedTime 3000 and now 10000 it becomes 7000, and play time resumes at 3000.
     */
    public final synchronized void showNotify()
    {
        if (!this.shown)
        {
            this.shown = true;
            onShow();
            this.lastRepaintTime = System.currentTimeMillis();
            this.lastFrameTime = this.lastRepaintTime;
            this.startTime = System.currentTimeMillis() - this.elapsedTime;
        }
    }

    /**
     * Only a change from shown to hidden calls onHide; run then idles until isShown reports true
     * again.
     */
    public final synchronized void hideNotify()
    {
        if (this.shown)
        {
            this.shown = false;
            onHide();
        }
    }

    /**
     * Any non-null label enables the left soft key's events, and null suppresses them.
     */
    public void setSoftLeftEnabled(String name)
    {
        this.softLeftEnabled = (name != null);
    }

    public void setSoftRightEnabled(String name)
    {
        this.softRightEnabled = (name != null);
    }

    /**
     * The clip set first replaces whatever clip g arrives with; exceptions thrown by onPaint are
     * swallowed here and never leave paint.
     */
    public final void paint(Graphics g)
    {
        try {
            g.setClip(0, 0, getWidth(), getHeight());
            onPaint(g);
        } catch (Exception e) {
        }
    }

    public abstract void onPaint(Graphics g);

    /**
     * eventType is 0, 1 or 2 for a key press, release or repeat with the key code as param; 3 for
     * a tick with elapsed milliseconds; 4, 5 and 6 for progress start, step and end with a
     * percent; 7 when a pack finishes, with its pack id. Other values come from postEvent callers.
     */
    public abstract void onEvent(int eventType, int eventParam, Object eventArg);

    public abstract void onUpdate();

    public abstract void onStart();

    public abstract void onShow();

    public abstract void onHide();

    public abstract void onStop();

    /**
     * Returns the first record of the named store, or null when the store does not exist, is empty
     * or fails to read; it never creates the store.
     */
    public static byte[] readRecord(String name)
    {
        try {
			RecordStore recordStore = RecordStore.openRecordStore(name, false);
			byte[] bytes = null;

			try
			{
				if (recordStore.getNumRecords() > 0)
				{
					// writeRecord only adds a record to an empty store, so a store written through
					// it holds at most one record for this to return.
					RecordEnumeration recordEnumeration = recordStore.enumerateRecords(null, null, true);
					bytes = recordEnumeration.nextRecord();
				}

				recordStore.closeRecordStore();

				return bytes;
			}
			catch (RecordStoreException e)
			{
				recordStore.closeRecordStore();
				return null;
			}
		} catch (RecordStoreException e1) {
			return null;
		}
    }

    /**
     * Saves data as the single record of the named store and creates the store if needed: an
     * existing first record is overwritten, otherwise one is added. Returns false if the store
     * cannot be opened or written.
     */
    public static boolean writeRecord(String name, byte[] data)
    {
        try {
			RecordStore recordStore = RecordStore.openRecordStore(name, true);

			try
			{
				if (recordStore.getNumRecords() > 0)
				{
					RecordEnumeration recordEnumeration = recordStore.enumerateRecords(null, null, true);

					int record = recordEnumeration.nextRecordId();

					recordStore.setRecord(record, data, 0, data.length);
				}
				else
				{
					recordStore.addRecord(data, 0, data.length);
				}

				recordStore.closeRecordStore();

			} catch (RecordStoreException e)
			{
				recordStore.closeRecordStore();
				return false;
			}
		} catch (RecordStoreException e1) {
			return false;
		}
		return true;
    }

    /**
     * Drops the reference at contentId. unloadPack calls this once per entry with the stored type
     * and object, so a subclass can override it to release content first.
     */
    public void clearResource(int type, int contentId, Object content)
    {
        if ((content instanceof Integer) && (type == 7)) {
            int flagValue = Flags.flag;
        }
        this.resources[contentId] = null;
    }

    /**
     * Only a pack marked loaded is cleared. With start 10 and count 3, content ids 10, 11 and 12
     * go through clearResource, and then the pack is marked unloaded.
     */
    public void unloadPack(int contentId)
    {
        if (this.packLoaded[contentId] != false)
        {
            int end = this.packStart[contentId] + this.packCount[contentId];

            for (int index = this.packStart[contentId]; index < end; ++index)
            {
                clearResource(this.resourceTypes[index], index, this.resources[index]);
            }

            // Collection is requested right after the references are dropped, so the freed content
            // can be reclaimed before the next pack is read.
            System.gc();
            this.packLoaded[contentId] = false;
        }
    }

    /**
     * Hook for subclasses that builds the object for one entry from the next length bytes of
     * stream. It must consume exactly those bytes, because loadNextResource reads the next entry's
     * header straight after. The base version stores null.
     */
    public Object readResource(InputStream stream, int index, int length, int type)
    {
        return null;
    }

    /**
     * Casts the stored entry: a slot holding another kind of object throws ClassCastException, and
     * an empty slot returns null.
     */
    public final Resource getResource(int position)
    {
        return ((Resource)this.resources[position]);
    }

    public final Object getRawResource(int position)
    {
        return this.resources[position];
    }

    public final byte[] getByteResource(int position)
    {
        return ((byte[])this.resources[position]);
    }

    /**
     * Opens pack contentId as the class resource named by a slash plus the id, so pack 3 is read
     * from /3. Its first two bytes give the entry count and then the first content id, each from 0
     * to 255. Earlier contents of this pack are cleared first, using the old start and count.
     */
    private void openPack(int contentId) throws IOException {
        this.currentPack = contentId;
        unloadPack(contentId);
        this.packStream = getClass().getResourceAsStream(new StringBuffer().append("/").append(contentId).toString());
        this.packCount[contentId] = this.packStream.read();
        this.packStart[contentId] = this.packStream.read();
        int total = this.packStart[contentId] + this.packCount[contentId];

        // With start 45 and count 10, total is 55, and both tables grow from 50 to 55 entries with
        // existing content ids kept in place.
        if (total > this.resources.length) {
            Object[] oldResources = this.resources;
            this.resources = new Object[total];
            System.arraycopy(oldResources, 0, this.resources, 0, oldResources.length);

            for (int index = oldResources.length; index < this.resources.length; ++index) {
                this.resources[index] = null;
            }

            int[] oldTypes = this.resourceTypes;
            this.resourceTypes = new int[this.resources.length];
            System.arraycopy(oldTypes, 0, this.resourceTypes, 0, oldTypes.length);
        }

        // loadNextResource then reads the entries one per call.
        this.resourceIndex = 0;
    }

    /**
     * Starts a load, or appends packId to the queue of a load already running; only a new load
     * resets the queue and opens its first pack at once. With wait true, the whole queue is read
     * on the calling thread before return; otherwise run reads one entry per frame. The queue
     * holds 20 ids, and a further id throws into the catch below.
     */
    public void loadPack(int packId, boolean wait) {
        try {
            if (this.loading) {
                wait = false;
            }
            if (!(this.loading)) {
                this.packQueueSize = 0;
                this.packQueueIndex = 0;
                // A pack that cannot be opened leaves loading off.
                openPack(packId);
                this.loading = true;
            }
            // The first pack also takes slot 0, so a packQueueIndex of 0 refers to the pack
            // already open.
            this.packQueue[(this.packQueueSize++)] = packId;
            while ((wait) && (this.loading)) {
                loadNextResource();
            }
        } catch (Exception e) {
            new StringBuffer().append("LOAD PACK ERROR: Pack Id = ").append(packId).append(" Ex: ").toString();
        }
    }

    /**
     * Reads one entry of the open pack and returns true only when an entry was read on this call.
     * After the last entry, the pack is closed and the next queued pack opened: with queue 4 then
     * 9, once 9 is done the index equals the size and loading ends.
     */
    private boolean loadNextResource() {
        if (this.loading) {
            try {
                // An empty pack has no entry to read and is closed at once.
                boolean stored = this.resourceIndex < this.packCount[this.currentPack];
                if (stored) {
                    int contentId = this.resourceIndex + this.packStart[this.currentPack];
                    int resourceType = this.packStream.read();
                    // The length is two bytes, high byte first, so bytes 1 and 2 give 258.
                    int contentLength = this.packStream.read() << 8 | this.packStream.read();
                    this.resources[contentId] = readResource(this.packStream, contentId, contentLength, resourceType);
                    this.resourceTypes[contentId] = resourceType;
                    this.resourceIndex += 1;
                }
                if (this.resourceIndex >= this.packCount[this.currentPack]) {
                    closePack(false);
                    this.packQueueIndex += 1;

                    int nextPackId = this.packQueueIndex != this.packQueueSize ? this.packQueue[this.packQueueIndex] : -1;

                    if (nextPackId >= 0) {
                        openPack(nextPackId);
                    } else {
                        this.loading = false;
                    }
                }
                return stored;
            } catch (Exception e) {
                new StringBuffer().append("LOAD RESOURCES FAILED: ").append(e).toString();
                // A failed entry or pack ends the load as finishLoading does, so it is not retried.
                finishLoading();
            }
        }
        return false;
    }

    /**
     * Marks the current pack loaded even on error, so finishLoading's unload pass clears whatever
     * of it was read. Event 7, carrying the pack id, is posted only on normal completion.
     */
    private void closePack(boolean isError) throws IOException {
        this.packLoaded[this.currentPack] = true;
        if (!isError) {
            postEvent(7, this.currentPack, null);
        }
        this.packStream.close();
        this.packStream = null;
        System.gc();
    }

    /**
     * Starts a progress run at 0 percent with event 4. A total of zero throws ArithmeticException
     * from the division.
     */
    public final void setProgressTotal(int total)
    {
        this.progressTotal = total;
        this.progressCount = 0;
        onEvent(4, (this.progressCount * 100) / this.progressTotal, null);
    }

    /**
     * run calls this after each loaded entry. With total 4, steps one to three send event 5 with
     * 25, 50 and 75, and the fourth sends event 6 with 100 and clears the run. With no run active,
     * the count goes from -1 to 0, which is not below -1, so every call sends event 6.
     */
    public final void advanceProgress()
    {
        this.progressCount += 1;

        if (this.progressCount < this.progressTotal)
        {
            onEvent(5, (this.progressCount * 100) / this.progressTotal, null);
        }
        else
        {
            onEvent(6, 100, null);

            this.progressTotal = -1;
            this.progressCount = -1;
        }
    }

    /**
     * Head is read once, so events posted by onEvent during this pass wait for the next call. Each
     * slot's argument is cleared after delivery, so the ring keeps no reference to it.
     */
    private void dispatchEvents()
    {
        int head = this.eventHead;

        while (this.eventTail != head)
        {
            onEvent(this.eventTypes[this.eventTail], this.eventParams[this.eventTail], this.eventArgs[this.eventTail]);

            this.eventArgs[this.eventTail] = null;

            ++this.eventTail;

            if (this.eventTail >= this.eventTypes.length)
            {
                this.eventTail = 0;
            }
        }
    }

    /**
     * Types 0, 1 and 2 are key events and keep only the param; eventArg is stored only for the
     * other types.
     */
    public final void postEvent(int eventType, int eventParam, Object eventArg)
    {
        // Key events use their own ring buffer and are dropped when it is full
        if ((eventType == 0) || (eventType == 1) || (eventType == 2))
        {
            int nextHead = this.keyHead + 1;

            if (nextHead >= this.keyQueue.length)
            {
                nextHead = 0;
            }

            if (nextHead != this.keyTail)
            {
                this.keyQueue[this.keyHead] = eventType;
                this.keyArgs[this.keyHead] = eventParam;
                this.keyHead = nextHead;
            }

        }
        else
        {
            int nextHead = this.eventHead + 1;

            if (nextHead >= this.eventTypes.length)
            {
                nextHead = 0;
            }

            this.eventTypes[this.eventHead] = eventType;
            this.eventParams[this.eventHead] = eventParam;
            this.eventArgs[this.eventHead] = eventArg;
            this.eventHead = nextHead;
        }
    }

    /**
     * A soft key code is posted only when that key was enabled through setSoftLeftEnabled or
     * setSoftRightEnabled; every other code is posted as event 0.
     */
    public final void keyPressed(int keyCode)
    {
        if ((this.softLeftEnabled) || (keyCode != KEY_SOFTKEY1))
            if ((this.softRightEnabled) || (keyCode != KEY_SOFTKEY2))
                postEvent(0, keyCode, null);
    }

    /**
     * Same filtering as keyPressed, posting event 1.
     */
    public final void keyReleased(int keyCode)
    {
        if ((this.softLeftEnabled) || (keyCode != KEY_SOFTKEY1))
            if ((this.softRightEnabled) || (keyCode != KEY_SOFTKEY2))
                postEvent(1, keyCode, null);
    }

    /**
     * Same filtering as keyPressed, posting event 2.
     */
    public final void keyRepeated(int keyCode)
    {
        if ((this.softLeftEnabled) || (keyCode != KEY_SOFTKEY1))
            if ((this.softRightEnabled) || (keyCode != KEY_SOFTKEY2))
                postEvent(2, keyCode, null);
    }

    /**
     * Restarts the frame clock at now, so the next onUpdate comes a full interval after this call.
     */
    public final void setFrameInterval(int interval)
    {
        this.frameInterval = interval;
        this.repaintInterval = -1;
        this.lastFrameTime = System.currentTimeMillis();
        this.lastRepaintTime = this.lastFrameTime;
    }

    /**
     * serviceRepaints blocks until the queued paint has run, so onPaint has finished before this
     * returns.
     */
    public final void flushRepaint()
    {
        repaint();
        serviceRepaints();
    }

    /**
     * Ends an active load early. It closes the current pack without posting event 7, then walks
     * the queue from packQueueIndex back to slot 0 and unloads each pack. Packs already closed
     * normally are unloaded too, since closePack marked them loaded: with queue 4 then 9 stopped
     * during 9, both 9 and 4 are cleared.
     */
    public final void finishLoading()
    {
        try
        {
            if (this.loading)
            {
                this.loading = false;

                closePack(true);

                while (this.packQueueIndex >= 0)
                {
                    unloadPack(this.packQueue[(this.packQueueIndex--)]);
                }
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Maps the directional codes and digits 4, 6, 2 and 8 to LEFT, RIGHT, UP and DOWN, and maps
     * fire, digit 5 and the left soft key to FIRE; any other code, including Integer.MAX_VALUE,
     * gives -1.
     */
    public int getGameAction(int keyCode)
    {
        if (keyCode != Integer.MAX_VALUE)
        {
            if ((keyCode == KEY_LEFT) || (keyCode == KEY_NUM4))
            {
                return LEFT;
            }

            if ((keyCode == KEY_RIGHT) || (keyCode == KEY_NUM6))
            {
                return RIGHT;
            }

            if ((keyCode == KEY_UP) || (keyCode == KEY_NUM2))
            {
                return UP;
            }

            if ((keyCode == KEY_DOWN) || (keyCode == KEY_NUM8))
            {
                return DOWN;
            }

            if ((keyCode == KEY_SOFTKEY1) || (keyCode == KEY_FIRE) || (keyCode == KEY_NUM5))
            {
                return FIRE;
            }
        }

        return -1;
    }

    /**
     * run finishes its current pass, leaves the loop and calls onStop on the loop thread.
     */
    public final void stop()
    {
        this.running = false;
    }

    /**
     * Body of the canvas thread. startTime is set after onStart returns, so time spent in onStart
     * does not count toward elapsedTime.
     */
    public final void run()
    {
        onStart();
        this.startTime = System.currentTimeMillis();

        while (this.running)
        {
            // While hidden, the loop only polls isShown and yields; no events, ticks or updates
            // run.
            if (this.shown == false)
            {
                if (isShown())
                {
                    showNotify();
                }

                Thread.yield();
            }
            else if (!(isShown()))
            {
                hideNotify();
            }
            else
            {
                ++this.frameCount;
                this.elapsedTime = (System.currentTimeMillis() - this.startTime);

                try
                {
                    dispatchEvents();

                    // Keys queued after this point wait for the next frame. Before each key,
                    // general events are drained, so events posted by the previous key's handler
                    // are delivered first.
                    int head = this.keyHead;

                    while (this.keyTail != head)
                    {
                        while (this.eventTail != this.eventHead)
                        {
                            dispatchEvents();
                        }

                        onEvent(this.keyQueue[this.keyTail], this.keyArgs[this.keyTail], null);

                        ++this.keyTail;

                        if (this.keyTail >= this.keyQueue.length)
                        {
                            this.keyTail = 0;
                        }

                    }

                    // On the first pass the tick clock starts now, so delta is 0 and no tick event
                    // is sent.
                    if (this.lastTickTime == 0L)
                    {
                        this.lastTickTime = System.currentTimeMillis();
                    }

                    long now = System.currentTimeMillis();
                    int delta = (int)(now - this.lastTickTime);

                    if (delta > 0)
                    {
                        if (this.loading == false)
                        {
                            // Outside a load, a gap over 5000 ms is capped at 5000 and hideNotify
                            // runs; the next pass calls showNotify again if isShown still holds,
                            // giving onHide then onShow.
                            if (delta > 5000)
                            {
                                delta = 5000;
                                hideNotify();
                            }
                        }

                        onEvent(3, delta, null);
                    }

                    this.lastTickTime = now;

                    if (this.loading == false)
                    {
                        // Timing mode is fixed at 0: at most one update per frame interval
                        final int timingMode = 0;

                        // timingMode is 0, so this branch runs. With interval 100, lastFrameTime
                        // 1000 and frameTime 1105, onUpdate runs and lastFrameTime becomes 1105;
                        // at 1050 nothing happens.
                        if ((timingMode == 0) || (timingMode == 2))
                        {
                            long frameTime = System.currentTimeMillis();

                            if (frameTime - this.lastFrameTime >= this.frameInterval)
                            {
                                onUpdate();

                                // For timingMode 0 this condition is true, so each update is
                                // followed by a blocking repaint.
                                if ((timingMode != 0) || (timingMode != 2))
                                {
                                    flushRepaint();
                                }

                                this.lastFrameTime = frameTime;
                            }
                        }
                        else
                        {
                            int pendingFrames = (int)(System.currentTimeMillis() - this.lastFrameTime) / this.frameInterval;

                            this.lastFrameTime += pendingFrames * this.frameInterval;

                            if (pendingFrames > 0)
                            {
                                int updateTime = 0;

                                do
                                {
                                    --pendingFrames;

                                    long updateStart = System.currentTimeMillis();

                                    onUpdate();

                                    updateTime = (int)(updateTime + (System.currentTimeMillis() - updateStart));
                                }
                                while ((pendingFrames > 0) && (updateTime < 0));

                                if (updateTime >= 0)
                                {
                                    this.lastFrameTime = System.currentTimeMillis();
                                }
                            }

                            if ((timingMode != 0) || (System.currentTimeMillis() - this.lastRepaintTime >= this.repaintInterval))
                            {
                                flushRepaint();

                                this.lastRepaintTime = System.currentTimeMillis();
                            }
                        }

                        // Each pass sleeps 10 ms, and updates come at most one per pass.
                        Thread.yield();
                        Thread.sleep(10L);
                    }
                    else
                    {
                        // During a load there is no onUpdate and no sleep: each pass reads one
                        // entry, advances progress only if an entry was read, and repaints so a
                        // progress screen can be drawn.
                        if (loadNextResource())
                        {
                            advanceProgress();
                        }

                        flushRepaint();
                    }
                }
                catch (Exception e)
                {
                }
            }
        }

        // Reached only after stop.
        onStop();
    }
}
