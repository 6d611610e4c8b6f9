/*
 * Sets playback rate by level through the RateControl of lastPlayerB, whose setRate takes
 * milli-percent under JSR-135; the constructor throws when the control is missing.
 */
package de.ralrirel.bubble;

import javax.microedition.media.control.RateControl;

public class RateController extends MusicPlayer {

	public RateController() throws Throwable {
		rateControl = (RateControl) lastPlayerB.getControl("RateControl");
		if (rateControl == null) {
			throw new Exception("No ratecontrol"); 
		}
	}
	
	public RateControl rateControl = null;

	public void onLevel(int level) {
		rateControl.setRate(level);
	}

}
