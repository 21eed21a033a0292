import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet
{
	public static final byte[] PALETTE_FROM = new byte[] { (byte) 188, 70, 92, (byte) 225, 70, 92, (byte) 252, 94, 92, (byte) 252, (byte) 142, (byte) 132 };
	public static final byte[] PALETTE_TO = new byte[] { (byte) 240, 81, 7, (byte) 245, (byte) 128, 57, (byte) 250, (byte) 175, 108, (byte) 255, (byte) 222, (byte) 159 };

	public static final byte[] PALETTE_ALT_A = new byte[] { 26, 81, 41, 71, 121, 82, 117, (byte) 162, 124, (byte) 163, (byte) 203, (byte) 166 };
	public static final byte[] PALETTE_ALT_B = new byte[] { 111, 67, 103, (byte) 138, 99, 126, (byte) 165, (byte) 131, (byte) 150, (byte) 192, (byte) 163, (byte) 174 };

	/**
	 * Returns the height of the specified frame.
	 *
	 * @param index The frame index.
	 * @return The height of the frame.
	 */
	public final int getFrameHeight(int index)
	{
		return frames[index].getHeight();
	}

	/**
	 * Returns the width of the specified frame.
	 *
	 * @param index The frame index.
	 * @return The width of the frame.
	 */
	public final int getFrameWidth(int index)
	{
		return frames[index].getWidth();
	}

	/**
	 * Constructor. Reads the sprite sheet file passed in and builds an image for each frame.
	 *
	 * @param filename  The sprite sheet filename.
	 * @param paletteID Flags selecting palette and mirroring.
	 * @param paletteData Palette data to use, or null.
	 */
	public SpriteSheet(String filename, int paletteID, byte[] paletteData)
	{
		try
		{
			InputStream in = Main.instance.getClass().getResourceAsStream(filename);
			
			// check the file signature
			byte[] header = new byte[4];
			readAll(in, header);
			// The stream is rejected only when all three signature bytes differ, because the
			// checks are joined with &&.
			if (header[0] != 'J' && header[1] != 'I' && header[2] != 'P')
			{
				throw new Exception();
			}
			// These flags are static, so each sheet load overwrites them for every sheet and for
			// buildImage.
			flipX = (header[3] & 1) == 1; 
			flipY = (header[3] & 2) == 2;
			boolean noStoredPalette = (header[3] & 4) == 4;
			
			boolean separatePNGs = (header[3] & 8) == 8;
			
			// prepare the PLTE chunk for frames built in memory
			if (!separatePNGs)
			{
				// Bits 8, 16 and 32 recolour the file's own palette. Each colour in PALETTE_FROM
				// is replaced by the colour at the same position in the chosen target set.
				if ((paletteID & 56) > 0)
				{
					paletteData = readPalette(filename);
					byte[] paletteFrom = PALETTE_FROM;
					byte[] paletteTo = PALETTE_TO;
					if ((paletteID & 16) > 0)
					{
						paletteTo = PALETTE_ALT_A;
					}
					if ((paletteID & 32) > 0)
					{
						paletteTo = PALETTE_ALT_B;
					}
					for (int i = 0; i < paletteFrom.length; i += 3)
					{ 
						for (int j = 0; j < paletteData.length; j += 3)
						{
							if (paletteData[j] == paletteFrom[i] && paletteData[j + 1] == paletteFrom[i + 1] && paletteData[j + 2] == paletteFrom[i + 2])
							{
								paletteData[j] = paletteTo[i];
								paletteData[j + 1] = paletteTo[i + 1];
								paletteData[j + 2] = paletteTo[i + 2];
							}
						} 
					}
				}
				// A later bit here replaces any palette chosen earlier, so 512 takes precedence
				// over 256, 128, 64 and the recoloured palette.
				if ((paletteID & 64) > 0)
				{
					paletteData = Main.readResource("/bytes.bin", 3); 
				}
				if ((paletteID & 128) > 0)
				{
					paletteData = Main.readResource("/bytes.bin", 1); 
				}
				if ((paletteID & 256) > 0)
				{
					paletteData = Main.readResource("/bytes.bin", 2); 
				}
				if ((paletteID & 512) > 0)
				{
					paletteData = Main.readResource("/bytes.bin", 0); 
				}
				if (paletteData == null)
				{
					if (!noStoredPalette)
					{
						// read palette count
						int count = in.read();
						// The stored chunk is 4 length bytes, 4 type bytes, count*3 colours and 4
						// CRC bytes. The 3+1 written here adds up to that same 4 length bytes.
						palette = new byte[3 + 1 + 4 + (count * 3) + 4];
						// read the stored PLTE chunk
						readAll(in, palette);
					}
				}
				else
				{
					// This chunk is laid out the same way as the stored one: length, "PLTE",
					// colours, then a CRC over the type and the colours.
					palette = new byte[3 + 1 + 4 + paletteData.length + 4];

					// write PLTE chunk
					writeInt(palette, 0, paletteData.length);
					palette[4] = 'P';
					palette[5] = 'L';
					palette[6] = 'T';
					palette[7] = 'E';

					System.arraycopy(paletteData, 0, palette, 8, paletteData.length);

					// finally CRC the chunk
					writeInt(palette, 8 + paletteData.length, crc32(palette, 4, 8 + paletteData.length));

					if (!noStoredPalette)
					{
						// skip the stored palette
						int count = in.read();
						// The stored palette still sits in the stream, so it is skipped to reach
						// the frame data.
						in.skip(3 + 1 + 4 + (count * 3) + 4); 
					}
				}
			}
					
			// read frame properties
			sheetWidth = in.read();
			sheetHeight = in.read();
			// read # of frames
			frameCount = (byte)in.read();

			frameX = new byte[frameCount];
			frameY = new byte[frameCount];
			frameSizes = new short[frameCount];
			frames = new Image[frameCount];

			// read frames
			for (int i = 0; i < frameCount; ++i)
			{
				// read position + dimensions
				frameX[i] = (byte)in.read();
				frameY[i] = (byte)in.read();
				int w = in.read();
				int h = in.read();

				// A frame with zero width or height gets no image. drawFrame skips null frames.
				if (w > 0 && h > 0)
				{
					// read size of the image data block
					frameSizes[i] = (short)(in.read() & 0xFF);
					// The frame size is stored little-endian, so bytes 0x34 and 0x12 give 0x1234.
					frameSizes[i] += (in.read() & 0xFF) << 8;
					
					if (separatePNGs)
					{
						// each frame is a PNG file of its own
						String actualFilename = filename.substring(0, filename.length() - 4);
						if (flipX)
						{
							if ((paletteID & 1) != 0)
							{
								actualFilename += 'X';	
							}
						}
						if (flipY)
						{
							if ((paletteID & 2) != 0)
							{
								actualFilename += 'Y';
							}
						}
						// File names for single-PNG frames drop a four-character extension and add
						// X or Y for mirroring and then the index, so "/a.jip" with X mirroring
						// gives "/aX3.png" for frame 3.
						actualFilename += i + ".png";
						frames[i] = Image.createImage(actualFilename);
					}
					else
					{
						// build the in-memory PNG
						frames[i] = buildImage(in, w, h, paletteData, paletteID);
					}

					// mirror the frame offsets
					if (flipX)
					{
						if ((paletteID & 1) != 0)
						{
							// Offsets are mirrored inside the sheet. For a 40-wide sheet, x=5 and
							// w=10 become 40-5-10 = 25.
							frameX[i] = (byte)(sheetWidth - frameX[i] - w);
						}
					}

					if (flipY)
					{
						if ((paletteID & 2) != 0)
						{
							frameY[i] = (byte)(sheetHeight - frameY[i] - h);
						}
					}
				}
			}

			in.close();
		}
		catch (Exception e)
		{
		}

		Main.collectGarbage();
	}

	/**
	 * Reads until the buffer is full or the stream ends.
	 */
	public static final void readAll(InputStream in, byte buffer[])
	{
		readFully(in, buffer, 0, buffer.length);
	}

	/**
	 * Reads count bytes, stopping early if the stream ends.
	 */
	public static final void readFully(InputStream in, byte buffer[], int offset, int count)
	{
		try
		{
			while (true)
			{
				int incr = in.read(buffer, offset, count);
				// If read returns -1, one has been added to count before the loop exits, but the
				// loop still stops on -1.
				offset += incr;
				count -= incr;

				if (incr == -1 || count <= 0)
				{
					break;
				}
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Writes a 32-bit integer to a byte array.
	 *
	 * @param data the byte array
	 * @param off the offset
	 * @param val the value
	 */
	private void writeInt(byte[] data, int off, int val)
	{
		data[off++] = (byte)(val >> 24);
		data[off++] = (byte)(val >> 16);
		data[off++] = (byte)(val >> 8);
		data[off] = (byte)val;
	}

	/**
	 * Calculates a chunk checksum.
	 */
	public static final int crc32(byte[] data, int startAt, int endAt)
	{
		long crc = 0xffffffffL;

		// calculate type table
		long[] crcTable = new long[256];

		for (int n = 0; n < 256; n++)
		{
			long c = n;
			for (int k = 7; k >= 0; k--)
			{
				if ((c & 1) == 0)
				{
					c = c >> 1;
				}
				else
				{
					c = (0xedb88320L ^ (c >> 1));
				}
			}
			crcTable[n] = c;
		}

		for (int n = startAt; n < endAt; n++)
		{
			// This is the table-driven reflected CRC-32 that PNG uses, seeded and finished with
			// all ones.
			crc = crcTable[(int)((crc ^ data[n]) & 0xff)] ^ (crc >> 8);
		}

		return (int)(crc ^ 0xffffffffL);
	}

	/**
	 * Builds a PNG image in memory from the frame's pixel data.
	 *
	 * @param in         The stream to read the pixel data from.
	 * @param w          The width of the frame.
	 * @param h          The height of the frame.
	 * @param paletteData  The palette data.
	 * @param paletteID  Flags selecting transparency and mirroring.
	 */
	public final Image buildImage(InputStream in, int w, int h, byte[] paletteData, int paletteID)
	{
		Image frameImage = null;

		try
		{
			int index = 0;
			// Each row takes w+1 bytes, a filter byte and then w palette indices, so a 10x4 frame
			// holds 44 data bytes.
			int size = 8 + (4 + 4 + 5 + 8) + palette.length + (4 + 4 + 4) + 7 + (h * (w + 1)) + 4 + 4 + 4 + 4 + 4;
			//tRNS
			if ((paletteID & 4) == 0)
			{
				size += 4 + 4 + 5;	
			}

			byte[] frameBytes = new byte[size];

			// write PNG header
			frameBytes[index++] = (byte)137;
			frameBytes[index++] = 'P';
			frameBytes[index++] = 'N';
			frameBytes[index++] = 'G';
			frameBytes[index++] = 13;
			frameBytes[index++] = 10;
			frameBytes[index++] = 26;
			frameBytes[index++] = 10;

			// write IHDR chunk
			writeInt(frameBytes, index, 8 + 5);
			index += 4;

			int startCRC = index;
			frameBytes[index++] = 'I';
			frameBytes[index++] = 'H';
			frameBytes[index++] = 'D';
			frameBytes[index++] = 'R';

			writeInt(frameBytes, index, w);
			index += 4;
			writeInt(frameBytes, index, h);
			index += 4;

			// always use 8 bit palette
			frameBytes[index++] = 8;
			frameBytes[index++] = 3;
			frameBytes[index++] = 0;
			frameBytes[index++] = 0;
			frameBytes[index++] = 0;

			writeInt(frameBytes, index, crc32(frameBytes, startCRC, index));
			index += 4;

			System.arraycopy(palette, 0, frameBytes, index, palette.length);
			index += palette.length;

			if ((paletteID & 4) == 0)
			{
				// write tRNS chunk
				writeInt(frameBytes, index, 1);
				index += 4;

				frameBytes[index++] = 't';
				frameBytes[index++] = 'R';
				frameBytes[index++] = 'N';
				frameBytes[index++] = 'S';

				frameBytes[index++] = 0;

				// This is a fixed precomputed CRC for the one-byte tRNS chunk, so changing its
				// alpha byte also means changing this value.
				writeInt(frameBytes, index, 0x40E6D866);
				index += 4;
			}

			// ZLib compression start
			writeInt(frameBytes, index, 7 + (h * (w + 1)) + 4);
			index += 4;

			frameBytes[index++] = 'I';
			frameBytes[index++] = 'D';
			frameBytes[index++] = 'A';
			frameBytes[index++] = 'T';
			frameBytes[index++] = 'x';
			frameBytes[index++] = (byte) 0xDA;
			// Byte 1 marks one final, uncompressed deflate block, so the rows can go in as they
			// are. The block has to stay at 65535 bytes or fewer.
			frameBytes[index++] = 1;

			// stored block length and its complement, little-endian
			int blockSize = (w + 1) * h;
			frameBytes[index++] = (byte)(blockSize & 0xFF);
			frameBytes[index++] = (byte)((blockSize >> 8) & 0xFF);

			int blockSizeComplement = 65535 - blockSize;
			frameBytes[index++] = (byte)(blockSizeComplement & 0xFF);
			frameBytes[index++] = (byte)((blockSizeComplement >> 8) & 0xFF);
				
			// ZLib compression end

			readFully(in, frameBytes, index, (w + 1) * h);
			int skippedBytes = 0;

			if (flipX)
			{
				if ((paletteID & 1) != 0)
				{
					int offset = index + 1; // ignore filter byte
					// Each row swaps w/2 pairs, and with an odd width the middle pixel stays where
					// it is.
					int edge = (w / 2) - 1;
					for (int y = h - 1; y >= 0; y--)
					{
						int left = offset;
						int right = offset + w - 1;

						for (int x = edge; x >= 0; x--)
						{
							byte px = frameBytes[left];
							frameBytes[left++] = frameBytes[right];
							frameBytes[right--] = px;
						}

						offset += w + 1; // ignore filter byte
					}
					// The stream stores an Adler-32 and IDAT CRC pair (8 bytes) for each
					// orientation: normal, X, Y, then XY. The skip picks the pair that matches the
					// flips applied.
					skippedBytes += 8;
				}
			}
			if (flipY)
			{
				if ((paletteID & 2) != 0)
				{
					int offset1 = index + 1; // ignore filter byte
					int offset2 = index + 1 + ((h - 1) * (w + 1));
					int edge = (h / 2) - 1;
					for (int y = edge; y >= 0; y--)
					{
						int left = offset1;
						int right = offset2;

						for (int x = w - 1; x >= 0; x--)
						{
							byte px = frameBytes[left];
							frameBytes[left++] = frameBytes[right];
							frameBytes[right++] = px;
						}
						offset1 += w + 1; // ignore filter
						offset2 -= (w + 1); // ignore filter
					}
					skippedBytes += flipX ? 16 : 8;
				}
			}
			
			// finish writing data block
			index += (w + 1) * h;
			
			// read the checksums stored for this orientation
			in.skip(skippedBytes); 
			readFully(in, frameBytes, index, 4);
			index += 4;
			
			readFully(in, frameBytes, index, 4);
			index += 4;
			// Skipping the rest of the stored pairs leaves the stream at the next frame.
			in.skip((flipX ? 8 : 0) + (flipY ? 8 : 0) + ((flipX && flipY) ? 8 : 0) - skippedBytes);

			writeInt(frameBytes, index, 0);
			index += 4;
			frameBytes[index++] = 'I';
			frameBytes[index++] = 'E';
			frameBytes[index++] = 'N';
			frameBytes[index++] = 'D';
			// This is the fixed CRC of an empty IEND chunk.
			writeInt(frameBytes, index, 0xAE426082);
			index += 4; 
				
			// done with the data 
			frameImage = Image.createImage(frameBytes, 0, frameBytes.length);
		}
		catch (Exception e) { }

		return frameImage;
	}

	/**
	 * Draw the frame.
	 *
	 * @param g      The graphics object.
	 * @param index  The frame index.
	 * @param x      The x position.
	 * @param y      The y position.
	 */
	public final void drawFrame(Graphics g, int index, int x, int y)
	{
		if (index >= frames.length)
		{
			return;
		}

		// X offsets are unsigned bytes (0..255), while Y offsets stay signed.
		x += frameX[index] & 0xFF;
		if (index < frames.length && frames[index] != null)
		{
			y += frameY[index];
			g.drawImage(frames[index], x, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	private byte[] palette;
	public byte frameCount;
	public byte[] frameX;
	public byte[] frameY;
	public Image[] frames;
	public int sheetWidth, sheetHeight;
	public short[] frameSizes;

	// loaded sheets, keyed by upper-case name and palette flags
	public static String[] cachedNames = new String[0];
	public static SpriteSheet[] cachedSheets = new SpriteSheet[0];
	public static int[] cachedFlags = new int[0];
	public static boolean flipX = false;
	public static boolean flipY = false;

	public static final SpriteSheet loadCached(String filename, int paletteID)
	{
		String cacheName = filename.toUpperCase().trim();

		for (int i = 0; i < cachedNames.length; ++i)
		{
			// Sheets are cached by upper-cased, trimmed name and exact flags, so the same file
			// loaded with other flags gets its own entry.
			if (cacheName.compareTo(cachedNames[i]) == 0 && paletteID == cachedFlags[i])
			{
				return cachedSheets[i];
			}
		}

		int prevSize = cachedNames.length;
		// The arrays grow by one on each miss, which copies the whole cache on every new load.
		String[] newNames = new String[prevSize + 1];
		SpriteSheet[] newSheets = new SpriteSheet[prevSize + 1];
		int[] newFlags = new int[prevSize + 1];
		try
		{
			System.arraycopy(cachedNames, 0, newNames, 0, prevSize);
			System.arraycopy(cachedSheets, 0, newSheets, 0, prevSize);
			System.arraycopy(cachedFlags, 0, newFlags, 0, prevSize);
		}
		catch (Exception e) { }
		cachedNames = newNames;
		cachedSheets = newSheets;
		cachedFlags = newFlags;

		cachedNames[prevSize] = cacheName;
		cachedSheets[prevSize] = new SpriteSheet(filename, paletteID, null);
		cachedFlags[cachedNames.length - 1] = paletteID;

		Main.collectGarbage();

		return cachedSheets[prevSize];
	}

	public static final byte[] readPalette(String filename)
	{
		byte[] paletteData = null;
		try
		{
			InputStream in = Main.instance.getClass().getResourceAsStream(filename);
			in.skip(4);
			int count = in.read() * 3;
			in.skip(8);
			paletteData = new byte[count];
			readAll(in, paletteData);
			in.close();
		}
		catch (Exception e) {}
			
		return paletteData;
	}
}
