/*
 * Runs negative-sample generation across RMI slaves from a modal Swing dialog that shows the slave
 * count, a run button and a progress bar. setData must come first: it checks the video file, loads
 * it and builds the dialog. Each run splits the video's frames into slots by processor count,
 * sends each slave its slot and a batch size, and starts a thread per slave. Results arrive
 * through slaveHasFinishNegatifGenerator, which keeps adding samples until _nbSample are
 * collected, then stops all slaves and hides the dialog.
 */
package fr.cyvirex.caor.levis.rmi;

import fr.cyvirex.caor.levis.classifier.Classifier;
import fr.cyvirex.caor.levis.sample.DataClass;
import fr.cyvirex.caor.levis.sample.Sample;
import fr.cyvirex.caor.rtmaps.video.Video;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;

public class RMINegGenerator implements ActionListener ,WindowListener , INegGenerator {

	private static final long serialVersionUID = 1L;
	
	private JButton _buttonRun;
	private JLabel _label;
	private JDialog _dialog;
	private DataClass _result;
	
	private Sample _sampleModel ;
	private int _uIdNeg;
	private Classifier _classifier;
	private Video _video;
	private int _sizeBuffer;
	private int _remainder ;
	private int _nbSample;
	private JProgressBar _jpb;
	private boolean _first=true;
	private boolean _stop=false;
	
	private  Master _rmi;

	public RMINegGenerator(Master master)throws RemoteException{
		super();
		_rmi=master;
	}


	public void setData(int nbSample,Sample sampleModel,int uIdNeg,Frame parent,File videoFile,int sizeBuffer)
	throws IOException {

		init(nbSample, sampleModel, uIdNeg, parent,videoFile,sizeBuffer);
	}

	public int getSizeBuffer() {
		return _sizeBuffer;
	}

	public void setSizeBuffer(int sizeBuffer) {
		this._sizeBuffer = sizeBuffer;
	}
	
	
	public void setNbSample(int nbSample) {
		this._nbSample = nbSample;
	}

	public void setClassifier(Classifier classifier){
		_classifier=classifier;
	}

	public void runSlaveForNegatifGenerator()throws RemoteException {
		
		// The first call only opens the modal dialog; the Run Slave button then calls this method
		// again to start the work.
		if(_first){
			_first=false;
			_dialog.setVisible(true);
			return ;
		}

		if(_rmi.slaves.size()<=0){

			JOptionPane.showMessageDialog(_dialog,
					"No Slave ",
					"Error",
					JOptionPane.ERROR_MESSAGE);
			return ;
		}
		// Resets the collected samples and progress so a new run starts from zero; the button
		// stays disabled during the run.
		if(_result != null)
			_result.clear();
		// Update progress bar
		_jpb.setMinimum(0);
		_jpb.setMaximum(_nbSample);
		_jpb.setValue(0);
		_remainder = _nbSample;
		_stop=false;
		
		_buttonRun.setEnabled(false);

		executeSlaveForNegatifGenerator();
	}
	private void executeSlaveForNegatifGenerator()throws RemoteException{
		_rmi.newSlave=false;
		Map<Object , SlaveThread> map = new HashMap<Object , SlaveThread>();

		int nbProcessorTotal = 0 ;
		for(Integer id : _rmi.slaves.keySet())
			nbProcessorTotal+= _rmi.getInformation(id).getNbProcessors();

		// Frames are split in proportion to processors: 103 frames over slaves with 2 and 3
		// processors give step 20 and rest 3, so the first slave in iteration order gets [0,43)
		// and the second [43,103). A processor total of zero makes this division throw
		// ArithmeticException.
		int step = _video.getNbFrames()/nbProcessorTotal;
		int rest= _video.getNbFrames()%nbProcessorTotal;

		int slotMin = 0 ;
		int i = 0 ;
		for(Integer id : _rmi.slaves.keySet()){

			int nbProcessors = _rmi.getInformation(id).getNbProcessors();


			_remainder -= ( nbProcessors*_sizeBuffer);
			int slotMax = slotMin + nbProcessors*step;
			if(i==0)
				slotMax += rest ;

			SlaveInformation slaveInfo = _rmi.getInformation(id);

			slaveInfo.setSlot(slotMin, slotMax);
			slaveInfo.setNegId(_uIdNeg);
			slaveInfo.setSampleModel(_sampleModel);
			slaveInfo.setState(true);

			_rmi.slaves.get(id).setSlaveInformation(slaveInfo);
			
			// Each slave is asked for _sizeBuffer samples per processor in each batch.
			map.put(id, new SlaveThread(id,_sizeBuffer*nbProcessors));
		

			slotMin = slotMax;
			i++;

		}

		for(Object id : map.keySet())
			map.get(id).start();

		_dialog.setVisible(true);
	}

