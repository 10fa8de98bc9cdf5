/*
 * Drives one TN3270 terminal connection: it negotiates telnet options, decodes incoming 3270 data
 * streams into the input message of the current screen format, and paints output messages back
 * onto the screen as 3270 data streams. receive collects socket bytes until a record ends with
 * EOR. readMask then decodes the AID key, the cursor and the SBA-addressed field data into the
 * DFields of currentMask and copies them into its input MSG. In IMS mode that message goes to
 * IMSHandler. In BMS mode it becomes a name/value map sent over HTTP to the configured ETP
 * endpoint, and the reply becomes a new format fed through processMpsAnswer. Output messages flow
 * through sendMsgToTerminal and sendMask, and the error and login paths depend on imsHandler,
 * which exists only after telnet negotiation succeeds.
 */
package com.welbenex.etp.transaction.tn3270.server.terminal;

import com.welbenex.etp.transaction.tn3270.admin.ConfigurationHandler;
import com.welbenex.etp.transaction.tn3270.exception.FormatNotFoundException;
import com.welbenex.etp.transaction.tn3270.exception.IACException;
import com.welbenex.etp.transaction.tn3270.ims.CharConverter;
import com.welbenex.etp.transaction.tn3270.ims.IMSHandler;
import com.welbenex.etp.transaction.tn3270.mfs.BMSUtil;
import com.welbenex.etp.transaction.tn3270.mfs.CursorPosition;
import com.welbenex.etp.transaction.tn3270.mfs.DField;
import com.welbenex.etp.transaction.tn3270.mfs.Format;
import com.welbenex.etp.transaction.tn3270.mfs.LoginFormat;
import com.welbenex.etp.transaction.tn3270.mfs.MField;
import com.welbenex.etp.transaction.tn3270.mfs.MSG;
import com.welbenex.etp.transaction.tn3270.security.SecurityController;
import com.welbenex.etp.transaction.tn3270.server.SendException;
import com.welbenex.etp.transaction.tn3270.server.Session;
import com.welbenex.etp.transaction.tn3270.server.SessionHandler;
import com.welbenex.etp.transaction.tn3270.server.mps.Dispatcher;
import com.welbenex.etp.transaction.tn3270.server.mps.MpsMsgSource;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Is both the socket session and a message source; the overridden message-source methods such as
 * processMpsAnswer, sendErrorMsg, getName and getCurrentFormatName all act on the single
 * currentMask this session holds.
 */
public class TerminalSession extends Session implements MpsMsgSource {

    /**
     * Capacity of the receive buffer and of every outgoing screen buffer; a screen whose orders,
     * attributes and values exceed 4096 bytes makes ByteBuffer.put throw BufferOverflowException.
     */
    private static final int BUFFER_SIZE = 4096;

    /**
     * Seven bytes written at the start of each screen when TN3270E was negotiated; readMask
     * likewise expects a five-byte header in front of terminal input.
     */
    private static final byte[] MASK_DEF_PREFIX =
            {0x00, 0x00, 0x00, 0x00, 0x00, (byte) 0xF5, 0x03}; // TN3270E header, Erase/Write command and WCC
    /**
     * Two-byte start used instead of MASK_DEF_PREFIX when TN3270E was not negotiated, so no
     * TN3270E header is sent.
     */
    private static final byte[] MASK_DEF_PREFIX_NOEXT = {(byte) 0xf5, (byte) 0xf2};
    private static final byte IAC = (byte) 0xFF;
    private static final byte EOR = (byte) 0xEF;
    /**
     * Telnet IAC EOR pair closing every screen; receive treats a chunk whose last byte is EOR as a
     * complete record.
     */
    private static final byte[] MASK_DEF_SUFFIX = {IAC, EOR};

    /**
     * 3270 orders written into outgoing streams; SBA is also the separator readMask looks for
     * between input fields, and SF doubles as an in-value marker in
     * processFieldValueWithEmbeddedOrders.
     */
    public static final byte ORDER_SBA = (byte) 0x11;
    public static final byte ORDER_IC  = (byte) 0x13;
    public static final byte ORDER_SF  = (byte) 0x1D;
    public static final byte ORDER_SFE = (byte) 0x29;
    /**
     * First byte of a TN3270E header for plain 3270 data; readMask rejects any other data type
     * with a system message.
     */
    public static final byte TN3270E_DATA_TYPE_3270 = (byte) 0x00;

    /**
     * Owns telnet negotiation and the LU name; it is created in the constructor, and its LU name
     * may be null, as close allows for.
     */
    private IACHandler iacHandler;
    /**
     * Null until handleIAC sees a successful negotiation; every path that shows a home, login or
     * shutdown screen needs it, so those paths must not run before that point.
     */
    private IMSHandler imsHandler;
    private String user;
    /**
     * Screen format currently on the terminal: input is parsed against it and output is painted
     * from it; processMpsAnswer, the BMS reply path and setCurrentMask replace it.
     */
    private Format currentMask;
    /**
     * Output descriptor last switched to; set when processMpsAnswer changes format or the BMS path
     * builds one, cleared when a format lookup fails.
     */
    private String currentOuputDescriptor;
    private static final Logger LOG = Logger.getLogger(TerminalSession.class.getName());
    /**
     * Once set, the login mask after negotiation and every later terminal input are answered with
     * the shutdown notification instead of normal processing.
     */
    private boolean shutdownInProgress;

    private SocketAddress socketAddress;
    /**
     * Created lazily by the first BMS-mode input and taken over by close under this object's
     * monitor, so only one close path ends and shuts it down.
     */
    private HttpHandler httpHandler = null;

    /**
     * buffer wraps bufferArr, so receive can inspect raw bytes by index while reads advance
     * buffer's position; both are null between records.
     */
    private byte[] bufferArr;
    private ByteBuffer buffer;

    /**
     * True when the configured facility type is bms in any letter case; it selects HTTP forwarding
     * instead of IMSHandler in readMask and changes how CLEAR is handled.
     */
    private boolean bmsFacility;
    private String etpEndpoint;


