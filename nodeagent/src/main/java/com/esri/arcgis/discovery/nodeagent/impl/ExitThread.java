/*
 * Ends the JVM with exit status 0 when this thread runs.
 */
package com.esri.arcgis.discovery.nodeagent.impl;

class ExitThread extends Thread{
	final NodeAgent agent;
	ExitThread(NodeAgent agent){
		super();
		this.agent = agent;
	}

	public void run(){
		System.exit(0);
	}
}
