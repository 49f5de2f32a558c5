package fr.cyvirex.caor.levis.sample;

public class VectorImage {

	// Fr : Image en gray pixel entre 0.0 et 1.0 
	private double[] _data;
	
	public VectorImage(Sample s){
		int[] data = s.getData();
		_data = new double[data.length];
		for(int i=0; i<_data.length; i++){
			_data[i] = (double)data[i]/255.;
		}
	}
	
	public double[] getData(){
		return _data;
	}
}
