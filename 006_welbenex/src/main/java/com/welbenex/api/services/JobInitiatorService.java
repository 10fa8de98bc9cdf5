/*
 * Declares a contract to list initiators and to start or stop them on a host.
 */
package com.welbenex.api.services;

import com.welbenex.api.dto.Initiator;

import java.util.List;

public interface JobInitiatorService {
	List<Initiator> getAllInitiators();

	/**
	 * Takes a numeric id, while startInitiator and stopInitiator take the id as a String with a
	 * port number.
	 */
	boolean startAndStopInitiator(int id, String hostName);

	void startInitiator(String initiatorId, String hostName, int portnum, String userName, String password);

	void stopInitiator(String initiatorId, int portNum, String hostName);

}
