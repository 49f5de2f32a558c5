/*
 * Exports one RMI object through which slaves join, leave and report results. The constructor
 * starts a registry on the default port, binds itself as "Master", then creates the
 * negative-generator and mutation coordinators, which share the slaves map and the newSlave flag.
 * setResult sends each result to one of them by its type code.
 */
package fr.cyvirex.caor.levis.rmi;

import fr.cyvirex.caor.levis.classifier.Classifier;
import fr.cyvirex.caor.levis.sample.DataClass;

import java.io.IOException;
import java.rmi.AlreadyBoundException;
import java.rmi.Naming;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Master extends UnicastRemoteObject  implements IMaster{

	private static final long serialVersionUID = 1L;
	
	/**
	 * Keyed by the id handed out in slaveConnected; a concurrent map, since the coordinators
	 * iterate it while RMI threads add or remove slaves.
	 */
	Map<Integer,ISlaveNegativeGenerator> slaves = new ConcurrentHashMap<Integer, ISlaveNegativeGenerator>();
	private int count = -1;
	/**
	 * Set on every connect or disconnect; RMINegGenerator clears it when it redistributes work and
	 * reads it to decide whether to rebalance.
	 */
	boolean  newSlave = false;
	
	RMINegGenerator _negGenerator ;
	RMIMutation _mutation ;
	

	public Master()throws IOException{
		super();
		LocateRegistry.createRegistry(Registry.REGISTRY_PORT);
			try {
				Naming.bind("Master", this);
				
			} catch (AlreadyBoundException e) {
				e.printStackTrace();
			}

		_negGenerator = new RMINegGenerator(this);
		_mutation = new RMIMutation(this); 
	}

	
	@SuppressWarnings("unchecked")
	public void setResult(Integer id, int type, Object object ) throws RemoteException {
		if(type == TYPE_NEGATIVE_GENERATOR)
			_negGenerator.slaveHasFinishNegatifGenerator(id , (DataClass) object);
		else if(type == TYPE_MUTATION_LEARNER)
			_mutation.slaveHasFinishMutation(id, (LinkedList<Classifier>) object);
		
	}

	public RMINegGenerator getRMINegGenerator(){
		return _negGenerator;
	}


	public RMIMutation getRMIMutation() {
		return _mutation;
	}

	public SlaveInformation getInformation(Integer id)throws RemoteException{
		if(slaves.get(id)!=null)
			return slaves.get(id).getInformation();
		return null;
	}
	
	/**
	 * Synchronized so slaves connecting at once get distinct ids; count starts at -1, so the first
	 * slave gets 0.
	 */
	public synchronized Integer slaveConnected(ISlaveNegativeGenerator slave) throws RemoteException{
		count++;
		Integer id = new Integer(count);
		slaves.put(id, slave);
		_negGenerator.updateUI();
		
	
		System.out.println("l'esclave "+ id +" viens de ce conecter");
		newSlave  = true;
		return id;
		
	}
	public void slaveDisConnected(Integer id)throws RemoteException{
		
		slaves.remove(id);
		newSlave  = true;
		_negGenerator.updateUI();
		System.out.println("l'esclave "+ id +" viens de ce déconecter");
	}


	


}
