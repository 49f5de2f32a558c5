/*
 * Translates region-of-interest categories between names, integer indices, colors and ratios
 * through parallel static tables, and holds one (type, subtype) pair ordered by type, then
 * subtype. Name lookups scan a table without regard to case. Index lookups are range-checked and
 * fall back to -1, "Undefined" or black. A subtype index only means something within its type's
 * row of SUB_TYPE.
 */
package fr.cyvirex.caor.samgt.rois;

import java.awt.Color;

public class Type implements Comparable<Type>{
	public final static String[] TYPE = { "Vehicle", "Tree", "Pedestrian",
			"Speed Limit Signs", "Sub Speed Limit Signs", "Traffic Light" };
	public final static Color[] COLOR = { Color.RED, Color.GREEN, Color.BLUE,
			Color.MAGENTA, Color.PINK, Color.ORANGE };
	/**
	 * Indexed like TYPE; a -1 entry equals what type2ratio returns for an unknown type.
	 */
	public final static double[] RATIO = { 1.0, -1, 0.5, 1.0, -1, 0.39 };
	/**
	 * Row i lists the subtypes of TYPE[i]; rows 1 and 2 are empty, so every subtype lookup for
	 * Tree or Pedestrian yields -1 or "Undefined".
	 */
	public final static String[][] SUB_TYPE = {{ "Car", "Bus", "Truck", "Bike", "Motorcycle" },
		new String[0],
		new String[0],
		{ "5", "10", "15", "20", "30", "40", "45", "50", "60", "70", "80",
				"90", "100", "110", "120", "130", "999", "e5", "e10", "e15",
				"e20", "e30", "e40", "e45", "e50", "e60", "e70", "e80", "e90",
				"e100", "e110", "e120", "e130", "e999" },
		{ "Arrow Right", "Arrow Left" }, { "go", "warning", "stop", "ambiguous" } };
		
	private int _type;
	private int _subtype;

	public Type(Type t) {
		_type = t._type;
		_subtype = t._subtype;
	}

	public Type(int type, int subtype) {
		_type = type;
		_subtype = subtype;
	}

	/**
	 * An unknown type name gives -1, and subtype2int then returns -1 too, because it rejects
	 * negative types.
	 */
	public Type(String type, String subtype) {
		_type = type2int(type);
		_subtype = subtype2int(_type, subtype);
	}

	public int getType() {
		return _type;
	}

	public int getSubType() {
		return _subtype;
	}

	public void setSubType(int subtype) {
		_subtype = subtype;
	}
	
	public static int type2int(String type) {
		for (int i = 0; i < TYPE.length; i++) {
			if (TYPE[i].compareToIgnoreCase(type) == 0)
				return i;
		}
		return -1;
	}

	public static String type2str(int type) {
		if (type >= 0 && type < TYPE.length)
			return TYPE[type];
		return "Undefined";
	}

	public static String type2str(Type t) {
		return type2str(t.getType());
	}

	public static Color type2color(int type) {
		if (type >= 0 && type < COLOR.length)
			return COLOR[type];
		return Color.BLACK;
	}

	public static Color type2color(String type) {
		return type2color(type2int(type));
	}
	
	public static Color type2color(Type t) {
		return type2color(t._type);
	}

	/**
	 * Returns the first match ignoring case, e.g. (0, "bus") gives 1, or -1 for an unknown type or
	 * name.
	 */
	public static int subtype2int(int type, String subtype) {
		if (type >= 0 && type < SUB_TYPE.length)
			for (int i = 0; i < SUB_TYPE[type].length; i++) {
				if (SUB_TYPE[type][i].compareToIgnoreCase(subtype) == 0)
					return i;
			}
		return -1;
	}
	
	public static int subtype2int(String type, String subtype) {
		return subtype2int(type2int(type),subtype);
	}

	/**
	 * Both indices are checked, e.g. (3, 16) gives "999" while (1, 0) gives "Undefined".
	 */
	public static String subtype2str(int type, int subtype) {
		if (type >= 0 && type < SUB_TYPE.length)
			if (subtype >= 0 && subtype < SUB_TYPE[type].length)
				return SUB_TYPE[type][subtype];
		return "Undefined";
	}

	public static String subtype2str(Type t) {
		return subtype2str(t.getType(), t.getSubType());
	}

	public static String subtype2str(String type, int subtype) {
		return subtype2str(type2int(type), subtype);
	}

	public static double type2ratio(int type) {
		if (type >= 0 && type < RATIO.length)
			return RATIO[type];
		return -1;
	}

	public static double type2ratio(String type) {
		return type2ratio(type2int(type));
	}
	
	/**
	 * Different types compare by their scaled difference, e.g. Tree against Vehicle gives (1-0)<<5
	 * = 32, so only the sign matters; equal types compare by subtype.
	 */
	public int compareTo(Type t){
		if(t.getType()!=this.getType())
			return (this.getType()-t.getType())<<5;
		else
			return this.getSubType()-t.getSubType();
	}
}
