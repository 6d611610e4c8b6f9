/*
 * Collects written bytes in a 500-byte array and passes them to the wrapped stream in one write,
 * either when flush is called or as soon as the array fills.
 */
package de.ralrirel.bubble;

import java.io.IOException;
import java.io.OutputStream;

public class BufferedOutput extends OutputStream {
	public byte[] data=new byte[500];
	public int count=0;
	public OutputStream out;
	
	public BufferedOutput(OutputStream out) {
		this.out=out;
	}
	
	public void flush() throws IOException {
		out.write(data,0,count);
		out.flush();
		count=0;
	}
	
	public void write(int b) throws IOException {
		data[count++]=(byte)b;
		if(count==data.length) flush();
	}
	
	public void close() throws IOException {
		out.close();
	}
}
