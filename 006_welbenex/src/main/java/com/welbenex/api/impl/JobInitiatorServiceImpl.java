package com.welbenex.api.impl;

import com.welbenex.api.dto.Initiator;
import com.welbenex.api.services.JobInitiatorService;
import com.welbenex.ebp.EBP;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * Initiators of this node for the REST API; the host variants send the START/STOP command to the
 * batch server at that host.
 */
public class JobInitiatorServiceImpl implements JobInitiatorService {

	@Override
	public List<Initiator> getAllInitiators() {
		List<Initiator> initiators = new ArrayList<>();
		for (com.welbenex.ebp.Initiator init : EBP.getAllInitiators()) {
			initiators.add(new Initiator(init.getInitiatorId(), init.getClassName(), init.getState(),
					init.getInitStartAt(), init.getInitStopAt(), init.getCurrentJob(), init.nodeID));
		}
		return initiators;
	}

	/**
	 * @param action "start" lets a quiesced initiator run again, "stop" stops and removes it
	 * @return false for an unknown initiator or action, and in demo mode (HCI800E, as the START/STOP commands)
	 */
	@Override
	public boolean startAndStopInitiator(int id, String action) {
		if (EBP.DemoMode) {
			EBP.log(true, "HCI800E", new Object[0]);
			return false;
		}
		com.welbenex.ebp.Initiator found = null;
		// The loop does not stop at a match, so with duplicate ids the last initiator found is
		// used.
		for (com.welbenex.ebp.Initiator init : EBP.getAllInitiators()) {
			if (init.getInitiatorId() == id) {
				found = init;
			}
		}
		if (found == null || action == null) {
			return false;
		}
		if (action.equalsIgnoreCase("start")) {
			found.activate();
			found.pleaseWakeup();
			return true;
		}
		if (action.equalsIgnoreCase("stop")) {
			// Stopping goes through EBP by class and id, and its result is returned as is.
			return EBP.stopInitiator(found.getClassName(), id, null);
		}
		return false;
	}

	@Override
	public void startInitiator(String initiatorId, String hostName, int portnum, String userName, String password) {
		// The initiator id is sent as the class parameter, URL-encoded in UTF-8 so blanks or
		// ampersands cannot break the query.
		send(hostName, portnum, "/start?class=" + URLEncoder.encode(initiatorId, StandardCharsets.UTF_8), userName,
				password);
	}

	@Override
	public void stopInitiator(String initiatorId, int portNum, String hostName) {
		// Sends class=* with the encoded initiator id; no credentials go with a stop.
		send(hostName, portNum, "/stop?class=*&initiator=" + URLEncoder.encode(initiatorId, StandardCharsets.UTF_8),
				null, null);
	}

	// hostName is a host, or the base URL of the batch server there
	private void send(String hostName, int port, String command, String userName, String password) {
		String base = hostName.startsWith("http") ? hostName : "http://" + hostName + ":" + port;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(base + command).openConnection();
			if (userName != null) {
				conn.setRequestProperty("Authorization", "Basic " + Base64.getEncoder()
						.encodeToString((userName + ":" + password).getBytes(StandardCharsets.UTF_8)));
			}
			// Reading the response code sends the request; any status other than 200 is only
			// logged, so callers never learn of a failure.
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				EBP.log(true, "HCI001E", new Object[] { base + command + " answered " + code });
			}
			conn.disconnect();
		} catch (IOException e) {
			// Connection failures are logged too, not thrown.
			EBP.log(true, "HCI001E", new Object[] { base + command + " failed: " + e.getMessage() });
		}
	}
}
