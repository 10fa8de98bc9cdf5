/*
 * Declares listing all initiators and starting or stopping one by id, with the action passed as a
 * string and success reported as a boolean.
 */
package com.welbenex.api.services;

import com.welbenex.api.dto.Initiator;

import java.util.List;

public interface JobInitiatorService {
  List<Initiator> getAllInitiators();
  boolean startAndStopInitiator(int initiatorId, String action);
}
