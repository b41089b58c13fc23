import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Runs one request at a time, each on its own thread. A request submitted meanwhile stays pending
 * and is started by finishRequest when the running one completes. Replies are "key = value" lines
 * that are read back through the getters.
 */
public final class ScoreClient implements Runnable
{
    // Character set announced to the server.
    private String charset;
    // Service base URL.
    private String baseUrl;
    // Game id sent with every request.
    private int gameId;
    // Number of connection attempts allowed per request.
    private short retryLimit;
    // Request pending flag.
    private boolean pending;
    // Number of connection attempts allowed for the running request.
    private short maxRetries;
    // Request performing flag.
    private boolean running;
    // Session token identifier.
    private String sessionKey;
    // Time the last binary data reply arrived.
    private long lastFetchTime;
    // Current request abortion flag.
    private boolean cancelled;
    // Password string.
    private String password;

    // Next URL to connect to.
    private String requestUrl;
    // Request data params accumulator.
    private StringBuffer query;
    // Remote method action name being sent.
    private String action;
    // Parameters parsed from the last reply.
    private Hashtable responseParams;
    // Current method code.
    private short command;
    // Random key string.
    private String randomKey;
    // Set when the session and random keys must not be added to the request.
    private boolean paramsBuilt;
    // Method code of the running request.
    private short requestType;
    // Action name and query of the running request.
    private String requestPath;

    // Delay before the next binary data request; negative if none is planned.
    private long retryDelay;
    // The container listener.
    public GameMain listener;

    static
    {
        // Base64 alphabet; the array is not kept.
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=".toCharArray();
    }

    // Returns the named parameter from the received packet.
    private String getParam(String key)
    {
        return (String) responseParams.get(key);
    }

    // Prepares for handling a new remote method call sent without the session and random keys.
    private synchronized void beginRequest(String action, short command)
    {
        initRequest(action, command);
        paramsBuilt = true;
    }

    // Aborts the current method call.
    public final synchronized void cancel()
    {
        // Clearing pending drops any queued request. A running one stops only at its next cancel
        // check, and a reply parsed after this point is not reported to the listener.
        cancelled = true;
        pending = false;
    }

    // Returns the status string returned by the server.
    public final String getStatus()
    {
        return getParam("Status");
    }

    // Issues the server request.
    private synchronized void submit()
    {
        // Request is pending for transmission once all its params are appended.
        pending = true;
        sendRequest();
    }

    /**
     * retries is cut to a short. A value of 1 or less allows a single attempt, because the count
     * is compared only after the first failure. The trailing slash lets the action name follow the
     * base URL directly.
     */
    public ScoreClient(String initialUrl, int retries, int game)
    {
        retryDelay = -1;
        charset = "ISO-8859-1";
        responseParams = new Hashtable();
        pending = false;

        // Add trailing slash if necessary.
        if (!initialUrl.endsWith("/"))
        {
            baseUrl = (new StringBuffer()).append(initialUrl).append("/").toString();
        }
        else
        {
            baseUrl = initialUrl;
        }

        retryLimit = (short) retries;
        gameId = game;
    }

    // Does actual request sending.
    private synchronized void sendRequest()
    {
        // Only a pending request may start, and only while no other one is running.
        if (running || !pending)
        {
            return;
        }

        // paramsBuilt is set only by beginRequest, so register and login go out without the
        // session and random keys.
        if (paramsBuilt)
        {
        }
        else
        {
            // Requests other than registration and login carry the session key and random key.
            if (sessionKey != null)
            {
                appendParam("sessionKey", sessionKey);
            }

            if (randomKey != null && password != null)
            {
                // The random key param is a hash of the lowercased password followed by the random
                // key. It computes hash*33 + char in int arithmetic, which wraps on overflow. For
                // password "a" and key "b" this gives 97, then 97*33+98 = 3299.
                int hash = 0;
                String s = (new StringBuffer()).append(password).append(randomKey).toString();
                char chars[] = s.toCharArray();

                for (int j = 0; j < chars.length; j++)
                {
                    hash = (hash << 5) + hash + chars[j];
                }

                appendParam("randomKey", Long.toString(Math.abs(hash)));
            }
        }

        // Prepare for launch.
        cancelled = false;
        requestUrl = baseUrl;
        maxRetries = retryLimit;
        requestType = command;

        // The query already starts with "?g=<gameId>", so the path reads like
        // "SaveScore?g=5&leaderBoardId=...".
        requestPath = (new StringBuffer()).append(action).append(query.toString()).toString();

        // Both flags change under the lock before the thread starts, so a second submit queues
        // instead of launching a parallel request.
        pending = false;
        running = true;
        (new Thread(this)).start();
    }

