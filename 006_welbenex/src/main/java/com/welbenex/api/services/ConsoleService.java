package com.welbenex.api.services;

/**
 * Console service of the REST API (bound in EBPApplicationBinder; no resource uses it yet).
 */
public interface ConsoleService {
}
