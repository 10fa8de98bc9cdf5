package com.welbenex.ebp;

import java.io.File;

import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.joran.spi.JoranException;

/**
 * Configures logging once the messages are loaded: a logback.xml in the home folder replaces the
 * configuration found on the classpath.
 */
public class EBPLogger {

	/**
	 * Runs only when the home folder holds a logback.xml and the slf4j binding is logback;
	 * otherwise the classpath configuration stays as it is.
	 */
	public static void setup() {
		File config = new File(EBP.getHome(), "logback.xml");
		if (!config.isFile() || !(LoggerFactory.getILoggerFactory() instanceof LoggerContext)) {
			return;
		}
		LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
		JoranConfigurator configurator = new JoranConfigurator();
		configurator.setContext(context);
		// The reset drops the classpath configuration, so the file replaces it instead of adding
		// appenders to it.
		context.reset();
		try {
			configurator.doConfigure(config);
		} catch (JoranException e) {
			EBP.log(true, "HCI001E", new Object[] { "logback.xml could not be read: " + e.getMessage() });
		}
	}
}
