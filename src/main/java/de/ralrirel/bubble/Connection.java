/*
 * Declares what a multiplayer link must offer: stream transfer, coordinate messages and text
 * messages.
 */
package de.ralrirel.bubble;

import java.io.InputStream;
import java.io.OutputStream;

public interface Connection {

	public void transfer(InputStream in, OutputStream out, boolean host) throws Exception;
	
	public void sendCoords(int code, int player);
	
	public void sendText(String t);

}