    /**
     * Starts telnet negotiation at once by sending the IAC handler's opening data, then records
     * the peer address and reads facility type and endpoint once; later configuration changes do
     * not reach an open session.
     */
    public TerminalSession(SocketChannel socketChannel, SessionHandler<TerminalSession> handler) throws IOException {
        super(socketChannel, handler);
        iacHandler = new IACHandler();
        iacHandler.sendInitalData(this);
        socketAddress = socketChannel.socket().getRemoteSocketAddress();
        bmsFacility = "bms".equalsIgnoreCase(ConfigurationHandler.getInstance().getFacilityType());
        etpEndpoint = ConfigurationHandler.getInstance().getEtpEndpoint();
        LOG.log(Level.FINE, "terminal connection from: {0}", socketAddress);
    }

    @Override
    public void processMpsAnswer(String source, String outputDescriptor, ByteBuffer buffer, int transactionMonitorType) throws SendException {
        // Entry for ordinary answers; always delegates with demo mode off.
        processMpsAnswer(source, outputDescriptor, buffer, false, transactionMonitorType);
    }

       /**
        * Looks for the output MSG in the current format first; only when that format lacks the
        * descriptor does it load another format from the store, which also updates
        * currentOuputDescriptor. A missing format sends the terminal to the home mask with an
        * error text instead of throwing.
        */
       public void processMpsAnswer(String source, String outputDescriptor, ByteBuffer buffer, boolean demoMode, int transactionMonitorType) throws TerminalSendException {
           MSG msg = currentMask.getOutputMsg(outputDescriptor);
           if (msg == null){
               try {
                   currentMask = ConfigurationHandler.getInstance().getFormatStore().getFormatByOutputMsg(outputDescriptor);
                   // Demo mode calls fill on the newly loaded format and flags it;
                   // sendMsgToTerminal repeats fill for a flagged format on every send.
                   if (demoMode) {
                       currentMask.fill();
                       currentMask.setDemoMode(demoMode);
                   }
                   msg = currentMask.getOutputMsg(outputDescriptor);
                   currentOuputDescriptor = outputDescriptor;
               } catch (FormatNotFoundException excep) {
                   LOG.log(Level.SEVERE, " FMT with OUTPUT MSG "+outputDescriptor+" not found.", excep);
                   currentOuputDescriptor = null;
                   imsHandler.showHomeMask(" FMT with OUTPUT MSG "+outputDescriptor+" not found.", false);
                   return;
               }
           }
           // The skip is relative, so the caller must pass a buffer positioned at those four
           // bytes; the BMS path in readMask builds one starting at position zero.
           buffer.position(buffer.position()+4); // skip four leading bytes that are not displayable in the MFS format
           msg.read(buffer);
           sendMsgToTerminal(msg);
    }
    
    /**
     * Public output path without a system message; the values of msg are applied to currentMask,
     * whichever format msg came from.
     */
    public void sendMsgToTerminal(MSG msg) throws TerminalSendException {
        sendMsgToTerminal(msg, null);
    }

    public void setShutdownInProgress() {
        this.shutdownInProgress = true;
    }

    /**
     * Copies every named MField of msg into the DField of currentMask with the same name; DFields
     * without a name or without a matching MField keep their previous values, so earlier screen
     * data stays unless overwritten.
     */
    private void sendMsgToTerminal(final MSG msg, final String sysMsg) throws TerminalSendException {
        //set Value
        Iterator dfields = currentMask.getDFields();
        while (dfields.hasNext()) {
            DField field = (DField) dfields.next();
            if (field.getName() != null) {
                MField mfield = msg.getMField(field.getName());
                if (mfield != null) {
                    field.setField(mfield, this);
                }
            }
        }
        
        // fill runs after the copied values are set, so it sees them.
        if (currentMask.isDemoMode()) {
            currentMask.fill();
        }

        // A non-empty system message goes into the format's own system-message field when it has
        // one; otherwise it is handed to sendMask to draw at row 24. An empty string with no such
        // field still reaches sendMask, which then writes an empty message field, while null
        // writes none.
        DField sysMsgField = currentMask.getFieldSysMsg();
        if (sysMsg != null && !"".equals(sysMsg) && sysMsgField != null) {
            sysMsgField.setStringValue(sysMsg);
            sendMask(currentMask);
        } else {
            sendMask(currentMask, sysMsg);
        }
    }

    // send Message without systemMessage
    private void sendMask(final Format mask) throws TerminalSendException {
        sendMask(mask, null);
    }

