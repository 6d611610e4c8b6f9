package de.ralrirel.bubble;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays the music tracks, starting the next one whenever a track ends.
 *
 * In a network game, the client side plays no music.
 *
 * Level values are passed on to two optional channel classes, which are loaded
 * by name; if they are missing, a plain MusicPlayer that ignores the values is
 * used instead.
 */
public class MusicPlayer implements PlayerListener {
	public static MusicPlayer channelOne=null,channelTwo=null;
	public static boolean playing=false;
	public static Player player=null;
	public static int trackIndex=0;
	public static String[] trackPaths=new String[] { "/p1","/p2" };
	public static int lastLevel=0;
	public static Player lastPlayerB=null,lastPlayer=null;
	
	public static void playTrack() {
		// settings[1] is the volume level: 0 disables music, and each step adds 20 to the volume.
		// For example, 5 gives 100.
		if(Main.settings[1]==0) return;
		if(playing==true) return;
		if(BubbleGame.instance.multiplayer&&
				BubbleGame.instance.player==1) return; // no music at all on client
		lastLevel=0;
		// Incremented before use, so alternating mode starts with trackPaths[1].
		trackIndex++;
		String trackPath;
		switch(Main.settings[2]) {
			case 1: trackPath=trackPaths[0]; break; // track 1 enforced
			case 0: trackPath=trackPaths[1]; break; // track 2 enforced
			default: trackPath=trackPaths[trackIndex%trackPaths.length]; // alternating tracks
		}
		
		InputStream in=Main.instance.getClass().getResourceAsStream(trackPath);
		try {
			for(int i=0;i<10;i++) in.read(); // skip the first 10 bytes of the resource
			player=Manager.createPlayer(in,"audio/midi");
		} catch(Exception e) {
			e.printStackTrace();
			try {
				// The retry reuses the same stream, which is already past the ten skipped bytes.
				player=Manager.createPlayer(in,"application/x-midi");
			} catch(Exception e2) {
				e2.printStackTrace();
				player=null;
				try { in.close(); } catch(Exception e3) {}
				return;
			}
		}
		try {
			player.realize();

			VolumeControl vc=(VolumeControl)player.getControl("VolumeControl");
			if(vc!=null) {
				vc.setLevel(20*Main.settings[1]);
			}
			
			player.start();
			player.addPlayerListener(new MusicPlayer());
		} catch(Exception e) {
			e.printStackTrace();
			// playing is still false, which stopTrack checks first, so the player is closed here.
			player.close();
			player=null;
			return;
		}
		// Set only after start succeeds.
		playing=true;
	}
	
	public static void stopTrack() {
		if(playing==false) return;
		if(player==null) return;
		playing=false;
		try { player.stop(); } catch(Exception e) {}
		player.close();
		player=null;
	}
	
	public void playerUpdate(Player player,String event,Object eventData) {
		// Events from a player that is no longer current close that player and are otherwise
		// ignored.
		if(player!=MusicPlayer.player) {
			player.close();
			return;
		}
		
		if(event.equals(PlayerListener.END_OF_MEDIA)) {
			// At the end of a track, the next one starts. Because playTrack advances trackIndex,
			// alternating mode switches tracks.
			stopTrack();
			playTrack();
		}
	}
	
	public static void setLevel(int level) {
		if(player==null) return;
		// settings[3] enables forwarding, and each distinct level is forwarded only once.
		if(Main.settings[3]!=0&&playing&&level!=lastLevel) {
			lastLevel=level;
			
			updateChannelOne(player,level*1000);
			// For example, level 3 sends 3000 to channel one and 160000 to channel two.
			updateChannelTwo(player,100000+20000*level);
		}
	}

	public static void updateChannelOne(Player player,int level) {
		// The channel object is recreated whenever a new player is in use.
		if(lastPlayer!=player) {
			lastPlayer=player;
			try {
				channelOne=(MusicPlayer)Class.forName("de.ralrirel.bubble.PitchController").newInstance();
			} catch(Throwable e) {
				e.printStackTrace();
				channelOne=new MusicPlayer();
			}
		}
		channelOne.onLevel(level);
	}

	public static void updateChannelTwo(Player player,int level) {
		if(lastPlayerB!=player) {
			lastPlayerB=player;
			try {
				channelTwo=(MusicPlayer)Class.forName("de.ralrirel.bubble.RateController").newInstance();
			} catch(Throwable e) {
				channelTwo=new MusicPlayer();
				e.printStackTrace();
			}
		}
		channelTwo.onLevel(level);
	}

	public void onLevel(int level) {
		// Overridden by the optional channel classes; does nothing here
	}
}
