/*
 * Copies the classifiers at positions first_index up to, but not including, last_index into a new
 * LinkedList, after checking the bounds.
 */
package fr.cyvirex.caor.utils;

import fr.cyvirex.caor.levis.classifier.Classifier;

import java.util.LinkedList;
import java.util.List;

public class ListUtils<T>{
    /**
     * get the sublist
	 */
	public static List<Classifier> subList(List<Classifier>  list , int first_index , int last_index){
	    if(first_index<0) throw new IndexOutOfBoundsException("fromIndex = "+first_index);
	    if(last_index>list.size()) throw new IndexOutOfBoundsException("toIndex = "+last_index+">"+list.size());
	    // Equal indices pass this check and yield an empty list, e.g. subList(l, 2, 2).
	    if(first_index>last_index) throw new IllegalArgumentException("fromIndex("+first_index+
	    ") > toIndex("+last_index+")");
	    
	    List < Classifier > ll = new LinkedList <Classifier> ();
	    // The range is half-open, so indices 1 and 3 copy elements 1 and 2.
	    for (int i = first_index; i < last_index; i++) {
	    	ll.add( list.get(i));
		}
	    
	    return ll;
	}

}
