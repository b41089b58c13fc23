/*
 * Checks the game's loaders against input they must cope with. Pack loads are run on an empty
 * pack, a missing pack and a pack whose entries throw, and each is followed by a good load. Images
 * and sounds are read from a stream that hands out at most 7 bytes per read. A hand-built 2 x 2
 * palette PNG has its turned frames compared pixel by pixel. A word wider than the line is
 * wrapped, and a playing sound is released. The helper entry() pulls raw entry bodies out of the
 * built packs under target/classes, and field() reads private fields by reflection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.Adler32;
import java.util.zip.CRC32;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Packs, images, text and sounds on input that the game's loaders must cope with. */
public class LoadingTest extends GameHarness
{
    @BeforeClass
    public static void start()
    {
        startGame();
    }

    /** A canvas with no loop thread: loadPack with wait set loads in the caller. */
    static final class Loader extends GameCanvas
    {
        /**
         * When set, every entry read from the stream throws, which imitates a pack whose entries
         * fail to decode partway through a load.
         */
        boolean failing;

        /**
         * Consumes each entry's body by skipping its length bytes, so the next entry's header is
         * read from the right place. It returns the marker "entry", which the test later reads
         * back through getRawResource.
         */
        public Object readResource(InputStream stream, int index, int length, int type)
        {
            if (failing)
            {
                throw new RuntimeException("entry " + index);
            }
            try
            {
                stream.skip(length);
            }
            catch (IOException e)
            {
                throw new RuntimeException(e);
            }
            return "entry";
        }

        /**
         * These lifecycle hooks do nothing because this canvas is only used to drive loadPack.
         */
        public void onPaint(Graphics g) {}
        public void onEvent(int type, int param, Object arg) {}
        public void onUpdate() {}
        public void onStart() {}
        public void onShow() {}
        public void onHide() {}
        public void onStop() {}
    }

    /**
     * A load that never ends fails the test after 10 seconds instead of hanging the run.
     */
    @Test(timeout = 10000)
    public void aLoadEndsOnAnEmptyMissingOrFailingPackAndTheNextLoadWorks() throws IOException
    {
        // The file holds only the two header bytes that entry() also skips, so pack 19 exists but
        // has no entries.
        File empty = new File("target/test-classes/19");
        Files.write(empty.toPath(), new byte[] { 0, 45 });
        try
        {
            // pack 19 has no entries, there is no pack 17, and pack 0's entries fail to decode
            for (int pack : new int[] { 19, 17, 0 })
            {
                Loader loader = new Loader();
                // Only pack 0 is loaded with failing decoders. Pack 19 is empty and pack 17 is
                // missing.
                loader.failing = pack == 0;
                loader.loadPack(pack, true);
                // Failing is switched off before the second load, so that load must succeed even
                // though the first one may have thrown halfway through.
                loader.failing = false;
                loader.loadPack(0, true);
                // Getting the marker back proves that the second loadPack ran readResource and
                // stored its result, so the earlier load left nothing stuck.
                assertEquals("pack 0 after pack " + pack, "entry", loader.getRawResource(2));
            }
        }
        finally
        {
            // The file is removed even when an assertion fails, so other tests and later runs do
            // not see a pack 19.
            empty.delete();
        }
    }

    /** Hands out at most 7 bytes a read, as a stream may. */
    private static InputStream inPieces(byte[] data)
    {
        return new ByteArrayInputStream(data)
        {
            public synchronized int read(byte[] b, int off, int len)
            {
                // Only bulk reads are capped. A reader that assumes one read fills its buffer gets
                // short data here.
                return super.read(b, off, Math.min(len, 7));
            }
        };
    }

    /** The body of the first entry of a type in a built pack. */
    private static byte[] entry(int pack, int type) throws IOException
    {
        // The pack layout as read here is a 2-byte header followed by entries. Each entry is a
        // 1-byte type, a big-endian unsigned 16-bit length and that many body bytes. If no entry
        // has the type, read() returns -1 at the end and readUnsignedShort then throws
        // EOFException.
        try (DataInputStream in = new DataInputStream(new FileInputStream("target/classes/" + pack)))
        {
            in.skipBytes(2);
            while (true)
            {
                int entryType = in.read();
                byte[] body = new byte[in.readUnsignedShort()];
                in.readFully(body);
                if (entryType == type)
                {
                    return body;
                }
            }
        }
    }

