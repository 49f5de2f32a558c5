package fr.cyvirex.caor.levis.learner;

import fr.cyvirex.caor.levis.CheckParam;
import fr.cyvirex.caor.levis.Levis;
import fr.cyvirex.caor.levis.Parameterizable;
import fr.cyvirex.caor.levis.classifier.Classifier;
import fr.cyvirex.caor.levis.rmi.Master;
import fr.cyvirex.caor.levis.sample.DataBase;

import java.io.File;

public abstract class Learner implements Parameterizable {

	/**
	 * The main algo learner
	 * @param learnData 
	 * @throws Exception
	 */
	public Classifier runLearning(DataBase learnData) throws Exception{
		// Clearing an earlier stopLearn and the iteration count here keeps a previous stop from
		// ending this run at once.
		_learnLoop=true;
		initIter();
		return learn(learnData);
	}

	
	/**
	 * The main algo learner
	 * @param learnData 
	 * @throws Exception
	 */
	protected abstract Classifier learn(DataBase learnData) throws Exception;
	
	/**
	 * Call levis.learnStep
	 * 
	 * @param classifier
	 * @param curveId  the curve id
	 * @return the value returned by levis.learnStep, 0 if there is no levis
	 */
	protected double learnStep(Classifier classifier,int curveId){
		if(_levis != null)
			return _levis.learnStep(this, classifier, curveId);
		return 0d;
	}
	
	/**
	 * Call levis.learnStep
	 * 
	 * @param classifier
	 * @return the value returned by levis.learnStep, 0 if there is no levis
	 * @curveId if not specified : 0
	 */
	protected double learnStep(Classifier classifier){
		return learnStep(classifier,0);
	}

	/**
	 * Call levis.addfoundClassifier
	 * 
	 * @param classifier
	 */
	protected void addfoundClassifier(Classifier classifier){
		if(_levis != null)
			_levis.addfoundClassifier(classifier);
	}

	//********************************************************************
	// Stop Learn 
	//********************************************************************	
	/**
	 * Used by stopLearn()
	 */
	protected volatile boolean _learnLoop=true;
	
	/**
	 * Stop learning
	 */
	public void stopLearn(){
		// Stopping is passed on to every parameter that is itself a Learner, such as a weak
		// learner, so that nested learning loops also end.
		_learnLoop=false;
		String[] params=getParameters();
		for(int i=0;i<params.length;i++){
			Object obj=getParameter(params[i]);
			if(obj instanceof Learner)
				((Learner)obj).stopLearn();
		}	
	}
	
	//***********************************************
	//  Save and erase graph
	//***********************************************
	/**
	 * Save and erase graph in levis.
	 * 
	 * @param file 
	 * */
	protected void saveAndEraseGraph(File file) {
		if(_levis != null)
			_levis.saveAndEraseGraph(file);		
	}
	
	
	//********************************************************************
	// get Learner  LEARNERS
	//********************************************************************	
	/**
	 * List of all  LEARNERS 
	 */
	public static Learner[] LEARNERS = new Learner[6] ;
	static {
		LEARNERS[0] = new MultilayerPerceptronLearner();
		LEARNERS[1] = new MutationLearner();
		LEARNERS[2] = new RandomLearner();
		LEARNERS[3] = new AdaBoostLearner();
		LEARNERS[4] = new MetaLearner();
		LEARNERS[5] = new GeneticLearner();

	}
	/**
	 * conatins levis that call this lerner 
	 */
	protected static Levis _levis;
	/**
	 * 
	 * @param name return null if not finded
	 * @return
	 */
	public static Learner get(Class<?>  name) {
		for(int i=0; i<LEARNERS.length; i++) {
			// Matches the exact class only, not subclasses.
			if(LEARNERS[i].getClass() ==  name)
				return LEARNERS[i];
		}
		return null;
	}
	
	@Override
	public String toString() {
		return this.getClass().getSimpleName();
	}
	
