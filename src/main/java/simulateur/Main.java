package simulateur;

import javax.swing.JFrame;

/**
 * Start class, and the stand-in for the applet host: with no argument it creates AppletSimulateur,
 * calls init() then start() and shows it in a window; with a port argument it runs the server
 * without a window, its traces on standard output.
 */
public class Main {
	public static void main(String[] args)
	{
		if (args.length == 1)
		{
			new Control(new MesTraces()).startServer(Integer.parseInt(args[0]));
			return;
		}
		AppletSimulateur applet = new AppletSimulateur();
		applet.init();
		applet.start();
		JFrame frame = new JFrame("Simulateur");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.getContentPane().add(applet);
		frame.setSize(applet.getSize());
		frame.setVisible(true);
	}
}
