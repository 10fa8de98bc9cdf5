package com.welbenex.api.impl;

import com.welbenex.api.services.OperatorMessageService;

/**
 * OperatorMessage service of the REST API (bound in EBPApplicationBinder; no resource uses it yet).
 */
public class OperatorMessageServiceImpl implements OperatorMessageService {
}
