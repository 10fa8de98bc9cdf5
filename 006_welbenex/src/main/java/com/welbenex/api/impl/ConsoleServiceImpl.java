package com.welbenex.api.impl;

import com.welbenex.api.services.ConsoleService;

/**
 * Console service of the REST API (bound in EBPApplicationBinder; no resource uses it yet).
 */
public class ConsoleServiceImpl implements ConsoleService {
}
