/*
 * Loads one of three kinds of asset, chosen by constructor: a PNG image, a bitmap font whose
 * glyphs sit in a second Resource used as an atlas, or a table of UTF strings. For images, the raw
 * PNG bytes are patched in place before Image.createImage decodes them. flipPixels mirrors the
 * pixel rows and recolorFrame swaps PLTE colours from one palette frame to another, and each
 * rewrites the checksums it invalidates so the bytes stay a valid PNG. Either every allowed flip
 * state and palette frame is decoded up front and the bytes dropped, or the bytes are kept and
 * re-patched on each setState or setFrame call. Fonts measure, wrap and draw text by clipping the
 * atlas to one glyph at a time, and the static methods draw scroll arrows that briefly nudge
 * outward.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Resource {
   /**
    * Image drawn by the draw methods; setState and setFrame replace it.
    */
   private Image image;
   /**
    * For images, the PNG width, which draw uses for anchoring and drawTiled uses as its horizontal
    * tile step.
    */
   public int cellWidth;
   public int cellHeight;
   /**
    * Image: offset of the PLTE chunk data, -1 until found. Font: signed extra gap added after each
    * glyph's advance.
    */
   public int spacing;
   /**
    * Image: current flip state, where bit 1 mirrors left-right and bit 2 swaps top-bottom. Font:
    * line height used for vertical anchoring and the visibility test.
    */
   public int lineHeight;
   /**
    * Image: number of palette entries. Font: amount subtracted from y before drawing. Strings:
    * entry count.
    */
   private int size;
   /**
    * Decoded images indexed by [flip state][palette frame]; a state row is null when the
    * constructor's stateMask excluded it.
    */
   private Image[][] frames;
   /**
    * Palette frame currently applied to pixels and image.
    */
   private int frameIndex;
   /**
    * Image: raw PNG bytes, patched in place, and null once every frame is pre-decoded. Font:
    * per-glyph row height.
    */
   private byte[] pixels;
   /**
    * Image: palette table from readPalettes. Font: per-glyph vertical offset added to y.
    */
   private byte[] colorTable;
   private int frameCount;
   /**
    * Image: offset of the IDAT chunk data, -1 until found. Font: number of character ranges
    * searched by findGlyphIndex.
    */
   private int idatOffset;
   private Resource atlas;
   /**
    * Range i covers rangeLengths[i] characters from rangeStarts[i] and maps them to glyph indices
    * starting at rangeBase[i].
    */
   private char[] rangeStarts;
   private int[] rangeLengths;
   private int[] rangeBase;
   private String[] strings;
   /**
    * glyphOffsetX and glyphOffsetY give each glyph's position inside the atlas image.
    */
   private byte[] glyphAdvance;
   private short[] glyphOffsetX;
   private short[] glyphOffsetY;
   /**
    * Pixels added to an arrow's outward offset while a nudge is active, otherwise 0.
    */
   private static int shiftDelta = 0;
   /**
    * elapsedTime value at which the current nudge ends.
    */
   private static int scrollThreshold;
   public static int stateId;
   private static int scrollOffset = 5;
   private static long[] crcTable = new long[256];

   static {
      // CRC-32 lookup table
      for (int entry = 0; entry < 256; entry++) {
         long value = entry;

         for (int bit = 0; bit < 8; bit++) {
            // Shifts right one bit per step and XORs in the reflected polynomial when the low bit
            // is set, which suits crc32's low-byte-first update.
            if ((value & 1L) != 1L) {
               value >>= 1;
            } else {
               value = 0xedb88320L ^ value >> 1;
            }
         }

         crcTable[entry] = value;
      }
   }

   public Resource(InputStream stream, int length, int stateMask, byte[] palettes, boolean single) {
      try {
         this.pixels = new byte[length];
         // readFully fills all length bytes or throws EOFException if the stream ends early.
         new DataInputStream(stream).readFully(this.pixels);
         // The PNG format puts the IHDR chunk first after the 8-byte signature, so width and
         // height sit at fixed offsets.
         this.cellWidth = readBigEndianInt(this.pixels, 16);
         this.cellHeight = readBigEndianInt(this.pixels, 20);
         this.spacing = -1;
         this.idatOffset = -1;
         // Each chunk is a length, a type, the data, then a 4-byte CRC, which is why the step
         // below adds chunkLength + 4 after the 8 header bytes.
         int offset = 8;

         // walk the PNG chunks to find the PLTE and IDAT data
         while (offset < length) {
            int chunkLength = readBigEndianInt(this.pixels, offset);
            int chunkType = readBigEndianInt(this.pixels, offset + 4);
            offset += 8;
            if (this.spacing == -1 && chunkType == 1347179589) { // "PLTE"
               this.size = chunkLength / 3;
               this.spacing = offset;
            } else if (this.idatOffset == -1 && chunkType == 1229209940) { // "IDAT"
               this.idatOffset = offset;
            } else if (this.idatOffset != -1 && this.spacing != -1) {
               break;
            }

            offset = offset + chunkLength + 4;
         }

         this.frameCount = 1;
         if (palettes != null) {
            // The first palette byte is the frame count.
            this.frameCount = palettes[0] & 255;
         }

         this.colorTable = palettes;
         // When single is set, the bytes are kept and decoded once, and setState and setFrame
         // later re-patch and re-decode them.
         if (single) {
            this.image = Image.createImage(this.pixels, 0, this.pixels.length);
            System.gc();
         } else {
            this.lineHeight = 0;
            this.frameIndex = 0;
            this.frames = new Image[4][];

            // A state is built only if all its bits lie in stateMask, so state 0 is always built.
            // For example, mask 1 builds states 0 and 1 and leaves 2 and 3 null.
            for (int state = 0; state < 4; state++) {
               if ((state & stateMask) == state) {
                  this.frames[state] = new Image[this.frameCount];
                  // The XOR of target and current state gives the flips still to apply, because
                  // each flip undoes itself and the two commute: going from state 1 to 3 applies
                  // flip 2 only.
                  this.flipPixels(state ^ this.lineHeight);
                  this.lineHeight = state;

                  for (int frame = 0; frame < this.frameCount; frame++) {
                     // Recolours from whatever frame the bytes hold. On the next state's first
                     // pass this converts the previous state's last frame back to frame 0.
                     this.recolorFrame(this.frameIndex, frame);
                     this.frameIndex = frame;
                     this.frames[state][frame] = Image.createImage(this.pixels, 0, this.pixels.length);
                  }
               } else {
                  this.frames[state] = null;
               }
            }

            // Bytes and palette are dropped after decoding, so later setState and setFrame calls
            // only pick cached images.
            this.pixels = null;
            this.colorTable = null;
            System.gc();
            this.image = this.frames[0][0];
         }

         // Both paths leave the object at flip state 0 and frame 0, matching image.
         this.lineHeight = 0;
         this.frameIndex = 0;
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   public Resource(InputStream stream, int length) {
      this(stream, length, 0, null, false);
   }

   public Resource(InputStream stream, byte[] palettes) throws IOException {
      // The first four bytes are skipped.
      stream.read();
      stream.read();
      stream.read();
      stream.read();
      this.lineHeight = stream.read();
      this.size = stream.read();
      // Cast to byte so the glyph gap can be negative.
      this.spacing = (byte)stream.read();
      int rowCount = stream.read();
      int[] rowHeights = new int[rowCount];
      int[] rowGlyphs = new int[rowCount];

      // Each atlas row has a height and a glyph count.
      for (int row = 0; row < rowCount; row++) {
         rowHeights[row] = stream.read();
         rowGlyphs[row] = stream.read();
      }

      // Counts are little-endian 16-bit values.
      int glyphCount = stream.read() | stream.read() << 8;
      this.glyphAdvance = new byte[glyphCount];
      this.pixels = new byte[glyphCount];
      this.colorTable = new byte[glyphCount];
      this.glyphOffsetX = new short[glyphCount];
      this.glyphOffsetY = new short[glyphCount];
      int rowHeight = rowHeights[0];
      int inRow = 0;
      int rowIndex = 0;
      int x = 0;
      int y = 0;

      // Glyphs are laid out in the atlas left to right, a row at a time, and x and y track the
      // running position. Example: if row 0 holds 3 glyphs of advance 5 at height 8, glyphs sit at
      // x 0, 5 and 10, and glyph 3 starts row 1 at x 0, y 8.
      for (int glyph = 0; glyph < glyphCount; glyph++) {
         this.glyphAdvance[glyph] = (byte)stream.read();
         this.colorTable[glyph] = (byte)stream.read();
         this.pixels[glyph] = (byte)rowHeight;
         this.glyphOffsetY[glyph] = (short)y;
         this.glyphOffsetX[glyph] = (short)x;
         x += this.glyphAdvance[glyph];
         inRow++;
         if (inRow >= rowGlyphs[rowIndex]) {
            x = 0;
            rowIndex++;
            y += rowHeight;
            inRow = 0;
            if (rowIndex < rowCount) {
               rowHeight = rowHeights[rowIndex];
            }
         }
      }

      // Each range gets a consecutive block of glyph indices, and base is the running total.
      // Example: ranges 'A' (26) then 'a' (26) get bases 0 and 26, so 'c' maps to glyph 28.
      int base = 0;
      this.idatOffset = stream.read() | stream.read() << 8;
      this.rangeStarts = new char[this.idatOffset];
      this.rangeLengths = new int[this.idatOffset];
      this.rangeBase = new int[this.idatOffset];

      for (int range = 0; range < this.idatOffset; range++) {
         this.rangeStarts[range] = (char)(stream.read() | stream.read() << 8);
         this.rangeLengths[range] = stream.read();
         this.rangeBase[range] = base;
         base += this.rangeLengths[range];
      }

      // This length is big-endian, unlike the counts above.
      int imageLength = stream.read() << 8 | stream.read();
      // The glyph atlas is itself a recolourable image, so setAtlasFrame recolours the glyphs.
      this.atlas = new Resource(stream, imageLength, 0, palettes, false);
   }

   /**
    * Reads a signed 16-bit count, then that many strings in DataInput.readUTF format.
    */
   public Resource(InputStream stream) throws IOException {
      DataInputStream input = new DataInputStream(stream);
      this.size = input.readShort();
      this.strings = new String[this.size];

      for (int index = 0; index < this.size; index++) {
         this.strings[index] = input.readUTF();
      }
   }

   /**
    * Returns frames, colors, then frames*colors RGB triples grouped by frame, which is the layout
    * recolorFrame indexes as 2 + frame*colors*3.
    */
   public static byte[] readPalettes(InputStream stream) throws IOException {
      int frames = stream.read();
      int colors = stream.read();
      byte[] data = new byte[frames * colors * 3 + 2];
      data[0] = (byte)frames;
      data[1] = (byte)colors;
      new DataInputStream(stream).readFully(data, 2, data.length - 2);
      return data;
   }

   /**
    * Table-driven CRC-32: it starts from all ones, folds in one byte per step and inverts at the
    * end. Masking with 255 discards the sign extension of negative bytes.
    */
   private static int crc32(byte[] data, int offset, int length) {
      int crc = -1;

      for (int index = offset; index < offset + length; index++) {
         crc = (int)(crcTable[(crc ^ data[index]) & 255] ^ crc >>> 8);
      }

      return ~crc;
   }

   private static int readBigEndianInt(byte[] data, int offset) {
      return (data[offset] & 255) << 24
         | (data[offset + 1] & 255) << 16
         | (data[offset + 2] & 255) << 8
         | data[offset + 3] & 255;
   }

   /**
    * Writes into pixels and returns the byte count so callers can advance an offset.
    */
   private int writeBigEndianInt(int value, int offset) {
      this.pixels[offset] = (byte)(value >> 24 & 0xFF);
      this.pixels[offset + 1] = (byte)(value >> 16 & 0xFF);
      this.pixels[offset + 2] = (byte)(value >> 8 & 0xFF);
      this.pixels[offset + 3] = (byte)(value & 0xFF);
      return 4;
   }

   /**
    * Binary search over ranges sorted by start. A character inside range mid maps to
    * rangeBase[mid] plus its distance from that range's start. A character outside every range
    * falls back to glyph 0.
    */
   private int findGlyphIndex(char ch) {
      int low = 0;

      for (int high = this.idatOffset - 1; low <= high; ) {
         int mid = low + high >> 1;
         if (ch < this.rangeStarts[mid]) {
            high = mid - 1;
         } else {
            if (!(ch >= this.rangeStarts[mid] + this.rangeLengths[mid])) {
               return this.rangeBase[mid] + ch - this.rangeStarts[mid];
            }

            low = mid + 1;
         }
      }

      return 0;
   }

   public int charAdvance(char ch) {
      return this.glyphAdvance[this.findGlyphIndex(ch)];
   }

   /**
    * Adds advance plus spacing per character, then removes the trailing gap when there is more
    * than one character; an empty string gives 0.
    */
   public int measureWidth(String text) {
      int width = 0;

      for (int index = text.length() - 1; index >= 0; index--) {
         width += this.charAdvance(text.charAt(index)) + this.spacing;
      }

      if (text.length() <= 1) {
         return width;
      } else {
         return width - this.spacing;
      }
   }

   /**
    * Greedy wrap that breaks at spaces and newlines and returns the lines as substrings. Example
    * with advance 5, spacing 1 and maxWidth 20 on "one two": "one" is 18 wide, and the space adds
    * 6 more, so 24 overflows and "one" is emitted. The space is then skipped, leaving 1, and "two"
    * brings it to 19, so "two" becomes the last line.
    */
   public String[] wrapText(String text, int maxWidth) {
      int lineWidth = 0;
      int breakEnd = 0;
      int lineStart = 0;
      int nextStart = 0;
      // Holds start and end pairs, so there is room for at most 200 lines.
      short[] bounds = new short[400];
      int length = text.length();
      int wordWidth = 0;
      int pos = 0;
      int count = 0;

      while (pos < length) {
         char ch = text.charAt(pos++);
         if (ch != ' ' && ch != '\n') {
            wordWidth += this.charAdvance(ch) + this.spacing;
         } else {
            // A space or newline commits the pending word to the line, and breakEnd marks where
            // the line would end if broken here.
            lineWidth += wordWidth;
            wordWidth = 0;
            breakEnd = pos - 1;
            if (ch == ' ') {
               nextStart = pos - 1;
               // The space becomes the first width of the next word, so it only counts if that
               // word stays on this line.
               wordWidth = this.charAdvance(ch) + this.spacing;
            } else {
               nextStart = pos;
            }
         }

         if (lineWidth + wordWidth > maxWidth || ch == '\n') {
            if (nextStart == lineStart && pos - 1 > lineStart) {
               // A word wider than the line has no break point: it is broken before this
               // character, which starts the next line.
               breakEnd = pos - 1;
               nextStart = pos - 1;
               wordWidth = this.charAdvance(ch) + this.spacing;
            }

            bounds[count++] = (short)lineStart;
            bounds[count++] = (short)breakEnd;

            // Leading spaces of the next line are skipped, and their advance is taken off the
            // carried word width.
            while (nextStart < text.length() && text.charAt(nextStart) == ' ') {
               wordWidth -= this.charAdvance(' ');
               nextStart++;
            }

            lineWidth = 0;
            lineStart = nextStart;
            breakEnd = nextStart;
         }
      }

      // Any unfinished word becomes the last line, running to the end of the text.
      if (wordWidth != 0) {
         bounds[count++] = (short)lineStart;
         bounds[count++] = (short)pos;
      }

      int lineCount = count >> 1;
      String[] lines = new String[lineCount];

      for (int line = 0; line < lineCount; line++) {
         int start = bounds[line << 1];
         int end = bounds[(line << 1) + 1];
         lines[line] = text.substring(start, end);
      }

      return lines;
   }

   /**
    * Rewrites the pixel rows of the IDAT data in place, one byte per pixel; each row is a filter
    * byte followed by cellWidth pixel bytes, and filter bytes are never moved. flip is a state
    * difference: 1 mirrors each row, 2 reverses row order, and 3 does both.
    */
   private void flipPixels(int flip) {
      if (flip != 0 && this.pixels != null) {
         // start indexes the first row's filter byte, as the checksum loop below shows.
         int start = this.idatOffset + 7;
         switch (flip) {
            case 1: {
               // mirror every row horizontally
               int rowStart = start;
               int rows = this.cellHeight;

               while (rows > 0) {
                  // Example: with cellWidth 4, pixel 1 of each row swaps with pixel 4 and pixel 2
                  // with pixel 3; an odd middle pixel stays put.
                  int right = rowStart + this.cellWidth;
                  int remaining = this.cellWidth >> 1;
                  int left = rowStart + 1;

                  while (remaining > 0) {
                     byte swap = this.pixels[left];
                     this.pixels[left] = this.pixels[right];
                     left++;
                     remaining--;
                     this.pixels[right] = swap;
                     right--;
                  }

                  rows--;
                  rowStart += this.cellWidth + 1;
               }
               break;
            }
            case 2: {
               // swap rows top to bottom
               int bottom = start + (this.cellWidth + 1) * (this.cellHeight - 1) + 1;
               int rows = this.cellHeight >> 1;
               int top = start + 1;

               while (rows > 0) {
                  for (int column = this.cellWidth; column > 0; column--) {
                     byte swap = this.pixels[top];
                     this.pixels[top] = this.pixels[bottom];
                     this.pixels[bottom] = swap;
                     top++;
                     bottom++;
                  }

                  bottom -= (this.cellWidth << 1) + 1;
                  rows--;
                  top++;
               }
               break;
            }
            case 3: {
               // reverse the whole image, skipping the row filter bytes
               int total = this.cellWidth * this.cellHeight;
               int remaining = total >> 1;
               // back points at the last pixel of the last row. Swapping from both ends reverses
               // pixel order, and after every cellWidth swaps each pointer skips one filter byte.
               int back = start + total + this.cellHeight - 1;
               int column = this.cellWidth;
               int front = start + 1;

               while (remaining > 0) {
                  column--;
                  byte swap = this.pixels[back];
                  this.pixels[back] = this.pixels[front];
                  this.pixels[front] = swap;
                  front++;
                  back--;
                  remaining--;
                  if (column == 0) {
                     front++;
                     column = this.cellWidth;
                     back--;
                  }
               }
               break;
            }
         }

         // recompute the Adler-32 of the image data and the IDAT chunk CRC
         int dataLength = this.cellWidth * this.cellHeight + this.cellHeight;
         int sumA = 1;
         int sumB = 0;
         int checksumOffset = start + dataLength;
         byte[] data = this.pixels;

         for (int index = start; index < start + dataLength; index++) {
            // Adds 256 to negative bytes to read them as unsigned.
            if (data[index] < 0) {
               sumA = (sumA + (data[index] + 256)) % 65521;
            } else {
               sumA = (sumA + data[index]) % 65521;
            }

            sumB = (sumB + sumA) % 65521;
         }

         checksumOffset += this.writeBigEndianInt(sumB * 65536 + sumA, checksumOffset);
         this.writeBigEndianInt(crc32(this.pixels, this.idatOffset - 4, dataLength + 11 + 4), checksumOffset);
      }
   }

   /**
    * Replaces each PLTE colour found in frame from's colour list with the colour at the same
    * position in frame to's list, then rewrites the PLTE CRC. Colours that are not in the source
    * list are left unchanged.
    */
   private void recolorFrame(int from, int to) {
      if (from != to && this.pixels != null && this.colorTable != null) {
         byte colors = this.colorTable[1];
         int offset = this.spacing;
         // Example: with colors 4, going from frame 1 to 2, source starts at 2 + 12 = 14 and shift
         // is 12, so each match takes the triple 12 bytes further on.
         int source = 2 + from * colors * 3;
         int shift = (to - from) * colors * 3;

         for (int entry = 0; entry < this.size; entry++) {
            int candidate = source;
            byte red = this.pixels[offset];
            byte green = this.pixels[offset + 1];
            byte blue = this.pixels[offset + 2];

            for (int remaining = colors; remaining > 0; remaining--) {
               if (this.colorTable[candidate] == red
                  && this.colorTable[candidate + 1] == green
                  && this.colorTable[candidate + 2] == blue) {
                  this.pixels[offset] = this.colorTable[candidate + shift];
                  this.pixels[offset + 1] = this.colorTable[candidate + shift + 1];
                  this.pixels[offset + 2] = this.colorTable[candidate + shift + 2];
                  break;
               }

               candidate += 3;
            }

            offset += 3;
         }

         // The CRC covers the PLTE type and data and is written right after the palette data.
         this.writeBigEndianInt(crc32(this.pixels, this.spacing - 4, offset - this.spacing + 4), this.spacing + this.size * 3);
      }
   }

   /**
    * With bytes kept, image is cleared and System.gc runs before flipping and re-decoding, so the
    * old image can be collected first. Otherwise a cached image for the current frame is picked.
    */
   public void setState(int state) {
      if (state != this.lineHeight) {
         if (this.pixels != null) {
            this.image = null;
            System.gc();
            this.flipPixels(state ^ this.lineHeight);
            this.lineHeight = state;
            this.image = Image.createImage(this.pixels, 0, this.pixels.length);
         } else {
            this.image = this.frames[state][this.frameIndex];
         }

         this.lineHeight = state;
      }
   }

   /**
    * A null image forces a decode even when frame is unchanged.
    */
   public void setFrame(int frame) {
      if (frame != this.frameIndex || this.image == null) {
         if (this.pixels != null && this.colorTable != null) {
            this.image = null;
            System.gc();
            this.recolorFrame(this.frameIndex, frame);
            this.image = Image.createImage(this.pixels, 0, this.pixels.length);
         } else {
            this.image = this.frames[this.lineHeight][frame];
         }

         this.frameIndex = frame;
      }
   }

   /**
    * Only font objects set atlas.
    */
   public void setAtlasFrame(int frame) {
      this.atlas.setFrame(frame);
   }

   public void draw(Graphics graphics, int x, int y) {
      graphics.drawImage(this.image, x, y, 0);
   }

   /**
    * Draws with no anchor offset, so (x, y) is the region's top-left.
    */
   public void drawRegion(Graphics graphics, int x, int y, int srcX, int srcY, int width, int height) {
      this.drawRegion(graphics, x, y, srcX, srcY, width, height, 0);
   }

   /**
    * Anchor bits follow Graphics: HCENTER, VCENTER, RIGHT, BOTTOM. The offset is applied
    * here and drawImage gets 0, which MIDP treats as TOP|LEFT.
    */
   public void draw(Graphics graphics, int x, int y, int anchor) {
      if ((anchor & Graphics.RIGHT) != 0) {
         x -= this.cellWidth;
      } else if ((anchor & Graphics.HCENTER) != 0) {
         x -= this.cellWidth >> 1;
      }

      if ((anchor & Graphics.BOTTOM) != 0) {
         y -= this.cellHeight;
      } else if ((anchor & Graphics.VCENTER) != 0) {
         y -= this.cellHeight >> 1;
      }

      graphics.drawImage(this.image, x, y, 0);
   }

   /**
    * Anchors against the region's size, not the image's. It clips to the region intersected with
    * the current clip and draws the whole image offset so that (srcX, srcY) lands at (x, y), then
    * restores the saved clip.
    */
   public void drawRegion(Graphics graphics, int x, int y, int srcX, int srcY, int width, int height, int anchor) {
      if (anchor != 0) {
         if ((anchor & Graphics.RIGHT) != 0) {
            x -= width;
         } else if ((anchor & Graphics.HCENTER) != 0) {
            x -= width >> 1;
         }

         if ((anchor & Graphics.BOTTOM) != 0) {
            y -= height;
         } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= height >> 1;
         }
      }

      int clipX = graphics.getClipX();
      int clipY = graphics.getClipY();
      int clipWidth = graphics.getClipWidth();
      int clipHeight = graphics.getClipHeight();
      graphics.clipRect(x, y, width, height);
      graphics.drawImage(this.image, x - srcX, y - srcY, 0);
      graphics.setClip(clipX, clipY, clipWidth, clipHeight);
   }

   /**
    * Horizontal anchoring uses the measured text width, and vertical anchoring uses lineHeight.
    */
   public void drawString(Graphics graphics, String text, int x, int y, int anchor) {
      int width = this.measureWidth(text);
      if ((anchor & Graphics.RIGHT) != 0) {
         x -= width;
      } else if ((anchor & Graphics.HCENTER) != 0) {
         x -= width >> 1;
      }

      if ((anchor & Graphics.BOTTOM) != 0) {
         y -= this.lineHeight;
      } else if ((anchor & Graphics.VCENTER) != 0) {
         y -= this.lineHeight >> 1;
      }

      this.drawString(graphics, text, x, y);
   }

   /**
    * Draws one line glyph by glyph. Each glyph's cell is intersected with the saved clip and set
    * as the clip, then the whole atlas is drawn shifted so the glyph's atlas position lands there.
    * A line wholly above or below the clip is skipped, the loop stops once x passes the clip's
    * right edge, and the saved clip is restored.
    */
   public void drawString(Graphics graphics, String text, int x, int y) {
      int clipX = graphics.getClipX();
      int clipY = graphics.getClipY();
      int clipWidth = graphics.getClipWidth();
      int clipHeight = graphics.getClipHeight();
      y -= this.size;
      if (y <= clipY + clipHeight && y + this.lineHeight >= clipY) {
         int length = text.length();

         for (int index = 0; index < length && x <= clipX + clipWidth; index++) {
            int glyph = this.findGlyphIndex(text.charAt(index));
            int glyphY = y + this.colorTable[glyph];
            byte advance = this.glyphAdvance[glyph];
            int glyphHeight = this.pixels[glyph];
            // Glyphs left of the clip are not drawn but still advance x.
            if (x + advance > clipX) {
               int top = clipY > glyphY ? clipY : glyphY;
               int visibleHeight = clipY + clipHeight > glyphY + glyphHeight ? glyphY + glyphHeight - top : clipY + clipHeight - top;
               int left = clipX > x ? clipX : x;
               int visibleWidth = clipX + clipWidth > x + advance ? x + advance - left : clipX + clipWidth - left;
               if (visibleHeight > 0 && visibleWidth > 0) {
                  graphics.setClip(left, top, visibleWidth, visibleHeight);
                  this.atlas.draw(graphics, x - this.glyphOffsetX[glyph], glyphY - this.glyphOffsetY[glyph]);
               }
            }

            x += advance + this.spacing;
         }

         graphics.setClip(clipX, clipY, clipWidth, clipHeight);
      }
   }

   /**
    * Repeats the image from (x, y) in cellWidth by cellHeight steps, clipped to the area. Rows and
    * columns past the saved clip are not visited, and tiles ending before it are skipped.
    */
   public void drawTiled(Graphics graphics, int x, int y, int width, int height) {
      int clipX = graphics.getClipX();
      int clipY = graphics.getClipY();
      int clipWidth = graphics.getClipWidth();
      int clipHeight = graphics.getClipHeight();
      int bottom = y + height;
      int right = x + width;
      graphics.clipRect(x, y, width, height);
      int tileY = y;

      while (tileY < bottom && tileY <= clipY + clipHeight) {
         if (tileY + this.cellHeight >= clipY) {
            int tileX = x;

            while (tileX < right && tileX <= clipX + clipWidth) {
               if (tileX + this.cellWidth >= clipX) {
                  graphics.drawImage(this.image, tileX, tileY, 0);
               }

               tileX += this.cellWidth;
            }
         }

         tileY += this.cellHeight;
      }

      graphics.setClip(clipX, clipY, clipWidth, clipHeight);
   }

   /**
    * Tiles a tileWidth by tileHeight piece of the image, starting at (srcX, srcY), over the area.
    * Each tile's clip is computed by hand as the intersection of the tile, the saved clip and the
    * area's right and bottom edges.
    */
   public void drawSubImage(Graphics graphics, int x, int y, int width, int height, int srcX, int srcY, int tileWidth, int tileHeight) {
      int clipX = graphics.getClipX();
      int clipY = graphics.getClipY();
      int bottom = y + height;
      int clipWidth = graphics.getClipWidth();
      int right = x + width;
      int clipHeight = graphics.getClipHeight();

      for (int tileY = y; tileY < bottom && tileY <= clipY + clipHeight; tileY += tileHeight) {
         if (tileY + tileHeight >= clipY) {
            int tileX = x;

            while (tileX < right && tileX <= clipX + clipWidth) {
               if (tileX + tileWidth >= clipX) {
                  int left = tileX < clipX ? clipX : tileX;
                  int top = tileY < clipY ? clipY : tileY;
                  int visibleWidth = clipX + clipWidth > tileX + tileWidth ? tileX + tileWidth - left : clipX + clipWidth - left;
                  int visibleHeight = clipY + clipHeight > tileY + tileHeight ? tileY + tileHeight - top : clipY + clipHeight - top;
                  if (left + visibleWidth > right) {
                     visibleWidth = right - left;
                  }

                  if (top + visibleHeight > bottom) {
                     visibleHeight = bottom - top;
                  }

                  graphics.setClip(left, top, visibleWidth, visibleHeight);
                  graphics.drawImage(this.image, tileX - srcX, tileY - srcY, 0);
               }

               tileX += tileWidth;
            }
         }
      }

      graphics.setClip(clipX, clipY, clipWidth, clipHeight);
   }

   public final String getString(int index) {
      return this.strings[index];
   }

   /**
    * Forward nudges the right arrow 3 pixels right, backward nudges the left arrow 3 pixels left.
    * The nudge lasts 200 units of elapsedTime, and screen stateId is marked for redraw.
    */
   public static void enableScroll(boolean forward) {
      shiftDelta = !forward ? -3 : 3;
      scrollThreshold = (int)GameMain.instance.elapsedTime + 200;
      GameMain.gameScreen.markDirty(stateId);
   }

   /**
    * Ends the nudge only once its time has passed; earlier calls do nothing.
    */
   public static void disableScroll() {
      if ((int)GameMain.instance.elapsedTime >= scrollThreshold) {
         shiftDelta = 0;
         scrollThreshold = Integer.MAX_VALUE;
         GameMain.gameScreen.markDirty(stateId);
      }
   }

   /**
    * margin becomes each arrow's distance from its screen edge. The left arrow shows when index is
    * above minIndex, and the right arrow when index is below count - 1.
    */
   public static void drawScrollArrows(Graphics graphics, int minIndex, int count, int index, int y, int margin) {
      scrollOffset = margin;
      // Clears an expired nudge so any draw after the deadline shows the arrows at rest.
      if ((int)GameMain.instance.elapsedTime >= scrollThreshold) {
         shiftDelta = 0;
      }

      // The arrow resource holds the left arrow in its left half and the right arrow in its right
      // half.
      Resource arrows = GameMidlet.canvas.getResource(8);
      int half = arrows.cellWidth / 2;
      if (minIndex < index) {
         // Only a negative shiftDelta moves the left arrow, and it moves it further left.
         arrows.drawRegion(graphics, scrollOffset + (shiftDelta >= 0 ? 0 : shiftDelta), y, 0, 0, half, arrows.cellHeight, Graphics.VCENTER | Graphics.LEFT);
      }

      if (count - 1 > index) {
         // Only a positive shiftDelta moves the right arrow. The RIGHT anchor puts its right edge
         // margin pixels from the screen edge.
         arrows.drawRegion(
            graphics, GameCanvas.screenWidth - scrollOffset + (shiftDelta <= 0 ? 0 : shiftDelta), y, half, 0, half, arrows.cellHeight, Graphics.VCENTER | Graphics.RIGHT
         );
      }
   }

   // rethrows any throwable without declaring it
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
