/*
 * Carries out the stop work that NodeAgent.shutdown runs on a daemon LatchThread. The order is:
 * observer before-stop, plugin stop, MBean unregistration, JMX server stop, then observer
 * after-stop. Every Exception is caught and logged inside run, so apart from Errors it returns
 * normally and lets the LatchThread count down the shutdown latch.
 */
package com.esri.arcgis.discovery.nodeagent.impl;

import com.esri.arcgis.discovery.nodeagent.NodeAgentException;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;

class StopRunnable implements Runnable{
	final NodeAgent agent;
	private static final String[] strings = {decode(""), decode(""), decode("")};
	StopRunnable(NodeAgent agent){
		this.agent = agent;
	}

	public void run() {
		try {
			// An exception from the observer or plugin stop steps jumps to the outer catches,
			// which skips every later step, including afterStop.
			this.agent.observerManager.beforeStop();
			NodeAgent.logger.debug(strings[2]);
    		StartupLogger.sysout(strings[2]);
	    	this.agent.pluginManager.stop();
	    	try {
		    	MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();
		        try {
		        	// Unregistration and the JMX server stop share one try, so a failed unregister
		        	// leaves the JMX server running; afterStop still runs.
		        	mBeanServer.unregisterMBean(NodeAgent.getNodeAgentObjectName());
		            StartupLogger.sysout(strings[1]);
		        	this.agent.stopJMXServer();
		        }
		        catch (Exception e) {
		        	StartupLogger.error(strings[0] + e.getMessage(), e);
		        }
			} catch (Exception e) {
		      	StartupLogger.error(strings[0] + e.getMessage(), e);
			}
	      	this.agent.observerManager.afterStop();
		}
		catch (NodeAgentException e) {
			StartupLogger.error(strings[0]+e.getMessage(), e);
		} catch (Exception e) {
			StartupLogger.error(strings[0]+e.getMessage(), e);
		}
	}

	private static String decode(String masked){
		char[] chars = masked.toCharArray();
		for(int i = 0; i < chars.length; i++){
			int mask;
			switch(i % 5){
				case 0: mask = 85; break;
				case 1: mask = 99; break;
				case 2: mask = 31; break;
				case 3: mask = 86; break;
				default: mask = 83; break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}
}
