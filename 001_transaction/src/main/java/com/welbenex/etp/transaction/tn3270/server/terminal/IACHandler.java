package com.welbenex.etp.transaction.tn3270.server.terminal;

import com.welbenex.etp.transaction.tn3270.admin.ConfigurationHandler;
import com.welbenex.etp.transaction.tn3270.exception.IACException;
import com.welbenex.etp.transaction.tn3270.server.Session;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class IACHandler {
	// all byte-values are shifted to the correct byte range
	public final static byte TN3270E = 40;
	public final static byte REASON = 5;
	public final static byte REJECT = 6;
	public final static byte DEVICE_IN_USE = 1;
	/**
	 * Java bytes are signed, e.g. 0xF0 = 240 - 256 = -16.
	 */
	public final static byte SE = -16;
	public final static byte NOP = -15;
	public final static byte SB = -6;
	public final static byte WILL = -5;
	public final static byte WONT = -4;
	public final static byte DO = -3;
	public final static byte DONT = -2;
	public final static byte IAC = -1;
	public final static byte TIMING_MARK = 6;
	public final static byte END_OF_RECORD = 25;
	public final static byte TRANSMIT_BINARY = 0; // id = 0;
	public final static byte IS = 0;
	public final static byte SEND = 1;
	public final static byte TERMINAL_TYPE = 24;

	public static final byte TN3270E_ASSOCIATE = 0;
    public static final byte TN3270E_CONNECT = 1;
    public static final byte TN3270E_DEVICE_TYPE = 2;
    public static final byte TN3270E_FUNCTIONS = 3;
    public static final byte TN3270E_IS = 4;
    public static final byte TN3270E_REQUEST = 7;
    public static final byte TN3270E_SEND = 8;

	private boolean TN3270EReqFromUs = false;
	private boolean EndOfRecordReqFromUs = false;
	private boolean TransmitBinaryReqFromUs = false;

	private boolean TN3270EReqFromTerminal = false;
	private boolean EndOfRecordReqFromTerminal = false;
	private boolean TransmitBinaryReqFromTerminal = false;
	private boolean deviceTypeRequested = false;
	private boolean deviceTypeAccepted = false;
	private boolean tn3270eFunctionsFomTerminal = false;
	private enum Protocol {
		Pending, P3270, P3270e, Unknown
	}
    private Protocol protokoll = Protocol.Pending;
	private boolean autoLun = false;
	private enum EorAccepted {
		Unknown, Yes, No
	}
	private EorAccepted terminalAcceptEor = EorAccepted.Unknown;
	/**
	 * to verify a given LUN to be unique.
	 * <p>
	 * s. ConfigurationHandler.getFreeIPPosition
	 */
	private static Set<String> knownLUs = ConcurrentHashMap.newKeySet();

	private String terminalName;
	private String luName;
	private String remoteAdress;
	private String uniqueLuPart;

	private static final Logger LOG = Logger.getLogger(IACHandler.class.getName());

    public boolean isIAC(ByteBuffer buffer) {
        // Looks at absolute index 0, not at the buffer's position.
        return buffer.remaining() > 0 && buffer.get(0) == IAC;
    }
	/**
	 * This methode produd and sends the first data like options for a connected terminal.
	 */
    public void sendInitalData(Session session) throws IOException {
        // x'FF' x'FD' x'28' IAC DO TN3270E
        if (!TN3270EReqFromTerminal) {
        	// If the terminal already offered WILL TN3270E, handleWILL has answered with DO, so it
        	// is not sent twice.
        	session.send(ByteBuffer.wrap(new byte[] {IAC, DO, TN3270E}));
        }
        // Set even when nothing was sent, so a later WILL TN3270E gets no further DO.
        TN3270EReqFromUs = true;
        LOG.fine("IAC: send inital data"); //$NON-NLS-1$
    }

	/**
	 * process all IAC commands, on the socket, 
	 * until all data are processed.
	 *
	 * This is a slow process, that prossesing byte after byte. (ByteBuffer.positon).
	 *
	 * @param session using to snd data.
	 * @param buffer containing all incoming data.
	 * @return the last relevant command :
	 * {@link IacResult#nop} or {@link IacResult#negotiationSuccessful} or {@link IacResult#negotiationPending} or {@link IacResult#negotationFailed}.
	 * @throws IOException
	 * @throws IACException
	 */
    public IacResult processIAC(Session session, ByteBuffer buffer) throws IOException, IACException {
		if (LOG.isLoggable(Level.FINE)) {
	        final StringBuilder builder = new StringBuilder();
	        builder.append("processIAC (incoming): "); //$NON-NLS-1$
	        // Absolute reads leave the buffer position unchanged for parsing.
	        for (int i = buffer.position(); i < buffer.limit(); i++) {
	            builder.append(String.format("%02x", buffer.get(i) & 0xff)).append(' '); //$NON-NLS-1$
	        }

	    	LOG.fine(builder.toString()); //$NON-NLS-1$
        }

		// responses echo client-supplied names, so size the buffer by the incoming data
		final ByteBuffer latin1StringBuffer = ByteBuffer.allocate(256 + 2 * buffer.remaining());

        remoteAdress = session.getRemoteAddress();
        byte commandValue = 0;

        try {
	        do {
				int b = buffer.get();
				if (b == IAC) {
					// Only the last command in the buffer decides the returned result.
					commandValue = processCommand(buffer, latin1StringBuffer);
				}

	        } while (buffer.hasRemaining());
        }
        catch (BufferUnderflowException e) {
        	// A command split across reads ends up here. The collected responses are not sent, but
        	// state already changed by the handlers stays.
        	throw new IACException("Incomplete IAC command in buffer.");
        }

        // The flag stops DO END-OF-RECORD and DO TRANSMIT-BINARY from being sent again on later
        // calls.
        if (!EndOfRecordReqFromTerminal && !EndOfRecordReqFromUs) {

        	latin1StringBuffer.put(IAC);
        	latin1StringBuffer.put(DO);
        	latin1StringBuffer.put(END_OF_RECORD);

            EndOfRecordReqFromUs = true;
            // x'FF' x'FD' x'00' IAC DO TRANSMIT-BINARY
            latin1StringBuffer.put(IAC);
            latin1StringBuffer.put(DO);
            latin1StringBuffer.put(TRANSMIT_BINARY);
        }
        
        // The device-type exchange starts only after the terminal said WILL TN3270E and EOR
        // negotiation has begun from either side.
        if (protokoll == Protocol.P3270e && (EndOfRecordReqFromTerminal || EndOfRecordReqFromUs) && TN3270EReqFromTerminal) {
			if (deviceTypeRequested) {
				if (!deviceTypeAccepted && terminalName != null && luName != null) {
					// knownLUs is a concurrent set, but the lock keeps check-then-add atomic
					// against getNewAutoLun and the other static methods that lock the same set.
					synchronized (knownLUs) {
						if (!autoLun && knownLUs.contains(luName)) {
							latin1StringBuffer.put(IAC); // x'FF'
							latin1StringBuffer.put(SB); // x'FA'
							latin1StringBuffer.put(TN3270E); // x'28'
							latin1StringBuffer.put(TN3270E_DEVICE_TYPE); // x'02'
							latin1StringBuffer.put(REJECT); // x'06'
							latin1StringBuffer.put(REASON); // x'05'
							latin1StringBuffer.put(DEVICE_IN_USE); // x'01'
							latin1StringBuffer.put(IAC); // x'FF'
							latin1StringBuffer.put(SE); // x'F0'

							if (LOG.isLoggable(Level.FINE)) {
								LOG.log(Level.FINE, "Rejecting device request"); //$NON-NLS-1$
								LOG.log(Level.FINE, "reseting LUN=" + luName + " to null"); //$NON-NLS-1$ //$NON-NLS-2$
							}
							// Clears the negotiation flags, so the next call asks for EOR and a
							// device type again.
							luName = null;
							terminalName = null;
							TN3270EReqFromUs = false;
							EndOfRecordReqFromUs = false;
							TN3270EReqFromTerminal = false;
							EndOfRecordReqFromTerminal = false;
							deviceTypeRequested = false;
							deviceTypeAccepted = false;

							LOG.warning("Duplicate LU name."); //$NON-NLS-1$
						}
						else {
							// x'FF' x'FA' x'28' x'02' x'04' terminaltype 'FF' x'F0'
							latin1StringBuffer.put(IAC); // x'FF'
							latin1StringBuffer.put(SB); // x'FA'
							latin1StringBuffer.put(TN3270E); // x'28'
							latin1StringBuffer.put(TN3270E_DEVICE_TYPE); // x'02'
							latin1StringBuffer.put(TN3270E_IS); // x'04'
							// terminalName and luName were checked for null above. Characters
							// outside US-ASCII are encoded as '?'.
							latin1StringBuffer.put(terminalName.getBytes(Charset.forName("US-ASCII")));
							latin1StringBuffer.put(TN3270E_CONNECT); // x'01'
							latin1StringBuffer.put(luName.getBytes(Charset.forName("US-ASCII")));
							latin1StringBuffer.put(IAC); // x'FF'
							latin1StringBuffer.put(SE); // x'F0'
							deviceTypeAccepted = true;
							knownLUs.add(luName);
							if (LOG.isLoggable(Level.FINE)) {
								LOG.log(Level.FINE, "Accepting device request"); //$NON-NLS-1$
								LOG.log(Level.FINE, "adding LUN=" + luName + " to knownLUs"); //$NON-NLS-1$ //$NON-NLS-2$
							}
						}
					}
				}
			}
			else {
				// x'FF' x'FA' x'28' x'08' x'02' x'FF' x'F0' IAC SB TN3270E SEND DEVICE-TYPE
				latin1StringBuffer.put(IAC); // x'FF'
				latin1StringBuffer.put(SB); // x'FA'
				latin1StringBuffer.put(TN3270E); // x'28'
				latin1StringBuffer.put(TN3270E_SEND); // x'08'
				latin1StringBuffer.put(TN3270E_DEVICE_TYPE); // x'02'
				latin1StringBuffer.put(IAC); // x'FF'
				latin1StringBuffer.put(SE); // x'F0'
				deviceTypeRequested = true;
			}
		}
		
        if (commandValue == NOP) {
           LOG.fine("IAC: nop"); //$NON-NLS-1$
           return IacResult.nop;
        }
        
        if (terminalAcceptEor == EorAccepted.No || protokoll == Protocol.Unknown) {
            return IacResult.negotationFailed;
        }
        
        IacResult result;
        // DO or WILL TIMING-MARK is answered with WONT or DONT, but is reported to the caller as a
        // no-op.
        if (commandValue == TIMING_MARK) {
            LOG.fine("IAC: TIMING-MARK"); //$NON-NLS-1$
            result = IacResult.nop;
        }
        else if (protokoll == Protocol.P3270 || (protokoll == Protocol.P3270e && tn3270eFunctionsFomTerminal && luName != null)) {
            LOG.fine("IAC: negotiation successful"); //$NON-NLS-1$
            result = IacResult.negotiationSuccessful;
        }
        else {
            LOG.fine("IAC: negotiation pending"); //$NON-NLS-1$
            result = IacResult.negotiationPending;
        }

		// Switches from writing to reading, so send gets exactly the bytes collected above.
		latin1StringBuffer.flip();

		if (LOG.isLoggable(Level.FINE)) {

			final StringBuilder builder = new StringBuilder();
			builder.append("processIAC (outgoing): "); //$NON-NLS-1$


			final int limit = latin1StringBuffer.limit();
			if (limit > 0) {
				for (int i = latin1StringBuffer.position(); i < limit; i++) {
					builder.append(String.format("%02x", latin1StringBuffer.get(i) & 0xff)).append(' '); //$NON-NLS-1$
				}
			}
			else {
				builder.append("buffer is empty");
			}

			LOG.fine(builder.toString());
		}

        session.send(latin1StringBuffer);
        return result;
    }

    /**
     * Take one IAC command, starting at the byte after IAC, and process it.
	 * This methode write in the buffer, but don't flip it.
     * 
     * @param buffer an IAC buffer with point to position after IAC.
     * @param latin1StringBuffer to colect response commands.
     * @return the processed IAC command, or 0;
     * @throws IACException 
     */
	private byte processCommand(ByteBuffer buffer, ByteBuffer latin1StringBuffer) throws IACException {
		// A buffer that ends right after IAC gives 0, which is neither NOP nor TIMING_MARK, so the
		// caller falls through to the protocol checks.
		if (!buffer.hasRemaining()) return 0;

		byte commandValue = buffer.get();
		switch (commandValue) {
		case IAC:
			// Steps back one byte so the outer loop reads this IAC again as the start of the next
			// command.
			buffer.position(buffer.position() - 1);
			break;
		case DONT:
			commandValue = handleDont(buffer, latin1StringBuffer);
			break;
		case DO:
			commandValue = handleDo(buffer, latin1StringBuffer);
			break;
		case SB:
			handleSubnegotiation(buffer, latin1StringBuffer);
			break;
		case WONT:
			commandValue = handleWont(buffer, latin1StringBuffer);
			break;
		case WILL:
			commandValue = handleWILL(buffer, latin1StringBuffer);
			break;
		default:
			break;
		}
		return commandValue;
	}

	/**
	 * Take one SB command, start the byte after IAC SB. (IAC SB) process it, return pos after process.
	 * This methode write in the buffer, but don't flip it.
	 *
	 * @param buffer an IAC buffer with point to position after IAC SB.
	 * @param latin1StringBuffer to colect response commands.
	 * @throws IACException
	 */
	private void handleSubnegotiation(ByteBuffer buffer, ByteBuffer latin1StringBuffer) throws IACException {
		byte subCommandId = buffer.get();
		byte subOptionId;

		// Other TN3270E sub-options consume only two bytes here. The outer loop skips the rest up
		// to the next IAC, and the trailing SE hits the default branch.
		if (subCommandId == TN3270E) {
			subOptionId = buffer.get();
			switch (subOptionId) {
			case TN3270E_FUNCTIONS:
				handle3270Functions(buffer, latin1StringBuffer);
				break;
			case TN3270E_DEVICE_TYPE:
				handle3270EDeviceType(buffer, latin1StringBuffer);
				break;
			}
		}
		else if (subCommandId == TERMINAL_TYPE) {
			//easy, any response is fine.
			subOptionId = buffer.get();
			if (subOptionId == IS) {
				// A name can never be longer than the bytes left in the buffer.
				byte[] buf = new byte[buffer.remaining()];
				byte b = buffer.get();
				int bIndex = 0;
				// run up to IAC
				while (b != IAC) {
					if (bIndex == buf.length) {
						throw new IACException("No IAC Found during Terminal Type subnegotiation.");
					}
					buf[bIndex++] = b;
					if (!buffer.hasRemaining()) {
						throw new IACException("buffer unexpectedly empty");
					}
					b = buffer.get();
				}

				if (bIndex != 0) {
					terminalName = new String(buf, 0, bIndex, Charset.forName("US-ASCII"));
				}

				// Plain 3270 has no device-type exchange, so both flags are set here and the LU
				// name is always generated.
				luName = getNewAutoLun();
				autoLun = true;
				deviceTypeRequested = true;
				deviceTypeAccepted = true;

				//only Terminal type is here only default 3270 protocol
				protokoll = Protocol.P3270;
			}
		}
	}

	/**
	 * Take one SB TN3270E FUNCTIONS command, start the byte after IAC SB TN3270E FUNCTIONS. (IAC SB TN3270E FUNCTIONS) process it, return pos after process.
	 * This methode write in the buffer, but don't flip it.
	 *
	 * @param buffer an IAC buffer with point to position after IAC SB TN3270E FUNCTIONS.
	 * @param latin1StringBuffer to colect response commands.
	 * @throws IACException
	 */
	private void handle3270Functions(ByteBuffer buffer, ByteBuffer latin1StringBuffer) throws IACException {
		byte ff = buffer.get();
		// 7 is the value of TN3270E_REQUEST. The reply is FUNCTIONS IS with no function bytes.
		if (ff == 7) {
			// x'FF' x'FA' x'28' x'03' FUNCTIONS IS x'04' x'FF' x'F0'
			latin1StringBuffer.put(IAC); // x'FF'
			latin1StringBuffer.put(SB); // x'FA'
			latin1StringBuffer.put(TN3270E); // x'28'
			latin1StringBuffer.put(TN3270E_FUNCTIONS); // x'03'
			latin1StringBuffer.put(TN3270E_IS); // x'04'
			latin1StringBuffer.put(IAC); // x'FF'
			latin1StringBuffer.put(SE); // x'F0'
		}

		// Skips the function list up to the IAC of IAC SE.
		while (ff != IAC) {
			ff = buffer.get();
		}

		tn3270eFunctionsFomTerminal = true;

		// Consumes the SE, which takes the default branch.
		processCommand(buffer, latin1StringBuffer);
	}

	/**
	 * Take one SB TN3270E DEVICE-TYPE command, start the byte after IAC SB TN3270E DEVICE-TYPE. (IAC SB TN3270E DEVICE-TYPE) process it, return pos after process.
	 * This methode write in the buffer, but don't flip it.
	 *
	 * @param buffer an IAC buffer with point to position after IAC SB TN3270E DEVICE-TYPE.
	 * @param latin1StringBuffer to colect response commands.
	 * @throws IACException
	 */
	private void handle3270EDeviceType(ByteBuffer buffer, ByteBuffer latin1StringBuffer) throws IACException {
		byte deviceTypeCommand = buffer.get();
		if (deviceTypeCommand == TN3270E_REQUEST) {
			byte[] buf = new byte[buffer.remaining()];
			byte b = buffer.get();
			int bIndex = 0;
			// run until IAC byte, 0x00 or 0x01 indicating the lun name follows.
			while (b != SEND && b != IS && b != IAC) {
				if (bIndex == buf.length) {
					throw new IACException("Malformed buffer when reading terminalName");
				}
				buf[bIndex++] = b;
				if (!buffer.hasRemaining()) {
					throw new IACException("Buffer unexpectedly empty");
				}
				b = buffer.get();
			}

			if (bIndex != 0) {
				terminalName = new String(buf, 0, bIndex, Charset.forName("US-ASCII"));
			}

			// CONNECT: the LU name follows
			if (b == SEND) {
				int luNameIndex = 0;
				byte luNameValue = buffer.get();
				buf = new byte[buffer.remaining()];
				while (luNameValue != IAC) {
					if (luNameIndex == buf.length) {
						throw new IACException("Malformed buffer when reading luName");
					}
					buf[luNameIndex++] = luNameValue;
					luNameValue = buffer.get();
				}

				if (luNameIndex > 0) {
					// Add a unique part to the LUName.
					if (ConfigurationHandler.getInstance().isMakeLunUnique()) {
						// getNewAutoLun registers the generated suffix itself, and uniqueLuPart
						// keeps it so lunDisconnected can remove it along with the full name.
						final String lu = getNewAutoLun();
						uniqueLuPart = lu;
						luName = new String(buf, 0, luNameIndex, Charset.forName("US-ASCII")) + (lu != null ? lu : "");
					}
					else {
						luName = new String(buf, 0, luNameIndex, Charset.forName("US-ASCII"));
					}
					
					// Consumes the SE after the IAC that ended the name; SE takes the default
					// branch. With an empty name the SE is left for the outer loop, which skips
					// it.
					processCommand(buffer, latin1StringBuffer);
				}
			}
			else {
				// autoLun makes processIAC skip its duplicate check, because this name is already
				// in knownLUs.
				luName = getNewAutoLun();
				autoLun = true;
			}
		}
	}

	/**
	 * Take one DO command, start the byte after IAC DO command.
	 * This methode write in the buffer, but don't flip it.
	 *
	 * @param buffer an IAC buffer with point to position after IAC DO.
	 * @param latin1StringBuffer to colect response commands.
	 * @return the DO command.
	 */
	private byte handleDo(ByteBuffer buffer, ByteBuffer latin1StringBuffer) {
		byte commandValue = buffer.get();

		// Only these three options are agreed to; every other DO is answered with WONT.
		if (commandValue == END_OF_RECORD || commandValue == TN3270E || commandValue == TRANSMIT_BINARY) {
			latin1StringBuffer.put(IAC);
			latin1StringBuffer.put(WILL);
			latin1StringBuffer.put(commandValue);
		}
		else {
			latin1StringBuffer.put(IAC);
			latin1StringBuffer.put(WONT);
			latin1StringBuffer.put(commandValue);
		}

		return commandValue;
	}

	/**
	 * take one DONT command, start the byte after IAC DONT command.
	 * This methode write in the buffer, but don't flip it.
	 *
	 * @param buffer an IAC buffer with point to position after IAC DONT.
	 * @param latin1StringBuffer to colect response commands.
	 * @return the DONT command.
	 */
	private byte handleDont(ByteBuffer buffer, ByteBuffer latin1StringBuffer) {
		byte commandValue = buffer.get();

		// Every DONT is answered with WONT, whatever the option.
		latin1StringBuffer.put(IAC);
		latin1StringBuffer.put(WONT);
		latin1StringBuffer.put(commandValue);
		return commandValue;
	}

	/**
	 * take one WONT command, start the byte after IAC WONT command.
	 * This methode write in the buffer, but don't flip it.
	 *
	 * @param buffer an IAC buffer with point to position after IAC WONT.
	 * @param latin1StringBuffer to colect response commands.
	 * @return the WONT command.
	 */
	private byte handleWont(ByteBuffer buffer, ByteBuffer latin1StringBuffer) {
		byte commandValue = buffer.get();

		switch (commandValue) {
		case TERMINAL_TYPE:
			// Makes processIAC return negotationFailed.
			protokoll = Protocol.Unknown;
			LOG.severe("Terminal rejected. It refused to send TERMINAL_TYPE"); //$NON-NLS-1$
			break;

		// A terminal without TN3270E falls back to TERMINAL-TYPE negotiation for plain 3270.
		case TN3270E:
			latin1StringBuffer.put(IAC);
			latin1StringBuffer.put(DO);
			latin1StringBuffer.put(TERMINAL_TYPE);
			protokoll = Protocol.Pending;
			break;

		case END_OF_RECORD:
			// Setting this flag stops processIAC from sending DO END-OF-RECORD again.
			EndOfRecordReqFromTerminal = true;
			break;
		}
		return commandValue;
	}

	/**
	 * take one WILL command, start the byte after IAC WILL command.
	 * This methode write in the buffer, but don't flip it.
	 *
	 * @param buffer an IAC buffer with point to position after IAC WILL.
	 * @param latin1StringBuffer to colect response commands.
	 * @return the WILL command.
	 */
	private byte handleWILL(ByteBuffer buffer, ByteBuffer latin1StringBuffer) {
		byte commandValue = buffer.get();

		// Any other option is refused with DONT.
		if (!(commandValue == TN3270E || commandValue == END_OF_RECORD || commandValue == TRANSMIT_BINARY || commandValue == TERMINAL_TYPE)) {
			latin1StringBuffer.put(IAC);
			latin1StringBuffer.put(DONT);
			latin1StringBuffer.put(commandValue);
			return commandValue;
		}

		switch (commandValue) {
		case TRANSMIT_BINARY:
			if (!TransmitBinaryReqFromUs) {
				// x'FF' x'FD' x'00' IAC DO TRANSMIT-BINARY
				latin1StringBuffer.put(IAC);
				latin1StringBuffer.put(DO);
				latin1StringBuffer.put(TRANSMIT_BINARY);
				TransmitBinaryReqFromTerminal = true;
			}
			TransmitBinaryReqFromTerminal = true;
			break;
		case TERMINAL_TYPE:
			// Asks the terminal to send its type, which is answered by TERMINAL-TYPE IS in
			// handleSubnegotiation.
			latin1StringBuffer.put(IAC);
			latin1StringBuffer.put(SB);
			latin1StringBuffer.put(TERMINAL_TYPE);
			latin1StringBuffer.put(SEND);
			latin1StringBuffer.put(IAC);
			latin1StringBuffer.put(SE);
			break;
		case END_OF_RECORD:
			if (!EndOfRecordReqFromUs) {
				// x'FF' x'FD' x'19' IAC DO END-OF-RECORD
				latin1StringBuffer.put(IAC); // x'FF'
				latin1StringBuffer.put(DO); // 0xFD
				latin1StringBuffer.put(END_OF_RECORD); // 0x19
				EndOfRecordReqFromTerminal = true;
			}
			EndOfRecordReqFromTerminal = true;
			terminalAcceptEor = EorAccepted.Yes;
			break;
		case TN3270E:
			// sendInitalData sets TN3270EReqFromUs, so after our DO the terminal's WILL is not
			// answered with a second DO.
			if (!TN3270EReqFromUs) {
				// x'FF' x'FD' x'28' IAC DO TN3270E
				latin1StringBuffer.put(IAC); // x'FF'
				latin1StringBuffer.put(DO); // 0xFD
				latin1StringBuffer.put(TN3270E); // 0x28
			}
			TN3270EReqFromTerminal = true;
			protokoll = Protocol.P3270e;
			break;
		}
		return commandValue;
	}

	/**
	 * Generate an LUName. (UpperCase)
	 * 
	 * The LUName is generated from the remote adress and expected to be unique.
	 * To ensure uniqueness use a knownLuNames an a workaround for the (unique) LU-Name <br>
	 * add (...).setMakeLunUnique(true).<br>
	 * <p>
	 * s. ConfigurationHandler.getFreeIPPosition
	 * 
     * @return generated LUName
     * @throws IACException 
     */
	private String getNewAutoLun() throws IACException {
		String lun = "";

		LOG.log(Level.FINE, "remoteAdress=" + remoteAdress); //$NON-NLS-1$

		// IPV6 check. IPv6 have multiple ':' chars.
		StringTokenizer st;
		int radix = 10;
		long count = remoteAdress.chars().filter(num -> num == ':').count();
		if (count > 1) {
			radix = 16;
			// Keeps the text between '/' and the port colon and drops the brackets. Empty groups
			// from "::" produce no token.
			final String address = remoteAdress.substring(remoteAdress.indexOf('/') + 1, remoteAdress.lastIndexOf(':')).replaceAll("\\[", "").replaceAll("\\]", ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			st = new StringTokenizer(address, ":"); //$NON-NLS-1$
		}
		else {
			final String address = remoteAdress.substring(remoteAdress.indexOf('/') + 1, remoteAdress.indexOf(':'));
			st = new StringTokenizer(address, "."); //$NON-NLS-1$
		}

		int freeIPPosition = ConfigurationHandler.getInstance().getFreeIPPosition();
		if (LOG.isLoggable(Level.FINE)) {
			LOG.log(Level.FINE, "freeIPPosition=" + freeIPPosition); //$NON-NLS-1$
		}

		int tokenCount = st.countTokens();

		for (int i = 1; i < tokenCount + 1; i++) {
			String t = st.nextToken();
			// IPv6 groups are parsed as hex and IPv4 parts as decimal. Both are written in
			// upper-case hex, padded to two digits when shorter, e.g. "10" becomes "0A" and "fe80"
			// becomes "FE80".
			final String asHex = Integer.toHexString(Integer.parseInt(t, radix));
			if (i != freeIPPosition) {
				if (asHex.length() == 1) {
					t = "0" + asHex;
				}
				else {
					t = asHex;
				}
				lun += t.toUpperCase();
			}
			else {
				// it's a Job's unique IP address
				lun += "00";
			}
		}

		synchronized (knownLUs) {
			// With freeIPPosition 0 no part of the name is reserved for a counter, so any
			// collision is final. This also keeps pos (-2 here) from being used.
			if (freeIPPosition == 0 && knownLUs.contains(lun)) {
				throw new IACException("No unique LUName possible. FreeIPJob must be set.");
			}

			int k = 1;
			int pos = (freeIPPosition - 1) * 2;
			int max = ConfigurationHandler.getInstance().getMaxLunSessions();
			// A negative configured maximum means 100.
			if (max < 0) {
				max = 100;
			}
			int count2 = 2;

			// Counter runs "01" to "09", then "10" up to max - 1. Example: "0A010200" taken gives
			// "0A010201", then "0A010202". count2 is the width of the last counter written, so
			// each pass replaces exactly that text.
			while (knownLUs.contains(lun)) {
				String k2 ;
				if (k < 10) {
					k2 = "0" + k;
				}
				else if (k < max) {
					k2 = "" + k;
				}
				else {
					throw new IACException("No unique LUName possible. " + max + " sessions with the same IP address is not possible.");
				}
				lun = lun.substring(0, pos) + k2 + lun.substring(pos + count2, lun.length());
				count2 = k2.length();
				k++;
			}
			// The name is registered while still holding the lock, so no other session can take it
			// between the check and the add.
			knownLUs.add(lun);
		}

		return lun;
	}

    public String getTerminalName() {
        return terminalName;
    }

    public String getLuName() {
        return luName;
    }

    public boolean is3270e() {
        return protokoll == Protocol.P3270e;
    }

	public boolean isLuNameFromTerminal() {
		return !autoLun;
	}

	/**
	 * tell the IAC handler, the connection is lost.
	 * <p>
	 * remove the IAC entry, out of the knownLUs (LU-Names) List
	 */
	public void lunDisconnected() {
		if (luName == null) return;
		
		if (LOG.isLoggable(Level.FINE)) {
			LOG.log(Level.FINE, "remove LUN=" + luName); //$NON-NLS-1$
		}
		synchronized (knownLUs) {
			// Also runs after a forced removal; removing a missing name is a no-op.
			knownLUs.remove(luName);
			if (uniqueLuPart != null) {
				knownLUs.remove(uniqueLuPart);
			}
			if (LOG.isLoggable(Level.FINE)) {
				final String s;
				if (knownLUs.contains(luName)) {
					s = "failed to remove ";
				}
				else {
					s = "successful remove";
				}
				LOG.log(Level.FINE, s + " LUN=" + luName);  //$NON-NLS-1$
			}
		}
	}

	/**
	 * Get the current count of known LU names.
	 *
	 * @return The number of currently registered LUNames
	 */
	public static int getKnownLuCount() {
		synchronized (knownLUs) {
			return knownLUs.size();
		}
	}

	/**
	 * Get a snapshot of all currently known LU names.
	 *
	 * @return A copy of all current LUNames
	 */
	public static Set<String> getKnownLuSnapshot() {
		synchronized (knownLUs) {
			// The copy is taken under the lock, so it matches one moment of the set.
			return new HashSet<>(knownLUs);
		}
	}

	/**
	 * Force disconnect a specific LUName via JMX.
	 * This removes the LUName from the known LUs set, so it can be reused
	 * by other connections. This is administrative only and does
	 * not actively terminate the TCP connection.
	 *
	 * @param luName The LUName to disconnect
	 * @return true if the LUName was found and removed, false otherwise
	 */
	public static boolean forceLunDisconnect(String luName) {
		if (luName == null || luName.isEmpty()) {
			return false;
		}

		synchronized (knownLUs) {
			// Only the shared set changes; the owning handler keeps its luName.
			final boolean removed = knownLUs.remove(luName);
			if (removed && LOG.isLoggable(Level.INFO)) {
				LOG.log(Level.INFO, "Force disconnected LUN={0} via JMX", luName);
			}
			return removed;
		}
	}

	/**
	 * Clear all LUNames from the known set via JMX.
	 * This removes all LU tracking, allowing all previously known
	 * LU names to be reused.
	 *
	 * @return The number of LUNames that were cleared
	 */
	public static int clearAllLuns() {
		synchronized (knownLUs) {
			final int count = knownLUs.size();
			knownLUs.clear();
			if (LOG.isLoggable(Level.WARNING)) {
				LOG.log(Level.WARNING, "Cleared all {0} known LUNs via JMX", count);
			}
			return count;
		}
	}
}