	/**
	 * Synchronized so results arriving on concurrent RMI threads update _result and the progress
	 * bar one at a time.
	 */
	public synchronized void slaveHasFinishNegatifGenerator(Integer id,DataClass dataStack)throws RemoteException{
	
		if(_stop)
			return;
		
		SlaveInformation slaveInformation =  _rmi.getInformation(id);

		if(_result==null)
			_result = new DataClass(dataStack.getClassId(), dataStack.getName());
		// sample2Find is what would still be missing after taking the whole batch; with _nbSample
		// 100, 90 collected and a batch of 16 it is -6, so only the first 10 samples of the batch
		// are kept.
		int sample2Find = _nbSample - (dataStack.size() + _result.size());
		if(sample2Find > 0 ){
			_jpb.setValue(_jpb.getValue()+dataStack.size());
			_result.addSamples(dataStack);
		}
		else{
			int nbtoAdd = _nbSample - _result.size();
			
			for(int i = 0 ; i < nbtoAdd ; i++)
				_result.addSample(dataStack.get(i));
		}

		System.out.println("Esclave "+ id + " Result.size() = "+_result.size()+ " / "+_nbSample);
		// free slave
		if(slaveInformation != null)
			slaveInformation.setState(false);

		// When the slave set has changed, work is redistributed over the new set, but only once no
		// slave is still busy; otherwise the finished slave simply gets another batch.
		if(( _rmi.newSlave ) && ( sample2Find > 0 ) ){
			Iterator<Integer> i = _rmi.slaves.keySet().iterator();
			while(i.hasNext()){
				if( _rmi.getInformation(i.next()).getState())
					return ;
			}
			this.executeSlaveForNegatifGenerator();
		}
		else if(sample2Find > 0){
			if(slaveInformation !=null){
				slaveInformation.setState(true);
				new SlaveThread(id,_sizeBuffer*slaveInformation.getNbProcessors()).start();
			}
		}
		else{
			// Once enough samples are collected, later results are ignored and every slave is told
			// to stop.
			_stop=true;
			for(Integer id2 : _rmi.slaves.keySet()){
				_rmi.slaves.get(id2).stop();
				System.out.println("Stop de l'esclave !!"+ id2);
			}
			_dialog.setVisible(false);
		}


	}

	public DataClass getResultNegativeGenerator(){
		return _result;
	}

	public void actionPerformed(ActionEvent ae) {
		if(ae.getSource() == _buttonRun ){
			System.out.println("coucou c'est bouton");
			try {
				runSlaveForNegatifGenerator();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Called by Master on each connect or disconnect, so initFrame must already have built the
	 * label and dialog.
	 */
	public void updateUI(){

		_label.setText("Number of Slave connected ["+ _rmi.slaves.size()+"]");
		_dialog.repaint();

	}

	private void init( int nbSample,Sample sampleModel,int uIdNeg,Frame parent,File videoFile,int sizeBuffer)throws IOException{
		_nbSample = nbSample;
		_sampleModel = sampleModel;
		_uIdNeg=uIdNeg;
		_sizeBuffer = sizeBuffer;
		_classifier = null;

		if(videoFile == null || !videoFile.exists()){
			JOptionPane.showMessageDialog(_dialog,
					"Video doesnt exist ! "+videoFile,
					"Error",
					JOptionPane.ERROR_MESSAGE);
			throw new IOException("Video doesnt exist !"+videoFile);
		}
		_video = Video.getVideo(videoFile);

		initFrame(parent);
	}

	private void initFrame(Frame parent){

		_dialog = new JDialog(parent,"Server Config",true);

		_label = new JLabel("Number of Slave connected ["+ _rmi.slaves.size()+"]");
		_buttonRun = new JButton("Run Slave");
		_buttonRun.addActionListener(this);

		_jpb = new JProgressBar();
		_jpb.setStringPainted(true);

		_dialog.getContentPane().add(_label,BorderLayout.NORTH);
		_dialog.getContentPane().add(_buttonRun,BorderLayout.CENTER);
		_dialog.getContentPane().add(_jpb,BorderLayout.SOUTH);
		_dialog.addWindowListener(this);

		// The window's close button is handled only by windowClosing below.
		_dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

		_dialog.setLocationRelativeTo(parent);
		_dialog.pack();
	}

	/**
	 * Tells each slave that the master is closing, ignoring any failure, then exits the whole JVM.
	 */
	public void windowClosing(WindowEvent ae) {
		try {
			for(Integer id : _rmi.slaves.keySet())
				_rmi.slaves.get(id).masterClosedConnection();
		} catch (Exception e) {}
		System.exit(0);
	}
	public void windowClosed(WindowEvent arg0) {}
	public void windowActivated(WindowEvent arg0) {}
	public void windowDeactivated(WindowEvent arg0) {}
	public void windowDeiconified(WindowEvent arg0) {}
	public void windowIconified(WindowEvent arg0) {}
	public void windowOpened(WindowEvent arg0) {}
	
	/**
	 * Runs the blocking remote startComputeHardNeg off the caller's thread; a slave that has
	 * disconnected in the meantime is skipped.
	 */
	private class SlaveThread extends Thread {
		private Integer _id;
		private int _nbSampleGenerating ;

		public SlaveThread(Integer id,int nbSampleGenerating){
			_id = id;
			_nbSampleGenerating = nbSampleGenerating;
		}

		@Override
		public void run(){
			try{
				ISlaveNegativeGenerator negSlave = _rmi.slaves.get(_id);
				if(negSlave!=null)
					negSlave.startComputeHardNeg(_nbSampleGenerating, _classifier);
			
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
