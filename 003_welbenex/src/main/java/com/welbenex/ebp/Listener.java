package com.welbenex.ebp;

import jakarta.servlet.ServletContextEvent;
import jakarta.servlet.ServletContextListener;

/**
 * Starts up EBP when the servlet context is initialized and shuts it
 * down when the context is destroyed.
 */

public class Listener  implements ServletContextListener {

	public void contextInitialized( ServletContextEvent arg0 ) {
		
		/* Turn on persistence */
		EBPPersistent.TurnOn();

		EBP.Init();
	}

	public void contextDestroyed( ServletContextEvent arg0 ) {

		EBP.Destroy();
		
		/* Turn off persistence */
		EBPPersistent.TurnOff();
	}
}
