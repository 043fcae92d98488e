package simulateur;

import javax.swing.JTextArea;

public class MesTraces {
	private JTextArea ta = null;
	
	/**
	  * Constructeur
	  */
	public MesTraces()
	{
	}
	
	/**
	   * Constructeur
	   */
	public MesTraces(JTextArea t)
	{
		ta = t;
	}
	
	/**
	  * appelé pour écrire une ligne de codes
	  * @param s String la ligne
	  */
	public void write(String s)
	{
		// Without a text area, traces go to standard output.
		if (ta != null)
		{	
			ta.append(s);
			ta.repaint();
			ta.revalidate();
		}
		else
			System.out.print(s);
	}
}
