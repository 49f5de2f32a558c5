/*
 * Defines an abstract video source that exposes frame size, channel count, depth and per-frame
 * images, plus static helpers that pick a concrete reader from a file's extension. The filename
 * filter and getVideo run the same checks in the same order: .raw, then .jsq, then the image-list
 * test, then .avi only when the native library loads. Subclasses supply the geometry that
 * getImageSize multiplies, and the channel name is per-instance state set through setChannelName.
 */
package fr.cyvirex.caor.rtmaps.video;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FilenameFilter;

/**
 * <b>Abstract class Video with static method to handle videoFile<b>
 */
public abstract class Video
{
	/**
	 * FileName of the video.
	 *  Returns <b>masterFileName.ext<b>
	 * ex: for an image list "video_001.jpg", "video_002.jpg", returns "video.jpg"
	 */
	public abstract File getFile();
	public abstract int getWidth();
	public abstract int getHeight();
	public abstract int getNbFrames();
	public abstract BufferedImage getImage(int frameNumber);
	public abstract void close();
	public abstract String getDataEncoding();
	public abstract int getNbChannel();
	public abstract int getDepth();
	
	public int getImageSize() 
	{
		// Byte count of one frame: 640x480 with 3 channels at depth 8 gives 640*480*3*1 = 921600.
		// Depth goes through integer division, so a depth below 8 yields 0.
		return getWidth() * getHeight() * getNbChannel() * (getDepth() / 8);
	}
	
	public static FilenameFilter getVideoFilenameFilter() 
	{
		return new FilenameFilter() 
		{
			public boolean accept(File dir, String name) 
			{
				// -- dir case
				File file = new File(dir, name);
				
           	    if ( file.isDirectory() )
					return false;
           	    
           	    // lastIndexOf keeps only the final extension, so "a.b.raw" yields ".raw".
           	    int dotIndex = name.lastIndexOf(".");
           	    
           	    // -- No '.' case, no extension to check
           	    if ( dotIndex == -1 )
           	    	return false;
           	    
           	    String extension = name.substring(dotIndex);
           	    
           	    // -- try RAW
           	    if ( extension.equalsIgnoreCase(".raw") )
           	    	return true;
                
           	    // -- try JSEQ 
                if ( extension.equalsIgnoreCase(".jsq") ) 
                    return true;

           	    // -- try VideoImageList
                if ( VideoImageList.isVideoImage(new File(dir,name)) )
           	    	return true;
           	    
                // -- try AVI
	           	try 
	           	{
						// Loading the native library gates AVI support, and a load failure is
						// caught so the file is rejected.
						System.loadLibrary("JavaEditorNative");
						
	                 if ( extension.equalsIgnoreCase(".avi") )
	                	 return true;
	                 else
	                	 return false;
					}
				catch (UnsatisfiedLinkError e) 
					{
						return false;
					} 
			}
		};
	}
	
	public String getChannelFileName() 
	{
		// replaceAll takes a regex, so the dot is escaped, and "cam.left" becomes "cam_left". The
		// channel name must be set first, because a null name throws here.
		return this._channelName.replaceAll("\\.", "_");
	}

	public String getChannelName() 
	{
		return this._channelName;
	}

	public void setChannelName(String channelName) 
	{
		this._channelName = channelName;
	}
	
	/**
	 * Returns videoType by parsing the file's extension.
	 */
	public static Video getVideo(File file) 
	{
          String fileName = file.getName();
          // Unlike the filter, this does not check for a dot, so a name without one makes
          // substring(-1) throw StringIndexOutOfBoundsException.
          String extension = fileName.substring(fileName.lastIndexOf("."));
          
          if (extension.equalsIgnoreCase(".raw"))
        	  return new VideoRAW(file);
          else if (extension.equalsIgnoreCase(".jsq"))
        	  return new VideoJSEQ(file);
          else if (VideoImageList.isVideoImage(file))
        	  return new VideoImageList(file);
          else
          {
        	  //Test if JNI is available
      	    try {
    			System.loadLibrary("JavaEditorNative");
    			
        	    if (extension.equalsIgnoreCase(".avi"))
        	    	return new VideoAVI(file);
			} catch(UnsatisfiedLinkError ule){
				
			} 
  			
        	// Reached for unrecognised extensions or when the native library cannot load, so
        	// callers must handle null.
        	return null;
      	}
	}

	/**
	 * Assigned only through setChannelName and stays null until then.
	 */
	private String _channelName;
}
