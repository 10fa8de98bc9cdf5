/*
 * Holds one pending configuration action for a plex node. The factories build create or delete
 * actions for a class or an initiator, with id 0 and no key or value config.
 */
package com.welbenex.api.dto;

/**
 * A class or initiator definition for another node of the plex, queued through the shared
 * database. actionID names the class or the initiator; id is set once the row is stored.
 */
public class EBPPlexConfigActionDTO {
    /**
     * 0 until the row is stored; each factory passes 0.
     */
    public long id;
    public final Action action;
    public final String actionID;
    public final String nodeId;
    public final String keyconfig;
    public final String valueconfig;
    public enum Action { CREATE_CLASS, CREATE_INITIATOR, DELETE_CLASS, DELETE_INITIATOR };

    public EBPPlexConfigActionDTO(long id, String action, String actionID, String nodeId,
            String keyconfig, String valueconfig) {
        this.id = id;
        // Takes the action as its name; an unknown name throws IllegalArgumentException and a null
        // one throws NullPointerException.
        this.action = Action.valueOf(action);
        this.actionID = actionID;
        this.nodeId = nodeId;
        this.keyconfig = keyconfig;
        this.valueconfig = valueconfig;
    }

    public static EBPPlexConfigActionDTO getCreateClassActionDTO(String className, String nodeId) {
        return new EBPPlexConfigActionDTO(0, Action.CREATE_CLASS.name(), className, nodeId, null, null);
    }

    public static EBPPlexConfigActionDTO getCreateInitiatorActionDTO(String className, String nodeId) {
        return new EBPPlexConfigActionDTO(0, Action.CREATE_INITIATOR.name(), className, nodeId, null, null);
    }

    /**
     * The stop factories produce DELETE actions.
     */
    public static EBPPlexConfigActionDTO getStopClassActionDTO(String className, String nodeId) {
        return new EBPPlexConfigActionDTO(0, Action.DELETE_CLASS.name(), className, nodeId, null, null);
    }

    public static EBPPlexConfigActionDTO getStopInitiatorActionDTO(String initiator, String nodeId) {
        return new EBPPlexConfigActionDTO(0, Action.DELETE_INITIATOR.name(), initiator, nodeId, null, null);
    }
}
