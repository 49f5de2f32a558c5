/*
 * Remote callback through which a slave, identified by an Integer, hands back a DataClass when
 * negative generation completes.
 */
package fr.cyvirex.caor.levis.rmi;

import fr.cyvirex.caor.levis.sample.DataClass;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface INegGenerator extends Remote{

	public void slaveHasFinishNegatifGenerator(Integer id,DataClass dataStack)throws RemoteException;
}
