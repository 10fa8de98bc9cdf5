/*
 * Acts as the forms peer for a `ViewJClient`, which connects to an ephemeral loopback port from a
 * daemon thread. `connect` runs the handshake: it sends "SYNK" with the shorts 1 and 0, then
 * checks the 8-byte header that comes back. Each exchange is then a frame: a short command, an int
 * parameter count, and a length-prefixed byte array for each parameter. The reply has the same
 * shape and echoes the command. One test runs a full forms session through the shared streams, and
 * two check that a bad frame makes the client close the socket.
 */
package com.welbenex.viewj;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.welbenex.ecs.libcall.VPlusCall;
import com.welbenex.term.GUIHandler;
import com.welbenex.viewj.remote.ViewJClient;
import com.welbenex.viewj.ui.VFormController;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Plays the forms peer on loopback for a {@link ViewJClient}.
 */
class ViewJClientTest {
	private ServerSocket server;
	private Socket socket;
	private DataOutputStream out;
	private DataInputStream in;

	@BeforeEach
	void connect() throws Exception {
		// Port 0 picks a free port and the backlog of 1 admits the single client; binding to
		// loopback keeps the socket local.
		server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		final ViewJClient client = new ViewJClient("127.0.0.1", server.getLocalPort());
		// `activate` blocks on the connection, so it runs on a daemon thread that cannot keep the
		// JVM alive after the tests.
		Thread t = new Thread(client::activate);
		t.setDaemon(true);
		t.start();
		socket = server.accept();
		// The 20-second read timeout makes a silent client fail the test instead of hanging it.
		socket.setSoTimeout(20000);
		out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
		in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
		out.write("SYNK".getBytes(StandardCharsets.US_ASCII));
		out.writeShort(1);
		out.writeShort(0);
		out.flush();
		byte[] header = new byte[8];
		in.readFully(header);
		assertEquals("SYNK", new String(header, 0, 4, StandardCharsets.US_ASCII));
		// Bytes 4–5 of the header form a big-endian short, and byte 5 is its low byte.
		assertEquals(3, header[5]);
	}

	@AfterEach
	void close() throws IOException {
		socket.close();
		server.close();
	}

	private byte[][] frame(int command, byte[]... parameters) throws IOException {
		out.writeShort(command);
		out.writeInt(parameters.length);
		for (byte[] p : parameters) {
			out.writeInt(p.length);
			out.write(p);
		}
		out.flush();
		// Reading the reply right after the flush ties each request to its answer, so frames
		// cannot overlap.
		assertEquals(command, in.readShort());
		byte[][] reply = new byte[in.readInt()][];
		for (int i = 0; i < reply.length; ++i) {
			reply[i] = new byte[in.readInt()];
			in.readFully(reply[i]);
		}
		return reply;
	}

	private static int word(byte[] b, int offset) {
		// The cast to `short` sign-extends, so bytes FF FF read as -1.
		return (short) (((b[offset] & 0xFF) << 8) | (b[offset + 1] & 0xFF));
	}

	private static byte[] shortBytes(int v) {
		return new byte[] { (byte) (v >> 8), (byte) v };
	}

	@Test
	void servesAFormsSession(@TempDir Path dir) throws Exception {
		String file = FormsTestSupport.sampleFile(dir);
		byte[] comarea = new byte[120];
		// `comarea` starts as 120 zero bytes, and VOPENTERM answers with no parameters.
		assertEquals(0, frame(ViewJClient.CMD_VOPENTERM).length);

		byte[][] reply = frame(ViewJClient.CMD_VOPENFORMF, comarea, file.getBytes(StandardCharsets.ISO_8859_1));
		// Every later call sends the comarea returned by the call before it, and the word at
		// offset 0 is expected to be 0 each time.
		comarea = reply[0];
		assertEquals(0, word(comarea, 0));
		VFormController controller = VPlusCall.getController(comarea);
		assertNotNull(controller);
		GUIHandler gui = FormsTestSupport.screen();
		controller.setScreenHandler(gui);

		// Writes a 16-byte blank-padded name into bytes 36–51. After VGETNEXTFORM, bytes 20–35
		// read ORDER, bytes 36–51 read ITEMS, and the word at 58 is 52.
		System.arraycopy(String.format("%-16s", "$HEAD").getBytes(StandardCharsets.US_ASCII), 0, comarea, 36, 16);
		comarea = frame(ViewJClient.CMD_VGETNEXTFORM, comarea)[0];
		assertEquals(0, word(comarea, 0));
		assertEquals("ORDER", new String(comarea, 20, 16, StandardCharsets.US_ASCII).trim());
		assertEquals("ITEMS", new String(comarea, 36, 16, StandardCharsets.US_ASCII).trim());
		assertEquals(52, word(comarea, 58));

		comarea = frame(ViewJClient.CMD_VSHOWFORM, comarea)[0];
		assertEquals(0, word(comarea, 0));
		// The input is typed on the screen handler set above, so VREADFIELDS finds "4711" there.
		FormsTestSupport.type(gui, "4711");
		FormsTestSupport.enter(gui);
		comarea = frame(ViewJClient.CMD_VREADFIELDS, comarea)[0];
		assertEquals(0, word(comarea, 10));

		reply = frame(ViewJClient.CMD_VGETFIELD, comarea, shortBytes(1), new byte[6], shortBytes(6), shortBytes(0),
				shortBytes(0));
		// The 6-byte buffer comes back as "4711" plus two blanks.
		assertEquals("4711  ", new String(reply[2], StandardCharsets.ISO_8859_1));
		assertEquals(6, word(reply[4], 0));
		assertEquals(2, word(reply[5], 0));

		comarea = frame(ViewJClient.CMD_VCLOSEFORMF, reply[0])[0];
		assertEquals(0, word(comarea, 0));
		// A bare short with no parameter count follows, and the client is expected to close the
		// connection, giving -1.
		out.writeShort(12);
		out.flush();
		assertEquals(-1, in.read());
	}

	@Test
	void anUnknownCommandEndsTheSession() throws Exception {
		out.writeShort(ViewJClient.CMD_VGETKEYLABEL);
		out.writeInt(1);
		out.writeInt(120);
		out.write(new byte[120]);
		out.flush();
		// No reply frame comes back; the stream ends, so `readShort` throws EOFException.
		assertThrows(EOFException.class, () -> in.readShort());
	}

	@Test
	void aParameterLengthNoArrayCanHoldEndsTheSession() throws Exception {
		// A length of `Integer.MAX_VALUE` is declared but no bytes follow. The shorter timeout
		// makes the test fail quickly if the client waits for data instead of closing.
		socket.setSoTimeout(5000);
		out.writeShort(ViewJClient.CMD_VOPENTERM);
		out.writeInt(1);
		out.writeInt(Integer.MAX_VALUE);
		out.flush();
		assertThrows(EOFException.class, () -> in.readShort());
	}
}
