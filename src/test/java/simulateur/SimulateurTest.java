/*
 * Tests the simulator by driving its panel's components as a user would and by acting as a TCP
 * client on loopback. Before each test, openPanel builds the applet, finds its text area, port
 * field, button and check box, and picks a free port. The tests then press Start Server, connect
 * with attach, and swap three-byte frames (one opcode byte, then a big-endian 16-bit word), which
 * read renders as hex text. closeAll presses the button while the box is still ticked, so each
 * server is closed before the next test.
 */
package simulateur;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Drives the applet's panel as a user does and talks to the server as a TCP client, on loopback.
 */
public class SimulateurTest {
	private AppletSimulateur applet;
	private JTextArea area;
	private JTextField portField;
	private JButton button;
	private JCheckBox box;
	private int port;
	private Socket client;
	private DataInputStream in;
	private DataOutputStream out;

	@Before
	public void openPanel() throws Exception
	{
		applet = new AppletSimulateur();
		applet.init();
		area = find(applet, JTextArea.class);
		portField = find(applet, JTextField.class);
		// The control panel: the scroll bars hold arrow buttons too.
		button = find(portField.getParent(), JButton.class);
		box = find(portField.getParent(), JCheckBox.class);
		// Binding port 0 lets the system pick a free port, which is released at once so the server
		// can bind it.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
	}

	@After
	public void closeAll() throws Exception
	{
		// invokeAndWait runs the click on the event thread and waits for it, so the close frame is
		// handled before the socket is closed.
		if (box.isSelected() && client != null)
			SwingUtilities.invokeAndWait(button::doClick);
		if (client != null)
			client.close();
	}

	@Test
	public void panelOpensNotConnected()
	{
		assertEquals("5000", portField.getText());
		assertEquals("Start Server", button.getText());
		assertFalse(box.isSelected());
		assertEquals("TCP not connected", box.getText());
	}

	@Test
	public void startServerFromPanel() throws Exception
	{
		portField.setText(String.valueOf(port));
		// invokeLater, not invokeAndWait, so this thread is free to connect while the click is
		// still running.
		SwingUtilities.invokeLater(button::doClick);
		// The window still answers while the server waits for its client.
		CountDownLatch live = new CountDownLatch(1);
		// The latch only counts down if the event thread takes a later task within 5 s, so
		// answered is true only if the click left that thread free.
		SwingUtilities.invokeLater(live::countDown);
		boolean answered = live.await(5, SECONDS);
		attach(port);
		await(box::isSelected);
		assertTrue(answered);
		assertEquals("TCP connected", box.getText());
		assertEquals("Close connection", button.getText());
		assertTrue(area.getText().contains("[Starting TCP server]\n"));
		assertTrue(area.getText().contains("[Starting listening thread]\n"));
	}

	@Test
	public void commandFramesAreAnswered() throws Exception
	{
		start(port);
		send(0x01, 0x0123); expect("01 0123");
		send(0x02, 0x0000); expect("02 0001");
		// The reply to 0x03 only has to be below 0x400; its exact value is not checked.
		send(0x03, 0x0000); assertTrue(Integer.parseInt(read().substring(3), 16) < 0x400);
		send(0x08, 0x0000); // no reply: the next frame answered is the next one sent
		send(0x04, 0x0010); expect("04 0010");
		send(0x7f, 0x7fff); expect("7f 8000");
		send(0x7e, 0x007f); expect("7e ff80");
		send(0x7e, 0x00ff); expect("7e 0000");
		send(0x7c, 0x0000); expect("80 0001");
		// An extra 7d fffe frame arrives before the echo, so expect calls must follow this order.
		send(0x09, 0x0005); expect("7d fffe"); expect("09 0005");
		send(0x80, 0x0001); expect("7d fffe"); expect("80 0001");
		assertTrue(area.getText().contains("[In] 0x7f - 0x7fff\n[Out] 0x7f - 0x8000"));
	}

	@Test
	public void cyclesSendTimeAndPressure() throws Exception
	{
		start(port);
		send(0x0A, 0x0032); expect("0a 0032");
		String f;
		int pressure = 0, times = 0;
		// 0a ffff ends the cycle; 0d frames are counted and every other frame overwrites pressure,
		// so the last pressure read must reach the 0x32 requested.
		while (!(f = read()).equals("0a ffff"))
		{
			if (f.startsWith("0d "))
				times++;
			else
				pressure = Integer.parseInt(f.substring(3), 16);
		}
		assertTrue(times > 0);
		assertTrue(pressure >= 0x32);

		send(0x0B, 0x0014); expect("0b 0014");
		int pressures = 0;
		while (!(f = read()).equals("0b ffff"))
			if (f.startsWith("0c "))
				pressures++;
		// 0x14 requested, so exactly 20 frames starting 0c must come before 0b ffff.
		assertEquals(0x14, pressures);
	}

