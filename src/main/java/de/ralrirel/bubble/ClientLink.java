/*
 * Searches for nearby Bluetooth devices that offer the game's service, lists each host found, and
 * connects to the one the user selects. start begins a device inquiry and shows the list.
 * inquiryCompleted then runs one service search per discovered device. servicesDiscovered stores
 * each connection URL and appends the host's name, and the selected list index is used to pick the
 * URL. After a selection, a repeating timer task opens the connection on its first run and sends
 * one starting byte; every run after that calls the listener's transfer until an error stops the
 * task.
 */
package de.ralrirel.bubble;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class ClientLink extends List implements DiscoveryListener,GameLink,CommandListener {
	private DiscoveryAgent discoveryAgent;
	public Connection listener;
	public Vector devices = new Vector();
	private UUID[] serviceUuids = new UUID[] { HostLink.SERVICE_UUID };
	private Vector serviceUrls = new Vector();
	/**
	 * Holds the transaction ID of the running service search, or 0 when none is running. It is
	 * volatile so that the polling loop in inquiryCompleted sees the reset made by the discovery
	 * callback.
	 */
	public volatile int pendingSearch = 0;
	
	public Command cancelCommand=new Command("Cancel",Command.CANCEL,2);
	public Command selectCommand=new Command("Select",Command.ITEM,1);
	public StreamConnection connection=null;
	public OutputStream out=null;
	public InputStream in=null;
	
	public ClientLink() {
		super("Searching...",Choice.IMPLICIT);
		addCommand(cancelCommand);
		setSelectCommand(selectCommand);
		setCommandListener(this);
	}
	
	public void start(Connection listener) throws Exception {
		this.listener=listener;

		LocalDevice dev = LocalDevice.getLocalDevice();
		discoveryAgent = dev.getDiscoveryAgent();
		discoveryAgent.startInquiry
					(DiscoveryAgent.GIAC, this);
		
		Main.show(this);
	}
	
	public void deviceDiscovered(RemoteDevice remoteDevice,DeviceClass cod) {
		try {
			devices.addElement(remoteDevice);
		} catch(Exception e) {}
	}

	public void servicesDiscovered(int transID, ServiceRecord[] servRecord) {
		// Only the first record of each response is used, and its URL asks for no authentication
		// and no encryption.
		serviceUrls.addElement(servRecord[0].getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false));
		try {
			append(servRecord[0].getHostDevice().getFriendlyName(false),null);
		} catch(Exception e) {
			try {
				append(servRecord[0].getHostDevice().getBluetoothAddress(),null);
			} catch(Exception e2) {}
		}
	}

	/**
	 * A completion for any transaction other than the one being waited on is ignored.
	 */
	public synchronized void serviceSearchCompleted(int transID, int respCode) {
		if(transID==pendingSearch) {
			pendingSearch=0;
		}
	}

	public void inquiryCompleted(int discType) {
		for(int i=0;i<devices.size();i++) {
			RemoteDevice device = (RemoteDevice)devices.elementAt(i);
			try {
				// Service searches run one at a time. Each one is polled every 100 ms until
				// serviceSearchCompleted resets pendingSearch; the lock holds that call back until
				// pendingSearch is set.
				synchronized(this) {
					pendingSearch=discoveryAgent.searchServices(null, serviceUuids, device,this);
				}
				while(pendingSearch!=0) Thread.sleep(100);
			} catch(Exception e) {
				listener.sendText("Connection error: "+e);
			}
		}
		// size() counts the entries appended by servicesDiscovered, so zero means that no searched
		// device offered the service.
		if(size()==0) {
			setTitle("No host found.");
		}
	}

	public void stop() {
		try { in.close(); } catch(Exception e2) {}
		try { out.close(); } catch(Exception e2) {}
		try { connection.close(); } catch(Exception e2) {}
	}
	
	/**
	 * All instances share one static timer, so every connection task runs on the same background
	 * thread.
	 */
	public static Timer timer=new Timer();
	public void commandAction(Command c, Displayable d) {
		// Any command first ends an inquiry that may still be running.
		discoveryAgent.cancelInquiry(this);
		if(c==cancelCommand) {
			Main.instance.navigate("play",0);
		} else if(getSelectedIndex()>=0) {
			// The task first runs after 300 ms and then repeats every 300 ms. Only the first run
			// connects, because connection stays non-null afterwards.
			timer.schedule(new TimerTask() {
				// The index is captured when the task is created, so later changes to the list
				// selection do not change which URL is opened.
				int selectedIndex=getSelectedIndex();
				public void run() {
					if(connection==null) {
						try {
							String url = (String)serviceUrls.elementAt(selectedIndex);
							connection=(StreamConnection)Connector.open(url);
							out=new BufferedOutput(connection.openOutputStream());
							in=connection.openInputStream();
							// The starting byte is the clock divided by 128, cut to its low 8
							// bits. For example, 70000 ms gives 70000>>7=546, and 546&0xff=34.
							int coord=(int)System.currentTimeMillis();
							coord>>=7;
							coord&=0xff;
							// The host reads this byte first and passes it to its own listener
							// with 0, where this side passes 1.
							out.write(coord);
							out.flush();
							listener.sendCoords(coord,1);
						} catch(Exception e) {
							listener.sendText("Could not connect.\nDetails: "+e);
							stop();
							// A failed connection is not tried again.
							cancel();
							return;
						}
					}
					try {
						listener.transfer(in,out,false);
					} catch(Exception e) {
						e.printStackTrace();
						listener.sendText(e.getMessage()+" ("+e.getClass().getName()+")");
						stop();
						cancel();
					} catch(Throwable e) {
						e.printStackTrace();
						listener.sendText("Game terminated.\n"+e);
						stop();
						cancel();
					}
				}
			},300,300);
		}
	}
}
