/*
 * Stand-in for the MMAPI RateControl, which no registry serves: only the member the game calls.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface RateControl extends Control {

	/**
	 * Sets the playback rate in milli-percent, 100000 being normal speed; returns the rate set.
	 */
	public int setRate(int millirate);
}
