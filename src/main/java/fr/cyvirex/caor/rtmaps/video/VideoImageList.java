/*
 * Presents the image files of one directory as the frames of a video. The constructor picks the
 * directory, listFile keeps every file whose suffix an ImageIO reader accepts and sorts them by
 * the number in the name, then frame 0 is loaded. getImage decodes one file per call into
 * _current, which getWidth, getHeight and getNbChannel read, so they describe the last frame
 * loaded.
 */
package fr.cyvirex.caor.rtmaps.video;

import fr.cyvirex.caor.utils.FileUtils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Comparator;

import javax.imageio.ImageIO;

/**
 * <b>Video Class for list of images<b><br>
 * filename of elements must be similar except for the number<br>
 * ie:file_0001.gif, file_0002.gif<br>
 */
public class VideoImageList extends Video
{
	@Override
	public File getFile() 
	{
		// Rebuilds a sequence name from the first frame: its name up to the last underscore
		// followed by its extension, so file_0001.gif gives file plus that extension.
		return new File(this._files[0].getParentFile(), 
				this._files[0].getName().substring(0,this._files[0].getName().lastIndexOf('_'))+
				FileUtils.getExtension(this._files[0]));
	}

	@Override
	public int getHeight() 
	{
		return this._current.getHeight();
	}

	@Override
	public int getWidth() 
	{
		return this._current.getWidth();
	}

	@Override
	public BufferedImage getImage(int frameNumber) 
	{
    try {
    	// Each call decodes from disk; only this last result is kept, and a read failure leaves
    	// _current null.
    	this._current = ImageIO.read(this._files[frameNumber]);
    } catch ( Exception ex ) {
        ex.printStackTrace();
        this._current = null;
    }
    
    return this._current;
	}

	@Override
	public void close() 
	{
	}

	@Override
	public int getNbFrames() 
	{
		return this._files.length;
	}
	
	@Override
	public int getDepth()
	{
		//for now depth 8 only handled 
		return 8;
	}

	@Override
	public String getDataEncoding() 
	{
		return "IMG";
	}

	@Override
	public int getNbChannel() 
	{
		// Grey images count as one channel, every other image type as three.
		return (this._current.getType() == BufferedImage.TYPE_BYTE_GRAY) ? 1 : 3; 
	}

	public static boolean isVideoImage(File elem) 
	{
		if (elem.isDirectory())
			return false;
		
		String extension = FileUtils.getExtension(elem);
		if (extension.length() == 0)
			return false;
		// Drops the first character of the extension before asking ImageIO for a reader by suffix.
		extension = extension.substring(1);

		//a plugin imageIO is recognized ?
		return ImageIO.getImageReadersBySuffix(extension).hasNext();
	}
	
	public VideoImageList(File file) 
	{
		if (file.isDirectory())
			this._directory = file;
		else
			this._directory = file.getParentFile();
		
		listFile();
		getImage(0);
	}

	private void listFile() 
	{
		FilenameFilter filter = new FilenameFilter() 
		{
			public boolean accept(File dir, String name) 
			{
				return isVideoImage(new File(dir, name));
			}
		};
		
		this._files = this._directory.listFiles(filter); 
		Arrays.sort(this._files, new Comparator<File>() 
		{
			// Reads the last run of digits, scanning right to left: for file_0012.gif right stops
			// at the 2 and left moves back to the first 0, giving 12; with no digits, left stays
			// 99999, substring throws and -1 results.
			private int getInteger(String s) 
			{
				int right = -1;
				int left = 99999;
				boolean number = false;
				boolean beforeNumber = false;
				
				for (int i=s.length()-1; i>=0; i--) 
				{
					char c = s.charAt(i);
					
					if (c == '0' || c == '1' || c == '2' || c == '3' || c == '4' || 
						c == '5' || c == '6' || c == '7' || c == '8' || c == '9') 
					{
						if (!number) 
						{	//new number
							number = true;
							right = i;
							left = (i < left) ? i : left;
						}
						else if (!beforeNumber && number)		
							left = (i < left) ? i : left;
					}
					else if (number && !beforeNumber)		//not a number; stop to read the number
						beforeNumber = true;
				}
				
				int val;
				try  {
					val = Integer.parseInt(s.substring(left, right+1));
				}
				catch (Exception e) {
					val = -1;
				}
				return val;
			}
			
			public int compare(File f1, File f2)
			{
				int i1 = getInteger(f1.getName());
				int i2 = getInteger(f2.getName());
				
				// Numeric order only when both names hold digits, so frame 10 follows frame 9;
				// otherwise plain string order.
				if (i1 >= 0 && i2 >= 0)		//integers found
					return i1 - i2;
				else	
					return f1.getName().compareTo(f2.getName());	//compare strings
			}
		});
	}

	public File[] getFiles() 
	{
		return _files;
	}

	public void setFiles(File[] files) 
	{
		this._files = files;
	}
	
	private File _directory;
	private File[] _files;
	private BufferedImage _current;
}
