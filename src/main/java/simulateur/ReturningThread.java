/*
 * Serves one accepted client connection on its own thread. It polls the input stream, reads 3-byte
 * frames (an opcode byte then a big-endian short), logs each one and answers the simulated device
 * commands with frames of the same shape. Control builds it after accept and starts it. When the
 * client leaves, sends the close frame or an I/O error occurs, closeConnection reports back
 * through Control.threadStopped and clears the fields so the loop ends. Writes lock on the output
 * stream because Control may send its close frame on it from another thread.
 */
package simulateur;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class ReturningThread extends Thread  {
    private DataInputStream inStream = null;
    private DataOutputStream outStream = null;
    private MesTraces messagesTrace = null;
    /**
     * Milliseconds slept between polls that found nothing to read; Control passes 100.
     */
    private int delay = 0;
    
    private Socket toClientSocket = null;
    private Control simul = null;
    /**
     * The loop runs only while this is false, and only the constructor sets it false.
     */
    private boolean stopProcess = true;
    
    public ReturningThread(
			DataInputStream inStream,
			DataOutputStream outStream,
			MesTraces messagesTrace, int delay, Socket toClientSocket,
			Control simul)
	{
    	this.inStream = inStream;
    	this.outStream = outStream;
    	this.messagesTrace = messagesTrace; 
    	this.delay = delay;
    	this.toClientSocket = toClientSocket;
    	this.simul = simul;
    	stopProcess = false;
	}
    
    public void closeConnection()
    {
    	// The trace is written and Control is notified before the fields are nulled, so both still
    	// have their references. Callers return right after, because the nulled fields cannot be
    	// used again.
    	messagesTrace.write("[Stopping listening thread]\n");
    	simul.threadStopped();
    	stopProcess = true;
    	inStream = null;
        outStream = null;
        messagesTrace = null;
        delay = 1000;
        toClientSocket = null;
        simul = null;
    }
    
    private void sendFrame(byte codeOp, short data, String mesg)
    {
    	try {
    		// Control's close frame goes out on the same stream from another thread: one frame at a time.
    		synchronized (outStream)
    		{
    			outStream.writeByte(codeOp);
    			outStream.writeShort(data);
    			outStream.flush();
    		}
			messagesTrace.write("[Out] "+byte2Hexa(codeOp) + " - "+short2Hexa(data)+" // " + mesg +"\n");
		} catch (IOException e) { 
			messagesTrace.write("[Out] Error while sending ("+mesg+").\n");
		}
    }

    public String byte2Hexa(byte b)
    {
    	// Masking gives 0..255, so the byte -128 prints as 0x80 rather than -80.
    	return "0x"+Integer.toString(b&0xff,16);
    }
    public String short2Hexa(short b)
    {
    	return "0x"+Integer.toString(b&0xffff,16);
    }
    
    public void run() {
        while(stopProcess == false)
        {
        	// Each of these states ends the thread without calling closeConnection.
        	if (toClientSocket.isConnected() == false || 
        		toClientSocket.isClosed() == true ||
        		toClientSocket.isInputShutdown() == true ||
        		toClientSocket.isOutputShutdown() == true)
        		return;
        	
        	int size = 0;
			try {
				size = inStream.available();
				if (size == 0)
				{
					// available() is 0 at end of stream too: a 1 ms peek tells a gone client apart.
					toClientSocket.setSoTimeout(1);
					// reset() puts the peeked byte back, so readByte below still sees the whole
					// frame. A timeout leaves size at 0, and the timeout is then set back to 0 (no
					// limit) so frame reads block.
					inStream.mark(1);
					try {
						if (inStream.read() < 0)
						{
							closeConnection();
							return;
						}
						inStream.reset();
						size = 1;
					} catch (SocketTimeoutException e) {}
					toClientSocket.setSoTimeout(0);
				}
			} catch (IOException e) {
				closeConnection();
				return;
			}
			
			if(0 < size)
			{
				byte codeOp = 0;
				short data = 0;
				try {
					codeOp = inStream.readByte();
					data = inStream.readShort();
					
					messagesTrace.write("[In] "+byte2Hexa(codeOp) + " - "+short2Hexa(data)+"\n");
					// A handled frame is followed directly by the next read, without the polling delay
					switch(codeOp)
					{
					// -0x80 is the signed value of byte 0x80. Data 0xff matches the close frame
					// from Control.stopServer; any other data goes to the unknown-code handler.
					case -0x80: // Network
						if (data == 0xff)
						{
							closeConnection();
							return;
						}
						else
							throw new ExceptionCodeInconnu(codeOp,data);
					case 0x01:
						messagesTrace.write("// Rotation tourelle à la position pos.\n");
						// data est la position cible, mais ici on ne peut pas suivre l'arc cible
						sendFrame(codeOp, data, "Commande effectuée (La position réelle est inconnue).");
						continue;
					case 0x02: // ouverture vanne remplissage
						messagesTrace.write("// Ouverture vanne remplissage\n");
						sendFrame(codeOp, (short)1, "Commande effectuée (La valeur réelle est inconnue).");
						continue;
					case 0x03:
						if (data == 0)
							messagesTrace.write("// fermeture vanne remplissage si pression > pres. \n");
						else
							messagesTrace.write("// fermeture immédiate vanne remplissage \n");
						// Math.random()*0x400 truncates to 0..1023, a 10-bit value.
						sendFrame(codeOp, (short)(Math.random()*0x400), "La valeur de retour est la pression atteinte (tirage aléatoire sur 10 bits)");
						continue;
					case 0x04:
						messagesTrace.write("// Délais d'attente \n");
						sendFrame(codeOp, data, "Délais d'attente (pas de contrôle)");
						continue;
					case 0x05:

						messagesTrace.write("// Demande de renvoie de la valeur de pression\n");
						sendFrame(codeOp, (short)(Math.random()*0x400), "Renvoie de la valeur de pression (tirage aléatoire sur 10 bits)");
						continue;
					case 0x06:
						messagesTrace.write("// Ouverture vanne de tir  \n");
						sendFrame(codeOp, (short)1, "vanne de tir commandée (pas de contrôle possible)");
						continue;
					case 0x07:
						messagesTrace.write("// fermeture vanne de tir \n");
						sendFrame(codeOp, (short)1, "vanne de tir commandée (pas de contrôle possible)");
						continue;
					case 0x08:
						messagesTrace.write("// Renvoyer temps de passage balle (capteur inexistant ==> rien n'est fait)\n");
						continue;
					case 0x7f: // Incr 16bits
						sendFrame(codeOp, (short)(data+1), "réponse à la demande d'incrément entier 16 bits");
						continue;
					case 0x7e: // incr 8bits
						// The byte cast wraps and sign-extends: data 0x7f gives (byte)0x80 = -128,
						// which is sent as 0xff80.
						sendFrame(codeOp, (short)((byte)(data +1)), "réponse à la demande d'incrément entier 8bits");
						continue;
					case 0x7c:
						switch (data)
						{
						// Data 0 is answered with opcode 0x80 and data 1, while data 1 is only
						// logged.
						case 0:
							sendFrame((byte)0x80, (short)1,"Confirm TCP connexion still alive");
							break;
						case 1:
							messagesTrace.write("// TCP connexion still alive\n");
							break;
						default:
							throw new ExceptionCodeInconnu(codeOp,data);
						}
						continue;
					// Each pass sends a 0x0C pressure frame. A 0x0D time frame goes out on the
					// first pass and then on every sixth. The compound += truncates, so pressure
					// rises by 0..4 per pass. The loop ends once p reaches data, and data of 0 or
					// less gives no pass at all. The closing frame is (short)-1, which prints as
					// 0xffff.
					case 0x0A:{
						messagesTrace.write("// fermeture vanne remplissage si pression > pres (avec suivi)\n");
						sendFrame(codeOp, data, "// Acquittement commande");
						short p = 0;
						short t = 0;
						int nb = 6;
						while(p < data)
						{
							try {
								sleep(1);
							} catch (InterruptedException e) {}
							
							if (nb >= 6)
							{
								sendFrame((byte)0x0D, t, "Renvoi valeur temps");
								nb = 0;
							}
							nb++;
							t++;
							p+= Math.random()*5;
							sendFrame((byte)0x0C, p, "Renvoi la pression en continu tous les 1/1200 s");
						}
						sendFrame(codeOp, (short)-1, "Fin de cycle");
						}
						continue;
					// This case counts passes instead of pressure. Data 500 gives 500 pressure
					// frames and time frames at t = 0, 6, …, 498, which is 84 time frames.
					case 0x0B:{
						messagesTrace.write("// délais d'attente \n");
						sendFrame(codeOp, data, "// Acquittement commande");
						short p = 0;
						short t = 0;
						int nb = 6;
						while(t < data)
						{
							try {
								sleep(1);
							} catch (InterruptedException e) {}
							
							if (nb >= 6)
							{
								sendFrame((byte)0x0D, t, "Renvoi valeur temps");
								nb = 0;
							}
							nb++;
							t++;
							p+= Math.random()*5;
							sendFrame((byte)0x0C, p, "Renvoi la pression en continu tous les 1/1200 s");
						}
						sendFrame(codeOp, (short)-1, "Fin de cycle");
						}
						continue;
					default:
						throw new ExceptionCodeInconnu(codeOp,data);
					}
				}
				catch(ExceptionCodeInconnu f)
				{
					// An unknown frame is answered with 0x7d/-2 and then echoed back, and the
					// connection stays open.
					messagesTrace.write("[In Err] unrecognized codeOp-data frame: "+f.getCodeOp() + "-" + f.getData()+". Nothing to do\n");
					sendFrame((byte)0x7d, (short)-2,"Code inexistant");
					sendFrame(codeOp, data," message fautif");
					continue;
				} catch (IOException f) {
					messagesTrace.write("[I/O Err]\n");
					closeConnection();
					return;
				}
			}

			// Reached only when no byte was available, since every handled frame either continues
			// or returns.
			try {
				sleep(delay);
			} catch (InterruptedException e) {}
		}
	}
}
