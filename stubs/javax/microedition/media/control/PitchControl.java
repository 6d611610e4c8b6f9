/*
 * Stand-in for the MMAPI PitchControl, which no registry serves: only the member the game calls.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface PitchControl extends Control {

	/**
	 * Raises or lowers the pitch by the given milli-semitones; returns the pitch set.
	 */
	public int setPitch(int millisemitones);
}
