/*
 * Declares node operations: listing nodes as DTOs, requesting or performing a shutdown, and
 * changing a node id.
 */
package com.welbenex.api.services;

import com.welbenex.api.dto.NodeDTO;

import java.io.IOException;
import java.util.List;

public interface NodeService {

	List<NodeDTO> getNodes() throws IOException;

	void shutdownRequest(String node);

	void shutdown();

	void changeNodeId(String oldNodeId, String newNodeId) throws Exception;

}
