package fr.cyvirex.caor.levis.rmi;

import fr.cyvirex.caor.levis.classifier.Classifier;
import fr.cyvirex.caor.levis.sample.DataBase;
import fr.cyvirex.caor.levis.sample.DataClass;
import fr.cyvirex.caor.levis.sample.NegatifGenerator;

import java.io.File;
import java.rmi.Naming;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

/**
 * The slave program of a helper machine: it cuts negative samples from its
 * copy of the video, in the frame slot the master gives it.
 * Arguments: the master's host, the video, and optionally the ground truth
 * and regions files.
 */
public class SlaveNegativeGenerator extends UnicastRemoteObject implements ISlaveNegativeGenerator {

	private static final long serialVersionUID = 1L;

	/** tries to find a hard negative sample before taking an easy one */
	private static final int MAX_FIND_HARD_SAMPLE = 1000;

	private IMaster _master;
	private Integer _id;
	private SlaveInformation _information;
	private DataBase _dataBase;
	private NegatifGenerator _generator;

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("Arguments: <master host> <video> [<ground truth> [<regions>]]");
			return;
		}
		new SlaveNegativeGenerator(args[0], new File(args[1]), args.length > 2 ? new File(args[2]) : null,
				args.length > 3 ? new File(args[3]) : null);
	}

	public SlaveNegativeGenerator(String masterHost, File video, File groundTruth, File regions) throws Exception {
		super();
		_generator = new NegatifGenerator(video, groundTruth, regions, MAX_FIND_HARD_SAMPLE);
		_information = new SlaveInformation(false, 0, 0, Runtime.getRuntime().availableProcessors());
		_master = (IMaster) Naming.lookup("rmi://" + masterHost + "/Master");
		_id = _master.slaveConnected(this);
	}

	public void masterClosedConnection() {
		stop();
		// ends the slave once this call has returned to the master
		new Thread() {
			public void run() {
				System.exit(0);
			}
		}.start();
	}

	public void stop() {
		_generator.stop();
	}

	public SlaveInformation getInformation() {
		return _information;
	}

	public void setSlaveInformation(SlaveInformation slaveInformation) {
		_information = slaveInformation;
	}

	public void setDataBase(DataBase dataBase) {
		_dataBase = dataBase;
	}

	/** Sets the learning weight of the samples of the data base in the slot */
	public void updateLearningWeight(double weight, int slotMin, int slotMax) {
		int index = 0;
		for (int i = 0; i < _dataBase.getNbClasses(); i++) {
			DataClass dataClass = _dataBase.getDataClass(i);
			for (int j = 0; j < dataClass.size(); j++, index++)
				if (slotMin <= index && index < slotMax)
					dataClass.get(j).weightLearning = weight;
		}
	}

	/** Cuts that many negative samples in the frame slot and hands them to the master */
	public void startComputeHardNeg(int nbSampleToExtract, Classifier classifier) throws RemoteException {
		DataClass negatives = _generator.createNegativeSample(nbSampleToExtract, _information.getMin(),
				_information.getMax(), _information.getNegId(), _information.getModelSample(), null, classifier);
		_master.setResult(_id, IMaster.TYPE_NEGATIVE_GENERATOR, negatives);
	}
}
