/*
 * Builds summed-area tables of pixel values and of their squares, so the mean over any rectangle
 * takes four lookups. Each table has a zero first row and column. Entry (x,y) sums the pixels with
 * column < x and row < y. The constructors also store the whole-image mean and variance.
 */
package fr.cyvirex.caor.levis.sample;

import java.awt.Rectangle;

public class IntegralImage {

	private long[] _ii;
	private double[] _sqii;
	private double _mean;
	private double _variance;
	private int _width;
	private int _height;

	public IntegralImage(Sample data) {
		_width = data.width+1;
		_height =  data.height+1;
		_ii=new long[_width*_height];
		_sqii=new double[_width*_height];
		computeIntegralImage(data._imageData, _width-1, _height-1, _ii, _sqii);
		computeMeanVariance(_width-1, _height-1);
	}

	public IntegralImage(int[] data,int w, int h) {
		_width = w+1;
		_height =  h+1;
		_sqii=new double[_width*_height];
		_ii=new long[_width*_height];
		computeIntegralImage(data, _width-1, _height-1, _ii, _sqii);
		computeMeanVariance(_width-1, _height-1);
	}
	
	/**
	 * At least one pixel is needed. sqii may be null, and its border is never written here.
	 */
	public void computeIntegralImage(int[] data,int w, int h,long[] ii,double[] sqii)
	{
		int i,j;
		//Init row 0
		for(i=0;i<w+1;i++)
			ii[i+(0)*(w+1)]=0;
		//Init col 0
		for(j=0;j<h+1;j++)
			ii[0+(j)*(w+1)]=0;
		
		//first pixel
		ii[1+w+1]=data[0];
		if(sqii!=null)
			sqii[1+w+1]=(data[0])*(data[0]);
		//row 0
		for(i=1;i<w;i++)
		{
			ii[i+1+w+1]=ii[i+w+1]+data[i];
			if(sqii!=null)
				sqii[(i+1+w+1)]=sqii[(i+w+1)]+(data[i+w*0])*(data[i+w*0]);
		}
		//col 0
		for(j=1;j<h;j++)
		{
			ii[(j+1)*(w+1)+1]=ii[(j)*(w+1)+1]+data[0+w*j];
			if(sqii!=null)
				sqii[(j+1)*(w+1)+1]=sqii[(j)*(w+1)+1]+(data[0+w*j])*(data[0+w*j]);
		}
		//Excute other point
		for(j=1;j<h;j++)
			for(i=1;i<w;i++)
			{
				// Adds the left entry and the upper entry, subtracts their overlap, then adds the
				// pixel.
				ii[(j+1)*(w+1)+i+1]=ii[(j+1)*(w+1)+i]+ii[j*(w+1)+(i+1)]-ii[(j)*(w+1)+i]+data[i+w*j];
				if(sqii!=null)
					sqii[(j+1)*(w+1)+i+1]=sqii[(j+1)*(w+1)+i]+sqii[j*(w+1)+(i+1)]-sqii[(j)*(w+1)+i]+(data[i+w*j])*data[i+w*j];
			}
	}
	
	public void computeMeanVariance(int w, int h) {
		_mean=getII(0, 0, w, h);
		// Mean of squares minus the squared mean. For example, values 2 and 4 give 10 − 9 = 1.
		_variance=getSQII(0, 0, w, h)-_mean*_mean;
	}
	
	public double getII(Rectangle rect)
	{
		return getII(rect.x, rect.y, rect.width, rect.height);
	}
	
	/**
	 * Gives the mean of the w×h block whose top-left pixel is (i,j). For example, in the 2×2 image
	 * 1,2,3,4, getII(1,1,1,1) = 10−4−3+1 = 4. A zero area gives NaN.
	 */
	public double getII(int i,int j,int w,int h)
	{
		long c=_ii[i+j*_width];
		long d=_ii[i+w+(j)*_width];
		long b=_ii[i+(j+h)*_width];
		long a=_ii[i+w+(j+h)*_width];
		return (double)(a-b-d+c)/(double)(w*h);
	}
	
	public long getII_debug(int i,int j,int w,int h)
	{
		long c=_ii[i+j*_width];
		long d=_ii[i+w+(j)*_width];
		long b=_ii[i+(j+h)*_width];
		long a=_ii[i+w+(j+h)*_width];
		return (a-b-d+c);
	}
	
	public double getSQII(Rectangle rect)
	{
		return getSQII(rect.x, rect.y, rect.width, rect.height);
	}
	
	public double getSQII(int i,int j,int w,int h)
	{
		double c=_sqii[i+j*_width];
		double d=_sqii[i+w+(j)*_width];
		double b=_sqii[i+(j+h)*_width];
		double a=_sqii[i+w+(j+h)*_width];
		return (a-b-d+c)/(w*h);
	}
	
	public double getMean() {
		return _mean;
	}
	
	public double getVariance(){
		return _variance;
	}
	
	/**
	 * Returns the raw table entry, not divided by any area.
	 */
	public long getII(int i,int j)
	{
		return _ii[i+j*_width];
	}
	
	public double getSQII(int i,int j)
	{
		return _sqii[i+j*_width];
	}
}
