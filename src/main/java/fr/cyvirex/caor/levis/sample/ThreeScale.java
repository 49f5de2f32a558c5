/*
 * Holds a sample's pixels at three scales, each level decimated from the one before.
 */
package fr.cyvirex.caor.levis.sample;

public class ThreeScale {

	public static int NBSCALE = 3;
	private int[][] _data = new int[NBSCALE][];

	public ThreeScale(Sample sample) {
		_data[0] = sample.getData();
		for (int s=0;s<NBSCALE-1;s++) {
			// Dimensions of level s: a width of 640 gives 640, then 320.
			int w = sample.width >> s;
			int h = sample.height >> s;
			_data[s+1] = ImageUtils.decimate2(_data[s],w,h,sample.isColor);
		}
	}

	public int[] getData(int scale) {
		return _data[scale];
	}
		
}