    /**
     * Builds the whole screen in one fixed buffer: prefix, one SBA plus start-field order per
     * DField with its value, an optional row-24 system message, terminators for open fields, then
     * cursor address, insert-cursor order and IAC EOR. The buffer is sent in one call; an I/O
     * failure closes the session with a classified reason before rethrowing.
     */
    private void sendMask(final Format mask, final String sysMsg) throws TerminalSendException {
        ByteBuffer b = ByteBuffer.allocate(BUFFER_SIZE);
        
        // Whether the TN3270E header is sent depends on what negotiation agreed, not on
        // configuration.
        if (iacHandler.is3270e())
            b.put(MASK_DEF_PREFIX);
        else
            b.put(MASK_DEF_PREFIX_NOEXT);
      
        Iterator dfields = mask.getDFields();
        DField curCursorField = null;
        while (dfields.hasNext()) {
            DField f = (DField) dfields.next();
            b.put(ORDER_SBA);
            // A field's attribute occupies the cell at its row and column, so its data starts one
            // column further.
            CursorPosition.fromFMT(f.getRow(), f.getColumn()).to32DataStream(b);
            // The SFE count is the number of type/value pairs: one for the basic attribute written
            // with type 0xC0, plus one per two extended-attribute bytes; four extended bytes give
            // 1 + 4/2 = 3.
            if (f.hasExtendetAttributes()) {
                b.put(ORDER_SFE);
                b.put((byte) (1 + f.getExtendetAttributes().length / 2)); // 2 byte exts + 1 feature byte
                // feature byte
                // 1100.0000   8-Bit attribute 1 Presentation Attribute Extended foreground/background color
                // 1100.1000   8-Bit attribute 2 Presentation Attribute Extended highlighting
                b.put((byte) 0xC0);
                b.put(f.getAttributes());
                b.put(f.getExtendetAttributes());
            } else {
                b.put(ORDER_SF);
                b.put(f.getAttributes());
            }
            // A null value leaves the field without data; a value may contain SF markers that
            // split it into segments.
            if (f.getValue() != null) {
                processFieldValueWithEmbeddedOrders(b, f.getValue(),  f.getRow(), f.getColumn());
            }
            // Only the first field asking for the cursor counts; later requests are ignored.
            if (curCursorField == null && f.isCursorRequest()) {
                curCursorField = f;
            }
        }
        //   Now place the system message
        if (sysMsg != null) {
            // The message field sits at row 24, column 2 with its own attribute; its text passes
            // through both converters, first to transaction-monitor bytes, then to terminal bytes.
            b.put(ORDER_SBA);
            CursorPosition.fromFMT(24, 2).to32DataStream(b);
            b.put(ORDER_SF);
            b.put((byte) 0x28);
            byte[] sysByteMsg = CharConverter.toTransactionMonitor(sysMsg);
            b.put(CharConverter.toTerminal(sysByteMsg));
        }

        // correct the buffer if it's not ended with an attribute field
        terminateModFields(mask, b);
        b.put(ORDER_SBA);
        CursorPosition position = mask.getCursorPosition(); // set cursor position from mask data
        // if a field requested the cursor - set cursor position to the first such field
        if (curCursorField != null) {
            // Column plus one puts the cursor on the first data cell instead of the attribute
            // cell.
            position = CursorPosition.fromFMT(curCursorField.getRow(), curCursorField.getColumn() + 1);
        }
        position.to32DataStream(b);
        b.put(ORDER_IC);
        b.put(MASK_DEF_SUFFIX);
        // flip limits the send to the bytes written, starting at zero.
        b.flip();
        try {
            send(b);
        } catch (IOException e) {
            // The reason is classified once and used for both the log and close, so the session
            // records why it ended.
            DisconnectReason reason = classifyIOException(e);
            LOG.log(Level.INFO, "Terminal {0} write error: {1} - {2}",
                new Object[]{getLuName(), reason, e.getMessage()});
            close(reason);
            throw new TerminalSendException("i/o error", this, e);
        }
    }

    /**
     * Process byte array with possible attribute occurrences inside.
     * If attribute occurrence - take two bytes from byte array - order byte and attribute byte and convert it, write into buffer
     * Else - just put byte into buffer.
     * @param b buffer the data stream is written to
     * @param bs content of prepared fields for tn3270
     * @param row  row
     * @param col  column
     */    
    private void processFieldValueWithEmbeddedOrders(final ByteBuffer b, final byte[] bs, final int row, final int col) {
        // a trailing ORDER_SF without attribute byte is written as part of the string
        int currentStringStartIndex = 0;
        // Counts screen cells used by earlier segments of this value, text plus one attribute cell
        // each. Example: value A B SF x C D at row r, column c writes SBA to (r, c+1), A B, SF
        // with converted x; screenOffset becomes 2 - 0 + 1 = 3 and C D follow from i = 4 with no
        // new address. A further SF would be addressed at c+1+3, where C sits.
        int screenOffset = 0;
        for (int i = 0; i < bs.length; i++) {
            // An SF byte acts as an order only when an attribute byte follows it; i then skips
            // that byte so it is never copied as text.
            if (bs[i] == ORDER_SF) {
                if (i + 1 < bs.length) {
                    b.put(ORDER_SBA);
                    // Each segment is addressed at the screen cell following the text and field
                    // attributes already written for this value.
                    CursorPosition.fromFMT(row, col + 1 + screenOffset).to32DataStream(b);
                    if (i > currentStringStartIndex) {
                        b.put(bs, currentStringStartIndex, i - currentStringStartIndex);
                    }
                    b.put(ORDER_SF);
                    // The embedded attribute is translated by convertMainframeAttribute before it
                    // is written.
                    b.put(convertMainframeAttribute(bs[i + 1]));
                    screenOffset += i - currentStringStartIndex + 1;
                    i++;
                    currentStringStartIndex = i + 1;
                }
            }
        }
        // put the rest of string
        if (currentStringStartIndex < bs.length) {
            b.put(bs, currentStringStartIndex, bs.length - currentStringStartIndex);
        }
    }

    /**
     * Convert from mainframe to TnZ attrib
     */
    private byte convertMainframeAttribute(byte AttribByte) {
        // Keeps bits 0x20, 0x10, 0x08 and 0x01 and maps 0x08 together with 0x04 to 0x0C; 0x04
        // without 0x08, 0x02 and the top two bits are dropped. Examples: 0xF8 gives 0x38, 0x3D
        // gives 0x3D, 0xE6 gives 0x20.
        byte cAttribByte = 0;
        int attrib = AttribByte & 0xFF;
        if ((attrib & 0x20) != 0) {
            cAttribByte |= 0x20;
        }
        if ((attrib & 0x10) != 0) {
            cAttribByte |= 0x10; // protected
        }
        if ((attrib & 0x8) != 0 && (attrib & 0x4) == 0) {
            cAttribByte |= 0x8; // Intens*
        } else if ((attrib & 0x8) != 0 && (attrib & 0x4) != 0) {
            cAttribByte |= 0xC; // Intens
        }
        if ((attrib & 0x1) != 0) {
            cAttribByte |= 0x1; // Modified
        }
        return cAttribByte;
    }

