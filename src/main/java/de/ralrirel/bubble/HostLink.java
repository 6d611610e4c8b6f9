/*
 * Runs the Bluetooth server side of a two-player game. start shows a waiting form and runs run on
 * a new thread. run registers the game service, waits for one client, reads the client's first
 * byte and passes it to the listener. It then calls transfer in a loop until anything is thrown,
 * which closes all streams and reports the error as text. stop closes whatever is open, including
 * the notifier.
 */
package de.ralrirel.bubble;

import java.io.InputStream;
import java.io.OutputStream;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public class HostLink extends Form implements Runnable,CommandListener,GameLink {
	/**
	 * ClientLink searches for this same UUID, which is built from an uppercased hex string.
	 */
	public static final UUID SERVICE_UUID=new UUID("0e96f2129efd4591814b1c506f8576bb".toUpperCase(),false);
	
	public boolean connected=false;
	private boolean serverReady=false;
	private static String serviceUrl;
	public StreamConnectionNotifier notifier;
	public StreamConnection connection=null;
	public LocalDevice localDevice;
	public InputStream input=null;
	public OutputStream out=null;
	public Connection listener;
	
	public HostLink() {
		super("Hosting Game");
		append("Waiting for other party...\nOn the other handset, turn on bluetooth, then start Burning Bubbles and select Play -> Two Players -> Join Game.");
		setCommandListener(this);
		addCommand(new Command("Cancel",Command.CANCEL,1));
	}
	
	static {
		// A btspp URL with localhost registers a server for SERVICE_UUID under the given service
		// name.
		serviceUrl="btspp://localhost:"+SERVICE_UUID+";name=BurningBubbles";
	}

	public void start(Connection listener) {
		this.listener=listener;
		new Thread(this).start();
		Main.show(this);
	}
	
	public void stop() {
		try { input.close(); } catch(Exception e2) {}
		try { out.close(); } catch(Exception e2) {}
		try { connection.close(); } catch(Exception e2) {}
		try { notifier.close(); } catch(Exception e2) {}
	}

	public void run() {
		BubbleGame.instance.multiplayer=true;
		// The notifier is set up only while serverReady is false. After a setup failure, run
		// reports it and returns without waiting for a client.
		if(serverReady==false) {
			try {
				connection=null;
				localDevice=LocalDevice.getLocalDevice();
				localDevice.setDiscoverable(DiscoveryAgent.GIAC);
				notifier=(StreamConnectionNotifier)Connector.open(serviceUrl);
				serverReady=true;
			} catch(Exception e) {
				listener.sendText("Could not set up Bluetooth server.\nBluetooth must be turned on in the phone menu before starting Burning Bubbles\nError Details: "+e);
			}
		}
		if(!serverReady) return;
		try {
			// This call blocks until a client connects.
			connection = notifier.acceptAndOpen();
			out=new BufferedOutput(connection.openOutputStream());
			input=connection.openInputStream();

			// the first byte sent by the client
			listener.sendCoords(input.read(),0);
			try {
				while(true) {
					// Both setup and transfer errors end in stop, so the streams and notifier are
					// closed before the message is sent.
					listener.transfer(input,out,true);
				}
			} catch(Throwable e) {
				stop();
				e.printStackTrace();
				listener.sendText(e.getMessage()+" ("+e.getClass().getName()+")");
			}
		} catch(Exception e) {
			stop();
			listener.sendText("Error connecting with device ");
		}
	}
	
	/**
	 * Cancel is the only command added, and it only sends the shutdown text to the listener.
	 */
	public void commandAction(Command c, Displayable d) {
		listener.sendText("Game host shut down by user.");
	}
}
