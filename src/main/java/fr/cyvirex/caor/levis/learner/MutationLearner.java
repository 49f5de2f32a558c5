/*
 * Evolves a population of classifiers that implement IMutation and returns the best one found.
 * learn seeds _numSelected+_numRandom randomized instances. Each generation it sorts them and
 * snapshots the first one if its learningError beats the best so far. It then keeps the first
 * _numSelected, has mutation spread them over worker threads to build the next set, and tops that
 * set up with _numRandom fresh random instances. The loop ends when _learnLoop is cleared, or once
 * both the minimum generation count and the no-improvement count are reached.
 */
package fr.cyvirex.caor.levis.learner;

import fr.cyvirex.caor.levis.CheckParam;
import fr.cyvirex.caor.levis.classifier.Classifier;
import fr.cyvirex.caor.levis.sample.DataBase;
import fr.cyvirex.caor.levis.sample.Sample;
import fr.cyvirex.caor.utils.ListUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class MutationLearner extends Learner {

	private int _numRandom = 30;
	private int _numSelected = 40;
	private int _numMutationsEach = 30;
	private int _numGenerationNoImprove = 20;
	private int _iterMin = 100;
	/**
	 * Size of the initial population, recomputed at each learn call as selected plus random.
	 */
	private int _numTotal;
	private DataBase _learnData;
	/**
	 * Worker count for mutation; defaults to the number of available processors.
	 */
	private int _nbThread = Runtime.getRuntime().availableProcessors();
	private Classifier _model = Classifier.CLASSIFIERS[2];
	
	public static final String NUM_SELECTED = "number selected";
	public static final String NUM_THREAD = "number thread";
	public static final String NUM_RANDOM = "number random";
	public static final String NUM_MUTATION_EACH = "number of mutations for each";
	public static final String NUM_ITERATION_MIN = "minimum number of iterations";
	public static final String NUM_GENERATION_NO_IMPROVE = "number of generations without improvement";
	
	/**
	 * Classifiers used here must implement this: fresh instances are cast to it to be randomized,
	 * and the best one is cast to it to be cloned.
	 */
	public interface IMutation {
		public void randomize();
		public boolean mutation();
		public Classifier clone();
	}

	@Override
	public Classifier learn(DataBase base) throws Exception {
		// Starting at 1.0 means a generation counts as an improvement only if its best error is
		// below 1.0; until then bestClassifier is the first unsorted instance.
		double errorMin = 1.0d;
		Classifier bestClassifier;
		
		_numTotal = _numSelected + _numRandom;
		_learnData = base;
		
		List<Classifier> classifiers = randomize(_learnData.getSampleModel());
		bestClassifier = classifiers.get(0);
		
		for (int i = 0; i < classifiers.size(); i++) {
			Classifier classifier = classifiers.get(i);
			// Initial errors are computed here because randomize does not compute them;
			// addNewRandom computes its own.
			classifier.computeLearningError(_learnData);
		}
		
		int nbLoop = 0;
		int nbLoopNoLearning = 0;
		do {
			Collections.sort(classifiers);
			double error = classifiers.get(0).learningError;
			if (error < errorMin) {
				errorMin = error;
				// Cloned so that later changes to the population cannot alter the kept best.
				bestClassifier = ((IMutation)classifiers.get(0)).clone();
				nbLoopNoLearning = 0;
			} else {
				nbLoopNoLearning ++;
			}
			// Only the range 0.._numSelected of the sorted list is passed on; the rest is dropped.
			List<Classifier> selectedClassifiers = ListUtils.subList(classifiers, 0, _numSelected);
			classifiers = mutation(selectedClassifiers, _learnData, _numMutationsEach);
			classifiers = addNewRandom(classifiers);
			learnStep(bestClassifier, 0);
			nbLoop ++;
		} while (_learnLoop && ((nbLoop < _iterMin) || (nbLoopNoLearning < _numGenerationNoImprove)));
		
		addfoundClassifier(bestClassifier);
		
		return bestClassifier;
	}

	/**
	 * Appends _numRandom new randomized instances, each with its error computed, to the given list
	 * and returns that same list.
	 */
	private List<Classifier> addNewRandom(List<Classifier> l) throws Exception {
		for (int i = 0; i < _numRandom; i++) {
			Classifier classifier = _model.getNewInstance(_learnData.getSampleModel());
			((MutationLearner.IMutation)classifier).randomize();
			
			classifier.computeLearningError(_learnData);
			l.add(classifier);
		}
		return l;
	}

	private List<Classifier> randomize(Sample sm) throws Exception {
		List<Classifier> ret = new LinkedList<Classifier>();
		for (int i = 0; i < _numTotal; i++) {
			Classifier classifier = _model.getNewInstance(sm);
			((MutationLearner.IMutation)classifier).randomize();
			ret.add(classifier);
		}
		return ret;
	}

	public List<Classifier> mutation(List<Classifier> v, DataBase db, int nbMutations) throws InterruptedException {
		MutationLearnerThread[] thread = new MutationLearnerThread[_nbThread];
		// Thread 0 takes its share plus the remainder: 40 classifiers on 6 threads gives 10 to
		// thread 0 and 6 to each of the other five. With fewer classifiers than threads, thread 0
		// gets all of them and the rest get empty ranges. A thread count of 0 makes this division
		// throw ArithmeticException.
		int classifierByThread = v.size() / _nbThread;
		int idMax = classifierByThread + v.size() % _nbThread;
		thread[0] = new MutationLearnerThread(db, ListUtils.subList(v, 0, idMax), nbMutations);
		for (int i = 1; i < _nbThread; i++) {
			thread[i] = new MutationLearnerThread(db, ListUtils.subList(v, idMax, idMax + classifierByThread), nbMutations);
			idMax += classifierByThread;
		}
		// Every thread is started before any join, so the slices run in parallel; on interruption
		// the stack trace is printed and the exception is rethrown.
		for (int i = 0; i < _nbThread; i++)
			thread[i].start();
		try {
			for (int i = 0; i < _nbThread; i++)
				thread[i].join();
		} catch (InterruptedException e) {
			e.printStackTrace();
			throw e;
		}
		// Results are joined in thread order, which is also the order of the slices of v.
		List<Classifier> ret = new LinkedList<Classifier>();
		for (int i = 0; i < _nbThread; i++)
			ret.addAll(thread[i].getClassifiers());
		return ret;
	}

	@Override
	protected String[] getLearnerParameters() {
		return new String[] {NUM_SELECTED, NUM_THREAD, NUM_RANDOM, NUM_MUTATION_EACH, NUM_ITERATION_MIN, NUM_GENERATION_NO_IMPROVE};
	}

	@Override
	protected Object getLearnerParameter(String name) {
		if (name.compareTo(NUM_SELECTED) == 0)
			return _numSelected;
		if (name.compareTo(NUM_THREAD) == 0)
			return _nbThread;
		if (name.compareTo("classifier") == 0)
			return _model;
		if (name.compareTo(NUM_RANDOM) == 0)
			return _numRandom;
		if (name.compareTo(NUM_MUTATION_EACH) == 0)
			return _numMutationsEach;
		if (name.compareTo(NUM_GENERATION_NO_IMPROVE) == 0)
			return _numGenerationNoImprove;
		if (name.compareTo(NUM_ITERATION_MIN) == 0)
			return _iterMin;
		return null;
	}

	@Override
	protected String getLearnerParameterDescription(String name) {
		return null;
	}

	@Override
	protected void setLearnerParameter(String name, Object param) throws Exception {
		if (name.compareTo(NUM_SELECTED) == 0)
			_numSelected = CheckParam.getIntegerValue(NUM_SELECTED, param);
		else if (name.compareTo("classifier") == 0)
			_model = CheckParam.getClassifier(name, param, getPossibleValues(name));
		else if (name.compareTo(NUM_THREAD) == 0)
			_nbThread = CheckParam.getIntegerValue(NUM_THREAD, param);
		else if (name.compareTo(NUM_RANDOM) == 0)
			_numRandom = CheckParam.getIntegerValue(NUM_RANDOM, param);
		else if (name.compareTo(NUM_MUTATION_EACH) == 0)
			_numMutationsEach = CheckParam.getIntegerValue(NUM_MUTATION_EACH, param);
		else if (name.compareTo(NUM_GENERATION_NO_IMPROVE) == 0)
			_numGenerationNoImprove = CheckParam.getIntegerValue(NUM_GENERATION_NO_IMPROVE, param);
		else if (name.compareTo(NUM_ITERATION_MIN) == 0)
			_iterMin = CheckParam.getIntegerValue(NUM_ITERATION_MIN, param);
	}

	@Override
	protected Object[] getLearnerPossibleValues(String name) {
		// Only registered classifiers that implement IMutation are offered, which matches the
		// casts in learn and its helpers.
		if (name.compareTo("classifier") == 0) {
			ArrayList<Classifier> clist = new ArrayList<Classifier>();
			for (int i = 0; i < Classifier.CLASSIFIERS.length; i++) {
				if (Classifier.CLASSIFIERS[i] instanceof IMutation)
					clist.add(Classifier.CLASSIFIERS[i]);
			}
			return clist.toArray();
		}		
		return null;
	}
}
