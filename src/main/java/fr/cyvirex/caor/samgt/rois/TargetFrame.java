package fr.cyvirex.caor.samgt.rois;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/*
 * List of all targets in given frame.
 */

public class TargetFrame implements Comparable<TargetFrame>{
	private List<Target> _targets;
	private int _index;

	public TargetFrame(int index) {
		_targets = new LinkedList<Target>();
		_index = index;
	}

	public Target addTarget(Target target) {
		Target t = new Target(target);
		_targets.add(t);
		return t;
	}

	public Target getTarget(int id) {
		for (Target t : _targets) {
			if (t.id == id) {
				return t;
			}
		}
		return null;
	}

	public Target getTarget(int x, int y) {
		for (Target t : _targets) {
			if (t.contains(x, y)) {
				return t;
			}
		}
		return null;
	}

	private Iterator<Target> getTarget(Target t) {
		Iterator<Target> it = _targets.iterator();
		
		while (it.hasNext()) {
			Target temp = it.next();
			if(t.id == temp.id)
				return it;
		}
		
		return null;
	}
	
	// Get the first target after 't' that contains (x,y)
	// If there is none, get normal targets selected by (x,y)
	public Target getTarget(int x, int y, Target t) {
		Iterator<Target> it = getTarget(t);
		Target temp;
		
		while(it != null && it.hasNext()){
			temp = it.next();
			if(temp.contains(x, y)){
				return temp;
			}
		}
		
		return getTarget(x, y);
	}
	
	public void deleteTarget(int id) {
		_targets.remove(getTarget(id));
	}

	public void changeId(int old_id, int new_id) {
		Target t = getTarget(old_id);
		if (t != null) {
			t.id = new_id;
		}
	}

	public int getIndexFrame(){
		return _index;
	}
	
	public Iterator<Target> iterator() {
		return _targets.iterator();
	}

	public int size(){
		return _targets.size();
	}

	private boolean isExist(Target t){
		for(Target target : _targets){
			if(target.compareTo(t) == 0){
				return true;
			}
		}
			
		return false;
	}
	
	// Compare the targets between two frames
	public int compareTo(TargetFrame compare){
		
		// First compare the size
		if(this.size() != compare.size())
			return this.size()-compare.size();
		
		// if this list's targets all exist in compare list, and vice versa,
		// 'this' is equal to 'compare list' else not equal
		for(Iterator<Target> it=this.iterator();it.hasNext();){
			Target t = it.next();

			if (!compare.isExist(t))
				return -1;
		}

		for(Iterator<Target> it=compare.iterator();it.hasNext();){
			Target t = it.next();

			if (!isExist(t))
				return -1;
		}
		
		return 0;
	}
}