    // Encodes a param value as long int.
    private void appendLongParam(String key, long value)
    {
        appendParam(key, String.valueOf(value));
    }

    // Request to extract just 'count' records next to the current record.
    public final void getNeighbors(long boardId, int count)
    {
        // Only codes 2, 3 and 7 are tested in run. The others are just passed back to the
        // listener.
        initRequest("GetNeighbors", (short) 17);

        appendLongParam("leaderBoardId", boardId);
        appendLongParam("count", count);
        submit();
    }

    public final void submitScore(long boardId, int score)
    {
        initRequest("SaveScore", (short) 12);

        appendLongParam("leaderBoardId", boardId);
        appendLongParam("score", score);
        submit();
    }


    // Request to extract 'count' records starting at the 'offset' overall record.
    public final void getLeaderBoardRecords(long boardId, int offset, int count)
    {
        initRequest("GetLeaderBoardRecords", (short) 19);

        appendLongParam("leaderBoardId", boardId);
        appendLongParam("count", count);
        appendLongParam("startPos", offset);
        submit();
    }

    public final void register(String name, long id, String login)
    {
        // beginRequest leaves the stored session and random keys out of this request.
        beginRequest("Register", (short) 1);

        appendParam("Nickname", name);
        appendLongParam("Id", id);
        appendParam("password", login);
        submit();
    }

    public final void login(String name, String password)
    {
        beginRequest("Login", (short) 2);

        appendParam("Nickname", name);
        appendLongParam("Id", 0L);

        // Kept lowercased for hashing with each later random key. It is not sent with the login
        // request itself. A null password throws here before submit, after the query was already
        // replaced.
        this.password = password.toLowerCase();

        submit();
    }

    // Prepares for sending a new request.
    private synchronized void initRequest(String action, short command)
    {
        // Must precede appendParam, because it replaces the query buffer. A request still pending
        // is overwritten by the new one, since its path is built only when it starts.
        this.action = action;
        this.command = command;

        // Create query string holder.
        StringBuffer sb = new StringBuffer(64);
        sb.append('?');

        // Append the game id param.
        sb.append("g");
        sb.append("=");
        sb.append(String.valueOf(gameId));

        query = sb;
        paramsBuilt = false;
    }

    // Returns the name of  i'th best player.
    public final String getPlayerName(int i)
    {
        return getParam((new StringBuffer()).append("Player.").append(i).toString());
    }

    // Returns score of ith best player.
    public final int getScore(int i)
    {
        // getParam returns null for an index the reply lacks, and Integer.parseInt(null) throws
        // NumberFormatException. The same holds for getPosition and getCount.
        return Integer.parseInt(getParam((new StringBuffer()).append("Score.").append(i).toString()));
    }

    // Returns place of ith best player.
    public final int getPosition(int i)
    {
        return Integer.parseInt(getParam((new StringBuffer()).append("Pos.").append(i).toString()));
    }

    public final int getCount()
    {
        return Integer.parseInt(getParam("count"));
    }
    
