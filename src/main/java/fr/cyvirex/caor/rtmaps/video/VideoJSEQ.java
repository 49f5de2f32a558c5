/*
 * Reads a grey-scale frame sequence kept in three sibling files: the data file holding encoded
 * frames back to back, an .idx file of byte offsets into it, and an .inf text file giving width
 * and height. The constructor opens the first two and parses the third; getImage uses two
 * consecutive index entries to cut one frame out of the data file and decodes it with ImageIO.
 */
package fr.cyvirex.caor.rtmaps.video;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.imageio.ImageIO;

/**
 * <b>Video Class for JSEQ structure<b>
 */
public class VideoJSEQ extends Video
{
	public VideoJSEQ(File file)
	{
		try 
		{
			_file = file;
			String jsqPath = file.getAbsolutePath();
			// Sibling paths share the base name: /data/seq.jsq yields /data/seq.inf and
			// /data/seq.idx.
			String infPath = jsqPath.substring(0, jsqPath.lastIndexOf("."))+".inf";
			String idxPath = jsqPath.substring(0, jsqPath.lastIndexOf("."))+".idx";
			_jseqFile = new RandomAccessFile( jsqPath, "r" );
			_idxFile  = new RandomAccessFile( idxPath, "r" );
			
			if (_jseqFile != null && _idxFile != null)
				if (!parseInfFile(infPath))
					throw new IOException("Cannot read " + infPath);
		} catch (Exception e) {
			e.printStackTrace();
			close();
			// Any failure while opening closes whatever was already opened and surfaces as an
			// IllegalArgumentException.
			throw new IllegalArgumentException("Cannot open the video " + file, e);
		}
	}
	
	@Override
	public File getFile()
	{
		return this._file;
	}	
	
	@Override
	public int getNbFrames() 
	{		
		try
		{
			// The index holds one more entry than there are frames, the last marking where the
			// final frame ends: an 808-byte index has 101 entries, so 100 frames.
			return ((int)(_idxFile.length()/_INDEX_SIZE)-1);
		}
		catch (Exception e) {
			return 0;
		}
	}
	
	@Override
	public int getWidth()
	{
		return _width;
	}
	
	@Override
	public int getHeight()
	{
		return _height;
	}
	
	@Override
	public String getDataEncoding()
	{
		return "JSQ";
	}
	
	@Override
	public int getDepth()
	{
		return 8;
	}
	
	@Override
	public int getNbChannel()
	{
		return 1;
	}
	
	@Override
	public BufferedImage getImage(int frameNumber) 
	{
		try
		{
			//seeks in idx file
			_idxFile.seek(frameNumber*_INDEX_SIZE);
			_idxFile.read(_indexBuffer);
			// Offsets are stored as 8-byte little-endian longs.
			long indexBegin = ByteBuffer.wrap(_indexBuffer)
					.order(ByteOrder.LITTLE_ENDIAN).getLong();
			// The next entry ends this frame: for frame 2 the offsets at bytes 16 and 24 bound its
			// data.
			_idxFile.seek(frameNumber*_INDEX_SIZE + _INDEX_SIZE);
			_idxFile.read(_indexBuffer);
			long indexEnd = ByteBuffer.wrap(_indexBuffer)
					.order(ByteOrder.LITTLE_ENDIAN).getLong();
			_jseqFile.seek( indexBegin );
			
			// A new array per frame; getImageBuffer returns the raw bytes of the last frame read.
			_imageBuffer = new byte[(int)(indexEnd-indexBegin)];
			_jseqFile.read( _imageBuffer);
			
			return ImageIO.read(new ByteArrayInputStream (_imageBuffer));
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}
	
	public byte[] getImageBuffer()
	{
		return _imageBuffer;
	}

	@Override
	public void close() 
	{
		try
		{
			if (_jseqFile != null)
				_jseqFile.close();
			if (_idxFile != null)
				_idxFile.close();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private int parseLine(String line) 
	{
		//get number
		String str;
		int spaceIndex = line.indexOf(" ");
		int slashIndex = line.indexOf("/");
		
		// 99999 stands for an absent delimiter so the nearer of space and slash ends the number:
		// "640 px" and "640/x" both give 640.
		if (spaceIndex < 0)
			spaceIndex = 99999;
		if (slashIndex < 0)
			slashIndex = 99999;
		
		str = line.substring(0, (spaceIndex < slashIndex) ? spaceIndex : slashIndex);
		return Integer.parseInt(str);			
	}

	private boolean parseInfFile(String infPath) 
	{
		try 
		{
			BufferedReader reader = new BufferedReader(new FileReader(infPath));
			// The first line is skipped; width and height sit on lines two and three.
			reader.readLine();
			_width = parseLine(reader.readLine());
			_height = parseLine(reader.readLine());
			reader.close();
			return true;
		}
		catch (Exception e) 
		{
		e.printStackTrace();
		return false;
		}
	}
	
	private static final int _INDEX_SIZE = 8;
	private File _file;
	private int _width;
	private int _height;
	private RandomAccessFile _jseqFile;
	private RandomAccessFile _idxFile;
	private byte[] _indexBuffer = new byte[_INDEX_SIZE];
	private byte[] _imageBuffer;
}
