/*
 * Splits a list of classifiers into chunks of _sizeBuffer, hands them to the connected slaves for
 * mutation and collects what they send back through Master.setResult. Call setClassifiers and
 * setNbMutation before runMutation, which polls every 10 ms until slaveHasFinishMutation has
 * gathered at least as many classifiers as were sent out.
 */
package fr.cyvirex.caor.levis.rmi;

import fr.cyvirex.caor.levis.classifier.Classifier;
import fr.cyvirex.caor.levis.sample.DataBase;
import fr.cyvirex.caor.utils.ListUtils;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class RMIMutation {
	private  Master _rmi;
	private List<Classifier > _classifiers ;
	private List<Classifier > _result ;
	
	private int _numMutation;
	
	private int _sizeBuffer = 4 ;
	private int _index;
	/**
	 * Volatile because runMutation polls it while slaveHasFinishMutation sets it on another
	 * thread.
	 */
	private volatile boolean _end = false;
	private boolean _stop = false;

	
	public RMIMutation(Master master){
		_rmi=master;
	}

	public void setDataBase(DataBase db){
		try{
			// A RemoteException from one slave ends the loop, so the slaves after it are not
			// updated either.
			for(Integer id : _rmi.slaves.keySet())
				_rmi.slaves.get(id).setDataBase(db);
		}catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	public void upDateWeight(double weight , int min , int max){
		try{
			for(Integer id : _rmi.slaves.keySet())
				_rmi.slaves.get(id).updateLearningWeight(weight ,min , max);
		}catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	public void setClassifiers(List<Classifier > classifiers){
		_classifiers = classifiers ;
		
	}
	public void setNbMutation(int nbMutation ){
		_numMutation = nbMutation;
	}
	
	public int getSizeBuffer() {
		return _sizeBuffer;
	}

	public void setSizeBuffer(int sizeBuffer) {
		this._sizeBuffer = sizeBuffer;
	}

	public void runMutation(){
		
		_index = 0;
		_result = null;
		_end = false;
		_stop = false;
		Map<Object , SlaveMutationThread> map = new HashMap<Object , SlaveMutationThread>();
		// Each slave gets one chunk; once getNextClassifier has handed out the tail, _stop breaks
		// the loop and the remaining slaves get nothing.
		for(Integer id : _rmi.slaves.keySet()){
			map.put(id, new SlaveMutationThread(id ,_numMutation , getNextClassifier()));
			if(_stop)
				break;
		}
		for(Object id : map.keySet())
			map.get(id).start();
		
		while(!_end){
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void slaveHasFinishMutation(Integer id , LinkedList<Classifier> result) throws RemoteException{
		if(_end)
			return;
		// The first list received becomes _result itself and later lists are appended to it; while
		// it holds fewer classifiers than were given, the reporting slave gets the next chunk.
		if(_result==null)
			_result = result;
		else
			_result.addAll(result);
		
		if( _rmi.newSlave && (_result.size() < _classifiers.size()) )
			new SlaveMutationThread(id ,_numMutation , getNextClassifier()).start();
		else if(_result.size() < _classifiers.size())
			new SlaveMutationThread(id ,_numMutation , getNextClassifier()).start();
		else{
			_end = true;
			_stop = true;
		}
	
	}

	private List<Classifier > getNextClassifier(){
		List<Classifier > classifiers;
		// With 10 classifiers and a buffer of 4, calls return indexes 0-3, then 4-7, then 8-9, and
		// the last call also sets _stop.
		if( _index + _sizeBuffer >= _classifiers.size() ){
			classifiers =  ListUtils.subList(_classifiers, _index, _classifiers.size());
			_index = _classifiers.size();
			_stop= true;
		}else{
			classifiers = ListUtils.subList(_classifiers, _index, _index + _sizeBuffer);
			_index+= _sizeBuffer ;
		}
		return classifiers;
	}


	public List<Classifier > getResult(){
		return _result;
	}

	/**
	 * Single thread.
	 *
	 */
	private class SlaveMutationThread extends Thread {
		private Integer _id;
		private int _nbMutation;
		private List<Classifier > _classifiers ;
		
		public SlaveMutationThread(Integer id, int nbMutation , List<Classifier > classifiers){
			_id = id;
			_nbMutation = nbMutation;
			_classifiers = classifiers;
		}
		
		@Override
		public void run(){}
	}
}
