/*
 * Sets music pitch by level through the PitchControl of lastPlayer, whose setPitch takes
 * milli-semitones under JSR-135; the constructor throws when the control is missing.
 */
package de.ralrirel.bubble;

import javax.microedition.media.control.PitchControl;

public class PitchController extends MusicPlayer {

	public PitchController() throws Throwable {
		pitchControl = (PitchControl) lastPlayer.getControl("PitchControl");
		if (pitchControl == null) {
			throw new Exception("no PitchControl");
		}
	}
	
	public PitchControl pitchControl = null;

	public void onLevel(int level) {
		pitchControl.setPitch(level);
	}

}
