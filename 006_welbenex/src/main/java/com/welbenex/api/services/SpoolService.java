package com.welbenex.api.services;

/**
 * Spool service of the REST API (bound in EBPApplicationBinder; no resource uses it yet).
 */
public interface SpoolService {
}
