package simulateur;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Owns the listening socket, the single client connection and the thread serving it.
 */
public class Control {
	private ServerSocket listenSocket = null;
	private Socket toClientSocket = null;
	private DataInputStream inStream = null;
	private DataOutputStream outStream = null;
	
	private ReturningThread theThread = null;
	
	private MesTraces trace = null;
	
	private AppletSimulateur applet = null;
	
	/**
	   * Constructeur
	   */
	public Control(MesTraces stream)
	{
		trace = stream;
	}

	/**
	   * Constructeur
	   */
	public Control(MesTraces stream, AppletSimulateur as)
	{
		trace = stream;
		applet = as;
	}
	
	// <---------- TCP connection handling ---------->
	public boolean  startServer(int port)
	{
		return startServer(port, false);
	}
	
	/**
	 * isARestart limits the retry after an IOException to one.
	 */
	public boolean  startServer(int port, boolean isARestart)
	{
		// Creation simulator server
		trace.write("[Starting TCP server]\n");
		
		// Closes the previous connection, which the close frame leaves open in the applet, and
		// drops its references before opening a new one.
		try
		{
			toClientSocket.close();
		}
		catch(Exception f){}
		inStream = null;
		outStream = null;
		toClientSocket = null;
		theThread = null;
		
		try{
			boolean connected = false;
			int essai = 0;
			if (listenSocket == null)
			{
				// Tries up to 51 ports: port 5000 busy may end on 5050. The text field is not
				// updated.
				while( ! connected && essai <= 50)
				{
					try
					{
				    	// Reuse must be set before binding to take effect.
				    	listenSocket = new ServerSocket();
				    	listenSocket.setReuseAddress(true);
				    	listenSocket.bind(new InetSocketAddress(port));
				    	connected = true;
					}
					catch(IOException e)
					{
						try
						{
							listenSocket.close();
						}
						catch(Exception f){}
						listenSocket = null;
						trace.write("[Warning] Port "+port+" still in use.\n");
						essai++;
						port++;
						trace.write("[Warning] Using another port:"+port+"\n");
					}
				}
				if ( ! connected)
				{
					trace.write("[Error] Did not find any open port.\n");
					return false;
				}
		    }
			// Blocks until a client connects.
			toClientSocket = listenSocket.accept();
			// Buffered so that the thread can peek a byte to see the end of the stream.
			inStream = new DataInputStream(new BufferedInputStream(toClientSocket.getInputStream()));
			outStream = new DataOutputStream(toClientSocket.getOutputStream());
			// Starting the packet handling thread
			trace.write("[Starting listening thread]\n");
			theThread = new ReturningThread(inStream,outStream,trace,100,toClientSocket,this);
			theThread.start();
			return true;
		}
		catch (IOException f)
		{
			// After stopServer the socket is closed but not null, so accept fails; nulling it lets
			// the single retry open a fresh one.
			listenSocket = null;
			if (isARestart == false)
			{
				return startServer(port, true);
			}
			trace.write("[Server failed to start]\n");
			return false;
		}
	}
	
	public void stopServer()
	{
    	try
    	{
    		if (outStream != null)
    		{
    			trace.write("// Close connection command\n");
    			// Same 3-byte frame the thread reads: opcode 0x80 then big-endian short 0x00ff,
    			// the close command.
    			// The thread may be sending a frame on the same stream: one frame at a time.
    			synchronized (outStream)
    			{
    				outStream.writeByte(-128);	//0x80
    				outStream.writeShort(255);	//0xff
    				outStream.flush();
    			}
    		}
    	}
    	catch(Exception f)
    	{
    	}

    	// Each close has its own try so a null or failing stream does not skip the rest.
    	try
    	{
    		inStream.close();
    	}
    	catch(Exception f){}
    	try
    	{
    		outStream.close();
    	}
    	catch(Exception f){}
    	try
    	{
	    	toClientSocket.close();
    	}
    	catch(Exception f){}
    	try{
    		listenSocket.close();
    	}
    	catch(Exception f){}
    	trace.write("[TCP Connection closed]\n");
    	trace.write("\n------------------\n");
    	
    	// Without an applet, stopping ends the process.
    	if (applet == null)
    		System.exit(0);
	}
	
	public void threadStopped()
	{
		if (applet != null)
			applet.serverStopped();
		else
			stopServer();
	}
}
