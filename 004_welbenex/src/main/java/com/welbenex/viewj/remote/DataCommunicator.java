package com.welbenex.viewj.remote;

/**
 * One end of the forms protocol: a connection to a peer that exchanges commands with their
 * parameters.
 */
public interface DataCommunicator {
	String getHost();
	void setHost(String host);
	int getPort();
	void setPort(int port);
	boolean activate();
	boolean deactivate();
	boolean send(int command, byte[][] parameters);
	boolean sendCommand(int command);
	byte[][] receiveParameters();
	int receiveCommand();
	boolean processCommand(int command, byte[][] parameters);
	int getMajorVersion();
	int getMinorVersion();
	int getNumberOfCommandBytes();
}
