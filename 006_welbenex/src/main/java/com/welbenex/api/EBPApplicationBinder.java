/*
 * Registers HK2 dependency-injection bindings that map ten service interfaces to their
 * implementation classes. Any injected field declared with one of these interface types, such as a
 * controller's JobService, then receives an instance of the bound implementation class.
 */
package com.welbenex.api;

import com.welbenex.api.impl.ConsoleServiceImpl;
import com.welbenex.api.impl.FileServiceImpl;
import com.welbenex.api.impl.GDGServiceImpl;
import com.welbenex.api.impl.JobClassServiceImpl;
import com.welbenex.api.impl.JobInitiatorServiceImpl;
import com.welbenex.api.impl.JobServiceImpl;
import com.welbenex.api.impl.NodeServiceImpl;
import com.welbenex.api.impl.OperatorMessageServiceImpl;
import com.welbenex.api.impl.SecurityServiceImpl;
import com.welbenex.api.impl.SpoolServiceImpl;
import com.welbenex.api.services.ConsoleService;
import com.welbenex.api.services.FileService;
import com.welbenex.api.services.GDGService;
import com.welbenex.api.services.JobClassService;
import com.welbenex.api.services.JobInitiatorService;
import com.welbenex.api.services.JobService;
import com.welbenex.api.services.NodeService;
import com.welbenex.api.services.OperatorMessageService;
import com.welbenex.api.services.SecurityService;
import com.welbenex.api.services.SpoolService;

import org.glassfish.hk2.utilities.binding.AbstractBinder;

public class EBPApplicationBinder extends AbstractBinder {

	/**
	 * HK2 calls configure when the binder is installed. Each bind(impl).to(contract) pair adds one
	 * mapping, and no scope is given, so HK2's default scope applies to every binding.
	 */
	@Override
	protected void configure() {
		// Supplies the JobService that JobController receives through its @Inject field.
		bind(JobServiceImpl.class).to(JobService.class);
		bind(JobClassServiceImpl.class).to(JobClassService.class);
		bind(JobInitiatorServiceImpl.class).to(JobInitiatorService.class);
		bind(GDGServiceImpl.class).to(GDGService.class);
		bind(SpoolServiceImpl.class).to(SpoolService.class);
		bind(SecurityServiceImpl.class).to(SecurityService.class);
		bind(FileServiceImpl.class).to(FileService.class);
		bind(OperatorMessageServiceImpl.class).to(OperatorMessageService.class);
		bind(ConsoleServiceImpl.class).to(ConsoleService.class);
		bind(NodeServiceImpl.class).to(NodeService.class);
	}
}