    private static boolean isLetter(char ch)
    {
        return (ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z');
    }

    private static char toHexDigit(int i, int radix)
    {
        // Gives '0'–'9' for 0–9 and lowercase letters from 10 upward (87 + 10 is 'a').
        // Out-of-range input gives char 0.
        if(i < radix &&  i >= 0 && radix >= 2 && radix <= 36)
        {
            if(i < 10) 
            {
                return (char)(48 + i);
            } 
            else 
            {
                return (char)(87 + i);
            }
        } 
        else 
        {
            return 0;
        }
    }
    
    // Whether the status code is "Ok".
    private boolean isOk()
    {
        String s = getStatus();
        // The comparison is case-sensitive, and a missing status counts as failure.
        if (s != null && s.equals("Ok"))
        {
            return true;
        }
        return false;
    }

    // Returns true if the operation has been cancelled.
    private boolean handleCancel(short requestType)
    {
        // Runs on the request thread and already completes the request. Callers then only close
        // the stream and connection and stop.
        if (cancelled)
        {
            if (listener != null)
            {
                listener.requestCancelled(requestType);
            }
            finishRequest();
            cancelled = false;
            return true;
        }
        return false;
    }

    // Reports a failed request and completes it.
    private void handleError(Exception e)
    {
        // After cancel() the request completes silently, with no failure reported.
        if (listener != null && !cancelled)
        {
            listener.requestFailed();
        }

        finishRequest();
    }

    // Completes the request.
    private void finishRequest()
    {
        synchronized (this)
        {
            // Connection unlocked.
            running = false;

            // A request submitted while this one ran is started here.
            if (!pending)
            {
                // Never taken: would schedule a delayed binary data request.
                if (false)
                {
                    long delay = 0 - (System.currentTimeMillis() - lastFetchTime);
                    if (delay < 0)
                    {
                        delay = 0;
                    }
                    retryDelay = delay;
                    (new Thread(this)).start();
                }
            }
            else
            {
                sendRequest();
            }

        }
    }

    // Adds a new URL-encoded request parameter.
    private void appendParam(String key, String value)
    {
        query.append("&");
        query.append(key);
        query.append("=");

        // A null value leaves "key=" with an empty value. The key itself is never encoded.
        if (value != null)
        {
            String text = value;

            // Scan the value string.
            StringBuffer encoded = new StringBuffer(text.length());
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(10);
            OutputStreamWriter writer = new OutputStreamWriter(bytes);
            boolean fromAscii = false;
            boolean replaced = false;
            for (int i = 0; i < text.length(); i++)
            {
                char ch = text.charAt(i);
                // Unreserved chars are kept and everything else goes through the writer in the
                // platform default encoding. "a b" becomes "a+b", and with a UTF-8 default "é"
                // becomes "%C3%A9".
                boolean plain = ch == ' ' || ch == '-' || ch == '_' || ch == '.' || ch == '*' || ch >= '0' && ch <= '9' || ch >= 'A' && ch <= 'Z' || ch >= 'a' && ch <= 'z';
                if (plain)
                {
                    // Plain chars are copied, spaces become '+'.
                    if (ch == ' ')
                    {
                        replaced = true;
                        ch = '+';
                    }
                    encoded.append(ch);
                    fromAscii = true;
                }
                else
                {
                    // Other chars are percent-encoded byte by byte.
                    try
                    {
                        // A fresh writer is used after a run of plain chars.
                        if (fromAscii)
                        {
                            writer = new OutputStreamWriter(bytes);
                            fromAscii = false;
                        }
                        writer.write(ch);
                        writer.flush();
                    }
                    catch (IOException ignored)
                    {
                        // Skip a char that cannot be encoded.
                        bytes.reset();
                        continue;
                    }
                    // Encoded bytes of the char.
                    byte octets[] = bytes.toByteArray();
                    // Loop over these.
                    for (int k = 0; k < octets.length; k++)
                    {
                        // Encode them as hex digits.
                        encoded.append('%');
                        // The mask handles negative bytes. 0xC3 is -61, and (-61 >> 4) & 0xf is
                        // 12, which gives 'c', raised to 'C' by subtracting 32.
                        char c = toHexDigit((octets[k] >> 4) & 0xf, 16);
                        if (isLetter(c))
                        {
                            c -= 32;
                        }
                        encoded.append(c);
                        c = toHexDigit(octets[k] & 0xf, 16);
                        if (isLetter(c))
                        {
                            c -= 32;
                        }
                        encoded.append(c);
                    }

                    // The value has been altered.
                    replaced = true;
                    // Emptied so the next char's bytes start at offset 0.
                    bytes.reset();
                }
            }
               
            // If nothing was replaced, the encoded copy equals the value, so the value is used as
            // is.
            if (replaced)
            {
                text = encoded.toString();
            }

            query.append(text);
        }
    }

    // Performs the running request, or the delayed binary data request.
    public final void run()
    {
        // Connection and stream of the current attempt.
        HttpConnection conn = null;
        InputStream is = null;

        if (retryDelay >= 0)
        {
            long delay = retryDelay;
            retryDelay = -1;

            try
            {
                Thread.sleep(delay);
            }
            catch (InterruptedException ignored)
            {
                return;
            }

            // Request the binary data.
            initRequest("GetBinaryData", (short) 7);
            appendLongParam("b", 1L);
            submit();
            return;
        }

        short attemptCount = 0,
              currentType;


        ByteArrayOutputStream baos = new ByteArrayOutputStream(128);


        while (true)
        {
            // Each pass is one attempt. I/O failures loop back until maxRetries attempts are used,
            // while other errors and non-200 replies end the request at once.
            try
            {
                // Open connection.
                conn = (HttpConnection) Connector.open((new StringBuffer()).append(requestUrl).append(requestPath).toString(), Connector.READ_WRITE, true);
                conn.setRequestMethod("GET");
                // Announce the charset.
                conn.setRequestProperty("content-encoding", charset);
                conn.setRequestProperty("Connection", "close");
                conn.setRequestProperty("Pragma", "No-cache");
                // Wait for the response.

                int code = conn.getResponseCode();
                // Charset of the reply, ISO-8859-1 if not given.
                String encoding = conn.getHeaderField("content-encoding");

                // The reply's content-encoding header is taken as a charset name. An unknown name
                // fails the request during parsing, without retry.
                if (encoding == null)
                {
                    encoding = charset;
                }

                if (code == HttpConnection.HTTP_OK)
                {
                    long totalLength;
                    is = conn.openInputStream();

                    // A cancel seen here skips reading. handleCancel has already completed the
                    // request, and the finally block closes the stream.
                    if (!handleCancel(requestType))
                    {
                        totalLength = conn.getLength();
                        // The number of bytes actually read.
                        int position = 0;

                        // getLength gives -1 when the length is unknown. With a known length,
                        // cancellation is not checked while reading, and reading stops early at
                        // end of stream.
                        if (totalLength != -1)
                        {
                            // Read up to the announced length.
                            while (position < totalLength)
                            {
                                int read = is.read();
                                if (read == -1)
                                {
                                    break;
                                }

                                ++position;
                                baos.write(read);
                            }
                        }
                        else
                        {

                            while (true)
                            {
                                int read = is.read();
                                if (read == -1)
                                {
                                    break;
                                }
                                baos.write(read);

                                // Stop if the request has been cancelled.
                                if (handleCancel(requestType))
                                {
                                    try
                                    {
                                        // Close the stream.
                                        is.close();
                                    }
                                    catch (Exception ignored)
                                    {
                                    }

                                    try
                                    {
                                        // Cleanup the connection.
                                        conn.close();
                                    }
                                    catch (Exception ignored)
                                    {
                                    }

                                    System.gc();
                                    return;
                                }
                            }
                        }

                        // All the data we needed has been collected.
                        // Close the stream.
                        is.close();
                        is = null;

                        // Cleanup the connection.
                        conn.close();
                        conn = null;

                        baos.flush();
                        byte b[] = baos.toByteArray();
                        baos.close();
                        currentType = requestType;
                        try
                        {
                            // Reset the values received from the server.
                            responseParams.clear();

                            if (b != null)
                            {
                                // Only the first pair of consecutive 0xFF bytes counts; later
                                // pairs stay inside binaryData.
                                int startIndex;
                                boolean containsBinary = false;
                                // Two 0xFF bytes mark the start of binary data.
                                for (startIndex = 1; startIndex < b.length; startIndex++)
                                {
                                    // Check the sequence.
                                    if (b[startIndex] == -1 && b[startIndex - 1] == -1)
                                    {
                                        // Everything after the marker is binary data.
                                        containsBinary = true;
                                        // For the reply 'k','=','v',FF,FF,1,2, the second FF is at
                                        // index 4. The text is the 3 bytes before the first FF,
                                        // and binaryData is the 2 bytes after. A marker at the
                                        // very end gives an empty array.
                                        byte binaryData[] = new byte[b.length - startIndex - 1];
                                        System.arraycopy(b, startIndex + 1, binaryData, 0, binaryData.length);

                                        responseParams.put("binaryData", binaryData);
                                        break;
                                    }
                                }

                                // Text part of the reply, made of "key = value" lines.
                                String nvp;
                                if (containsBinary)
                                {
                                    // Only the text before the marker.
                                    nvp = new String(b, 0, startIndex - 1, encoding);
                                }
                                else
                                {
                                    // The whole reply is text.
                                    nvp = new String(b, encoding);
                                }

                                // Parse the lines into the Hashtable.
                                startIndex = 0;

                                // Reply lines must be separated by this char.
                                int endIndex = nvp.indexOf('\n');

                                // Stop at the first line without '='.
                                do
                                {
                                    // Extract next response line.
                                    int start = startIndex;
                                    // The last line has no '\n' and runs to the end. The next pass
                                    // then sees an empty line and leaves the loop. For example,
                                    // "Status=Ok\n" yields "Status=Ok" and then "\n", which ends
                                    // parsing.
                                    if (endIndex == -1)
                                    {
                                        endIndex = nvp.length();
                                    }
                                    startIndex = endIndex;

                                    String line = nvp.substring(start, startIndex);
                                    // Every line after the first begins with its '\n', and trim
                                    // removes it along with any '\r'. A value may contain '=',
                                    // since only the first one splits. A repeated key keeps its
                                    // last value.
                                    int delimiter = line.indexOf('=');

                                    // Not a key=value line.
                                    if (delimiter == -1)
                                    {
                                        break;
                                    }

                                    // Store the pair.
                                    responseParams.put(line.substring(0, delimiter).trim(),
                                            line.substring(delimiter + 1).trim());

                                    if (startIndex < nvp.length())
                                    {
                                        // Find the next line end.
                                        endIndex = nvp.indexOf('\n', startIndex + 1);
                                    }
                                }
                                while (true);


                                // sessionKey is replaced only by a login reply and becomes null if
                                // that reply has none. randomKey is replaced by every reply, and a
                                // reply without it turns off the random key param, which needs
                                // both it and the password.
                                if (currentType == 2)
                                {
                                    // We're going to save the session token now.
                                    sessionKey = getParam("sessionKey");
                                }

                                // Save the random token as well.
                                randomKey = getParam("randomKey");
                            }
                        }
                        catch (UnsupportedEncodingException e)
                        {
                            // Failed to parse the response string using current Encoding.    
                            handleError(e);
                            return;
                        }
                        catch (IOException e)
                        {
                            // Retry on I/O errors.
                            baos.reset();
                            attemptCount++;
                            if (attemptCount >= maxRetries)
                            {
                                handleError(e);
                                return;
                            }

                            try
                            {
                                // Cleanup the connection.
                                conn.close();
                                conn = null;
                            }
                            catch (Exception ignored)
                            {
                            }

                            System.gc();
                            continue;
                        }
                        // General parse exception handling.
                        catch (Exception e)
                        {
                            handleError(e);
                            break;
                        }

                        // Login succeeded: authenticate next.
                        if (currentType == 2 && isOk())
                        {
                            // running is still true here, so submit only queues Auth.
                            // finishRequest then starts it with the new session and random keys.
                            // The listener gets no report for the login itself.
                            initRequest("Auth", (short) 3);
                            submit();
                            finishRequest();
                            break;
                        }

                        // Binary data reply: remember when it arrived.
                        if (currentType == 7)
                        {
                            lastFetchTime = System.currentTimeMillis();
                        }
                        // Call completed, notify the listener about that.
                        try
                        {
                            // Listener exceptions are swallowed so finishRequest still runs. After
                            // cancel() no report is made.
                            if (!isOk())
                            {
                                // Report the error.
                                if (listener != null && !cancelled)
                                {
                                    listener.requestRefused(currentType);
                                }
                            }
                            else
                            {
                                if (listener != null && !cancelled)
                                {
                                    // Report the success.
                                    listener.requestDone(currentType);
                                }
                            }
                        }
                        catch (Exception ignored)
                        {
                        }
                        finishRequest();
                        break;
                    }

                    return;
                }
                // Unexpected response code.
                handleError(new Exception((new StringBuffer()).append("Server error ").append(code).toString()));
               
                break;
            }
            catch (IOException e)
            {
                // Wipe what has been really read just before the exception.
                baos.reset();
                // Error occurred during the request processing,
                // restart it if applicable.
                attemptCount++;
                if (attemptCount >= maxRetries)
                {
                    handleError(e);
                    break;
                }

                // Next iteration should follow
            }
            catch (Exception e)
            {
                // Something really bad happened, terminate the request.
                handleError(e);
                break;
            }
            finally
            {
                // Cleanup the stream.
                if (is != null)
                {
                    // Each attempt closes its own stream and connection here, including the retry
                    // and cancel paths.
                    try
                    {
                        is.close();
                        is = null;
                    }
                    catch (Exception ignored)
                    {
                    }
                }

                // Cleanup the connection.
                if (conn != null)
                {
                    try
                    {
                        conn.close();
                        conn = null;
                    }
                    catch (Exception ignored)
                    {
                    }
                }

                System.gc();
            }
        }
        System.gc();
    }
}
