package fr.cyvirex.caor.rtmaps.video;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;

import javax.swing.JOptionPane;

/**
 * <b>Video Class for AVI reader with native methods<b>
 */
public class VideoAVI extends Video
{
	
	/*
	 * ! Creates an AVI decoder to access to the specified
	 * AVI file.
	 * 
	 * @param filename the name of the AVI file to open
	 *
	 * @return an AviReader to pass to all function
	 *
	 * NB. The AVI Reader must be free using deleteAviReader.
	 */
	public native long createAviReader(String filename);

	/*
	 * ! Delete an AVI decoder.
	 * 
	 * @param aviReader an AVI reader created by createAviReader
	 */
	public native void deleteAviReader(long aviReader);

	/*
	 * ! Gets the width of the frames in the specified
	 * AVI reader.
	 */
	public native int getWidthAviReader(long aviReader);

	/*
	 * ! Gets the height of the frames in the specified
	 * AVI reader.
	 */
	public native int getHeightAviReader(long aviReader);

	/*
	 * ! Gets the number of frames in the specified
	 * AVI reader.
	 */
	public native int getNbFrameAviReader(long aviReader);

	/*
	 * ! Gets the specified frame as 24-bit color in
	 * the specified AVI reader.
	 * 
	 * @param aviReader the AVI reader to get the image from
	 * @param num the number of the frame to get.
	 * @param buffer a buffer where the image must be written.
	 * 				 The buffer must be of size :
	 * 					getWidthAviReader(aviReader) *
	 * 					getHeightAviReader(aviReader) * 3
	 * 				 in bytes.
	 */
	public native void getFrameAviReader(long aviReader, int num, byte[] buffer);

	@Override
	public File getFile() 
	{
		return this._file;
	}

	@Override
	public int getHeight() 
	{
		return this._height;
	}

	@Override
	public int getWidth() 
	{
		return this._width;
	}

	@Override
	public int getNbFrames() 
	{
		return this._nbFrames;
	}

	@Override
	public BufferedImage getImage(int frameNumber) 
	{
		if (_isOpened){
			getFrameAviReader(_aviReader, frameNumber, this._imageData);
			return toImage(this._imageData);
		}
		else
			return null;
	}

	@Override 
	public int getDepth()
	{
		//for now depth 8 only handled 
		return 8;
	}	
	
	@Override
	public void close() 
	{
		deleteAviReader(this._aviReader);
	}

	@Override
	public String getDataEncoding() 
	{
		return "AVI";
	}

	@Override
	public int getNbChannel() 
	{
		return 3;
	}
	
	/*
	 * Load the AVI decoder for the specified file.
	 */
	public VideoAVI(File file) 
	{
		this._file = file;
		this._aviReader = createAviReader(file.getAbsolutePath());

		_width = getWidthAviReader(_aviReader);
		_height = getHeightAviReader(_aviReader);
		_nbFrames = getNbFrameAviReader(_aviReader);
		//Test if information are 0 (problem with codec reported by native methods)
		_isOpened = (_width != 0 &&	_height != 0 && _nbFrames != 0);
		if (_isOpened)
		{			
			_imageData = new byte[_width * _height * 3];
		
			ColorSpace cs = ColorSpace.getInstance(ColorSpace.CS_sRGB);
		    this._colorModel =
		        new ComponentColorModel(cs, false, false, Transparency.OPAQUE, DataBuffer.TYPE_BYTE);
		}
		else
			problemCodec(file);
	}
	
	private BufferedImage toImage(byte[] image) 
	{
		DataBuffer buffer = new DataBufferByte(image, image.length);
		WritableRaster raster =
	        Raster.createInterleavedRaster(
	            buffer, this._width, this._height, 3 * this._width, 3, this._bandOffsets, null);
		return new BufferedImage(this._colorModel, raster, false, null);
	}
	
	private void problemCodec(File videoCompressed)
	{
		File file = videoCompressed;
		String message = "Unable to read the specified AVI file";
		try 
		{
			RandomAccessFile raFile = new RandomAccessFile(file,"r");
			
			if (raFile.length() < 120)
				message = "'" + file.getAbsolutePath() + "'\n is not a video file";
			else
			{
				byte[] buffer = new byte[4];
				// - Get stream header tag
				raFile.seek(100);
				raFile.read(buffer);
				String strBuffer = new String(buffer);		
				// - Get first stream type
				raFile.seek(100+8);
				raFile.read(buffer);
				String strStrl = new String(buffer);	
				// - Get first FourCC (codec) data
				raFile.seek(100+12);
				raFile.read(buffer);
				String strFourCC = new String(buffer);
				   
				if (!strBuffer.equalsIgnoreCase("strh"))
					message = "'" + file.getAbsolutePath() + "'\n is not a video file";
				else	//test if the stream type found is the video stream
					if (!strStrl.equalsIgnoreCase("vids"))
						message = "'" + file.getAbsolutePath() + "'\n is not a video file";
					//if so, we have found the video stream
					else
					{
						String LOC_message = codecInformation(strFourCC);
						if (LOC_message.length() > 0)
						{
							message = "Unable to decompress the specified AVI file.\n"
								+ "You have to install the codec :\n";
							message += LOC_message;
						}
						else
							message = "Unable to decompress the specified AVI file.\n"
								+ "You have to install the appropriate codec.";
					}
				
			}
			raFile.close();
		}
		catch (FileNotFoundException fnfe) 
		{
			fnfe.printStackTrace();
		} 
		catch (IOException ioe) 
		{
			ioe.printStackTrace();
		}
		JOptionPane.showMessageDialog(null, message, "Error", 
				JOptionPane.ERROR_MESSAGE);
	}

	private String codecInformation(String strFourCC)
	{
		String strReturned = "";
        try {
        	File infFile = new File("./ressources/codec.txt");
			FileInputStream inputStream = new FileInputStream(infFile);
			InputStreamReader inputReader = new InputStreamReader( inputStream );
	        BufferedReader bufferedReader = new BufferedReader( inputReader );
	        String strLine ;
	        String[] lineInfo;
	        while ((strLine = bufferedReader.readLine() ) != null ) 
	        {
	        	 // Split up the found entry
	            lineInfo = strLine.split( "\t" );

	            if(lineInfo.length == 4)
	            {
	               if (lineInfo[0].equalsIgnoreCase(strFourCC)) 
	               {
	                    strReturned = lineInfo[2]+" ("+lineInfo[1]+")";
	                    
	                    if (! lineInfo[3].equalsIgnoreCase("-"))
	                        strReturned += "\nfrom "+lineInfo[3];
	                    break;
	               }
	            }
	         }
	    	bufferedReader.close();
			inputReader.close();
			inputStream.close();
        } 
        catch (IOException ioe)
        {
        	ioe.printStackTrace();
        }
        
		return strReturned;
	}
	
	private File _file;
	private int _width;
	private int _height;
	private int _nbFrames;
	//handle of the native resource
	private long _aviReader; 
	private byte[] _imageData;	
	private int[] _bandOffsets = new int[] {2, 1, 0  };
	private ColorModel _colorModel;
	/**
	 * true if aviFileReader could find uncompressed data
	 * false if this video couldn't be opened
	 */
	private boolean _isOpened;
}
