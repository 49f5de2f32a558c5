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
    private int _widthstep;
    private int _imageSize;
    private byte[] _imageBuffer;
    private RandomAccessFile _rawFile;
    private int[] _bandOffsets;
    private int _depth;
    private File _file;
    
    public VideoRAW(final File filename) {
        try {
            this._file = filename;
            final String s = filename.getAbsolutePath();
            this._rawFile = new RandomAccessFile(s, "r");
            final int lastIndexOf = s.lastIndexOf(".");
            final String inf = s.substring(0, lastIndexOf) + ".inf";
            if (!this.parseInfFile(inf))
                throw new IOException("Cannot read " + inf);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            this.close();
            throw new IllegalArgumentException("Cannot open the video " + filename, ex);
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
            return (int)(this._rawFile.length() / this._imageSize);
        }
        catch (IOException ex) {
            ex.printStackTrace();
            return 0;
        }
    }
    
    // Little-endian byte pairs to 16-bit samples
    private static short[] toShortArray(final byte[] array) {
        final short[] array2 = new short[array.length / 2];
        int i = 0;
        int n = 0;
        while (i < array2.length) {
            array2[i] = (short)(((array[n] & 0xFF) << 0) | ((array[n + 1] & 0xFF) << 8));
            ++i;
            n += 2;
        }
        return array2;
    }
    
    public byte[] getImageBuffer() {
        return this._imageBuffer;
    }
    
    @Override
    public BufferedImage getImage(final int frame) {
        try {
            this._rawFile.seek(frame * (long)this._imageSize);
            this._rawFile.read(this._imageBuffer);
            DataBuffer dataBufferByte;
            if (this._depth == 8) {
                dataBufferByte = new DataBufferByte(this._imageBuffer, this._imageBuffer.length);
            }
            else if (this._depth == 16) {
                final short[] shortArray = toShortArray(this._imageBuffer);
                dataBufferByte = new DataBufferUShort(shortArray, shortArray.length);
            }
            else {
                dataBufferByte = new DataBufferByte(this._imageBuffer, this._imageBuffer.length);
                JOptionPane.showMessageDialog(null, "Unimplemented depth.\nPlease contact authors.", "Error", JOptionPane.ERROR_MESSAGE);
            }
            final WritableRaster interleavedRaster = Raster.createInterleavedRaster(dataBufferByte, this._width, this._height, this._widthstep, this._nbChannel, this._bandOffsets, null);
            return new BufferedImage(this._cm, interleavedRaster, false, null);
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
    private int parseLine(final String s) {
        final int index = s.indexOf(" ");
        final int index2 = s.indexOf("/");
        int n = (index < 0) ? 99999 : index;
        int n2 = (index2 < 0) ? 99999 : index2;
        return Integer.parseInt(s.substring(0, (n < n2) ? n : n2));
    }
    
    private boolean parseInfFile(final String filename) {
        ColorSpace instance;
        try {
            final BufferedReader bufferedReader = new BufferedReader(new FileReader(filename));
            bufferedReader.readLine();
            this._width = this.parseLine(bufferedReader.readLine());
            this._height = this.parseLine(bufferedReader.readLine());
            bufferedReader.readLine();
            final String line2 = bufferedReader.readLine();
            this._depth = this.parseLine(bufferedReader.readLine());
            bufferedReader.close();

            if (line2.substring(0, 4).compareToIgnoreCase("GRAY") == 0) {
                this._nbChannel = 1;
                this._bandOffsets = new int[] { 0 };
                if (this._depth == 8) {
                    this._cm = ImageTypeSpecifier.createFromBufferedImageType(BufferedImage.TYPE_BYTE_GRAY).getColorModel();
                }
                else if (this._depth == 16) {
                    this._cm = ImageTypeSpecifier.createFromBufferedImageType(BufferedImage.TYPE_USHORT_GRAY).getColorModel();
                }
            }
            else if (line2.substring(0, 3).compareToIgnoreCase("RGB") == 0) {
                this._nbChannel = 3;
                this._bandOffsets = new int[] { 0, 1, 2 };
                instance = ColorSpace.getInstance(ColorSpace.CS_sRGB);
                this._cm = new ComponentColorModel(instance, false, false, Transparency.OPAQUE, DataBuffer.TYPE_BYTE);
            }
            else if (line2.substring(0, 3).compareToIgnoreCase("BGR") == 0) {
                this._nbChannel = 3;
                this._bandOffsets = new int[] { 2, 1, 0 };
                instance = ColorSpace.getInstance(ColorSpace.CS_sRGB);
                this._cm = new ComponentColorModel(instance, false, false, Transparency.OPAQUE, DataBuffer.TYPE_BYTE);
            }
            else {
                this._nbChannel = 3;
                this._bandOffsets = new int[] { 2, 1, 0 };
                instance = ColorSpace.getInstance(ColorSpace.CS_sRGB);
                this._cm = new ComponentColorModel(instance, false, false, Transparency.OPAQUE, DataBuffer.TYPE_BYTE);
                JOptionPane.showMessageDialog(null, "Unimplemented this kind of raw format.\nPlease contact authors.", "Error", JOptionPane.ERROR_MESSAGE);
            }
            this._widthstep = this._width * this._nbChannel;
            this._imageSize = this._width * this._nbChannel * (this._depth / 8) * this._height;
            this._imageBuffer = new byte[this._imageSize];

        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }
}
