/*
 * Remote control surface of a slave. Through it a caller reads or replaces its SlaveInformation,
 * supplies a DataBase and learning weights for a slot range, starts extraction of a given number
 * of hard negatives with a Classifier, and stops it or signals that the master closed the
 * connection.
 */
package fr.cyvirex.caor.levis.rmi;

import fr.cyvirex.caor.levis.classifier.Classifier;
import fr.cyvirex.caor.levis.sample.DataBase;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface ISlaveNegativeGenerator extends Remote{

	public void  masterClosedConnection() throws  RemoteException;
	public void  stop() throws  RemoteException;
	public SlaveInformation getInformation()throws RemoteException;
	
	public void  setSlaveInformation(SlaveInformation slaveInformation) throws  RemoteException;
	public void  setDataBase(DataBase dataBase) throws  RemoteException;
	public void updateLearningWeight(double weight , int slotMin , int slotMax)throws  RemoteException;
	
	public void startComputeHardNeg(int nbSampleToExtract , Classifier classifier) throws  RemoteException;
	
}
