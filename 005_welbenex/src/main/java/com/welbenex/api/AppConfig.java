/*
 * Boots Jersey under /api, registering the service bindings and scanning com.welbenex.api and its
 * subpackages for resources.
 */
package com.welbenex.api;

import jakarta.ws.rs.ApplicationPath;

import org.glassfish.jersey.server.ResourceConfig;

@ApplicationPath("/api")
public class AppConfig extends ResourceConfig {

    public AppConfig() {
        register(new EBPApplicationBinder());
        packages(true, "com.welbenex.api");
    }
}