    /**
     * Marks a 24 by 80 grid with the cells each DField covers, 1 where the attribute has bit 0x20
     * and 2 otherwise, then appends an SF order with attribute 0x30 wherever a run of 2s is
     * followed by two empty cells. Example: a field at row 1, column 1 of length 10 with 0x20
     * clear fills cells 0 to 9; cells 10 and 11 are empty, so i becomes 11 and the terminator goes
     * to row 1, column 12. The row-24 system message is not marked in the grid.
     */
    private void terminateModFields(Format mask, final ByteBuffer b) {
                // correct the buffer if it's not ended with an attribute field
        byte[] screen = new byte[80*24];
        Iterator dfields = mask.getDFields();
        while (dfields.hasNext()) {
            DField f = (DField) dfields.next();
            // Converts the 1-based row and column to a 0-based cell index; fields starting at or
            // beyond cell 1920 are skipped.
            int pos = 80*(f.getRow()-1)+f.getColumn()-1;
            if (pos >= screen.length)
                continue;
            LOG.log(Level.FINEST, "pos =" + pos);
            LOG.log(Level.FINEST, "f.getAttributes() =" + String.format("%02X ", f.getAttributes()));
            byte filler = (f.getAttributes() & 0x20) != 0 ? (byte)1 : (byte)2;
            LOG.log(Level.FINEST, "filler =" + String.format("%02X ", filler));
            int bytesToFill = pos + f.getLength();
            // The fill end is capped so Arrays.fill stays inside the grid.
            bytesToFill = Math.min(bytesToFill, screen.length - 1);
            LOG.log(Level.FINEST, "bytesToFill =" + bytesToFill);
            Arrays.fill(screen, pos, bytesToFill, filler);
        }
        if (LOG.isLoggable(Level.FINEST)) {
            final int rowLength = 80;
            String screenHex = BMSUtil.printHexBinary(screen);
            // Logs the grid 80 cells per line; each cell is two hex characters, so the step is 160
            // characters and the second line is labelled 0081-0160.
            for (int i = 0; i < screenHex.length(); i += rowLength << 1)
                LOG.log(Level.FINEST, "screen["
                        + String.format("%04d",i == 0 ? 1 : (i >> 1) + 1) + '-'
                        + String.format("%04d", (i + (rowLength << 1)) >> 1) + "] =" + screenHex.substring(i, i + (rowLength << 1)));        
        }
        byte prevField = 0;
        final byte undefined = 0;
        final byte writeAble = 2;
        final byte attribute = 1;
        LOG.log(Level.FINEST, "undefined =" + String.format("%02X ", undefined) + " and writeAble ="
                + String.format("%02X ", writeAble));
        // Stops one cell short of the end so screen[i + 1] stays in range. After a terminator, i
        // skips the second empty cell and prevField becomes 1, so the same gap gets only one
        // terminator.
        for (int i = 0; i < screen.length - 1; i++) {
            if (screen[i] == undefined && prevField == writeAble && screen[i + 1] == undefined) {
                LOG.log(Level.FINEST, "prevField = " + String.format("%02X ", prevField));
                LOG.log(Level.FINEST, "screen[" + i + "] =" + String.format("%02X ", screen[i]) + " and screen["
                        + (i + 1) + "] =" + String.format("%02X ", screen[i + 1]));
                prevField = attribute;
                i = i + 1;
                LOG.log(Level.FINEST, "insert field terminator at index=" + i);
                b.put(ORDER_SBA);
                LOG.log(Level.FINEST, "calc pos is (" + i / 80 + "1 ," + i % 80 + "1)");
                // Turns the index back into 1-based row and column; index 85 gives row 2, column
                // 6.
                CursorPosition pos = CursorPosition.fromFMT(i / 80 + 1, i % 80 + 1);
                if (LOG.isLoggable(Level.FINEST))
                    LOG.log(Level.FINEST, "insert field terminator at " + pos.getRow() + " / " + pos.getColumn());
                pos.to32DataStream(b);
                b.put(ORDER_SF);
                b.put((byte) 0x30); // attributes of the terminating field
            } else {
                prevField = screen[i];
            }        
        }
    }
    
        

    /**
     * Hands the received buffer, flipped for reading, to the IAC handler. A failed negotiation or
     * an IACException closes the session. Success creates the IMSHandler and shows either the
     * shutdown notice or a login mask with empty text for field USER. Other outcomes leave the
     * session waiting for more negotiation data.
     */
    private void handleIAC() throws IOException, TerminalSendException {
        try {
            buffer.flip();
            switch (iacHandler.processIAC(this, buffer)) {
                case negotationFailed:
                    close();
                    LOG.log(Level.SEVERE, "terminal connection could not be negotiated - connection closed");
                    break;
                case negotiationSuccessful:
                    imsHandler = new IMSHandler(this);
                    if (shutdownInProgress) {
                        imsHandler.showShutDownNotification();
                    } else {
                        imsHandler.showLoginMask("", LoginFormat.LoginFormField.USER);
                    }
                    break;
                default:
                    break;
            }
        } catch (IACException iace) {
            LOG.log(Level.SEVERE, "Bad Buffer sent to IACHandler.", iace);
            close();
        }
    }

    @Override
    public void receive(final ReadableByteChannel socketChannel) throws Exception {
        boolean incompleteRecord = false;
        allocateBuffer();
        try {
            int bytesRead = -1;
            try {
                bytesRead = socketChannel.read(buffer);
            if ( LOG.isLoggable(Level.FINEST) ) {
                        StringBuilder builder = new StringBuilder("from terminal: ");
                        for ( int j=0; j<bytesRead; j++ )
                            builder.append(String.format("%02X ", bufferArr[j])).append(' ');
                        LOG.log(Level.FINEST, builder.toString());
            } else if ( LOG.isLoggable(Level.FINE) )
                LOG.log(Level.FINE, String.format("%d bytes read from terminal", bytesRead));
                } catch (IOException e) {
                    DisconnectReason reason = classifyIOException(e);
                    LOG.log(Level.INFO, "Terminal {0} disconnected: {1} - {2}",
                        new Object[]{getLuName(), reason, e.getClass().getSimpleName()});
                    close(reason);
                    return;
                }

                if (bytesRead < 0) {
                    LOG.log(Level.INFO, "Terminal {0} disconnected: Graceful close by client", getLuName());
                    close(DisconnectReason.GRACEFUL_CLOSE);
                } else if (bytesRead > 0) {
                // Only the first byte of the buffer decides between telnet and data handling; when
                // a record spans several reads, this is the first byte of the first chunk.
                if (bufferArr[0] == IAC) {
                        handleIAC();
                    } else {
                        // Any non-telnet input counts as activity for the idle timeout, even a
                        // partial record or input during shutdown.
                        resetIdleTime();
                        if (shutdownInProgress) {
                            imsHandler.showShutDownNotification();
                        } else if (bufferArr[buffer.position() - 1] == EOR) {
                            //last byte is end of record
                            buffer.flip();
                            // flip makes the buffer readable from the TN3270E header through the
                            // EOR byte.
                            readMask(buffer);
                            LOG.log(Level.FINE, "waiting for terminal");
                        } else {
                            incompleteRecord = true;
                            LOG.log(Level.FINE, "waiting for next chunk");
                        }
                }
            }
        } finally {
            // no buffer freed if end of record marker not yet received
            if (!incompleteRecord) {
                // Releasing the buffer makes the next receive start with a fresh 4096-byte array.
                freeBuffer();
            }
        }
    }


