package com.welbenex.api.services;

/**
 * OperatorMessage service of the REST API (bound in EBPApplicationBinder; no resource uses it yet).
 */
public interface OperatorMessageService {
}
