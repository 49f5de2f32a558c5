/*
 * Decodes uncompressed video stored as equal-size frames placed back to back in one file, with the
 * frame geometry read from a text file of the same base name and the extension ".inf". The
 * constructor opens the data file, then parseInfFile sets width, height, depth, channel count,
 * band order and color model, and derives the row stride, the frame size in bytes and one reusable
 * frame buffer. getImage seeks to a frame, reads it into that buffer and wraps it in an
 * interleaved raster. getNbFrames divides the file length by the frame size, and close releases
 * the file.
 */
package fr.cyvirex.caor.rtmaps.video;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferUShort;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;

import javax.imageio.ImageTypeSpecifier;
import javax.swing.JOptionPane;

public class VideoRAW extends Video
{
    private int _width;
    private int _height;
    private int _nbChannel;
    private ColorModel _cm;
    /**
     * Samples per row, which is width times channel count; the raster counts it in data elements,
     * so for 16-bit frames it is in shorts, not bytes.
     */
    private int _widthstep;
    /**
     * Bytes per frame, which both the seek offset and the frame count depend on.
     */
    private int _imageSize;
    /**
     * Reused by every getImage call; for 8-bit frames DataBufferByte wraps this array directly, so
     * reading the next frame also changes the pixels of the image returned before.
     */
    private byte[] _imageBuffer;
    private RandomAccessFile _rawFile;
    /**
     * Position of each band's sample within a pixel; {2, 1, 0} makes the first stored byte the
     * blue band.
     */
    private int[] _bandOffsets;
    private int _depth;
    private File _file;
    
    public VideoRAW(final File file) {
        try {
            this._file = file;
            final String path = file.getAbsolutePath();
            this._rawFile = new RandomAccessFile(path, "r");
            // Swaps the extension for ".inf", so "/data/cam.raw" gives "/data/cam.inf"; a path
            // with no dot makes substring throw, and the catch below turns that into the
            // IllegalArgumentException.
            final String infPath = path.substring(0, path.lastIndexOf(".")) + ".inf";
            if (!this.parseInfFile(infPath))
                throw new IOException("Cannot read " + infPath);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            this.close();
            throw new IllegalArgumentException("Cannot open the video " + file, ex);
        }
    }
    
    @Override
    public File getFile() {
        return this._file;
    }
    
    @Override
    public int getHeight() {
        return this._height;
    }
    
    @Override
    public int getWidth() {
        return this._width;
    }
    
    @Override
    public String getDataEncoding() {
        return "RAW";
    }
    
    @Override
    public int getDepth() {
        return this._depth;
    }
    
    @Override
    public int getNbChannel() {
        return this._nbChannel;
    }
    
    @Override
    public int getNbFrames() {
        try {
            // Integer division drops a trailing partial frame: 640x480 gray 8-bit frames take
            // 307200 bytes, so a 921700-byte file reports 3 frames.
            return (int)(this._rawFile.length() / this._imageSize);
        }
        catch (IOException ex) {
            ex.printStackTrace();
            return 0;
        }
    }
    
    // Little-endian byte pairs to 16-bit samples
    private static short[] toShortArray(final byte[] bytes) {
        final short[] shorts = new short[bytes.length / 2];
        int i = 0;
        int n = 0;
        while (i < shorts.length) {
            // Low byte first, so the pair 0x34, 0x12 becomes 0x1234; an odd final byte is dropped.
            shorts[i] = (short)(((bytes[n] & 0xFF) << 0) | ((bytes[n + 1] & 0xFF) << 8));
            ++i;
            n += 2;
        }
        return shorts;
    }
    
    public byte[] getImageBuffer() {
        return this._imageBuffer;
    }
    
    @Override
    public BufferedImage getImage(final int frame) {
        try {
            // The cast comes before the multiply, so large offsets are computed in long arithmetic
            // instead of overflowing int.
            this._rawFile.seek(frame * (long)this._imageSize);
            this._rawFile.read(this._imageBuffer);
            DataBuffer dataBuffer;
            if (this._depth == 8) {
                dataBuffer = new DataBufferByte(this._imageBuffer, this._imageBuffer.length);
            }
            else if (this._depth == 16) {
                final short[] shortArray = toShortArray(this._imageBuffer);
                dataBuffer = new DataBufferUShort(shortArray, shortArray.length);
            }
            else {
                // For any other depth the bytes are still wrapped as 8-bit samples, after an error
                // dialog.
                dataBuffer = new DataBufferByte(this._imageBuffer, this._imageBuffer.length);
                JOptionPane.showMessageDialog(null, "Unimplemented depth.\nPlease contact authors.", "Error", JOptionPane.ERROR_MESSAGE);
            }
            // Pixel stride equals the channel count, and the band offsets pick which interleaved
            // sample feeds each band of the color model.
            final WritableRaster raster = Raster.createInterleavedRaster(dataBuffer, this._width, this._height, this._widthstep, this._nbChannel, this._bandOffsets, null);
            return new BufferedImage(this._cm, raster, false, null);
        }
        catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
    }
    