    /**
     * Read data from the terminal, fill the input MSG of the current mask and pass it on for processing.
     * @param b the data buffer from the DATA Block (sent from the 3270 terminal)
     * @throws IOException - on i/o errors
     * @throws TerminalSendException - if no data could be send to terminal
     */
    public void readMask(final ByteBuffer b) throws IOException, TerminalSendException {
        // Names of fields whose input was empty before the next order; in BMS mode these get _ATTR
        // 2 instead of 1.
        ArrayList<String> updatedFields = new ArrayList<String>();
        // Expected layout: one data-type byte, four more header bytes, the AID key of one or two
        // bytes, the cursor address, then SBA-addressed field data up to IAC or EOR.
        byte datatype = b.get();
        LOG.log(Level.FINE, "reading data stream of type " + datatype);
        switch (datatype) {
            case TN3270E_DATA_TYPE_3270:
                // skip the rest of the header
                b.getInt();
                byte key = b.get();
                // The keys listed here are one byte; for any other first byte the following byte
                // is taken as the key, so an unlisted key consumes two bytes.
                switch (key) {
                    case 0x6D:        // CLEAR
                    case 0x7D:        // ENTER
                    case 0x4A:        // PF22
                    case 0x4B:        // PF23
                    case 0x4C:        // PF24
                    case (byte)0xF1:  // PF1
                    case (byte)0xF2:  // PF2
                    case (byte)0xF3:  // PF3
                    case (byte)0xF4:  // PF4
                    case (byte)0xF5:  // PF5
                    case (byte)0xF6:  // PF6
                    case (byte)0xF7:  // PF7
                    case (byte)0xF8:  // PF8
                    case (byte)0xF9:  // PF9
                    case (byte)0xC1:  // PF13
                    case (byte)0xC2:  // PF14
                    case (byte)0xC3:  // PF15
                    case (byte)0xC4:  // PF16
                    case (byte)0xC5:  // PF17
                    case (byte)0xC6:  // PF18
                    case (byte)0xC7:  // PF19
                    case (byte)0xC8:  // PF20
                    case (byte)0xC9:  // PF21
                    case 0x6c:        // PA1
                    case 0x6e:        // PA2
                    case 0x6b:        // PA3
                    case (byte)0x7A:   // PF10
                    case (byte)0x7B:   // PF11
                    case (byte)0x7C:  // PF12
                        break;
                    default:
                        // read second byte
                        key = b.get();
                        break;
                }
                String curMaskName = currentMask.getName();
                LOG.log(Level.FINE, "key = " + String.format("%02X ", key) + " curMaskName = " + curMaskName);
                // CLEAR is forwarded in BMS mode unless the login or ETP start mask is shown; in
                // every other case IMSHandler clears the screen and nothing is sent on.
                if (key == 0x6D) { // CLEAR
                    // in BMS mode CLEAR is passed on to the server except on the login and start masks
                    if (bmsFacility 
                            && !"SPGTM_LOGIN".equals(curMaskName)
                            && !"SPGTM_ETP_START".equals(curMaskName)) {
                        // do not clear the screen locally
                    } else {
                        imsHandler.clearScreen();
                        return;
                    }
                    // After b.clear no field data is parsed for CLEAR, because the key check below
                    // excludes it.
                    b.clear(); 
                }
                // The key is stored on the format for every 3270 record that gets this far, CLEAR
                // in BMS mode included.
                currentMask.setKey(key);
                // CLEAR and the keys 107, 108 and 110 (0x6B, 0x6C and 0x6E, listed above as PA3,
                // PA1 and PA2), as well as 96, skip cursor and field parsing; all other keys read
                // both.
                if (key != 0x6d && key != 107 && key != 108 && key != 110 && key != 96) {
                   
                    // Scratch array sized to every remaining byte, so no single field can overflow
                    // it; it is reused for each field.
                    byte[] myBytes = new byte[b.remaining()];
                    try {
                        // A cursor address that cannot be decoded is logged, the previous cursor
                        // is kept and parsing goes on.
                        currentMask.setCursor(CursorPosition.from3270DataStream(b)); //cursor position
                    } catch (IllegalArgumentException calposexep) {
                        LOG.log(Level.WARNING, "readMask", calposexep);
                    }
                    byte orderByte = (byte) 0;
                    if (b.remaining()>0) {
                        orderByte = b.get();
                    }
                    // Each SBA starts a field: its address is decoded, then bytes are collected
                    // until the next SBA, IAC or EOR. The terminating byte is stored too but
                    // excluded by the length pos2 - 1, and an SBA terminator keeps the outer loop
                    // going. Example: SBA, address, A, B, SBA gives pos2 = 3 and value AB; SBA,
                    // address, SBA gives pos2 = 1, an empty value recorded in updatedFields.
                    while (orderByte == ORDER_SBA) { //look ahead  (Set Buffer Address Order)

                        CursorPosition pos = CursorPosition.from3270DataStream(b);
                        if (pos == null) break; //end of field marker

                        int pos2 = 0;
                        boolean orderSBAorEOD = false;
                        while (!orderSBAorEOD && b.remaining()>0) {
                            orderByte = b.get();
                            myBytes[pos2++] = orderByte;
                            if (orderByte == ORDER_SBA || orderByte == IAC
                                    || orderByte == EOR) {
                                orderSBAorEOD = true;
                                //search for field with that position
                                DField f = currentMask.getFieldAt(pos.getRow(), pos.getColumn());
                                // Every received field gets modified bit 0x01 added; an address
                                // that matches no DField is logged and its bytes are dropped.
                                if (f != null) {
                                    f.setValue(myBytes, pos2 -1);
                                    f.addAttribute((byte) 1);//set modfield
                                    if (pos2 == 1) {
                                        updatedFields.add(f.getName());
                                    }
                                } else {
                                    LOG.log(Level.WARNING, "Field at row:" + pos.getRow() + " col:" + pos.getColumn() + " not found");
                                }
                            }
                        }
                    }
                }
                // set data of current mask
                // build MPS message
                // call a processTerminalMessage if OK
                LOG.log(Level.FINE, "preparing MPS-Message ");
                // The input MSG of the format on screen is filled from its DFields; without one
                // the terminal returns to the home mask.
                MSG msg = currentMask.getInputMsg();
                if (msg == null) {
                      LOG.log(Level.SEVERE, "MSG of type INPUT for FMT "+currentMask.getName()+" not found.");  
                      imsHandler.showHomeMask("MSG of type INPUT for FMT "+currentMask.getName()+" not found.", false);
                      return;
                }
                fillMessage(currentMask, msg);

                try {
                    String httpCmd = "POST";
                    // First field's trimmed text; on the ETP start mask its first four characters
                    // become the transid and the rest the commarea. Text shorter than four
                    // characters makes substring throw, which the catch below turns into a system
                    // message.
                    String msgCode = msg.getContentOfFirstField().trim();
                    // IMS mode hands the message to IMSHandler and ends here; nothing below runs.
                    if (!bmsFacility) { // non BMS mode
                        imsHandler.processTerminalMessage(msg);
                        return;
                    } else {
                        // BMS mode
                        Map<String, String> messageMap = new HashMap<String, String>();
                        // On the login mask with no start transaction configured, sign-on goes
                        // through IMSHandler; if the login format is still shown afterwards
                        // processing stops, otherwise the input is also forwarded over HTTP. With
                        // a start transaction, a GET for that transid is sent instead.
                        if ("SPGTM_LOGIN".equals(currentMask.getName())) {
                            // handle MO LOGIN form
                            String transid = ConfigurationHandler.getInstance().getStartTrx();
                            if (transid == null || transid.isEmpty()) { // not tpmMode, but ETP
                                imsHandler.processTerminalMessage(msg);
                                if (LoginFormat.NAME.equals(getCurrentFormatName())) {
                                    return; // not signed on: the sign-on answer stays on the screen
                                }
                            } else {
                                messageMap.put("transid", transid);
                                httpCmd = "GET";
                            }
                        } else if ("SPGTM_ETP_START".equals(currentMask.getName())) {
                            messageMap.put("transid", msgCode.substring(0, 4));
                            if (msgCode.length() > 4)
                                messageMap.put("commarea", msgCode.substring(4));
                            httpCmd = "GET";
                        }
                        // method call to http module
                        if (httpHandler == null) {
                            // HTTP connection to ETP server doesn't exist - create new one
                            httpHandler = new HttpHandler();
                        } else {
                            if (msg != null) {
                                for (MField f : msg.getMFields()) {
                                    String label = f.getLabel();
                                    String val = f.getStringValue();
                                    // field length includes a 2 byte prefix for data length
                                    int maxSize = f.getLength() - 2;
                                    // Values are cut to the field length minus two; a field of
                                    // length 12 sends at most 10 characters.
                                    if (val.length() > maxSize) {
                                        messageMap.put(label, val.substring(0, maxSize));
                                    } else {    
                                        messageMap.put(label, val);
                                    }
                                    // if input field is modified - then set marker for it
                                    if ((f.getAttributes() & 1) != 0) {
                                        if (updatedFields.contains(label)) {
                                            messageMap.put(label + "_ATTR", "2");

                                        } else {
                                            messageMap.put(label + "_ATTR", "1");
                                        }
                                    }
                                }
                                CursorPosition pos = currentMask.getCursorPosition();
                                // Cursor as a 0-based offset on an 80-column screen: row 2, column
                                // 5 gives 1 * 80 + 4 = 84.
                                int relPos = (pos.getRow()-1) * 80 + pos.getColumn() - 1 ;
                                messageMap.put("DFH_CURPOS", Integer.toString(relPos));
                                // Each key adds one DFH_ entry named after it; any unlisted key is
                                // sent as ENTER.
                                switch (key) {
                                    case (byte) 0xC1:  // PF13
                                        messageMap.put("DFH_PF13", "PF13");
                                        break;
                                    case (byte) 0xC2:  // PF14
                                        messageMap.put("DFH_PF14", "PF14");
                                        break;
                                    case (byte) 0xC3:  // PF15
                                        messageMap.put("DFH_PF15", "PF15");
                                        break;
                                    case (byte) 0xC4:  // PF16
                                        messageMap.put("DFH_PF16", "PF16");
                                        break;
                                    case (byte) 0xC5:  // PF17
                                        messageMap.put("DFH_PF17", "PF17");
                                        break;
                                    case (byte) 0xC6:  // PF18
                                        messageMap.put("DFH_PF18", "PF18");
                                        break;
                                    case (byte) 0xC7:  // PF19
                                        messageMap.put("DFH_PF19", "PF19");
                                        break;                                       
                                    case (byte) 0xC8:  // PF20
                                        messageMap.put("DFH_PF20", "PF20");
                                        break;                                       
                                    case (byte) 0xC9:  // PF21
                                        messageMap.put("DFH_PF21", "PF21");
                                        break;                                       
                                    case (byte) 0xF1:  // PF1
                                        messageMap.put("DFH_PF1", "PF1");
                                        break;
                                    case (byte) 0xF2:  // PF2
                                        messageMap.put("DFH_PF2", "PF2");
                                        break;
                                    case (byte) 0xF3:  // PF3
                                        messageMap.put("DFH_PF3", "PF3");
                                        break;
                                    case (byte) 0xF4:  // PF4
                                        messageMap.put("DFH_PF4", "PF4");
                                        break;
                                    case (byte) 0xF5:  // PF5
                                        messageMap.put("DFH_PF5", "PF5");
                                        break;
                                    case (byte) 0xF6:  // PF6
                                        messageMap.put("DFH_PF6", "PF6");
                                        break;
                                    case (byte) 0xF7:  // PF7
                                        messageMap.put("DFH_PF7", "PF7");
                                        break;
                                    case (byte) 0xF8:  // PF8
                                        messageMap.put("DFH_PF8", "PF8");
                                        break;
                                    case (byte) 0xF9:  // PF9
                                        messageMap.put("DFH_PF9", "PF9");
                                        break;
                                    case 0x7A:   // PF10
                                        messageMap.put("DFH_PF10", "PF10");
                                        break;
                                    case 0x7B:   // PF11
                                        messageMap.put("DFH_PF11", "PF11");
                                        break;                                       
                                    case 0x7C:   // PF12
                                        messageMap.put("DFH_PF12", "PF12");
                                        break;                                       
                                    case 0x4A:   // PF22
                                        messageMap.put("DFH_PF22", "PF22");
                                        break;
                                    case 0x4B:   // PF23
                                        messageMap.put("DFH_PF23", "PF23");
                                        break;                                       
                                    case 0x4C:   // PF24
                                        messageMap.put("DFH_PF24", "PF24");
                                        break;                                       
                                    case (byte) 0x6C:   // PA1
                                        messageMap.put("DFH_PA1", "PA1");
                                        break;
                                    case (byte) 0x6E:   // PA2
                                        messageMap.put("DFH_PA2", "PA2");
                                        break;                                       
                                    case (byte) 0x6B:   // PA3
                                        messageMap.put("DFH_PA3", "PA3");
                                        break;                                       
                                    case (byte) 0x6D:   // CLEAR  - 
                                        messageMap.put("DFH_CLEAR", "CLEAR");
                                        break;                                       
                                    case (byte) 0x7D:   // Enter  - 
                                        messageMap.put("DFH_ENTER", "ENTER");
                                        break;                                       
                                   default: // other keys are not supported currently - send ENTER
                                        messageMap.put("DFH_ENTER", "ENTER");
                                        break;                                       
                                }
                            }
                        }
                        // The reply list is read by position: index 0 is the HTTP status, index 2
                        // a response code shown on 500 when present, index 3 the map name and
                        // index 5 the terminal name.
                        List<String> resplist = httpHandler.messageFromTerminal(messageMap, etpEndpoint, httpCmd);
                        if (LOG.isLoggable(Level.FINEST)) {
                            LOG.log(Level.FINEST, "*********************** begin log http resplist ************************"); 
                            for (String val : resplist) {
                                LOG.log(Level.FINEST,  val);
                            }
                            LOG.log(Level.FINEST, "*********************** end   log http resplist ************************");
                        }
                        // Status 440 tells the user and closes the session; any other non-200
                        // status only shows a system message and keeps the session open.
                        if (!"200".equals(resplist.get(0))) {
                            if ("440".equals(resplist.get(0))) { // session timeout in ETP
                                LOG.log(Level.INFO, "Server session expired, disconnecting terminal");
                                sendSysMsg("Session expired. Please reconnect to log in again.");
                                close();
                                return;
                            }
                            LOG.log(Level.SEVERE, "exception during message processing, response code=" + resplist.get(0));
                            if ("500".equals(resplist.get(0))) {
                                // failed to process terminal input in ETP
                                 if (resplist.size() > 2) {
                                    sendSysMsg("Invalid ETP response. RespCode=" + resplist.get(2));
                                 } else {
                                    sendSysMsg("Invalid ETP response. RespCode=" + resplist.get(0));
                                }
                            } else {
                                sendSysMsg("Invalid ETP response. RespCode=" + resplist.get(0));
                            }
                        } else {
                            // A terminal name equal to the handler's disconnect terminal id,
                            // ignoring case, ends the session after a final message.
                            String httpRespTermName = resplist.get(5);
                            String localDisconnectTermName = httpHandler.getDisconnectTermId();
                            if (localDisconnectTermName != null && localDisconnectTermName.equalsIgnoreCase(httpRespTermName)) {
                                // the disconnect mode was active and the current terminalname
                                // is the terminal that should be disconnected
                                sendSysMsg("Logoff Successful and Disconnected");
                                close();
                            } else {
                                // update the data in the current mask
                                // and send it to the terminal
                                ByteBuffer newBuf = ByteBuffer.allocate(BUFFER_SIZE);
                                // The screen data is copied into a fresh buffer, and the reply
                                // becomes the new format with output descriptor index 3 plus O;
                                // processMpsAnswer looks the MSG up in that format first, skips
                                // four leading bytes and paints it.
                                byte[] rBufInit = BMSUtil.getScreenBuffer(resplist);
                                newBuf.put(rBufInit);
                                newBuf.flip();
                                String output_descriptor = resplist.get(3)+"O";
                                currentMask = BMSUtil.createBmsFormat(resplist, ConfigurationHandler.getInstance().getFormatStore());
                                currentOuputDescriptor = output_descriptor;                            
                                processMpsAnswer(msgCode , currentOuputDescriptor, newBuf, 1);
                            }
                        }
                    } // BMS mode
                } catch (Exception exep) {
                   LOG.log(Level.WARNING, "exception during message processing", exep);
                   String message = exep.getMessage() == null ? exep.toString() : exep.getMessage();
                   sendSysMsg(message);
                }
            break;

            default:
                // only 3270 data-types are expected - send an error back
                sendSysMsg("terminal has been sent invalid data");
                StringBuilder builder = new StringBuilder();
                builder.append("terminal has been sent invalid data: ");
                builder.append(datatype).append(' ');
                while (b.hasRemaining()) {
                    builder.append(b.get()).append(' ');
                }
                LOG.log(Level.SEVERE, builder.toString());
        }
    }

