package fr.cyvirex.caor.levis.sample;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The samples of one class of a data base.
 */
public class DataClass implements Serializable {
	private static final long serialVersionUID = 1L;

	/** one unique id a class name, so that the learn and test parts of a class share it */
	private static final Map<String, Integer> UNIQUE_IDS = new HashMap<String, Integer>();

	private int _classId;
	private int _uniqueId;
	private String _name;
	private List<Sample> _samples = new ArrayList<Sample>();

	public DataClass(int classId, String name) {
		_classId = classId;
		_name = name;
		synchronized (UNIQUE_IDS) {
			if (!UNIQUE_IDS.containsKey(name))
				UNIQUE_IDS.put(name, UNIQUE_IDS.size());
			_uniqueId = UNIQUE_IDS.get(name);
		}
	}

	public int size() {
		return _samples.size();
	}

	public Sample get(int index) {
		return _samples.get(index);
	}

	public void addSample(Sample sample) {
		_samples.add(sample);
	}

	public void addSamples(DataClass dataClass) {
		_samples.addAll(dataClass._samples);
	}

	public void clear() {
		_samples.clear();
	}

	public int getClassId() {
		return _classId;
	}

	/** Gives this class and its samples a new class id. */
	public void setClassId(int classId) {
		_classId = classId;
		for (Sample sample : _samples)
			sample.classId = classId;
	}

	public int getUniqueId() {
		return _uniqueId;
	}

	public String getName() {
		return _name;
	}
}
