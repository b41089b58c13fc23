// Packer: builds the game's binary resource packs (class resources "/0", "/1", ...) from the
// plain-text sources in src/main/packs (manifest packs.txt; format in DESIGN.md, "Resource packs").
// Placeholder PNGs, fonts and MIDI sounds are generated here, so git holds no binary files.
// Run: java src/build/Packer.java src/main/packs target/classes
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.zip.*;

/**
 * Packer keeps state across all packs in one run: palette colours registered by id, cached level
 * rows and a per-file count of used rows, so the manifest's order of entries matters.
 */
public class Packer {
    /**
     * A body writer run by bytes(), which supplies a fresh DataOutputStream and returns what was
     * written.
     */
    interface Writer { void to(DataOutputStream d) throws IOException; }

    /**
     * Root of the source tree, set first in main; every file name in the manifest resolves against
     * it.
     */
    static Path src;
    static final Map<Integer, Integer> firstColour = new HashMap<>();   // palette id -> RGB
    /**
     * Validated rows of each levels file, read from disk once and reused by later map entries
     * naming the same file.
     */
    static final Map<String, List<String>> levelFiles = new HashMap<>();
    /**
     * Rows already taken from each levels file; each map entry adds 5, so successive map entries
     * naming one file get successive layouts.
     */
    static final Map<String, Integer> levelsUsed = new HashMap<>();

