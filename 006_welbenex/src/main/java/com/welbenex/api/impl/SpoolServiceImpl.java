package com.welbenex.api.impl;

import com.welbenex.api.services.SpoolService;

/**
 * Spool service of the REST API (bound in EBPApplicationBinder; no resource uses it yet).
 */
public class SpoolServiceImpl implements SpoolService {
}