    /**
     * Reverse of the copy in sendMsgToTerminal: each named DField sets the MField of the same
     * name, and unmatched fields are skipped.
     */
    private void fillMessage(Format mask, MSG msg) {
        Iterator dfields = mask.getDFields();
        while (dfields.hasNext()) {
            DField f = (DField) dfields.next();
            if (f.getName() != null) {
                MField mf = msg.getMField(f.getName());
                if (mf != null) {
                    mf.setField(f);
                }
            }
        }
    }

    @Override
    public void close(final DisconnectReason reason) {
        // Used for logging only; a session closed before its LU name is known logs as unknown.
        final String luName = getLuName() != null ? getLuName() : "unknown";
        if (reason == DisconnectReason.IDLE_TIMEOUT) {
            LOG.log(Level.WARNING, "Terminal {0} session idle timeout exceeded (idle for {1})",
                new Object[]{luName, getIdleTimeString()});
        } else if (reason != DisconnectReason.CLOSED_BY_APPLICATION) {
            LOG.log(Level.INFO, "Terminal {0} closing session: {1}", new Object[]{luName, reason});
        } else {
            LOG.log(Level.FINE, "closing session");
        }
        try {
            if (user != null) {
                SecurityController.getInstance().logoff(user);
                // A second close finds user null and skips the logoff.
                user = null;
            }
            iacHandler.lunDisconnected();
            // An existing HTTP handler first notifies the ETP endpoint's sibling "/terminal" path
            // with endsession=yes, then is shut down and dropped, so this runs at most once per
            // handler, also when the server's stop closes the session while its own close runs.
            final HttpHandler handler;
            synchronized (this) {
                handler = httpHandler;
                httpHandler = null;
            }
            if (handler != null) {
                Map<String, String> messageMap = new HashMap<String, String>();
                messageMap.put("endsession", "yes");
                // The notification URL replaces the last path segment of etpEndpoint with
                // terminal, so a/b/process becomes a/b/terminal.
                int lindex = etpEndpoint.lastIndexOf('/');
                String terminalUrl = etpEndpoint.substring(0, lindex) + "/terminal";
                if (terminalUrl != null) {
                    try {
                        handler.messageFromTerminal(messageMap, terminalUrl, "POST");
                    } catch (IOException | InterruptedException e) {
                        // A failed end-of-session request is printed but does not stop the
                        // shutdown below.
                        e.printStackTrace();
                    }
                }
                // Explicitly shutdown HttpHandler to clean up resources/threads  
                try {
                    LOG.log(Level.FINE, "Shutting down HttpHandler for terminal session");
                    handler.shutdown();
                    LOG.log(Level.FINE, "HttpHandler shutdown completed for terminal session");
                } catch (Exception e) {
                    LOG.log(Level.WARNING, "Error shutting down HttpHandler - may cause thread leak", e);
                }
            }
            Dispatcher.getInstance().terminalDisconnected(this);
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Error during session cleanup for terminal " + luName, e);
        } finally {
            // global cleanup even if session tasks throw exception
            super.close(reason);
        }
    }

