package fr.cyvirex.caor.levis;

import java.util.Random;

/**
 * The one random generator of the program.
 */
public class SRandom extends Random {
	private static final long serialVersionUID = 1L;
	private static final SRandom _instance = new SRandom();

	public static SRandom getInstance() {
		return _instance;
	}
}
