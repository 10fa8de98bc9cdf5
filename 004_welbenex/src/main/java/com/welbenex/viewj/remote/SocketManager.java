/*
 * Manages one framed binary connection over TCP, either dialing a host or, when the host is null
 * or "server", listening on a server socket shared by all instances. activate() connects and
 * exchanges an 8-byte header. Unless the connection is directly managed, it then starts a daemon
 * thread whose run() loop reads a command and its parameters, hands them to the subclass's
 * processCommand and sends them back. Each message is a command of 2 or 4 bytes, an int count,
 * then length-prefixed byte arrays. Subclasses supply versions, command width, tracing and command
 * handling.
 */
package com.welbenex.viewj.remote;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class SocketManager implements Runnable  ,DataCommunicator {
  private static final Logger LOGGER = Logger.getLogger(SocketManager.class.getName());


  public static final boolean debugMode = false;
  private String host;
  private int port=-1;
  /**
   * Static, so every instance that listens reuses one listener; connect() replaces it only when a
   * different port is requested.
   */
  private static ServerSocket serverSocket = null;
  private static int oldServerSocketPort=-1;
  private Socket socket=null;
  private DataInputStream is=null;
  private DataOutputStream os=null;
  /**
   * Running byte tallies for the current connection, including the 8 header bytes each way.
   */
  private long bytesSent=0, bytesReceived=0;
  private boolean opened=false;
  private int idNumber = 0;
  private Thread socketManagerThread = null;
  private boolean directlyManage = false;
  
  public SocketManager(String host, int port, int idNumber) {
    this(host, port, idNumber, false);
  }
  
  /**
   * @param directlyManage  If true, activate() starts no reader thread; the send and
   *  receive methods are then driven directly by the caller.
   */
  public SocketManager(String host, int port, int idNumber, boolean directlyManage) {
    setHost(host);
    setPort(port);
    setIDNumber(idNumber);
    setDirectlyManage(directlyManage);
  }
  
  private void setDirectlyManage(boolean flag) {
    directlyManage = flag;
  }
  
  private boolean getDirectlyManage() {
    return directlyManage;
  }
  
  protected void trace(String s) {
    System.out.println("SocketManager["+getIDNumber()+"]: "+s);
  }
  
  @Override
  public String getHost() {
    return host;
  }

  @Override
  public void setHost(String s) {
    host=s;
  }
  
  @Override
  public int getPort() {
    return port;
  }
  
  @Override
  public void setPort(int i) {
    // Keeps the previous port in the shared static field; when no port was set before (still -1),
    // the new port is stored instead, so setPort(5000) on a fresh instance stores 5000 in both
    // fields.
    oldServerSocketPort=port;
    port=i;
    if (oldServerSocketPort < 0) { oldServerSocketPort = i; }
  }

  public int getIDNumber() {
    return idNumber;
  }
  
  public void setIDNumber(int id) {
    idNumber = id;
  }
  
  @Override
  public boolean activate() {
    // Drops any earlier connection and reader thread first, so activate() can be called again to
    // reconnect.
    deactivate();
    connect();
    // connect() reports failure only through opened, which a failed attempt leaves false.
    if (!opened) { return false; }
    if (!getDirectlyManage()) {
      socketManagerThread = new Thread(this);
      // A daemon thread does not keep the JVM alive once other threads end.
      socketManagerThread.setDaemon(true);
      socketManagerThread.start();
    }
    return true;
  }
  
  /**
   * Waits until the thread started by activate() has served its connection.
   */
  public void waitForEnd() {
    // Copied to a local because run() clears the field when it ends; with no thread (directly
    // managed or already ended) this returns at once.
    Thread t = socketManagerThread;
    if (t != null) {
      try {
        t.join();
      } catch (InterruptedException e) {
        // Restores the interrupt status so the caller can still see it.
        Thread.currentThread().interrupt();
      }
    }
  }

  @Override
  public boolean deactivate() {
    if (opened) {
      close();
    }
    if (socketManagerThread != null) {
      try {
          socketManagerThread.stop();
      } catch (Exception e) {
      }
      socketManagerThread = null;
    }
    return true;
  }
  
  public void connect() {
    connect(getHost(),getPort());
  }

  public synchronized void connect(String h,int p) {
    // Returns at once while a connection is open; the counters restart for each new connection.
    if (opened) { return; }
    bytesSent=0;
    bytesReceived=0;
    if (isTrace()) { trace("Connection host='"+h+"' port="+p); }
    try {
      // A null host, or "server" ignoring case and surrounding spaces, makes this end listen
      // instead of dialing.
      if (h != null && !h.trim().equalsIgnoreCase("server")) {
        // h is not null and h is not "server" so it is not a server socket
        if (isTrace()) { trace("Creating socket..."); }
        socket=new Socket(h,p);
        if (isTrace()) { trace("Socket created."); }
      } else {
        // A listener bound to another port is closed so a new one can be bound to p.
        if (serverSocket != null && p != serverSocket.getLocalPort()) {
          if (isTrace()) { trace("Port changed, resetting serverSocket"); }
          try {
            serverSocket.close();
          } catch (Exception e) {
          }
          serverSocket = null;
        }
        if (serverSocket==null) {
          if (isTrace()) { trace("Creating new ServerSocket..."); }
          serverSocket=new ServerSocket(p);
        }
        if (isTrace()) { trace("Waiting on server accept..."); }
        // Blocks until one peer connects; each call accepts a single connection.
        socket=serverSocket.accept();
        if (isTrace()) { trace("Accept completed."); }
      }
      is=new DataInputStream(new BufferedInputStream(
                socket.getInputStream()));
      os=new DataOutputStream(new BufferedOutputStream(
                socket.getOutputStream()));
      opened =true;
      try {
        // write header
        byte[] headBytes=new byte[4];
        // Header sent by both ends: a 4-byte tag, then the major and minor version as shorts.
        headBytes[0]=(byte) 'S';
        headBytes[1]=(byte) 'Y';
        headBytes[2]=(byte) 'N';
        headBytes[3]=(byte) 'K';
        if (isTrace()) { trace("Writing header..."); }
        int v=getMajorVersion(), r=getMinorVersion();
        // The header is written and flushed before reading, so both ends can write first without
        // waiting on each other.
        os.write(headBytes,0,4); bytesSent += 4;
        os.writeShort(v); bytesSent += 2;
        os.writeShort(r); bytesSent += 2;
        os.flush();
        if (isTrace()) { trace("Reading header..."); }
        int b1=(is.readByte()&0xff); bytesReceived += 1;
        // Any tag mismatch closes the connection through deactivate(), leaving opened false.
        if (b1!='S') { deactivate(); return; }
        int b2=(is.readByte()&0xff); bytesReceived += 1;
        if (b2!='Y') { deactivate(); return; }
        int b3=(is.readByte()&0xff); bytesReceived += 1;
        if (b3!='N') { deactivate(); return; }
        int b4=(is.readByte()&0xff); bytesReceived += 1;
        if (b4!='K') { deactivate(); return; }
        // The peer's versions are read into v and r, completing the 8 header bytes each way.
        v=is.readShort(); bytesReceived += 2;
        r=is.readShort(); bytesReceived += 2;
      } catch (Exception e) { 
        if (isTrace()) {
          trace("Error in establishing connection: "+e);
          LOGGER.log(Level.WARNING, e.getMessage(), e);
        }
        return;
      }
      if (isTrace()) { trace("SocketManager connection opened."); }
    }

    catch (Exception e) {
      if (isTrace()) {
        trace("SocketManager could not connect:"+e);
      }
      // brief pause after a failed connection attempt
      try {
        // A failed attempt waits one second before returning with opened still false.
        Thread.sleep(1000);
      } catch (Exception ignore) { 
      }
    }
  }
  
  @Override
  public void run() {
    trace("Thread starting...");
    if (opened) {
      try {
        Object mh=null;
        // The loop also ends when close() clears opened.
        while (opened) {
          if (isTrace()) { trace("Waiting for command..."); }
          int command=receiveCommand();
          if (isTrace()) { System.out.println(""); trace("Command received: "+command); }
          // A command of -1 is treated as 0.
          if (command==-1) { command=0; }
          // Command 12 ends the loop; receiveCommand() also returns 12 on any read failure, so a
          // broken stream stops the thread.
          if (command==12) { break; }
          if (isTrace()) { trace("Waiting for parameters..."); }
          byte[][] parms=receiveParameters();
          if (isTrace()) { trace("Calling processCommand("+command+", parameters)"); }
          if (!processCommand(command,parms)) { break; }
          // Once processCommand accepts them, the same command and parameters are written back to
          // the peer.
          send(command,parms);
        }
      } catch (Throwable e) { 
        if (isTrace()) {
          LOGGER.log(Level.WARNING, e.getMessage(), e);
        }
      }
    }
    // Cleared before deactivate() so that call does not try to stop the thread running this code.
    socketManagerThread = null;
    deactivate();
    trace("Thread stopped");
  }


  @Override
  public synchronized boolean send(int command,byte[][] parameters) {
    try {
      if (isTrace()) { trace("Sending, command="+command); }
      // 2 selects short commands, and any other value selects 4-byte ints; receiveCommand() must
      // use the same width.
      if (getNumberOfCommandBytes() == 2) {
        os.writeShort(command); bytesSent += 2;
      } else {
        os.writeInt(command); bytesSent += 4;
      }
      int n = 0;
      // A null array is sent with count 0. Example: a 2-byte command with parameters of 3 and 5
      // bytes adds 2+4+(4+3)+(4+5)=22 to bytesSent.
      if (parameters == null) { n = 0; } else { n = parameters.length; }
      if (isTrace()) { trace("Number of Parameters="+n); }
      os.writeInt(n); bytesSent += 4;
      if (n>0) {
        for (int i=0; i<n; i++) {
          byte[] parm=parameters[i];
          int len=parm.length;
          os.writeInt(len); bytesSent += 4;
          os.write(parm,0,len); bytesSent += len;
        }
      }
      os.flush();
    } catch (Exception e) { 
    }
    return true;
  }

  @Override
  public synchronized boolean sendCommand(int command) {
    if (getNumberOfCommandBytes() == 2) {
      try {
        if (isTrace()) { trace("sendCommand, command="+command); }
        os.writeShort(command); bytesSent += 2;
        os.flush();
      } catch (Exception e) {
      }
    } else {
      try {
        if (isTrace()) { trace("sendCommand, command="+command); }
        os.writeInt(command); bytesSent += 4;
        os.flush();
      } catch (Exception e) {
      }
    }
    return true;
  }


  @Override
  public synchronized byte[][] receiveParameters() {
    byte[][] parameters;
    int n=0;
    try {
      int len;
      n=is.readInt(); bytesReceived += 4;
      if (isTrace()) { trace("receiveParameters, number of params="+n); }
      // A count of 0 yields null rather than an empty array; a negative count throws at allocation
      // and is caught, also giving null.
      if (n==0) { return null; }
      parameters=new byte[n][];
      if (n > 0) {
        for (int i = 0; i < n; i++) {
          len=is.readInt(); bytesReceived += 4;
          if (isTrace()) { trace("parameter["+i+"] length="+len); }
          byte[] parm=new byte[len];
          // readFully blocks until all len bytes arrive or the stream ends.
          is.readFully(parm,0,len); bytesReceived += len;
          parameters[i]=parm;
        }
      }
      return parameters;
    } catch (Exception e) {
      if (isTrace()) {
        LOGGER.log(Level.WARNING, e.getMessage(), e);
      }
      return null;
    }
  }

  @Override
  public synchronized int receiveCommand() {
    try {
      int c;
      if (getNumberOfCommandBytes() == 2) {
        c=is.readShort(); bytesReceived += 2;
      } else {
        c=is.readInt(); bytesReceived += 4;
      }
      return c;
    } catch (Throwable e) {
      if (isTrace()) {
        LOGGER.log(Level.WARNING, e.getMessage(), e);
      }
      return 12;
    }
  }
  
  public void close() {
    if (!opened) { return; }
    // Cleared first so the run() loop stops and later close() calls return at once.
    opened =false;
    if (isTrace()) { trace("close()"); }
    // Waits 750 ms before closing the streams.
    try { Thread.sleep(750); } catch (Exception e) { }
    try {
      // Closing the buffered output stream flushes any bytes still buffered.
      os.close();
    } catch (Exception e) { }
    try {
      is.close();
    } catch (Exception e) { }
    try {
      socket.close();
    } catch (Exception e) { }
  }
  
  public long getBytesReceived() {
    return bytesReceived;
  }
  
  public long getBytesSent() {
    return bytesSent;
  }

  // read 2 chars and output the integer value they represent
  protected int getShort(String str,int index) {
    // Only the low 8 bits of each char count, so chars 0x01 and 0x02 give (1<<8)|2 = 258.
    char ch=str.charAt(index);
    return ((ch&0xff)<<8)|(str.charAt(index+1)&0xff);
  }

  /**
   * Same packing over four chars, high byte first: chars 0,0,1,2 give 258.
   */
  protected int getInt(String str,int index) {
    char ch=str.charAt(index);
    return ((ch&0xff)<<24)|((str.charAt(index+1)&0xff)<<16)|
      ((str.charAt(index+2)&0xff)<<8)|(str.charAt(index+3)&0xff);
  }

  /**
   * Inverse of getShort: 258 becomes chars 0x01 and 0x02; bits above 16 are dropped.
   */
  protected String shortString(int i) {
    char[] ca=new char[2];
    ca[0]=(char) ((i>>8)&0xff);
    ca[1]=(char) (i&0xff);
    return new String(ca);
  }

  /**
   * Inverse of getInt, high byte first; 258 becomes chars 0, 0, 1, 2.
   */
  protected String intString(int i) {
    char[] ca=new char[4];
    ca[0]=(char) ((i>>24)&0xff);
    ca[1]=(char) ((i>>16)&0xff);
    ca[2]=(char) ((i>>8)&0xff);
    ca[3]=(char) (i&0xff);
    return new String(ca);
  }

  // abstract functions
  @Override
  public abstract boolean processCommand(int command,byte[][] parameters); 
  /**
   * Gates most trace output; the thread start and stop lines in run() print regardless.
   */
  public abstract boolean isTrace(); 
  @Override
  public abstract int getMajorVersion(); 
  @Override
  public abstract int getMinorVersion(); 
  @Override
  public abstract int getNumberOfCommandBytes();

}