	//***************************************+-
	//		Levis
	//***************************************+-
	/**
	 * Set Levis	
	 * @param levis
	 * */
	public void setLevis(Levis levis) {
		_levis = levis;
	}

	//***************************************+-
	//		Iterations
	//***************************************+-
	/**
	 * number of iteration
	 * */
	private int _iter=0;
	/**
	 * maximum iterations
	 * */
	protected int _maxIteration =Integer.MAX_VALUE;
	

	/**
	 * Init iteration
	 * */
	public void initIter(){
		_iter=0;
	}

	/**
	 * Check stop criteria
	 * */
	public void checkStopCriteria(){
		// The count is incremented before the comparison. With _maxIteration=3, stopLearn runs on
		// the third call.
		_iter++;
		if(_iter>=_maxIteration)
			stopLearn();
	}
	
	
	//********************************************************************
	// RMI 
	//********************************************************************	
	/**
	 * class static var to store if we use or not RMI
	 */
	private static Boolean _useRMI=false;
	
	/**
	 * class static var to rmi master
	 */
	private static  Master _rmi;
	
	/**
	 * Set use or not RMI 
	 */
	protected static void setUseRMI(Boolean isRmi) {
		_useRMI=isRmi;
	}

	/**
	 *  use or not RMI 
	 */
	protected static boolean isRMI() {
		return _useRMI;
	}
	
	/**
	 *  return get Master RMI  
	 */
	protected static Master getMasterRMI() {
		return _rmi;
	}
	
	/**
	 *  Set Master RMI  
	 */
	protected static void setMasterRMI(Master rmi) {
		_rmi=rmi;
	}
	//********************************************************************
	// set / get params 
	//********************************************************************	
	
	public static final String CLASSIFIER="classifier";
	public static final String MAX_ITERATION="max Iteration";
	
	@Override
	public String[] getParameters(){
		// The fixed parameters always come first. A null list from a subclass is treated as empty.
		String[] fixedParams=new String[]{MAX_ITERATION,CLASSIFIER};
		String[] moreParams=getLearnerParameters();
		if(moreParams==null)
			moreParams= new String[] {};
		String[] params= new String[fixedParams.length+moreParams.length];
		for(int i=0; i<fixedParams.length; i++)
			params[i] = fixedParams[i];
		for(int i=0; i<moreParams.length; i++)
			params[fixedParams.length+i] = moreParams[i];
		return params;
	}
	
	
	@Override
	public Object getParameter(String name){
		if((name.compareTo(MAX_ITERATION))==0)
			return _maxIteration;
		return getLearnerParameter(name);
	}
	
	
	@Override
	public void setParameter(String key,Object value)  throws Exception{
		// A null value is rejected for every key before dispatching to the subclass.
		if(value==null)
			throw new Exception("key="+key + "  value:null");
		if(key.compareTo(MAX_ITERATION)==0)
			_maxIteration=CheckParam.getIntegerValue(MAX_ITERATION, value);
		else
			setLearnerParameter(key, value);
	}
	

	@Override
	public String getParameterDescription(String key) {
		if(key.compareTo(MAX_ITERATION)==0)
			return "Number of maximum iteration.";
		return getLearnerParameterDescription(key);
	}
	
	
	@Override
	public Object[] getPossibleValues(String key) {
		return getLearnerPossibleValues(key);
	}


	/**
	 * 
	 * @return the learner parameters
	 */
	protected abstract String[] getLearnerParameters();

	/**
	 * @param key
	 * @return the learner parameter
	 */
	protected abstract Object getLearnerParameter(String key);
	
	/**
	 * @param key
	 * @return the learner parameter description
	 */
	protected abstract String getLearnerParameterDescription(String key);

	/** 
	 * Set the specific learner parameter key
	 * 
	 * @param key parameter key
	 * @param value parameter value 
	 * */
	protected abstract void setLearnerParameter(String key, Object value) throws Exception;
	

	
	/**
	 * @param key 
	 * @return the possible values of the learner parameter key
	 */
	protected abstract Object[] getLearnerPossibleValues(String key);

	
}