    /**
     * A "pack name first count" line finishes the previous pack and starts a new one whose header
     * is two bytes, entry count and first id, each written as a single byte; every other line is
     * "id kind args" or "first-last kind args". For example "pack 1 10 3" gives next 10, end 13
     * and header bytes 3, 10.
     */
    public static void main(String[] args) throws IOException {
        src = Paths.get(args[0]);
        Path out = Paths.get(args[1]);
        Files.createDirectories(out);
        ByteArrayOutputStream pack = null;
        String name = null;
        int next = 0, end = 0;
        for (String line : Files.readAllLines(src.resolve("packs.txt"), StandardCharsets.UTF_8)) {
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] w = line.split("\\s+");
            if (w[0].equals("pack")) {
                // A no-op for the first pack, where pack is still null.
                finish(pack, next, end, out, name);
                name = w[1];
                next = num(w[2]);
                end = next + num(w[3]);
                pack = new ByteArrayOutputStream();
                pack.write(num(w[3]));
                pack.write(next);
                continue;
            }
            String[] ids = w[0].split("-");
            // Ids must run on without gaps from the pack's first id; a range such as "20-22 map
            // levels.txt" builds three entries from the same words, each under its own id, so
            // three map entries take three successive layouts.
            if (num(ids[0]) != next) throw new IllegalArgumentException("expected id " + next + ": " + line);
            for (int id = next, last = num(ids[ids.length - 1]); id <= last; id++, next++) {
                pack.write(entry(id, w));
            }
        }
        // The last pack has no following header to finish it.
        finish(pack, next, end, out, name);
    }

    static void finish(ByteArrayOutputStream pack, int next, int end, Path out, String name) throws IOException {
        if (pack == null) return;
        // The ids written must reach exactly first + count; with "pack 1 10 3" the last id must be
        // 12.
        if (next != end) throw new IllegalArgumentException("pack " + name + " has a wrong entry count");
        Files.write(out.resolve(name), pack.toByteArray());
    }

    /** One entry: type byte, big-endian 16-bit length, body. */
    static byte[] entry(int id, String[] w) throws IOException {
        // w holds the manifest line's words: w[0] is the id field, w[1] the kind and the rest the
        // kind's arguments.
        int type;
        byte[] body;
        switch (w[1]) {
            case "empty": type = 0; body = new byte[0]; break;
            case "strings": type = 4; body = strings(w[2]); break;
            case "palette": type = 6; body = palette(id, w); break;
            case "map": type = 1; body = map(w[2]); break;
            // Arguments: width, height, colour (hex or "@paletteId"), and "opaque" or any other
            // word for a transparent image.
            case "png": type = 2; body = png(num(w[2]), num(w[3]), colour(w[4]), w[5].equals("opaque")); break;
            case "font": type = 3; body = font(num(w[2]), num(w[3]), colour(w[4])); break;
            case "sound": type = 7; body = sound(num(w[2]), num(w[3])); break;
            default: throw new IllegalArgumentException("unknown kind " + w[1]);
        }
        // The length is stored in 16 bits by writeShort, so a longer body would be read back with
        // a wrong length.
        if (body.length > 0xFFFF) throw new IllegalArgumentException("entry " + id + " too long");
        return bytes(d -> { d.write(type); d.writeShort(body.length); d.write(body); });
    }

    /** Short count, then writeUTF strings; one line per string, "\n" in a line is a newline. */
    static byte[] strings(String file) throws IOException {
        // Every line becomes a string, empty lines included; writeUTF uses modified UTF-8 and
        // throws UTFDataFormatException for a string over 65535 encoded bytes.
        List<String> lines = Files.readAllLines(src.resolve(file), StandardCharsets.UTF_8);
        return bytes(d -> {
            d.writeShort(lines.size());
            for (String s : lines) d.writeUTF(s.replace("\\n", "\n"));
        });
    }

    /** Frame count, colours per frame, RGB triples. */
    static byte[] palette(int id, String[] w) throws IOException {
        // Frames are w[2] onward, each a comma-separated list of hex RGB values; the first frame
        // sets the colour count every frame must match. For "palette ff0000,00ff00 0000ff,ffffff"
        // the body is 2, 2, then 12 RGB bytes.
        int colours = w[2].split(",").length;
        firstColour.put(id, Integer.parseInt(w[2].split(",")[0], 16));
        return bytes(d -> {
            d.write(w.length - 2);
            d.write(colours);
            for (int f = 2; f < w.length; f++) {
                String[] c = w[f].split(",");
                if (c.length != colours) throw new IllegalArgumentException("palette " + id + ": frame sizes differ");
                // write(int) keeps only the low 8 bits, so the three shifts give the red, green
                // and blue bytes.
                for (String rgb : c) { int v = Integer.parseInt(rgb, 16); d.write(v >> 16); d.write(v >> 8); d.write(v); }
            }
        });
    }

    static int colour(String s) {
        // "@7" takes the first colour of palette entry 7; anything else is parsed as hex RGB.
        return s.startsWith("@") ? firstColour.get(num(s.substring(1))) : Integer.parseInt(s, 16);
    }

    /** Next layout of a levels file: 5 lines of 8 stack heights (0..3) -> 4 layers of '1'/'0'. */
    static byte[] map(String file) throws IOException {
        List<String> rows = levelFiles.get(file);
        if (rows == null) {
            rows = new ArrayList<>();
            for (String s : Files.readAllLines(src.resolve(file), StandardCharsets.UTF_8)) {
                s = s.strip();
                if (s.isEmpty() || s.startsWith("#")) continue;
                if (!s.matches("[0-3]{8}")) throw new IllegalArgumentException(file + ": bad row " + s);
                rows.add(s);
            }
            levelFiles.put(file, rows);
        }
        // merge returns the new total, so the first call on a file gives first 0 and the second
        // gives first 5; subList throws IndexOutOfBoundsException once fewer than 5 rows remain.
        int first = levelsUsed.merge(file, 5, Integer::sum) - 5, tiles = 0;
        List<String> level = rows.subList(first, first + 5);
        StringBuilder b = new StringBuilder();
        for (int z = 1; z <= 4; z++) {
            if (z > 1) b.append("-\r\n");
            for (String row : level) {
                // Layer z marks a cell '1' where its height is at least z: row "01230000" gives
                // "01110000", "00110000", "00010000" and "00000000" for z 1 to 4.
                for (char c : row.toCharArray()) b.append(c - '0' >= z ? '1' : '0');
                b.append("\r\n");
            }
        }
        for (String row : level) for (char c : row.toCharArray()) tiles += c - '0';
        // The tile count is the sum of all heights, and it must be even so the tiles can pair up.
        if (tiles % 2 != 0) throw new IllegalArgumentException(file + ": odd tile count in layout " + first / 5);
        // Four layers of 5 rows of 10 bytes make 200, three "-\r\n" separators add 9 and the
        // closing '-' one more.
        return b.append('-').toString().getBytes(StandardCharsets.US_ASCII);   // 210 bytes
    }

    /** Blank 8-bit palette PNG, one PLTE colour, IDAT = zlib with one stored block, filter 0 rows. */
    static byte[] png(int w, int h, int rgb, boolean opaque) throws IOException {
        // All zeros, so every pixel uses index 0, the single palette colour; a 10 x 10 image gives
        // 110 bytes.
        byte[] raw = new byte[(w + 1) * h];   // filter byte 0 + w indices 0 per row
        Adler32 adler = new Adler32();
        // zlib ends its stream with the Adler-32 of the uncompressed data.
        adler.update(raw);
        return bytes(d -> {
            d.write(new byte[] {(byte) 137, 'P', 'N', 'G', 13, 10, 26, 10});
            // Bit depth 8, colour type 3 (indexed), then compression, filter and interlace 0.
            chunk(d, "IHDR", bytes(c -> { c.writeInt(w); c.writeInt(h); c.write(new byte[] {8, 3, 0, 0, 0}); }));
            chunk(d, "PLTE", new byte[] {(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
            // One tRNS entry with alpha 0 makes index 0, and so the whole image, fully
            // transparent.
            if (!opaque) chunk(d, "tRNS", new byte[] {0});
            chunk(d, "IDAT", bytes(c -> {
                // zlib header 78 01, then a final stored deflate block whose LEN and NLEN are
                // little-endian 16-bit values; a stored block holds at most 65535 bytes, which
                // bounds (w + 1) * h.
                c.write(new byte[] {0x78, 0x01, 0x01, (byte) raw.length, (byte) (raw.length >> 8),
                    (byte) ~raw.length, (byte) (~raw.length >> 8)});
                c.write(raw);
                c.writeInt((int) adler.getValue());
            }));
            chunk(d, "IEND", new byte[0]);
        });
    }

    /**
     * A PNG chunk: big-endian data length, type, data, then a CRC-32 over type and data only.
     */
    static void chunk(DataOutputStream d, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        crc.update(t);
        crc.update(data);
        d.writeInt(data.length);
        d.write(t);
        d.write(data);
        d.writeInt((int) crc.getValue());
    }

    /** Fixed-advance font: ASCII 32..126 in 5 rows of 19 glyphs over a solid blank atlas. */
    static byte[] font(int advance, int lineHeight, int rgb) throws IOException {
        // The atlas holds 19 glyph cells across and 5 down; advance 7 and line height 12 give a
        // 133 x 60 image.
        byte[] atlas = png(19 * advance, 5 * lineHeight, rgb, true);
        return bytes(d -> {
            d.writeInt(0);
            d.write(new byte[] {(byte) lineHeight, 0, 0, 5});   // line height, size, spacing, rows
            for (int r = 0; r < 5; r++) { d.write(lineHeight); d.write(19); }
            d.write(95); d.write(0);                            // glyph count, little-endian
            for (int g = 0; g < 95; g++) { d.write(advance); d.write(0); }
            d.write(new byte[] {1, 0, 32, 0, 95});             // one range: start 32, length 95
            // The atlas length goes in 16 bits, so the generated PNG must stay under 65536 bytes.
            d.writeShort(atlas.length);
            d.write(atlas);
        });
    }

    /** Type 1 (MIDI), duration ms, not external, then a format 0 SMF playing one note. */
    static byte[] sound(int ms, int note) throws IOException {
        // A quarter note lasts 500 ms at 120 bpm, so 250 ms gives 48 ticks.
        int ticks = ms * 96 / 500;   // 96 ticks per quarter at the default 120 bpm
        byte[] track = bytes(d -> {
            // Delta 0, note on for the given key on channel 1 at velocity 100.
            d.write(new byte[] {0, (byte) 0x90, (byte) note, 100});
            // Writes the note's length as a MIDI variable-length number: higher 7-bit groups with
            // the top bit set, then the low group without it; 200 ticks give 81 48.
            for (int s = 21; s > 0; s -= 7) if (ticks >> s != 0) d.write(0x80 | (ticks >> s & 0x7F));
            d.write(ticks & 0x7F);
            // Note off at velocity 64, then after delta 0 the end-of-track meta event.
            d.write(new byte[] {(byte) 0x80, (byte) note, 64, 0, (byte) 0xFF, 0x2F, 0});
        });
        return bytes(d -> {
            d.write(1);
            d.writeInt(ms);
            d.writeBoolean(false);
            // Header: length 6, format 0, one track, 96 ticks per quarter note.
            d.writeBytes("MThd"); d.writeInt(6); d.writeShort(0); d.writeShort(1); d.writeShort(96);
            d.writeBytes("MTrk"); d.writeInt(track.length); d.write(track);
        });
    }

    static byte[] bytes(Writer w) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        w.to(d);
        // Ensures everything written through the data stream has reached the byte array before it
        // is read.
        d.flush();
        return b.toByteArray();
    }

    /**
     * Decimal only; a malformed manifest number throws NumberFormatException and stops the build.
     */
    static int num(String s) { return Integer.parseInt(s); }
}
