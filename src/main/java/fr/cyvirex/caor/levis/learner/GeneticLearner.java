/*
 * Evolves a population of classifiers built from the model, which must be both a Classifier and an
 * IGenetic, and returns the lowest-error individual seen. learn stores the data set and clears the
 * best. The Population constructor then fills the population in parallel threads. Every add keeps
 * the list sorted by learning error, keeps a running error sum, and updates _bestClassifier.
 * Incremental mode breeds one child per iteration and swaps it for a member drawn by error;
 * population mode keeps _selectedSize survivors and refills the rest with children.
 */
package fr.cyvirex.caor.levis.learner;

import fr.cyvirex.caor.levis.CheckParam;
import fr.cyvirex.caor.levis.SRandom;
import fr.cyvirex.caor.levis.classifier.Classifier;
import fr.cyvirex.caor.levis.classifier.MultilayerPerceptron;
import fr.cyvirex.caor.levis.sample.DataBase;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class GeneticLearner extends Learner {
	public static String LEARN_INCREMENTAL_REPLACEMENT="Incremental Replacement";
	public static String LEARN_POPULATION_REPLACEMENT="Population Replacement";
	public static String[] LEARN_TYPES={LEARN_INCREMENTAL_REPLACEMENT,LEARN_POPULATION_REPLACEMENT};
	private String _learnType=LEARN_INCREMENTAL_REPLACEMENT;
	
	public static String SELECT_ELLISTIM="Ellistim";
	public static String SELECT_WHEEL_OF_FORTUNE="Wheel Of Fortune";
	public static String[] SELECTED_TYPES={SELECT_ELLISTIM,SELECT_WHEEL_OF_FORTUNE};
	private String _selectedType=SELECT_WHEEL_OF_FORTUNE;
	
	
	// Learing parameters
	private int _maxIter = Integer.MAX_VALUE;
	private int _populationSize = 100;
	private int _selectedSize=50;
	/**
	 * Chance per child of one mutation call, checked in mutate.
	 */
	private double _mutationRate=0.4;
	
	private DataBase _data; 
	/* Warning _model must also be a Classifier */
	private IGenetic _model=new MultilayerPerceptron(); 
	/**
	 * Holds the value returned by clone() of the lowest-error classifier added so far; learn
	 * resets it to null.
	 */
	private Classifier _bestClassifier;

	
	private class Population{
		private LinkedList<Classifier>  _population;
		/**
		 * Running sum of the members' learning errors, kept in step by add and remove;
		 * wheelOfFortune divides by it.
		 */
		private double _error=0;
		
		public Population() {
			_population=new LinkedList<Classifier>();
		}

		public Population(int populationSize) throws Exception {
			_population=new LinkedList<Classifier>();

			PopulationCreatorThread[] tabThread=new PopulationCreatorThread[_nbThread];
			
			for(int t=0;t<_nbThread;t++){
				// Counts differ by at most one. For example, 100 classifiers on 8 threads gives
				// 100/8 = 12 each, plus one more for the first 100 % 8 = 4 threads: 4·13 + 4·12 =
				// 100.
				tabThread[t]=new PopulationCreatorThread(populationSize/ _nbThread + (t < populationSize % _nbThread ? 1 : 0));
				tabThread[t].start();
			}

			for(int t=0;t<_nbThread;t++){
				// Threads are joined in index order, and the first recorded exception is rethrown.
				// Members are added on the calling thread, so add runs on one thread only.
				tabThread[t].join();
				if(tabThread[t]._error!=null)
					throw tabThread[t]._error;
				for(Classifier cl:tabThread[t].getPopulation())
					Population.this.add(cl);
			}
		}

		private void add(Classifier classifier){
			// A negative learningError marks a classifier whose error has not been computed yet.
			if(classifier.learningError < 0)
				classifier.computeLearningError(_data);
			if(_bestClassifier==null)
				_bestClassifier=((IGenetic)classifier).clone();
			else if(classifier.learningError < _bestClassifier.learningError)
				_bestClassifier=((IGenetic)classifier).clone();
			
			 int i;
			// Scans for the first member whose error is not below the new one, keeping the list in
			// ascending error order; equal errors go first. pollFirst relies on this to return the
			// lowest error.
			for(i=0; i<_population.size() && _population.get(i).learningError<classifier.learningError;i++);
			_population.add(i, classifier);
			_error+=classifier.learningError;
		}
		
		private void remove(Classifier classifier){
			if(_population.remove(classifier))
				_error-=classifier.learningError;
		}
		
		
		public void replaceOne(Classifier classifier) {
			// The removed member is drawn with odds proportional to its error, so high-error
			// classifiers are the likeliest to be replaced.
			remove(wheelOfFortune(false));
			add(classifier);
		}
		
		
		/* NOTE
		 * if inverse==true classifiers with a low error are favoured,
		 * otherwise classifiers with a high error are favoured
		 */
		public Classifier wheelOfFortune(boolean inverse) {
			double a = SRandom.getInstance().nextDouble();

			double prob=0;
			for(Classifier cl:_population){
				// In inverse mode, each member's share is (1 - e)/(n - sum of e), and the shares
				// sum to 1. For example, errors 0.1 and 0.3 give 0.9/1.6 = 0.5625 and 0.7/1.6 =
				// 0.4375, so a = 0.6 picks the second.
				prob+=inverse?(1-cl.learningError)/(_population.size()-_error):cl.learningError/_error;
				if(prob>=a)
					return cl;
			}
		// rounding may leave the sum of the probabilities just under a
		return _population.peekLast();
		}


		public int size() {
			return _population.size();
		}

		public Classifier pollFirst() {
			return _population.pollFirst();
		}




	}
	
	
	private class PopulationCreatorThread extends Thread{
		private List<Classifier> _population=new ArrayList<Classifier>();
		private int _size;
		private Exception _error;

		public PopulationCreatorThread(int size) {
			_size=size;
		}

		public void run() {
			// Stops on the first exception and leaves it in _error for the constructor to rethrow;
			// a size of 0 builds nothing.
			while(_population.size()!=_size){
				Classifier classifier;
				try {
					classifier = ((Classifier)_model).getNewInstance(_data.getSampleModel());
					((IGenetic)classifier).randomize();
					classifier.computeLearningError(_data);		
					_population.add(classifier);
				} catch (Exception e) {
					e.printStackTrace();
					_error=e;
					return;
				}
			}
		}

		public List<Classifier> getPopulation() {
			return _population;
		}

	}
	
	
	

	private void mutate(Classifier classifier){
		// Error is recomputed only when a mutation happens, so the stored error stays current.
		if(SRandom.getInstance().nextDouble()<=_mutationRate){
			((IGenetic)classifier).mutation();
			classifier.computeLearningError(_data);
		}
	}
	
	private Classifier crossover(Classifier parent1,Classifier parent2){
		Classifier cls[]=((IGenetic)parent1).crossover(parent2);
		// Both children get their errors computed, and only the one with the lower error is kept;
		// on a tie it is the second.
		return cls[0].computeLearningError(_data)<cls[1].computeLearningError(_data)?cls[0]:cls[1];
	}
	
	public Classifier learn(DataBase learnData) throws Exception{
		_data=learnData;
		_bestClassifier=null;
		if(_learnType.compareTo(LEARN_INCREMENTAL_REPLACEMENT)==0)
			return learnIncrementalReplacement();
	 	else
			return learnPopulationReplacement();
	}
		
	private Classifier learnIncrementalReplacement() throws Exception{
		Population population= new Population(_populationSize);

		// Population LOOP 
		for(int i = 0; i < _maxIter && _learnLoop; i++){
			// The best classifier so far is reported before each step.
			learnStep(_bestClassifier);
			Classifier parent1,parent2;
			parent1=population.wheelOfFortune(true);
			// Draws again until a different member comes up, so the population needs at least two
			// members.
			do{
				parent2=population.wheelOfFortune(true);				
			}while(parent2==parent1);			
			Classifier son=crossover(parent1,parent2);
			mutate(son);
			population.replaceOne(son);
		}
		
		addfoundClassifier(_bestClassifier);
		return _bestClassifier;
	}
	
	private Classifier learnPopulationReplacement() throws Exception{
		Population population= new Population(_populationSize);

		// Population LOOP 
		for(int i = 0; i < _maxIter && _learnLoop; i++){
			learnStep(_bestClassifier);

			Population childPopulation=new Population();
			for(int j=0;j<_selectedSize;j++){
				Classifier cl;
				// Elitism takes the current lowest-error member, since the list is sorted
				// ascending. The wheel instead draws favouring low error, and the member is
				// removed so it cannot be picked twice.
				if(_selectedType.compareTo(SELECT_ELLISTIM)==0)
					cl=population.pollFirst();
				else{
					cl=population.wheelOfFortune(true);
					population.remove(cl);
				}
				childPopulation.add(cl);
			}
			
			// Survivors stay in the new population as both parents and members while children are
			// added until it reaches _populationSize.
			while(childPopulation.size()!=_populationSize ){
				Classifier parent1,parent2;
				parent1=childPopulation.wheelOfFortune(true);
				do{
					parent2=childPopulation.wheelOfFortune(true);				
				}while(parent2==parent1);			
				Classifier son=crossover(parent1,parent2);
				mutate(son);
				childPopulation.add(son);
			}
			// The old population, with its members that were not selected, is dropped.
			population=childPopulation;
		}
		
		addfoundClassifier(_bestClassifier);
		return _bestClassifier;
	}
	
	
	private int _nbThread=Runtime.getRuntime().availableProcessors();
	public static final String SELECTED_SIZE="selectedSize";
	public static final String POPULATION_SIZE="populationSize";
	public static final String LEARN_TYPE="learnType";
	public static final String SELECTED_TYPE="selectedType";

	
	protected String[] getLearnerParameters(){
		return new String[]{LEARN_TYPE,SELECTED_TYPE,POPULATION_SIZE,SELECTED_SIZE};
	}
	
	protected Object getLearnerParameter(String name){
		if(name.compareTo(SELECTED_SIZE)==0)
			return _selectedSize;
		if(name.compareTo(LEARN_TYPE)==0)
			return _learnType;
		if(name.compareTo(SELECTED_TYPE)==0)
			return _selectedType;
		if(name.compareTo(CLASSIFIER)==0)
			return _model;
		if(name.compareTo(POPULATION_SIZE)==0)
			return _populationSize;
		return null;
	}
	
	
	protected String getLearnerParameterDescription(String key){
		if(key.compareTo(POPULATION_SIZE)==0)
			return "size od population in selection Genetic algo.";
		return null;
	}
	
	protected Object[] getLearnerPossibleValues(String name){
		if(name.compareTo(CLASSIFIER)==0){
			ArrayList<Classifier> lst=new ArrayList<Classifier>();
			for(int i=0;i<Classifier.CLASSIFIERS.length;i++){
				// Only classifiers implementing IGenetic are offered, matching the cast in
				// setLearnerParameter.
				if(Classifier.CLASSIFIERS[i] instanceof IGenetic)
					lst.add(Classifier.CLASSIFIERS[i]);
			}
			return lst.toArray();
		}
		if(name.compareTo(LEARN_TYPE)==0)
			return LEARN_TYPES;
		if(name.compareTo(SELECTED_TYPE)==0)
			return SELECTED_TYPES;
	return null;
}
	
	
	protected void setLearnerParameter(String key,Object value)  throws Exception{
		if(key.compareTo(SELECTED_SIZE)==0)
			_selectedSize=CheckParam.getIntegerValue(SELECTED_SIZE, value);
		else if(key.compareTo(LEARN_TYPE)==0)
			_learnType=CheckParam.getStringValue(SELECTED_SIZE, value, getPossibleValues(key)); 
		else if(key.compareTo(SELECTED_TYPE)==0)
			_selectedType=CheckParam.getStringValue(SELECTED_SIZE, value, getPossibleValues(key));
		else if(key.compareTo(CLASSIFIER)==0)
			_model=(IGenetic)CheckParam.getClassifier(key, value, getPossibleValues(key));
		else if(key.compareTo(POPULATION_SIZE)==0)
			_populationSize=CheckParam.getIntegerValue(POPULATION_SIZE, value);
	}
	
	/**
	 * Operations the genetic search needs from a classifier: a random start, mutation, crossover
	 * giving two children (indices 0 and 1 are read), and clone for keeping the best.
	 */
	public interface IGenetic{
		
		public void randomize();
		
		/**
		 * Mutate
		 * 
		 * @return 
		 */
		public boolean mutation();
		
		/**
		 * CrossOver
		 * 
		 * @param classifier
		 * @return
		 */
		public Classifier[] crossover(Classifier classifier);
	
		public Classifier clone();
	}
}