	@Test
	public void clientCloseResetsPanel() throws Exception
	{
		start(port);
		send(0x80, 0x00ff);
		await(() -> !box.isSelected());
		assertEquals("TCP not connected", box.getText());
		assertEquals("Start Server", button.getText());
		// A client that just goes away, without the close frame, resets the panel too.
		start(port);
		client.close();
		await(() -> !box.isSelected());
	}

	@Test
	public void closeFromPanelThenRestart() throws Exception
	{
		start(port);
		SwingUtilities.invokeAndWait(button::doClick);
		// Closing from the panel sends the client 80 00ff, the same frame a client uses to close.
		expect("80 00ff");
		assertTrue(area.getText().contains("[TCP Connection closed]"));
		assertFalse(box.isSelected());
		assertEquals(Color.red, box.getBackground());
		client.close();
		start(port);
		assertEquals("Close connection", button.getText());
	}

	@Test
	public void tickingBoxByHand() throws Exception
	{
		SwingUtilities.invokeAndWait(box::doClick);
		assertEquals("TCP connected", box.getText());
		assertEquals(Color.green, box.getBackground());
		assertEquals("Close connection", button.getText());
		SwingUtilities.invokeAndWait(box::doClick);
		assertEquals("TCP not connected", box.getText());
		assertEquals("Start Server", button.getText());
	}

	@Test
	public void consoleServerAnswersAndExits() throws Exception
	{
		// A second JVM runs Main from target/classes with only the port, so the build must have
		// compiled the classes first; its output and errors are merged into one stream.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", "target/classes",
				"simulateur.Main", String.valueOf(port)).redirectErrorStream(true).start();
		attach(port);
		send(0x7f, 0x0001); expect("7f 0002");
		send(0x80, 0x00ff); expect("80 00ff");
		assertTrue(p.waitFor(10, SECONDS));
		assertEquals(0, p.exitValue());
		String traces = new String(p.getInputStream().readAllBytes(), UTF_8);
		// Traces print data in hex without padding: 0x0001 shows as 0x1.
		assertTrue(traces, traces.contains("[In] 0x7f - 0x1\n[Out] 0x7f - 0x2"));
	}

	@Test
	public void busyPortMovesToNext() throws Exception
	{
		try (ServerSocket busy = new ServerSocket(port)) {
			// The panel is given the busy port, but the client dials port + 1, so this passes only
			// if the server warns and binds the next port.
			start(port + 1);
		}
		assertTrue(area.getText().contains("[Warning] Port " + port + " still in use.\n"));
	}

	// Types the port, presses Start Server, connects and waits for the box to tick.
	private void start(int clientPort) throws Exception
	{
		portField.setText(String.valueOf(port));
		SwingUtilities.invokeLater(button::doClick);
		attach(clientPort);
		await(box::isSelected);
	}

	private void attach(int port) throws Exception
	{
		// The server binds after the click returns, so connecting is retried every 50 ms; after 10
		// s the last connection error is thrown.
		long end = System.currentTimeMillis() + 10000;
		while (true)
		{
			try {
				client = new Socket(InetAddress.getLoopbackAddress(), port);
				break;
			} catch (IOException e) {
				if (System.currentTimeMillis() > end)
					throw e;
				Thread.sleep(50);
			}
		}
		// With a 5 s read timeout, a reply that never comes fails the test instead of blocking it.
		client.setSoTimeout(5000);
		in = new DataInputStream(client.getInputStream());
		out = new DataOutputStream(client.getOutputStream());
	}

	private void send(int codeOp, int data) throws IOException
	{
		out.writeByte(codeOp);
		out.writeShort(data);
		out.flush();
	}

	private String read() throws IOException
	{
		return String.format("%02x %04x", in.readUnsignedByte(), in.readUnsignedShort());
	}

	private void expect(String frame) throws IOException
	{
		assertEquals(frame, read());
	}

	private static void await(BooleanSupplier condition) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 10000;
		// Polls every 20 ms for at most 10 s; the final assert turns a timeout into a test
		// failure.
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
			Thread.sleep(20);
		assertTrue(condition.getAsBoolean());
	}

	private static <T> T find(Container c, Class<T> type)
	{
		// Depth-first in component order, so the first match is returned and null only when no
		// descendant matches.
		for (Component child : c.getComponents())
		{
			if (type.isInstance(child))
				return type.cast(child);
			if (child instanceof Container)
			{
				T found = find((Container) child, type);
				if (found != null)
					return found;
			}
		}
		return null;
	}
}