    private static Object field(Object owner, String name) throws ReflectiveOperationException
    {
        // getDeclaredField looks only at the object's own runtime class, so a field declared in a
        // superclass is not found.
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void imagesAndSoundsReadTheirWholeEntryFromAStreamThatHandsItOutInPieces() throws Exception
    {
        byte[] png = entry(7, 2);
        // The test treats the first type-2 entry of pack 7 as a PNG 40 pixels wide.
        assertEquals(40, ((Image) field(new Resource(inPieces(png), png.length), "image")).getWidth());

        byte[] sound = entry(9, 7);
        // One extra byte, 42, follows the sound. Reading it back afterwards proves that loadSound
        // took exactly sound.length bytes, neither stopping short on a short read nor reading past
        // the end.
        byte[] followed = Arrays.copyOf(sound, sound.length + 1);
        followed[sound.length] = 42;
        InputStream stream = inPieces(followed);
        GameMain.soundManager.loadSound(stream, sound.length);
        assertEquals("the byte after the sound", 42, stream.read());
    }

    private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException
    {
        // Writes one PNG chunk: a 4-byte length, the 4-byte type, the data, then a CRC-32 over the
        // type and the data.
        CRC32 crc = new CRC32();
        crc.update(type.getBytes("US-ASCII"));
        crc.update(data);
        out.writeInt(data.length);
        out.writeBytes(type);
        out.write(data);
        // The cast keeps the low 32 bits of the long CRC value.
        out.writeInt((int) crc.getValue());
    }

    private static int[] pixels(Image image)
    {
        int[] rgb = new int[4];
        // With scanlength 2 the array fills row by row: index 0 is top-left, 1 top-right, 2
        // bottom-left and 3 bottom-right.
        image.getRGB(rgb, 0, 2, 0, 0, 2, 2);
        return rgb;
    }

    @Test
    public void anImageTurnedTopToBottomOrHalfRoundMovesEveryPixel() throws Exception
    {
        // a 2 x 2 palette PNG laid out as the packer writes them, one colour per pixel
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream png = new DataOutputStream(bytes);
        png.write(new byte[] { (byte) 137, 'P', 'N', 'G', 13, 10, 26, 10 });
        // Width 2, height 2, bit depth 8 and colour type 3 (palette), with compression, filter and
        // interlace all 0.
        chunk(png, "IHDR", new byte[] { 0, 0, 0, 2, 0, 0, 0, 2, 8, 3, 0, 0, 0 });
        // Four palette entries of three bytes each, so each of the four pixels gets its own
        // colour.
        chunk(png, "PLTE", new byte[] { -1, 0, 0, 0, -1, 0, 0, 0, -1, -1, -1, -1 });
        // Each row is filter byte 0 (none) followed by two palette indices, so row 0 holds indices
        // 0 and 1 and row 1 holds indices 2 and 3.
        byte[] rows = { 0, 0, 1, 0, 2, 3 };
        Adler32 adler = new Adler32();
        adler.update(rows);
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(idat);
        // A zlib header followed by one final stored deflate block. Its length is 6,
        // little-endian, followed by the length's one's complement, so the six row bytes go in
        // uncompressed.
        data.write(new byte[] { 0x78, 0x01, 0x01, 6, 0, ~6, -1 });
        data.write(rows);
        // The zlib trailer is the big-endian Adler-32 of the uncompressed bytes.
        data.writeInt((int) adler.getValue());
        chunk(png, "IDAT", idat.toByteArray());
        chunk(png, "IEND", new byte[0]);

        Resource image = new Resource(new ByteArrayInputStream(bytes.toByteArray()), bytes.size(), 3, null, false);
        Image[][] frames = (Image[][]) field(image, "frames");
        // The test reads frames[0] as the unturned image, frames[2] as turned top to bottom and
        // frames[3] as turned half round.
        int[] plain = pixels(frames[0][0]), topToBottom = pixels(frames[2][0]), halfRound = pixels(frames[3][0]);
        for (int i = 0; i < 4; i++)
        {
            // Turning top to bottom swaps the rows. For example, pixel 0 (top-left) must equal
            // plain pixel 2 (bottom-left), and pixel 3 must equal plain pixel 1.
            assertEquals("top to bottom, pixel " + i, plain[(i + 2) % 4], topToBottom[i]);
            // A half turn reverses all four pixels, so pixel 0 must equal plain pixel 3.
            assertEquals("half round, pixel " + i, plain[3 - i], halfRound[i]);
        }
    }

    @Test
    public void aWordWiderThanTheLineIsBrokenIntoLinesThatFit()
    {
        Resource small = GameMain.instance.getResource(12);
        String word = "Stopwatchstopwatchstopwatchstopwatch";
        String[] lines = small.wrapText(word, 50);
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < lines.length; i++)
        {
            // Each piece must be non-empty and measure at most 50. The joined check below then
            // shows that no character was lost, added or repeated.
            assertTrue("line " + i + " of " + Arrays.asList(lines), lines[i].length() > 0 && small.measureWidth(lines[i]) <= 50);
            joined.append(lines[i]);
        }
        assertEquals(word, joined.toString());
    }

    @Test
    public void releasingThePlayingSoundLeavesNothingPlaying()
    {
        // Resource 39 loads as an Integer, which the test uses as the sound slot.
        int slot = ((Integer) GameMain.instance.getRawResource(39)).intValue();
        SoundManager.play(slot, false);
        // The release is only tried once a sound is really playing, so the final check is not
        // passed by a sound that never started.
        waitFor("the sound to play", SoundManager::isPlaying);
        SoundManager.releasePlayer(slot);
        assertFalse(SoundManager.isPlaying());
    }
}
