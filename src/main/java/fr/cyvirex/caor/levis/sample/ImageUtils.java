/*
 * Static helpers that move pixels between BufferedImage and flat row-major int arrays (index x +
 * y*width) and rescale them. resize(BufferedImage) chains the others: getData pulls packed ARGB
 * ints, the array resize picks nearest source pixels, and toBufferedImage writes them back.
 * decimate2 halves an array by averaging 2×2 blocks, and saveImage writes BMP.
 */
package fr.cyvirex.caor.levis.sample;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class ImageUtils {

	/**
	 * Returns the same object when the size already matches. Otherwise it returns a new
	 * TYPE_INT_RGB image, so alpha is lost.
	 */
	public static BufferedImage resize(BufferedImage image,int finalWidth, int finalHeight) {
		try {
			int w = image.getWidth();
			int h = image.getHeight();
			if(w!=finalWidth || h!=finalHeight)
			{
				BufferedImage bufferedImage = image;
				int data[] = getData(bufferedImage, "All", true);
				int newData[] = resize(data, w, h, finalWidth, finalHeight);
				image = toBufferedImage(newData, finalWidth, finalHeight, true);
				return image;
			}
		} catch (Exception e) {
			// On any exception the original, unresized image is returned.
			e.printStackTrace();
		}
		return image;
	}
	
	/**
	 * Nearest-neighbour rescale, where data must hold w*h values.
	 */
	public static int[] resize(int[] data,int w, int h,int newWidth, int newHeight) {
		int[] finalData = new int[newWidth*newHeight];
		int[] xScale=new int[newWidth];
		int index=0;
        for(int i=0;i<newWidth;i++)
        {
                // Column i maps to (2*i*w + min(w,newWidth) - 1) / (2*newWidth). For example, w=4
                // and newWidth=2 give columns 0 and 2, while w=2 and newWidth=4 give 0,0,1,1.
                index=(w*(i<<1) + Math.min(w, newWidth) - 1)/(newWidth<<1);
                index=index - ((index >= w) ? 1 : 0);
                xScale[i]=index;
        }
        int sourceOffset=0;
        int lastSourceOffset=-1;
        for(int j=0;j<newHeight;j++)
        {
                sourceOffset=(h*(j<<1) + Math.min(h, newHeight) - 1)/(newHeight<<1);
                sourceOffset=sourceOffset - ((sourceOffset >= h) ? 1 : 0);
                final int destOffset=j*newWidth;
                final int off=sourceOffset*w;
                // When upscaling, consecutive output rows can share a source row, so the row just
                // built is copied. Starting lastSourceOffset at -1 means row 0 never takes this
                // branch.
                if(sourceOffset==lastSourceOffset)
                {
                        for(int i=0;i<newWidth;i++)
                        {       
                                finalData[i + destOffset] = finalData[i-newWidth + destOffset];
                        }        
                }
                else
                {       
                        for(int i=0;i<newWidth;i++)
                        {               
                                finalData[i + destOffset] = data[xScale[i] + off];
                        }
                }
                lastSourceOffset=sourceOffset;
        }
		return finalData;
	}

	/**
	 * With the flag true each int is written as packed RGB. With false only its low byte is used,
	 * copied into red, green and blue to give gray.
	 */
	public static BufferedImage toBufferedImage(int data[],int w, int h,boolean Grayscale) {
		BufferedImage Image=new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		if(Grayscale)
		{
			for(int i=0;i<w;i++)
				for(int j=0;j<h;j++)
					Image.setRGB(i, j, data[i+j*w]);
		}
		else
		{
			for(int i=0;i<w;i++)
				for(int j=0;j<h;j++)
					Image.setRGB(i, j,(0xFF << 24) 
							|((data[i+j*w] << 16)&0x00FF0000)
							|((data[i+j*w] << 8)&0x0000FF00)
							|((data[i+j*w] << 0)&0x000000FF));
		}
		return Image;
	}

	/**
	 * Pixels come from getRGB as packed ARGB. With Channel false each pixel yields its blue byte
	 * and channel is ignored. Otherwise channel, matched case-insensitively, picks Gray, All
	 * (packed ARGB) or a single colour byte. Any other name throws.
	 */
	public static int[] getData(BufferedImage image,String channel,boolean Channel) throws Exception
	{
		
		int[] RGB=image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
		int index=0;
		int Data[]=new int[image.getWidth()*image.getHeight()];
		int offset=0;
		for(int j=0;j<image.getHeight();j++)
		{   
			offset=j*image.getWidth();
			for(int i=0;i<image.getWidth();i++)
			{
				if(!Channel)
					Data[i+offset]=RGB[index++]&0x000000FF;
				else
				{
					if(channel.compareToIgnoreCase("Gray")==0)
					{
						// Truncated luma. For example, R=255, G=0, B=0 gives 76.245, which becomes
						// 76.
						Data[i+offset]=(int) ((((RGB[index]>>16)&0x000000FF))*0.299+((RGB[index]>>8)&0x000000FF)*0.587+(((RGB[index]>>0)&0x000000FF))*0.114);
						index++;
					}
					else if(channel.compareToIgnoreCase("All")==0)
					{
						Data[i+offset]=RGB[index++];
					}
					else if(channel.compareToIgnoreCase("Red")==0)
					{
						Data[i+offset]=(RGB[index++]>>16)&0x000000FF;
					}
					else if(channel.compareToIgnoreCase("Green")==0)
					{
						Data[i+offset]=(RGB[index++]>>8)&0x000000FF;
					}
					else if(channel.compareToIgnoreCase("Blue")==0)
					{
						Data[i+offset]=(RGB[index++]>>0)&0x000000FF;
					}
					else
						throw new Exception("channel Error");
				}
			}
		}
		return Data;
	}

	/**
	 * Each dimension is halved by integer division, so an odd last row or column is dropped.
	 * Without the flag the raw ints are averaged whole. With it, each colour byte is averaged
	 * separately and repacked.
	 */
	public static int[] decimate2(int[] data,int w, int h,boolean Grayscale)
	{
		int width=w/2;
		int height=h/2;
		int newdata[]=new int[width*height];
		if(!Grayscale)
		{
			for(int j=0;j<height;j++)
			{
				int j_2=j<<1;
				for(int i=0;i<width;i++)
				{
					int i_2=i<<1;
					newdata[i+j*(width)]=
						(data[i_2+j_2*w]
							 +data[(i_2+1)+(j_2)*w]
							  	+data[(i_2)+(j_2+1)*w]
									+data[(i_2+1)+(j_2+1)*w])>>2;
				}
			}
		}
		else
		{
			for(int j=0;j<height;j++)
			{
				int j_2=j<<1;
				for(int i=0;i<width;i++)
				{
					int i_2=i<<1;
					int r00=(data[i_2+j_2*w]>>16)&0xFF;
					int r10=(data[(i_2+1)+(j_2)*w]>>16)&0xFF;
					int r01=(data[i_2+(j_2+1)*w]>>16)&0xFF;
					int r11=(data[(i_2+1)+(j_2+1)*w]>>16)&0xFF;
					
					int g00=(data[i_2+j_2*w]>>8)&0xFF;
					int g10=(data[(i_2+1)+(j_2)*w]>>8)&0xFF;
					int g01=(data[i_2+(j_2+1)*w]>>8)&0xFF;
					int g11=(data[(i_2+1)+(j_2+1)*w]>>8)&0xFF;
					
					int b00=(data[i_2+j_2*w]>>0)&0xFF;
					int b10=(data[(i_2+1)+(j_2)*w]>>0)&0xFF;
					int b01=(data[i_2+(j_2+1)*w]>>0)&0xFF;
					int b11=(data[(i_2+1)+(j_2+1)*w]>>0)&0xFF;
					
					// For example, red bytes 10, 20, 30 and 41 sum to 101, and 101>>2 gives 25.
					newdata[i+j*(width)]=
						(((r00+r10+r01+r11)>>2)<<16)
							|(((g00+g10+g01+g11)>>2)<<8)
							|((b00+b10+b01+b11)>>2);
				}
			}
		}
		return newdata;
	}

	/**
	 * Uses ImageIO's "bmp" format whatever the file extension.
	 */
	public static void saveImage(BufferedImage image,File fileOuput) throws IOException
	{
		ImageIO.write(image, "bmp", fileOuput);
	}

}
