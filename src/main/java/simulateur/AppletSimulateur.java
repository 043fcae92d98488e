package simulateur;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Applet hosting the trace area and a control panel that starts or closes the TCP simulator server
 * on the port typed in the field.
 */
public class AppletSimulateur
    extends JApplet
{
  // Contrôle de l'interface graphique
  private JTextArea messagesTrace = new JTextArea();
  private JPanel controlPanel = new JPanel();
  private JLabel addressLabel = new JLabel();
  private JTextField portField = new JTextField();
  private JButton connectButton = new JButton();
  private JCheckBox networkStatus = new JCheckBox();
  
  private MesTraces traces;
  private Control ctrl;

  private void jbInit() throws Exception
  {
    this.getContentPane().setLayout(new BorderLayout());
    this.setSize(new Dimension(500,400));
    addressLabel.setText("127.0.0.1    ");
    portField.setPreferredSize(new Dimension(100, 24));
    portField.setMinimumSize(new Dimension(70, 24));
    portField.setText("5000");
    portField.setSize(new Dimension(70, 24));
    connectButton.setText("Start Server");
    // Connection
    connectButton.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { connectButton_actionPerformed(e); } });
    networkStatus.setSelected(false);
    // Called once before the listener is attached so the panel starts red with "Start Server";
    // setSelected does not fire action events, so the labels must be refreshed by hand.
    networkStatus_actionPerformed();
    networkStatus.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { networkStatus_actionPerformed(); } });

    // Barre de défilement sur la zone de trace
    JScrollPane traceScrollPane = new JScrollPane(messagesTrace);
    this.getContentPane().add(traceScrollPane, BorderLayout.CENTER);
    
    // Panneau de contrôle
    controlPanel.add(addressLabel, null);
    controlPanel.add(portField, null);
    controlPanel.add(connectButton, null);
    controlPanel.add(networkStatus, null);
    this.getContentPane().add(controlPanel,  BorderLayout.SOUTH);
  }

 
  /**
   * Constructeur
   */
  public AppletSimulateur()
  {}

  public void init()
  {
    try {
	// Composants graphiques
      jbInit();
      // Traces must exist before Control, which writes through them.
      traces = new MesTraces(messagesTrace);
      
      // Passing the applet makes a stopped thread only reset this panel, and keeps stopServer from
      // exiting the JVM.
      ctrl = new Control(traces,this);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  public void start(){
  }
  
  public void stop(){
  }
  
  public void destroy(){
  }

  // <---------- TCP Client handling ---------->
  
  // ServerStopped
  public void serverStopped()
  {
	  // The box reflects connection state only; unticking it here does not close any socket.
	  // Called from the listening thread, so the panel is changed on the event thread.
	  SwingUtilities.invokeLater(new Runnable() { public void run() {
	    networkStatus.setSelected(false);
	    networkStatus_actionPerformed();
	  } });
  }
 
  // Manual connection buttons handling
  private void connectButton_actionPerformed(ActionEvent e)
  {
    // The checkbox doubles as the connection state, so its value selects start or close.
    if (networkStatus.isSelected() == false)
    {
    	// Starting server: accept blocks until a client connects, so it waits on its own thread,
    	// the button disabled meanwhile, and the panel is updated back on the event thread.
    	final int port = Integer.parseInt(portField.getText());
    	connectButton.setEnabled(false);
    	new Thread() { public void run() {
    	  final boolean started = ctrl.startServer(port);
    	  SwingUtilities.invokeLater(new Runnable() { public void run() {
    	    connectButton.setEnabled(true);
    	    networkStatus.setSelected(started);
    	    networkStatus_actionPerformed();
    	  } });
    	} }.start();
    	return;
    }
    else
    {
       // Close connection
   	   ctrl.stopServer();
    }
    // Forces the box back to unticked after closing.
    networkStatus.setSelected(false);
    networkStatus_actionPerformed();
  }

  /**
   * Handling network UI when connection is achieved or lost (manual or not)
   */
  private void networkStatus_actionPerformed()
  {
    // The user can also tick the box directly; that only changes the display and what the next
    // button press does.
    if (networkStatus.isSelected() == true)
    {
      networkStatus.setBackground(Color.green);
      networkStatus.setText("TCP connected");
      connectButton.setText("Close connection");
    }
    else
    {
      networkStatus.setBackground(Color.red);
      networkStatus.setText("TCP not connected");
      connectButton.setText("Start Server");
    }
  }
}