    @Override
    public void close() {
        // Close requested by the application itself; close logs it only at FINE level.
        close(DisconnectReason.CLOSED_BY_APPLICATION);
    }

    public void sendSysMsg(final String s) throws TerminalSendException {
        // Repaints the current format through its output MSG from getOutputMsg(), adding s as
        // system message.
        sendMsgToTerminal(currentMask.getOutputMsg(), s);
    }
    
    @Override
    public String getUser() {
        return user;
    }

    /**
     * Setting null immediately shows a login mask with empty text, which requires imsHandler to
     * exist.
     */
    public void setUser(String user) throws TerminalSendException {
        this.user = user;
        if (user == null) {
            imsHandler.showLoginMask("", LoginFormat.LoginFormField.USER);
        }
    }

    //MPS Message Block Interface for Connectors
    // name of the connection
    @Override
    public String getName() {
        // The connection is named by its LU name, which may be null, as close allows for.
        return getLuName();
    }

    public String getLuName() {
        return iacHandler.getLuName();
    }
    
    public  String getIpAddress() {
        // Text form of the remote socket address recorded when the session was created.
        return socketAddress.toString();
    }

    //message processor verification method
    @Override
    public String getCurrentFormatName() {
        // Empty string instead of null before any format is set.
        return currentMask == null ? "" : currentMask.getName();
    }

