/*
 * Answers the node requests of the REST API using the shared database. Listing copies each stored
 * node into a NodeDTO. A shutdown request for a node and a node rename are not carried out here;
 * they are written into the database as plex actions. Only shutdown acts at once, on this node,
 * through EBP.nodeHealth. Without a database instance, listing returns an empty list, a shutdown
 * request does nothing and a rename throws.
 */
package com.welbenex.api.impl;

import com.welbenex.api.dto.EBPPlexActionDTO;
import com.welbenex.api.dto.NodeDTO;
import com.welbenex.api.services.NodeService;
import com.welbenex.ebp.EBP;
import com.welbenex.persistence.JobPersistenceDB;
import com.welbenex.persistence.dto.EBPNodeDTO;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The nodes of the plex: listing, shutdown and renaming go through the shared database.
 */
public class NodeServiceImpl implements NodeService {

	@Override
	public List<NodeDTO> getNodes() throws IOException {
		List<NodeDTO> nodes = new ArrayList<>();
		JobPersistenceDB persistence = JobPersistenceDB.getInstance();
		// With no database instance, the list stays empty instead of failing.
		if (persistence != null) {
			for (EBPNodeDTO node : persistence.getNodes()) {
				nodes.add(new NodeDTO(node.nodeId, node.ebpVersion, node.lastHeartbeat, node.status, node.lastUpdated));
			}
		}
		return nodes;
	}

	@Override
	public void shutdownRequest(String node) {
		JobPersistenceDB persistence = JobPersistenceDB.getInstance();
		if (persistence != null) {
			persistence.insertEbpPlexAction(new EBPPlexActionDTO(null, EBPPlexActionDTO.Action.SHUTDOWN_NODE, node));
		}
	}

	@Override
	public void shutdown() {
		// Does nothing while EBP.nodeHealth is null.
		if (EBP.nodeHealth != null) {
			EBP.nodeHealth.stopNode();
		}
	}

	@Override
	public void changeNodeId(String oldNodeId, String newNodeId) throws Exception {
		JobPersistenceDB persistence = JobPersistenceDB.getInstance();
		// Unlike the other methods, a rename without a database throws, so the caller learns that
		// the change was not recorded.
		if (persistence == null) {
			throw new Exception("Node ids are kept in the database, and none is configured");
		}
		persistence.insertEbpPlexAction(
				new EBPPlexActionDTO(null, EBPPlexActionDTO.Action.CHANGE_NODEID, oldNodeId, newNodeId));
	}
}
