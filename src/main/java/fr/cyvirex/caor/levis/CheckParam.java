/*
 * Converts loosely typed parameter values into the typed values that parameterizable components
 * store, such as the text read back from a saved configuration. Each method accepts either a
 * String to parse or an already typed object, and throws an Exception naming the parameter for any
 * other type. The Learner and Classifier variants also check the result against an optional list
 * of allowed values; a null list accepts anything.
 */
package fr.cyvirex.caor.levis;

import fr.cyvirex.caor.levis.classifier.Classifier;
import fr.cyvirex.caor.levis.learner.Learner;

import java.io.File;

public class CheckParam {
	public static double getDoubleValue(String name, Object parameter) throws Exception{
		if (parameter instanceof String) {
			String val = (String) parameter;
			// An empty string maps to -1 rather than failing; -1 is also the split factor value
			// that Levis.loadDataBase treats specially.
			if (val.length()==0)
				return -1;
			return Double.parseDouble(val);
		} else if (parameter instanceof Double) {
			return (Double) parameter;
		}
		throw new Exception("<" + name + "> Parameter value must be String or Double");
	}
	

	public static Boolean getBooleanValue(String name, Object parameter) throws Exception {
		if (parameter instanceof String) {
			String val = (String) parameter;
			// Empty text means false; any other text is true only when it equals "true" ignoring
			// case, as Boolean.parseBoolean decides, so "yes" gives false.
			if (val.length()==0)
				return false;
			return Boolean.parseBoolean(val);
		} else if (parameter instanceof Boolean) {
			return (Boolean) parameter;
		}
		throw new Exception("<" + name + "> Parameter value must be String or Boolean");
	}

	public static String getStringValue(String name, Object parameter, Object[] values) throws Exception {
		if (parameter instanceof String) {
			String val = (String) parameter;
			// With no allowed list any string is accepted; otherwise the value must exactly equal
			// one entry (case-sensitive compareTo), e.g. "B" against {"A","B"} returns "B" while
			// "b" throws.
			if (values==null)
				return new String(val);
			for (int i=0;i<values.length;i++)
				if (val.compareTo((String)values[i])==0)
					return val;
			throw new Exception("<" + name + ">  '" +parameter+"' is not in possibleValues");
		}
		throw new Exception("<" + name + "> Parameter value must be String ");
	}

	
	public static int getIntegerValue(String name, Object parameter) throws Exception {
		if (parameter instanceof String) {
			// Empty text gives 0; other text must be a plain decimal int or parseInt throws
			// NumberFormatException.
			if (((String) parameter).length()==0)
				return 0;
			return Integer.parseInt((String) parameter);
		} else if (parameter instanceof Integer) {
			return (Integer) parameter;
		}
		throw new Exception("<" + name + "> Parameter value must be String or Integer");
	}

	
	public static File getFileValue(String name, Object parameter) throws Exception {
		if (parameter instanceof String) {
			// A String path is used as given, so a relative path stays relative to the working
			// directory, whereas a File is made absolute.
			return new File((String) parameter);
		} else if (parameter instanceof File){
			return ((File)parameter).getAbsoluteFile();
		}
		throw new Exception("<" + name + "> Parameter value must be String or File");
	}
	
	public static int[] getIntArrayValue(String name, Object parameter) throws Exception {
		if (parameter instanceof int[]) {
			// The array is cloned, so later changes to the caller's array do not reach the
			// returned copy.
			return ((int[]) parameter).clone();
		} else if (parameter instanceof String) {
			// Text is split on single spaces, e.g. "3 0 7" gives {3, 0, 7}, the same form
			// Levis.getString writes for int arrays.
			String[] t = ((String) parameter).split(" ");
			int[] mask = new int[t.length];
			for (int i = 0; i < t.length; i++) {
				mask[i] = Integer.parseInt(t[i]);
			}
			return mask;
		}
		throw new Exception("<" + name + "> Parameter value must be int[] or String");
	}
	
	public static Learner getLearner(String name, Object parameter, Object possibleValues[]) throws Exception {
		Class learnerClass;
		if (parameter instanceof Class) {
			learnerClass = (Class) (parameter);
		} else if (parameter instanceof String) {
			learnerClass = Class.forName((String) parameter);
		} else if (parameter instanceof Learner) {
			learnerClass = parameter.getClass();
		} else {
			throw new Exception("Parameter value must be String or Learner");
		}

		// Only the class is passed to Learner.get, so when an instance is passed in, the returned
		// object is the one Learner.get yields for its class, not that instance.
		if (possibleValues==null)
			return Learner.get(learnerClass);
		
		Learner l=Learner.get(learnerClass);
		for (int i = 0; i < possibleValues.length; i++) {
			// Matching is by reference, so an allowed entry passes only if it is the very object
			// Learner.get returned.
			if (l == possibleValues[i]) {
				return l;
			}
		}
		throw new Exception("<" + name + "> Not a correct parameter");
	}

	public static Classifier getClassifier(String name, Object parameter, Object possibleValues[]) throws Exception {
		Classifier classifier = null;
		if (parameter instanceof Class) {
			// A Class or class-name parameter is instantiated through its no-argument constructor;
			// a Classifier instance is used as is.
			classifier = (Classifier) ((Class) (parameter)).newInstance();
		} else if (parameter instanceof String) {
			classifier = (Classifier) Class.forName((String) parameter).newInstance();
		} else if (parameter instanceof Classifier) {
			classifier = (Classifier) parameter;
		} else {
			throw new Exception("Parameter value must be String or Classifier");
		}

		if (possibleValues==null)
			return classifier;
		
		for (int i = 0; i < possibleValues.length; i++) {
			// Allowed entries are compared by exact runtime class, so any instance of an allowed
			// entry's class passes, while a subclass does not.
			if (classifier.getClass() == possibleValues[i].getClass()) {
				return classifier;
			}
		}
		throw new Exception("<" + name + "> Not a correct parameter");
	}
}
