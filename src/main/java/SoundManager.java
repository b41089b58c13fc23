/*
 * Plays one sound at a time from a static table of players, whose slot numbers loadSound hands
 * out. play only records a request; updatePlayback applies it, either every 200 ms from run on
 * this thread or through update. It stops the current player, rewinds and starts the requested
 * one, and for a looping sound it requests a replay once the stored duration has passed. pause,
 * resume, stopAll and setEnabled change the shared static state that the next updatePlayback
 * reads. The constructor creates the tables and resets that state, so it must run before any
 * static method touches players.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundManager extends Thread
{
    /**
     * Slot now playing, or -1 when none.
     */
    private static int currentIndex;

    /**
     * Slot requested by play and not yet started, or -1.
     */
    private static int pendingIndex;

    /**
     * Per slot: the format byte read by loadSound, set to -1 on release; durations holds the
     * sound's length in milliseconds, used for looping.
     */
    private static int[] types = null;

    private static int[] durations = null;

    private static boolean running;

    /**
     * When false, updatePlayback discards requests instead of starting them.
     */
    private static boolean enabled = true;

    /**
     * -1 for a looping request and 1 for a single play; only -1 triggers a replay.
     */
    private static int loopState = 0;

    /**
     * When the current sound started; compared with its duration for looping.
     */
    private static long startTime = 0L;

    private static boolean paused = false;

    private static Player[] players;

    /**
     * False when nothing is current; otherwise reports whether the current player is in the
     * STARTED state.
     */
    public static boolean isPlaying()
    {
        if ((currentIndex != -1) && (players[currentIndex].getState() == Player.STARTED))
            return true;

        return false;
    }

    /**
     * Clears the pause and backdates startTime by the duration less 30 ms, so a looping sound is
     * restarted from the beginning after about 30 ms: with duration 2000 at time 10000, startTime
     * becomes 8030 and the replay is due at 10030. A single-play sound is not restarted.
     */
    public static void resume()
    {
        paused = false;

        if (currentIndex != -1)
            startTime = (System.currentTimeMillis() - durations[currentIndex] + 30);
    }

    /**
     * Only records the request; nothing is stopped or started until the next updatePlayback.
     */
    public static void play(int index, boolean loop)
    {
        if (loop)
        {
            loopState = -1;
        }
        else
        {
            loopState = 1;
        }

        pendingIndex = index;
    }

    public SoundManager()
    {
        paused = false;
        players = new Player[16];
        types = new int[16];
        durations = new int[16];
        currentIndex = -1;
        pendingIndex = -1;
        startTime = 0L;
    }

    /**
     * Applies pending requests every 200 ms, holding the players array's monitor during each
     * update.
     */
    public final void run()
    {
        running = true;

        while (running)
        {
            synchronized (players)
            {
                updatePlayback();
            }

            Thread.yield();

            try
            {
                Thread.sleep(200L);
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * Applies requests on the caller's thread, without taking the lock that run uses.
     */
    public final void update()
    {
        updatePlayback();
    }

    /**
     * One step of playback: it starts a pending request, or queues a replay of a looping sound
     * whose duration has elapsed, and that replay starts on the next step.
     */
    private void updatePlayback()
    {
        if ((enabled) && (paused == false))
        {
            if (pendingIndex != -1)
            {
                // The current player is stopped and given 50 ms before the new one starts. If
                // stopping fails, the request is cancelled, and the lookup with -1 below throws
                // into the catch, so nothing starts.
                if ((currentIndex != -1) && (players[currentIndex] != null))
                {
                    try
                    {
                        players[currentIndex].stop();

                        Thread.sleep(50L);
                    }
                    catch (Exception e)
                    {
                        pendingIndex = -1;
                    }
                }

                try
                {
                    // Type 1 players are prefetched again before the rewind; a failed prefetch is
                    // ignored and the rewind still runs.
                    if (types[pendingIndex] != 1)
                    {
                        players[pendingIndex].setMediaTime(0L);
                    }
                    else
                    {
                        try
                        {
                            players[pendingIndex].prefetch();
                        }
                        catch (Exception e)
                        {
                        }

                        players[pendingIndex].setMediaTime(0L);
                    }

                    players[pendingIndex].start();

                    // startTime is taken after this 200 ms pause, so the loop timer begins 200 ms
                    // after start was called.
                    Thread.sleep(200L);

                    currentIndex = pendingIndex;
                    pendingIndex = -1;
                    startTime = System.currentTimeMillis();
                }
                catch (Exception e)
                {
                    // A player that cannot start, such as a released slot, drops the request.
                    pendingIndex = -1;
                }
            }
            else
            {
                // A replay calls play with the same slot, so the next step stops this player and
                // restarts it from time zero.
                if ((currentIndex != -1) && (loopState == -1) && (System.currentTimeMillis() - startTime >= durations[currentIndex]))
                {
                    play(currentIndex, true);
                }
            }
        }
        else
        {
            // Requests made while disabled or paused are dropped rather than kept for later.
            pendingIndex = -1;
        }
    }

    public static void setEnabled(boolean state)
    {
        enabled = state;
    }

    /**
     * Stops the current player if it is running; with paused set, updatePlayback starts nothing
     * until resume.
     */
    public static void pause()
    {
        paused = true;

        if ((currentIndex != -1) && (players[currentIndex].getState() == Player.STARTED))
            try
            {
                players[currentIndex].stop();
            }
            catch (Exception e)
            {
            }
    }

    /**
     * currentIndex is cleared only if stop succeeds, while the pending request is dropped in every
     * case.
     */
    public static void stopAll()
    {
        if (currentIndex != -1)
            try
            {
                players[currentIndex].stop();

                currentIndex = -1;
            }
            catch (Exception e)
            {
            }

        pendingIndex = -1;
    }

    /**
     * Closes the player and empties its slot so loadSound can reuse it; releasing the current slot
     * leaves nothing current. An already empty slot throws NullPointerException.
     */
    public static void releasePlayer(int contentId)
    {
        new StringBuffer().append("Kill sound ").append(contentId).toString();
        players[contentId].close();
        players[contentId] = null;
        types[contentId] = -1;

        if (currentIndex == contentId)
        {
            currentIndex = -1;
        }
    }

    /**
     * Reads one sound entry: a type byte, the duration as an int, then a flag. A false flag means
     * size minus 6 bytes of sound data follow; a true flag means a short follows, then the UTF
     * path of a class resource that holds the data. Types 0, 3 and 1 make WAV, AMR and MIDI
     * players, each realized and prefetched, and any other type returns -1. Otherwise the returned
     * Integer is the slot number.
     */
    public final Integer loadSound(InputStream stream, int size)
    {
        try
        {
            int slot = 0;

            DataInputStream dataStream = new DataInputStream(stream);
            byte type = dataStream.readByte();

            // The first empty slot is reused. When all slots are in use, the tables grow by 5, so
            // a full table of 16 becomes 21 and the new sound takes slot 16.
            while (slot < players.length) {
                if (players[slot] == null) {
                    break;
                }
                ++slot;
            }

            if (slot == players.length)
            {
                int newSize = players.length + 5;

                Player[] newPlayers = new Player[newSize];
                int[] newTypes = new int[newSize];
                int[] newDurations = new int[newSize];

                for (int index = players.length; index < newSize; ++index)
                {
                    newPlayers[index] = null;
                    newTypes[index] = -1;
                }

                for (int index = 0; index < players.length; ++index)
                {
                    newPlayers[index] = players[index];
                    newTypes[index] = types[index];
                    newDurations[index] = durations[index];
                }

                players = newPlayers;
                types = newTypes;
                durations = newDurations;
            }

            types[slot] = type;
            durations[slot] = dataStream.readInt();
            // The 6 bytes removed are the type, the duration and the flag.
            size -= 6;

            InputStream soundStream = null;

            if (!(dataStream.readBoolean()))
            {
                byte[] data = new byte[size];

                dataStream.readFully(data, 0, size);

                soundStream = new ByteArrayInputStream(data);
            }
            else
            {
                dataStream.readShort();
                String path = dataStream.readUTF();

                soundStream = getClass().getResourceAsStream(path);
            }

            if (type != 1)
            {
                if (type != 3)
                {
                    // An unknown type stays recorded in the slot, but with no player there, the
                    // next load reuses the slot.
                    if (type != 0)
                    {
                        return new Integer(-1);
                    }

                    players[slot] = Manager.createPlayer(soundStream, "audio/x-wav");
                    players[slot].realize();
                    players[slot].prefetch();
                }
                else
                {
                    players[slot] = Manager.createPlayer(soundStream, "audio/amr");
                    players[slot].realize();
                    players[slot].prefetch();
                }
            }
            else
            {
                players[slot] = Manager.createPlayer(soundStream, "audio/midi");
                players[slot].realize();
                players[slot].prefetch();
            }

            return new Integer(slot);
        }
        catch (Throwable thrown)
        {
            // rethrow always throws; returning its result lets the compiler treat this line as the
            // end of the method.
            throw rethrow(thrown);
        }
    }

    // Propagates any throwable unchanged without declaring checked exceptions
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
