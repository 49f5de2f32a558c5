/*
 * Remote RMI contract of a master: slaves register by passing their own remote reference and get
 * back an Integer, while results and disconnections arrive tagged with an Integer id.
 */
package fr.cyvirex.caor.levis.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface IMaster extends Remote{
	/**
	 * Interface fields are implicitly public static final constants.
	 */
	static int TYPE_NEGATIVE_GENERATOR = 0 ;
	static int TYPE_MUTATION_LEARNER = 1 ;
	
	public void setResult(Integer id , int type ,Object object ) throws RemoteException;
	public Integer slaveConnected(ISlaveNegativeGenerator slave) throws RemoteException;
	public void slaveDisConnected(Integer id) throws RemoteException;
	
	
}
