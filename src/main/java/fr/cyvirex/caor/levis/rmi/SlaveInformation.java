/*
 * Serializable value object passed across RMI, holding a state flag, a slot range, a processor
 * count, a negative id and a model Sample.
 */
package fr.cyvirex.caor.levis.rmi;

import fr.cyvirex.caor.levis.sample.Sample;

import java.io.Serializable;

public class SlaveInformation implements Serializable {

	/**
	 * A fixed version id keeps both JVMs agreeing on the serialized form.
	 */
	private static final long serialVersionUID = 1L;
	private boolean _state ;
	private int _slotMin ; 
	private int _slotMax;
	private int _nbProcessors;
	private int _negId ;
	
	/**
	 * Serialized along with this object, so a non-null Sample must itself be Serializable.
	 */
	private Sample _sampleModel;
	
	/**
	 * negId stays 0 and the model sample stays null until their setters run.
	 */
	public SlaveInformation(boolean state , int slotMin , int slotMax ,int nbProcessors){
		_state= state ;
		_slotMin = slotMin ;
		_slotMax = slotMax ;
		_nbProcessors = nbProcessors;
	}
	/**
	 * Leaves every int at 0 and the sample null, so only the state flag is set explicitly.
	 */
	public SlaveInformation(){
		_state= false ;
	}
	
	public int getNegId(){
		return _negId;
	}
	public Sample getModelSample(){
		return _sampleModel;
	}
	public int getNbProcessors(){
		return _nbProcessors;
	}
	public boolean getState(){
		return _state;
	}
	
	public int getMin(){
		return _slotMin;
	}
	public int getMax(){
		return _slotMax;
	}
	
	public void setSampleModel(Sample sample){
		_sampleModel = sample ;
	}
	public void setNegId(int negId){
		_negId=negId;
	}
	public void setSlot(int min , int max){
		_slotMin = min ; 
		_slotMax = max ;
	}
	public void setState(boolean state){
		_state = state;
	}
	public void setNbProccessor(int nbProccessor){
		_nbProcessors = nbProccessor;
	}
}
