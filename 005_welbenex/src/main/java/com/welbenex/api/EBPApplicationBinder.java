/*
 * HK2 binder that ties each service interface to one implementation class, so the @Inject fields
 * in the controllers receive these implementations once AppConfig registers this binder.
 */
package com.welbenex.api;

import com.welbenex.api.impl.GDGServiceImpl;
import com.welbenex.api.impl.JobClassServiceImpl;
import com.welbenex.api.impl.JobInitiatorServiceImpl;
import com.welbenex.api.impl.JobServiceImpl;
import com.welbenex.api.services.GDGService;
import com.welbenex.api.services.JobClassService;
import com.welbenex.api.services.JobInitiatorService;
import com.welbenex.api.services.JobService;

import org.glassfish.hk2.utilities.binding.AbstractBinder;

public class EBPApplicationBinder extends AbstractBinder {
    @Override
    protected void configure() {
        // No scope is given, so HK2 uses its per-lookup default and builds a new implementation
        // instance for each injection.
        bind(JobServiceImpl.class).to(JobService.class);
        bind(JobClassServiceImpl.class).to(JobClassService.class);
        bind(JobInitiatorServiceImpl.class).to(JobInitiatorService.class);
        bind(GDGServiceImpl.class).to(GDGService.class);
    }
}
