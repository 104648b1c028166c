/*
 * Management operations of the node agent for JMX: lifecycle steps for the whole agent take a
 * string argument array, two operations act on one plugin by name, and every operation reports
 * failure as NodeAgentException.
 */
package com.esri.arcgis.discovery.nodeagent;

public interface NodeAgentMXBean {

	public void install(String[] args) throws NodeAgentException;

	public void start(String[] args) throws NodeAgentException;

	public void stop(String[] args) throws NodeAgentException;

	public void startPlugin(String pluginName) throws NodeAgentException;

	public void stopPlugin(String pluginName) throws NodeAgentException;

	public void uninstall(String[] args) throws NodeAgentException;

	public void uninstallForUpgrade(String[] args) throws NodeAgentException;

	public void upgrade(String[] args) throws NodeAgentException;
	
	public void cleanup(String[] args) throws NodeAgentException;
}