    @Override
    public void sendErrorMsg(String errorMsg) throws SendException {
        // Errors from the message-source side are shown as system messages on the current screen.
        sendSysMsg(errorMsg);
    }

    public Format getCurrentMask() {
        return currentMask;
    }

    public void setCurrentMask(Format currentMask) {
        // Replaces the format that input is parsed against and output painted into, without
        // changing currentOuputDescriptor.
        this.currentMask = currentMask;
    }

    public String getCurrentOuputDescriptor() {
        return currentOuputDescriptor;
    }

    @Override
    public String toString() {
        return "Terminal" + '='
                + socketAddress + ';'
                + "LuName" + ':' + getLuName() + ';'
                + "User" + ':' + getUser() + ';';
    }

    private void allocateBuffer() {
        // Allocates only when no buffer is held, so a partial record kept by the previous receive
        // is appended to.
        if (bufferArr == null) {
            bufferArr = new byte[BUFFER_SIZE];
            buffer = ByteBuffer.wrap(bufferArr);
        }
    }

    private void freeBuffer() {
        // Both references are dropped together, so the null check in allocateBuffer always sees
        // them in step.
        buffer = null;
        bufferArr = null;
    }

   public HttpHandler getHttpHandler() {
      // Returns null before the first BMS request and after close.
      return httpHandler;
   }
}