    @Override
    public void close() {
        try {
            if (this._rawFile != null)
                this._rawFile.close();
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
    }
    
    // Leading integer of a line, ending at the first space or slash
    private int parseLine(final String line) {
        final int space = line.indexOf(" ");
        final int slash = line.indexOf("/");
        // A missing separator counts as position 99999, so the nearer one ends the number: "640
        // width" gives 640 and "16/bits" gives 16. A line with neither separator that is shorter
        // than that makes substring throw.
        int spaceIndex = (space < 0) ? 99999 : space;
        int slashIndex = (slash < 0) ? 99999 : slash;
        return Integer.parseInt(line.substring(0, (spaceIndex < slashIndex) ? spaceIndex : slashIndex));
    }
    
    private boolean parseInfFile(final String infPath) {
        ColorSpace colorSpace;
        try {
            final BufferedReader reader = new BufferedReader(new FileReader(infPath));
            reader.readLine();
            this._width = this.parseLine(reader.readLine());
            this._height = this.parseLine(reader.readLine());
            reader.readLine();
            final String format = reader.readLine();
            this._depth = this.parseLine(reader.readLine());
            reader.close();

            if (format.substring(0, 4).compareToIgnoreCase("GRAY") == 0) {
                this._nbChannel = 1;
                this._bandOffsets = new int[] { 0 };
                // Only depths 8 and 16 select a gray color model here.
                if (this._depth == 8) {
                    this._cm = ImageTypeSpecifier.createFromBufferedImageType(BufferedImage.TYPE_BYTE_GRAY).getColorModel();
                }
                else if (this._depth == 16) {
                    this._cm = ImageTypeSpecifier.createFromBufferedImageType(BufferedImage.TYPE_USHORT_GRAY).getColorModel();
                }
            }
            else if (format.substring(0, 3).compareToIgnoreCase("RGB") == 0) {
                this._nbChannel = 3;
                this._bandOffsets = new int[] { 0, 1, 2 };
                colorSpace = ColorSpace.getInstance(ColorSpace.CS_sRGB);
                this._cm = new ComponentColorModel(colorSpace, false, false, Transparency.OPAQUE, DataBuffer.TYPE_BYTE);
            }
            else if (format.substring(0, 3).compareToIgnoreCase("BGR") == 0) {
                this._nbChannel = 3;
                this._bandOffsets = new int[] { 2, 1, 0 };
                colorSpace = ColorSpace.getInstance(ColorSpace.CS_sRGB);
                this._cm = new ComponentColorModel(colorSpace, false, false, Transparency.OPAQUE, DataBuffer.TYPE_BYTE);
            }
            else {
                this._nbChannel = 3;
                this._bandOffsets = new int[] { 2, 1, 0 };
                colorSpace = ColorSpace.getInstance(ColorSpace.CS_sRGB);
                this._cm = new ComponentColorModel(colorSpace, false, false, Transparency.OPAQUE, DataBuffer.TYPE_BYTE);
                JOptionPane.showMessageDialog(null, "Unimplemented this kind of raw format.\nPlease contact authors.", "Error", JOptionPane.ERROR_MESSAGE);
            }
            this._widthstep = this._width * this._nbChannel;
            // Example: 640x480 BGR at depth 8 gives a stride of 1920 and 640*3*1*480 = 921600
            // bytes per frame.
            this._imageSize = this._width * this._nbChannel * (this._depth / 8) * this._height;
            this._imageBuffer = new byte[this._imageSize];

        }
        catch (Exception e) {
            // Any failure here, such as a missing file or an unparsable number, returns false,
            // which the constructor turns into an IOException.
            e.printStackTrace();
            return false;
        }

        return true;
    }
}
