/*
 * Builds a small uncompressed AVI file byte by byte and checks that Video reads its size, frame
 * count and pixels, and that negatives can be cut from it. Each pixel encodes its own position and
 * frame, so a value read back tells where it came from.
 */
package fr.cyvirex.caor.rtmaps.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fr.cyvirex.caor.levis.sample.DataClass;
import fr.cyvirex.caor.levis.sample.NegatifGenerator;
import fr.cyvirex.caor.levis.sample.Sample;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * AVI videos through the stand-in for JavaEditorNative (stubs/avi, built by
 * stubs/avi/build.sh). Runs under a display: the generator shows dialogs.
 */
public class AviTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * 21 columns make 63 bytes a row, so each row needs one byte of padding.
	 */
	private static final int WIDTH = 21, HEIGHT = 12, FRAMES = 4;

	/** @return the pixel (x, y) of the frame: red, green and blue tell x, y and the frame */
	private static int rgb(int x, int y, int frame) {
		// Multiplication binds tighter than the shifts: red is 10x, green 20y, blue 60 times the
		// frame, each within a byte here (at most 200, 220 and 180).
		return (x * 10 << 16) | (y * 20 << 8) | frame * 60;
	}

	/**
	 * A RIFF chunk: a four-letter id, the data size as a little-endian int, then the parts joined.
	 */
	private static byte[] chunk(String id, byte[]... parts) {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		for (byte[] part : parts)
			data.write(part, 0, part.length);
		ByteBuffer chunk = ByteBuffer.allocate(8 + data.size()).order(ByteOrder.LITTLE_ENDIAN);
		chunk.put(id.getBytes()).putInt(data.size());
		return chunk.put(data.toByteArray()).array();
	}

	/** An uncompressed 24-bit AVI file: rows bottom-up, BGR, each row padded to 4 bytes */
	private File writeAvi() throws Exception {
		ByteBuffer header = ByteBuffer.allocate(40).order(ByteOrder.LITTLE_ENDIAN);
		// Header size 40, width, a positive height for bottom-up rows, 1 plane, 24 bits and
		// compression 0; the last 20 bytes stay zero.
		header.putInt(40).putInt(WIDTH).putInt(HEIGHT).putShort((short) 1).putShort((short) 24).putInt(0);
		ByteArrayOutputStream movi = new ByteArrayOutputStream();
		// Rounds up to a multiple of 4: 63 + 3 = 66, masked down to 64.
		int rowSize = (WIDTH * 3 + 3) & ~3;
		for (int frame = 0; frame < FRAMES; frame++) {
			byte[] data = new byte[rowSize * HEIGHT];
			for (int y = 0; y < HEIGHT; y++)
				for (int x = 0; x < WIDTH; x++) {
					// Row y is stored at HEIGHT-1-y, so y 0 lands 704 bytes in; the bytes go blue,
					// green, red.
					int offset = (HEIGHT - 1 - y) * rowSize + x * 3, rgb = rgb(x, y, frame);
					data[offset] = (byte) rgb;
					data[offset + 1] = (byte) (rgb >> 8);
					data[offset + 2] = (byte) (rgb >> 16);
				}
			byte[] frameChunk = chunk("00db", data);
			movi.write(frameChunk, 0, frameChunk.length);
		}
		byte[] strl = chunk("LIST", "strl".getBytes(), chunk("strh", "vidsDIB ".getBytes(), new byte[48]),
				chunk("strf", header.array()));
		// RIFF AVI holds a hdrl list with a zeroed main header and the stream list, then the movi
		// list of frame chunks.
		byte[] avi = chunk("RIFF", "AVI ".getBytes(), chunk("LIST", "hdrl".getBytes(), chunk("avih", new byte[56]), strl),
				chunk("LIST", "movi".getBytes(), movi.toByteArray()));
		File file = folder.newFile("video.avi");
		FileOutputStream out = new FileOutputStream(file);
		out.write(avi);
		out.close();
		return file;
	}

	@Test
	public void readsTheFramesOfAnUncompressedAvi() throws Exception {
		Video video = Video.getVideo(writeAvi());
		assertEquals(WIDTH, video.getWidth());
		assertEquals(HEIGHT, video.getHeight());
		assertEquals(FRAMES, video.getNbFrames());
		// Checks every fifth column and every third row of frame 2; the mask drops alpha.
		for (int x = 0; x < WIDTH; x += 5)
			for (int y = 0; y < HEIGHT; y += 3)
				assertEquals(rgb(x, y, 2), video.getImage(2).getRGB(x, y) & 0xFFFFFF);
		video.close();
	}

	@Test
	public void negativesAreCutFromAnAvi() throws Exception {
		Sample model = Sample.getModelInstance(8, 8, "None", "All", true, 0);
		DataClass negatives = new NegatifGenerator(writeAvi(), null, null, 10).createNegativeSample(6, 0, model, null);
		assertEquals(6, negatives.size());
		for (int i = 0; i < negatives.size(); i++) {
			// The test takes the low byte of the first value as blue, 60 times some frame, so it
			// must be 0, 60, 120 or 180.
			int blue = negatives.get(i).getData()[0] & 0xFF;
			assertTrue(blue % 60 == 0 && blue < FRAMES * 60);
		}
	}
}
