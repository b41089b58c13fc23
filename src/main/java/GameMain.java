/*
 * Runs the application's top-level state machine on a GameCanvas. It stores settings and per-slot
 * account progress as versioned records, keeps scores for four groups of four levels, and sends
 * update, paint and input callbacks to GameScreen or MenuScreen depending on the current state.
 * Every transition goes through enterState, enterGameOverState or loadLevel: each stops sound,
 * unloads packs, sets a loading state and queues new packs, and the STATUS_READY event then moves
 * into the target state. onStart must run first, because it reads the settings record that picks
 * currentSlot, loads that slot's account, queues the startup packs and creates gameScreen. Score
 * service replies come back as posted events and reach gameScreen only in the game and paused
 * states.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class GameMain
    extends GameCanvas
{
    /**
     * Set by the constructor; the static helpers such as toggleSound and playSound dereference it,
     * so they rely on a GameMain having been built.
     */
    public static GameMain instance = null;
    /**
     * Created near the end of onStart and null before then; it is only touched in states that
     * onStart or a later transition sets.
     */
    public static GameScreen gameScreen = null;

    /**
     * state is compared against these values: STATE_GAME and STATE_PAUSED route work to
     * gameScreen, STATE_MENU to MenuScreen, and the other five draw the loading bar and handle
     * loading events.
     */
    public static final int STATE_GAME = 1;
    public static final int STATE_MENU = 2;
    public static final int STATE_PAUSED = 3;
    public static final int STATE_STARTUP = 4;
    public static final int STATE_LOADING = 5;
    public static final int STATE_MECHANICS = 6;
    public static final int STATE_ENTER_GAME = 7;
    public static final int STATE_GAMEOVER = 8;
    public static SoundManager soundManager = new SoundManager();
    /**
     * Starts at 0, which matches no state constant, so onUpdate, onPaint and onEvent do nothing
     * until onStart sets STATE_STARTUP.
     */
    private static int state;
    /**
     * Set true by startLoading and false by enterGameOverState and loadLevel; while true,
     * STATUS_LOADED clears the right soft key instead of showing a label.
     */
    private static boolean resumed = false;
    /**
     * Loading percentage used as the bar fraction in onPaint; STATUS_LOADING events set it and
     * STATUS_LOADED resets it to 0.
     */
    private static int progress = 0;

    public static int renderWidth = 0;
    public static int renderHeight = 0;
    public static boolean hintsEnabled = true;
    public static boolean firstPlay = true;
    /**
     * spareSetting and extraSetting are not part of the record that saveSettings writes and
     * onStart reads, unlike the other setting flags here.
     */
    public static boolean spareSetting = true;
    public static boolean extraSetting = true;
    public static boolean soundEnabled = true;
    public static boolean fourthSetting = true;
    public static boolean fifthSetting = true;
    public static boolean sixthSetting = true;
    /**
     * Set by finishLevel from its completed argument and cleared by exitLevel.
     */
    public static boolean levelCompleted = false;
    /**
     * True only when the last sound started by playSound was id 39; isMusicPlaying requires it.
     */
    public static boolean looping;
    /**
     * Action id stored by enterState and enterGameOverState, handed to gameScreen.showScreen on
     * STATUS_READY and checked by the right-soft-key handler in STATE_GAMEOVER.
     */
    public static int pendingAction = -1;

    public static void toggleSound()
    {
        // The new value is written to the settings record at once through instance.saveSettings.
        soundEnabled = !soundEnabled;
        SoundManager.setEnabled(soundEnabled);
        instance.saveSettings();
    }

    public static int randomBelow(int modRange)
    {
        // A zero modRange returns 0 instead of letting the modulo throw ArithmeticException.
        return modRange != 0 ? Math.abs(random.nextInt()) % modRange : 0;
    }

    /**
     * Level number recorded by loadLevel when it is not loading from file; STATUS_READY in
     * STATE_MECHANICS passes it to MenuScreen.startLevel.
     */
    public int selectedIndex;
    private static Random random = new Random();

    /**
     * -1 stands for no pack, so the base call is skipped; loadPack below follows the same rule.
     */
    public final void unloadPack(int i)
    {

        if (i != -1)
        {
            super.unloadPack(i);
        }
    }

    public final void loadPack(int i, boolean flag)
    {

        if (i != -1)
        {
            super.loadPack(i, flag);
        }
    }
    public boolean hasLeftLabel = false;
    public boolean hasRightLabel = false;
    /**
     * Two slots indexed by currentSlot; these live in the settings record, not the account record,
     * and start as empty strings for writeUTF.
     */
    public static String[] slotNicknames = new String[]
    {
        "", ""
    };
    public static String[] slotPasswords = new String[]
    {
        "", ""
    };
    /**
     * When true, the account record also carries MenuScreen's saved data; saveOnExit and onHide
     * set it, while finishLevel and resetAccount clear it.
     */
    public static boolean hasSavedGame = false;

    /**
     * hasRightLabel tracks whether a non-empty right label is set; null and "" both count as none.
     */
    public final void setSoftRightEnabled(String label)
    {
        hasRightLabel = !(label == null || label.length() == 0);
        super.setSoftRightEnabled(label);
    }

    /**
     * hasLeftLabel tracks whether a non-empty left label is set; null and "" both count as none.
     */
    public final void setSoftLeftEnabled(String label)
    {
        hasLeftLabel = !(label == null || label.length() == 0);
        super.setSoftLeftEnabled(label);
    }
    /**
     * 0 or 1, read from the settings record; handleNextClick takes a separate path for slot 0.
     */
    public static int currentSlot = 0;

    public GameMain()
    {

        instance = this;
        // Frame interval of 50 for the canvas loop.
        setFrameInterval(50);
        renderWidth = GameCanvas.screenWidth;
        renderHeight = GameCanvas.screenHeight;

        // The application property overrides the score service address; otherwise a built-in
        // default is used, and this object is registered as the client's listener, with the
        // request methods below turning replies into events.
        String scoreUrl = GameMidlet.instance.getAppProperty("Score-Url");
        scoreClient = new ScoreClient(scoreUrl != null ? scoreUrl : "http://highscores.example/service/", 2, 108);
        scoreClient.listener = this;
    }

    /**
     * Level scores, where group g owns indexes g*4 to g*4+3; bestScores and bestSet hold one entry
     * per group.
     */
    public static int[] scores = new int[16];
    public static int[] bestScores = new int[4];
    public static final boolean bestSet[] = new boolean[4];

    /**
     * bestSet flags are raised by finishLevel when a group's total beats its best and are cleared
     * only by resetAccount.
     */
    public static boolean hasNewBest()
    {
        return bestSet[0] || bestSet[1] || bestSet[2] || bestSet[3];
    }
    public static int currentGroup = 0;
    /**
     * Only group 0 starts unlocked; finishLevel unlocks the next group when a group's last level
     * is completed.
     */
    public static boolean groupUnlocked[] =
    {
        true, false, false, false
    };
    public static boolean groupFinished[] =
    {
        false, false, false, false
    };

    public static int groupScore()
    {
        // Sums the four scores of the current group; for currentGroup 2 it adds scores[8] through
        // scores[11].
        return scores[currentGroup * 4] + scores[currentGroup * 4 + 1] + scores[currentGroup * 4 + 2] + scores[currentGroup * 4 + 3];
    }

    public static int getBestScore()
    {
        return bestScores[currentGroup];
    }

    public static int getLevelsDone()
    {
        return levelsDone[currentGroup];
    }

    public static boolean isMusicPlaying()
    {
        // All three must hold: sound on, the player running, and the last sound started being the
        // looping track.
        return soundEnabled && SoundManager.isPlaying() && looping;
    }

    public static void playSound(int soundId)
    {
        if (soundEnabled)
        {
            // The loaded resource for a sound is an Integer handle, which is what clearResource
            // releases for type 7.
            int whichSound = ((Integer) instance.getRawResource(soundId)).intValue();
            // sound 39 is the looping music track
            looping = soundId == 39;
            SoundManager.play(whichSound, looping);
        }
    }

    /**
     * Clears only the level count and four scores of the current group; best scores and unlock and
     * finish flags are kept.
     */
    public static void resetCurrentGroup()
    {
        int i = 0;
        levelsDone[currentGroup] = 0;
        for (; i < 4; i++)
        {
            scores[currentGroup * 4 + i] = 0;
        }

    }

    /**
     * Groups with four or more levels done start over with zero scores, while their bestScores
     * remain; loadAccount calls this after reading the per-group data.
     */
    public static void resetFullGroups()
    {
        for (int i = 0; i < 4; i++)
        {
            if (levelsDone[i] >= 4)
            {
                resetGroup(i);
            }
        }
    }

    /**
     * Same clearing as resetCurrentGroup but for any group index i from 0 to 3.
     */
    private static void resetGroup(int i)
    {
        int j = 0;
        levelsDone[i] = 0;
        for (; j < 4; j++)
        {
            scores[i * 4 + j] = 0;
        }

    }

    /**
     * Clears every score, best, finish flag and group count and unlocks only group 0; the nickname
     * and password cleared belong to currentSlot, while the record written is the one for slot.
     */
    public static void resetAccount(int slot)
    {
        hasSavedGame = false;
        for (int j = 0; j < 16; j++)
        {
            scores[j] = 0;
        }

        for (int i = 0; i < 4; i++)
        {
            bestScores[i] = 0;
            bestSet[i] = false;
            groupFinished[i] = false;
            groupUnlocked[i] = 0 == i;
        }

        MenuScreen.setMode(0);
        currentGroup = 0;

        slotNicknames[currentSlot] = "";
        slotPasswords[currentSlot] = "";

        MenuScreen.showIntro = true;

        for (int i = 0; i < 4; i++)
        {
            resetGroup(i);
        }

        // highestProgress restarts at 0 before the cleared state is written out.
        highestProgress = 0;
        saveAccount(slot);
    }
    /**
     * Index from 0 to 15 of the level being played, used by finishLevel to place the score.
     */
    public static int currentLevel = 0;
    public static int highestProgress = 0;
    /**
     * Number of levels completed in each group; finishLevel raises it and values of four or more
     * are cleared on load.
     */
    private static int[] levelsDone = new int[4];

    /**
     * Reads the record written by saveAccount in the same field order; any exception is swallowed,
     * so fields read before the failure keep their new values and the rest keep their old ones.
     */
    public final void loadAccount(int slot)
    {
        byte[] data = null;
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;

        try
        {
            // Record name is "account" followed by the slot number, for example "account1" for
            // slot 1.
            data = GameCanvas.readRecord(new StringBuffer().append("account").append(slot).toString());
            if (data != null)
            {
                bais = new ByteArrayInputStream(data);
                dis = new DataInputStream(bais);
                // record format version
                if (dis.readInt() == 18)
                {
                    hasSavedGame = dis.readBoolean();
                    if (hasSavedGame)
                    {
                        // MenuScreen's data sits between the flag and the scores, matching the
                        // order saveAccount writes.
                        MenuScreen.load(dis);
                    }

                    for (int i = 0; i < 16; i++)
                    {
                        scores[i] = dis.readInt();
                    }

                    MenuScreen.setTimeLimit(dis.readInt());
                    MenuScreen.remaining = dis.readInt();
                    for (int i = 0; i < 4; i++)
                    {
                        bestScores[i] = dis.readInt();
                        levelsDone[i] = dis.readInt();
                        bestSet[i] = dis.readBoolean();
                    }

                    // Runs as soon as levelsDone and scores are read, so every group that was full
                    // when saved is cleared on each load.
                    resetFullGroups();

                    highestProgress = dis.readInt();
                    currentLevel = dis.readInt();
                    // Mode and group are stored as single bytes and read back as signed values.
                    MenuScreen.setMode(dis.readByte());
                    currentGroup = dis.readByte();

                    for (int i = 0; i < 4; i++)
                    {
                        groupUnlocked[i] = dis.readBoolean();
                        groupFinished[i] = dis.readBoolean();
                    }

                    MenuScreen.showIntro = dis.readBoolean();
                }
                else
                {
                    // A record with another version is ignored except that hasSavedGame is
                    // cleared; every other field keeps its current value.
                    hasSavedGame = false;
                    bais.close();
                    dis.close();
                }
            }
            else
            {
                hasSavedGame = false;
            }
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Writes fields in exactly the order loadAccount reads them, behind the version number 18 that
     * loadAccount checks, so a change on one side must be mirrored on the other; write failures
     * are swallowed.
     */
    public static void saveAccount(int slot)
    {
        byte[] data = null;
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;

        try
        {
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);

            dos.writeInt(18);
            dos.writeBoolean(hasSavedGame);
            if (hasSavedGame)
            {
                // MenuScreen data is written only when hasSavedGame is true, and loadAccount
                // reads it under the same flag, so the two must agree.
                MenuScreen.save(dos);
            }

            for (int i = 0; i < 16; i++)
            {
                dos.writeInt(scores[i]);
            }

            dos.writeInt(MenuScreen.getTimeLimit());
            dos.writeInt(MenuScreen.remaining);

            for (int i = 0; i < 4; i++)
            {
                dos.writeInt(bestScores[i]);
                dos.writeInt(levelsDone[i]);
                dos.writeBoolean(bestSet[i]);
            }

            dos.writeInt(highestProgress);
            dos.writeInt(currentLevel);
            // writeByte keeps only the low eight bits, so the mode and currentGroup must fit in a
            // byte to round-trip.
            dos.writeByte(MenuScreen.getMode());
            dos.writeByte(currentGroup);

            for (int i = 0; i < 4; i++)
            {
                dos.writeBoolean(groupUnlocked[i]);
                dos.writeBoolean(groupFinished[i]);
            }

            dos.writeBoolean(MenuScreen.showIntro);

            data = baos.toByteArray();
            GameCanvas.writeRecord(new StringBuffer().append("account").append(slot).toString(), data);
        }
        catch (Exception ex)
        {
        }
    }
    public ScoreClient scoreClient;

    /**
     * Always uses slot 1; a fresh account is created unless keepProgress is set, in which case the
     * existing progress is kept under the new nickname.
     */
    public final void createSlot(String nickname, String password, boolean keepProgress)
    {
        currentSlot = 1;

        if (!keepProgress)
        {
            resetAccount(currentSlot);
        }

        slotNicknames[currentSlot] = nickname;
        slotPasswords[currentSlot] = password;
        saveAccount(currentSlot);
        // Saving settings is needed as well, because the nickname and password are stored in the
        // settings record.
        saveSettings();
    }

    /**
     * Scores and group progress change only in mode 1 for a completed level; in every case the
     * saved game is dropped and the game-over transition runs.
     */
    public final void finishLevel(int score, boolean completed)
    {
        levelCompleted = completed;
        if (1 == MenuScreen.getMode() && levelCompleted)
        {
            int nextGroup = currentGroup;
            // currentLevel is used here as the index of the level just played, from 0 to 15, so four
            // consecutive indexes form one group.
            scores[currentLevel] = score;
            // Counts one more completed level for the group before highestProgress is recomputed
            // from it.
            levelsDone[currentGroup]++;
            int reached;
            // highestProgress keeps the highest progress index reached, group * 4 + levels done; for
            // example group 2 with 3 levels done gives 11.
            if (currentGroup * 4 + levelsDone[currentGroup] > highestProgress)
            {
                reached = currentGroup * 4 + levelsDone[currentGroup];
            }
            else
            {
                reached = highestProgress;
            }
            highestProgress = reached;

            // last of the four levels in a group
            if (currentLevel % 4 == 3)
            {
                nextGroup = currentGroup + 1;
                // currentGroup still names the finished group here; for example, scores of 10, 20,
                // 30 and 40 give 100, which replaces a best of 90 and sets bestSet for that group.
                if (groupScore() > bestScores[currentGroup])
                {
                    bestScores[currentGroup] = groupScore();
                    bestSet[currentGroup] = true;
                }
                groupFinished[currentGroup] = true;
                // Finishing the fourth group wraps back to group 0 and moves highestProgress back by
                // one from the value just computed.
                if (4 == nextGroup)
                {
                    highestProgress = currentGroup * 4 + levelsDone[currentGroup] - 1;
                    nextGroup = 0;
                }
            }
            // For a level that is not the last in its group, nextGroup equals currentGroup, so
            // this only sets an already true flag again.
            groupUnlocked[nextGroup] = true;
            saveAccount(currentSlot);
        }

        // Clearing the flag before this second save leaves the stored account without MenuScreen's
        // data.
        hasSavedGame = false;
        MenuScreen.loadPending = false;
        saveAccount(currentSlot);
        // Action 27 follows a completed level and 34 an uncompleted one; these are the two
        // pendingAction values the right-soft-key handler leaves alone in STATE_GAMEOVER.
        enterGameOverState(!levelCompleted ? 34 : 27);
    }

    /**
     * When primary is false, the path goes through enterGameOverState, which sets resumed back to
     * false; only the primary path reaches loading with resumed still true.
     */
    private void startLoading(int actionId, boolean primary)
    {
        resumed = true;
        resetInput();
        if (!primary)
        {
            enterGameOverState(actionId);
            return;
        }
        enterState(actionId);
    }

    /**
     * Sound resources hold a player handle that SoundManager must release before the base class
     * drops the resource.
     */
    public final void clearResource(int type, int contentId, Object content)
    {
        if (7 == type && content instanceof Integer)
        {
            SoundManager.releasePlayer(((Integer) content).intValue());
        }

        super.clearResource(type, contentId, content);
    }

    /**
     * Slot 0 leads to action 19 on the first play, clearing and saving firstPlay, and to action 24
     * afterwards; any other slot sets entry mode 1 and goes to action 38.
     */
    public final void handleNextClick()
    {
        if (0 == currentSlot)
        {
            if (!firstPlay)
            {
                enterState(24);
                return;
            }

            gameScreen.stageId = currentStageId();
            firstPlay = false;
            saveSettings();
            enterState(19);
            return;
        }

        gameScreen.stageId = currentStageId();
        GameScreen.entryMode = 1;
        enterState(38);
    }

    private static int currentStageId()
    {
        // Group 0 gives 10801 and group 3 gives 10804.
        return 10801 + currentGroup;
    }

    public static void setCurrentGroup(int group)
    {
        currentGroup = group;
    }

    /**
     * Progress is saved only when MenuScreen state is neither 2 nor 3.
     */
    public final void exitLevel()
    {
        levelCompleted = false;
        if (MenuScreen.getState() != 2
            && MenuScreen.getState() != 3)
        {
            saveAccount(currentSlot);
        }

        // Leaves through the regular loading transition with action 4, whether or not the account
        // was saved.
        enterState(4);
    }

    /**
     * Right soft key during the first load: ends the loop, and onStop exits the MIDlet.
     */
    public final void finishStartup()
    {
        stop();
    }

    /**
     * Drops the board's pending key before a reload.
     */
    public final void resetInput()
    {
        MenuScreen.setKeyCode(Integer.MAX_VALUE);
    }

    /**
     * Stops all sound before asking the MIDlet to exit.
     */
    public final void onStop()
    {
        SoundManager.stopAll();
        GameMidlet.instance.exit();
    }

    public static int getState()
    {
        return state;
    }

    /**
     * Unloads packs 6 and 4 and loads pack 3; when loading finishes, STATUS_READY sets STATE_GAME
     * and shows the screen for actionId.
     */
    public final void enterState(int actionId)
    {
        pendingAction = actionId;
        SoundManager.stopAll();
        MenuScreen.releaseImages();
        unloadPack(6);
        unloadPack(4);
        // The state is set before the pack load is queued, so the loading events that follow are
        // handled by the loading branch of onEvent.
        state = STATE_LOADING;

        setProgressTotal(10);
        loadPack(3, false);
        advanceProgress();
    }

    /**
     * Like enterState but keeps pack 4 instead of 3; on STATUS_READY this state becomes
     * STATE_PAUSED before the screen for actionId is shown.
     */
    public final void enterGameOverState(int actionId)
    {
        pendingAction = actionId;
        SoundManager.stopAll();
        MenuScreen.releaseImages();
        unloadPack(6);
        unloadPack(3);

        resumed = false;
        state = STATE_GAMEOVER;

        setProgressTotal(11);
        loadPack(4, false);
        advanceProgress();
    }

    /**
     * Unloads packs 3 and 4 and loads pack 6; on STATUS_READY, MenuScreen's images are loaded, the
     * state becomes STATE_MENU and selectedIndex is started.
     */
    public final void loadLevel(int levelNumber, boolean loadFromFile)
    {
        if (!loadFromFile)
        {
            // When loading from file, selectedIndex keeps its previous value, and MenuScreen is
            // told through loadPending instead.
            selectedIndex = levelNumber;
        }

        MenuScreen.loadPending = loadFromFile;

        SoundManager.stopAll();

        unloadPack(3);
        unloadPack(4);

        resumed = false;

        state = STATE_MECHANICS;
        setProgressTotal(12);
        loadPack(6, false);
        advanceProgress();
    }

    /**
     * Saves only from the menu state; the account is marked resumable unless MenuScreen's state is
     * 2 or 3.
     */
    public final void saveOnExit()
    {
        if (state == STATE_MENU)
        {
            saveSettings();

            if (MenuScreen.getState() != 2
                && MenuScreen.getState() != 3)
            {
                hasSavedGame = true;
                saveAccount(currentSlot);
            }
        }
    }

    /**
     * Leaving the app mid-run marks the game as resumable and saves both records before pausing
     * MenuScreen.
     */
    public final void onHide()
    {
        if (soundEnabled)
        {
            // Only paused when sound is on, mirroring the check in onShow.
            SoundManager.pause();
        }

        if (state == STATE_MENU
            && MenuScreen.getState() != 2
            && MenuScreen.getState() != 3)
        {
            hasSavedGame = true;
            saveSettings();
            saveAccount(currentSlot);

            // Rebuilt after saving so the menu reflects the resumable game when it is shown again.
            MenuScreen.rebuildMenu();
        }
    }

    public final void onUpdate()
    {
        // Sound is updated on every frame before either screen.
        soundManager.update();

        if (state != STATE_MENU)
        {
            if (state == STATE_GAME
                || state == STATE_PAUSED)
            {
                gameScreen.update();
            }
        }
        else
        {
            MenuScreen.updateGame();
        }

    }

    public final void onShow()
    {
        if (soundEnabled && state != 9)
        {
            SoundManager.resume();
            // Music restarts only in STATE_GAME when GameScreen.currentScreen is neither 2 nor 3.
            if (STATE_GAME == state
                && GameScreen.currentScreen != 3
                && GameScreen.currentScreen != 2)
            {
                playSound(39);
            }
        }

        if (state != STATE_MENU)
        {
            if (state == STATE_GAME
                || state == STATE_PAUSED)
            {
                gameScreen.onShow();
            }
        }
        else
        {
            MenuScreen.refreshMenu();
        }
    }

    public final void onStart()
    {
        renderWidth = GameCanvas.screenWidth;
        // renderHeight only ever grows, so a smaller reported height on restart does not shrink
        // the drawing area.
        if (renderHeight < GameCanvas.screenHeight)
        {
            renderHeight = GameCanvas.screenHeight;
        }

        byte[] data = null;
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        data = GameCanvas.readRecord("RxnSMapp");

        if (data != null)
        {
            try
            {
                bais = new ByteArrayInputStream(data);
                dis = new DataInputStream(bais);
                // Same version number as the account record; on a mismatch the defaults declared
                // above stay in place.
                if (dis.readInt() == 18)
                {
                    hintsEnabled = dis.readBoolean();
                    firstPlay = dis.readBoolean();
                    soundEnabled = dis.readBoolean();
                    fourthSetting = dis.readBoolean();
                    fifthSetting = dis.readBoolean();
                    sixthSetting = dis.readBoolean();

                    // The slot read here decides which account record loadAccount opens below;
                    // with no settings record it stays 0.
                    currentSlot = dis.readByte();
                    for (int i = 0; i < 2; i++)
                    {
                        slotNicknames[i] = dis.readUTF();
                        slotPasswords[i] = dis.readUTF();
                    }

                }
                else
                {
                    bais.close();
                    dis.close();
                }
            }
            catch (Exception e)
            {
                // A read failure leaves the settings read so far in place and startup continues.
                e.printStackTrace();
            }
        }
        loadAccount(currentSlot);

        // Pack 0 is loaded with the flag set before the state changes; the packs after it are
        // queued with the flag clear.
        loadPack(0, true);
        state = STATE_STARTUP;
        // The progress total here is 55, against 10, 11 and 12 for the later transitions.
        setProgressTotal(55);
        loadPack(7, false);

        loadPack(8, false);
        loadPack(9, false);
        loadPack(10, false);
        loadPack(1, false);
        loadPack(3, false);
        loadPack(2, false);

        // gameScreen exists before advanceProgress, so it is ready when STATUS_READY switches to
        // STATE_GAME and calls showScreen.
        gameScreen = new GameScreen(this);
        advanceProgress();
    }

    /**
     * Score replies become events: STATE_GAME hands them to gameScreen's score handlers,
     * STATE_PAUSED passes them to gameScreen.onEvent, and the menu and loading states drop them.
     */
    public final void requestDone(short requestType)
    {
        postEvent(SCORE_DONE, requestType, null);
    }

    public final void requestRefused(short requestType)
    {
        postEvent(SCORE_REFUSED, requestType, null);
    }

    public final void requestCancelled(short requestType)
    {
        postEvent(SCORE_CANCELLED, requestType, null);
    }

    /**
     * A failure carries no request type, so 0 is posted in its place.
     */
    public final void requestFailed()
    {
        postEvent(SCORE_FAILED, 0, null);
    }

    /**
     * Writes the same field order that onStart reads; IOException is swallowed and the previous
     * record stays as it was.
     */
    public final void saveSettings()
    {
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;

        try
        {
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            int i = 0;

            dos.writeInt(18);
            dos.writeBoolean(hintsEnabled);
            dos.writeBoolean(firstPlay);
            dos.writeBoolean(soundEnabled);
            dos.writeBoolean(fourthSetting);
            dos.writeBoolean(fifthSetting);
            dos.writeBoolean(sixthSetting);

            dos.writeByte(currentSlot);
            for (i = 0; i < 2; i++)
            {
                dos.writeUTF(slotNicknames[i]);
                dos.writeUTF(slotPasswords[i]);
            }

            GameCanvas.writeRecord("RxnSMapp", baos.toByteArray());
        }
        catch (IOException e)
        {
        }
    }

    /**
     * Builds the object for one resource according to dataType; unknown types skip length bytes
     * and return null, and any exception also returns null.
     */
    public final Object readResource(InputStream resourceStream, int resourceId, int length, int dataType)
    {
        try
        {
            switch (dataType)
            {
                case 1:
                {
                    // four layers of 5 rows by 8 columns, '1' marks a filled cell
                    byte[][] map = new byte[8][5];

                    // Layers are numbered 1 to 4 and later layers overwrite earlier ones, so each
                    // cell ends up with the highest layer marked there, or 0.
                    for (int z = 1; z < 5; z++)
                    {
                        if (z > 1)
                        {
                            // Three bytes separate layers and two follow each row of eight cells,
                            // so the map takes 4*5*10 + 3*3 + 1 = 210 bytes including the final
                            // skip.
                            resourceStream.skip(3);
                        }
                        for (int row = 0; row < 5; row++)
                        {
                            for (int col = 0; col < 8; col++)
                            {
                                if (49 == resourceStream.read())
                                {
                                    map[col][row] = (byte) z;
                                }
                            }
                            resourceStream.skip(2);
                        }
                    }
                    resourceStream.skip(1L);

                    return map;
                }

                case 2:
                {
                    if (37 == resourceId)
                    {
                        // Some image ids are built with another byte resource passed in: 37 with
                        // 36, 56 and 57 with 51 using 1 in place of 0, and 54 with 52.
                        return new Resource(resourceStream, length, 0, getByteResource(36), false);
                    }

                    if (56 == resourceId || 57 == resourceId)
                    {
                        return new Resource(resourceStream, length, 1, getByteResource(51), false);
                    }

                    if (54 == resourceId)
                    {
                        return new Resource(resourceStream, length, 0, getByteResource(52), false);
                    }

                    return new Resource(resourceStream, length);
                }

                case 3:
                    // Id 12 uses byte resource 11; every other id of this type uses 5.
                    return new Resource(resourceStream, getByteResource(12 == resourceId ? 11 : 5));

                case 4:
                    return new Resource(resourceStream);

                case 6:
                    return Resource.readPalettes(resourceStream);

                case 7:
                    return soundManager.loadSound(resourceStream, length);
            }

            resourceStream.skip(length);
            return null;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    public final void onPaint(Graphics graphics)
    {
        // Game and paused states draw the game, the menu state draws the menu, and every loading
        // state draws the progress screen; state 0 draws nothing.
        switch (state)
        {
            case STATE_GAME:
            case STATE_PAUSED:
                gameScreen.paint(graphics);
                return;
            case STATE_MENU:
                MenuScreen.paint(graphics);
                break;
            case STATE_STARTUP:
            case STATE_LOADING:
            case STATE_MECHANICS:
            case STATE_ENTER_GAME:
            case STATE_GAMEOVER:
            {
                // The bar sits 10 pixels from each side and 27 from the bottom; for a 240 by 320
                // screen displayWidth is 220 and yPos is 293.
                int displayWidth = renderWidth - 20;
                int yPos = renderHeight - 20 - 7;
                graphics.setClip(0, 0, renderWidth, renderHeight);
                GameScreen.drawBackground(graphics, 0, renderWidth, renderHeight, true);
                Resource fontResource = getResource(6);

                fontResource.setAtlasFrame(2);
                // String 0 of resource 2 is drawn just above the bar, anchored at its bottom.
                fontResource.drawString(graphics, getResource(2).getString(0), 10, yPos - 1, Graphics.BOTTOM);
                graphics.setColor(5377084);
                graphics.drawRect(10, yPos, displayWidth - 1, 6);
                graphics.fillRect(12, yPos + 2, displayWidth - 4, 3);
                graphics.setColor(10233190);
                graphics.drawRect(11, yPos + 1, displayWidth - 3, 4);
                graphics.setColor(16777215);
                // Fills the inner width in proportion to progress; with displayWidth 220 and
                // progress 50 the fill is 216 * 50 / 100 = 108 pixels.
                graphics.fillRect(12, yPos + 2, (displayWidth - 4) * progress / 100, 3);
                return;
            }

            default:
                break;
        }
    }

    public final void onEvent(int eventType, int keyCode, Object eventArg)
    {
        switch (state)
        {
            case STATE_GAME:
                // Score events go to gameScreen's dedicated handlers; every other event breaks out
                // to gameScreen.onEvent at the end.
                switch (eventType)
                {
                    case SCORE_DONE:
                    case SCORE_REFUSED:
                        gameScreen.onScoreReply(eventType, keyCode);
                        return;
                    case SCORE_FAILED:
                        gameScreen.onScoreFailed(14);
                        return;
                    case SCORE_CANCELLED:
                        gameScreen.onScoreCancelled();
                        return;
                }
                break;
            case STATE_MENU:
                // Only event types 0 and 2 reach MenuScreen.
                if (eventType == 0 || eventType == 2)
                {
                    MenuScreen.setKeyCode(keyCode);
                }
                return;
            case STATE_PAUSED:
                break;
            case STATE_STARTUP:
            case STATE_LOADING:
            case STATE_MECHANICS:
            case STATE_ENTER_GAME:
            case STATE_GAMEOVER:
            {
                switch (eventType)
                {
                    case STATUS_LOADED:
                    {
                        // The left soft key is cleared on every load completion; the right one
                        // shows a label only when the load was not started by a resumed transition
                        // and the state is not STATE_LOADING.
                        setSoftLeftEnabled(null);

                        if (!resumed
                            && STATE_LOADING != state)
                        {
                            Resource strings = instance.getResource(2);
                            int textId;

                            // String 7 is used at startup or when GameScreen.currentScreen is 4,
                            // and string 8 otherwise.
                            if (4 != GameScreen.currentScreen
                                && STATE_STARTUP != state)
                            {
                                textId = 8;
                            }
                            else
                            {
                                textId = 7;
                            }

                            setSoftRightEnabled(strings.getString(textId));
                        }
                        else
                        {
                            setSoftRightEnabled(null);
                        }

                        progress = 0;
                        return;
                    }

                    case STATUS_LOADING:
                        // For this event the keyCode argument carries the progress value.
                        progress = keyCode;
                        return;

                    case STATUS_READY:
                    {
                        // Garbage is collected and a 30 ms pause taken before switching state
                        // after a load.
                        System.gc();
                        try
                        {
                            Thread.sleep(30);
                        }
                        catch (Exception ex)
                        {
                        }

                        // Startup and STATE_LOADING end in STATE_GAME and STATE_GAMEOVER in
                        // STATE_PAUSED, all three followed by showScreen with pendingAction;
                        // mechanics and enter-game have their own endings.
                        if (STATE_STARTUP == state)
                        {
                            state = STATE_GAME;
                        }
                        else if (STATE_MECHANICS == state)
                        {
                            MenuScreen.loadImages();
                            state = STATE_MENU;
                            MenuScreen.startLevel(selectedIndex);
                            return;
                        }
                        else if (STATE_ENTER_GAME == state)
                        {
                            state = STATE_GAME;
                            GameScreen.enterGame();
                            return;
                        }
                        else if (STATE_LOADING == state)
                        {
                            state = STATE_GAME;
                        }
                        else if (STATE_GAMEOVER == state)
                        {
                            state = STATE_PAUSED;
                        }
                        else
                        {
                            return;
                        }

                        gameScreen.showScreen(pendingAction);
                        return;
                    }

                    case 0:
                    {
                        // Only the right soft key acts during loading; every other key is ignored.
                        if (GameCanvas.KEY_SOFTKEY2 == keyCode)
                        {
                            if (STATE_STARTUP == state)
                            {
                                finishStartup();
                                return;
                            }
                            // Action 23 becomes action 5 through enterState; for example, the
                            // mechanics check below sends screen 23 through
                            // enterGameOverState(23), and a right key there then loads action 5.
                            if (STATE_GAMEOVER == state && 23 == pendingAction)
                            {
                                startLoading(5, true);
                                return;
                            }
                            // Any game-over action other than 23, 27 and 34 becomes action 24
                            // through enterState.
                            if (STATE_GAMEOVER == state && 27 != pendingAction && 34 != pendingAction)
                            {
                                startLoading(24, true);
                                return;
                            }
                            if (STATE_MECHANICS == state && 23 == GameScreen.currentScreen)
                            {
                                startLoading(23, false);
                                return;
                            }
                            if (STATE_MECHANICS == state && 26 == GameScreen.currentScreen)
                            {
                                startLoading(24, true);
                                return;
                            }
                            if (STATE_MECHANICS == state && 23 == GameScreen.currentScreen)
                            {
                                startLoading(23, false);
                                return;
                            }
                            if (STATE_MECHANICS == state && 4 == GameScreen.currentScreen)
                            {
                                startLoading(4, true);
                                return;
                            }
                            if (STATE_MECHANICS == state && 25 == GameScreen.currentScreen)
                            {
                                startLoading(24, true);
                                return;
                            }
                            if (STATE_MECHANICS == state && 7 == GameScreen.currentScreen)
                            {
                                startLoading(7, true);
                                return;
                            }
                        }
                        return;
                    }
                }
                return;
            }
            default:
                return;
        }
        // Reached only from STATE_GAME for non-score events and from STATE_PAUSED for every event.
        gameScreen.onEvent(eventType, keyCode, eventArg);
    }
    /**
     * Loading status event types posted during pack loads; STATUS_LOADING passes the progress as
     * its second argument.
     */
    public static final int STATUS_LOADING = 5;
    public static final int STATUS_READY = 6;
    public static final int STATUS_LOADED = 4;
    /**
     * Event types posted by the request callbacks above for score service replies.
     */
    public static final int SCORE_DONE = 101;
    public static final int SCORE_REFUSED = 102;
    public static final int SCORE_FAILED = 103;
    public static final int SCORE_CANCELLED = 104;
}
