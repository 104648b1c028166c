package com.esri.arcgis.discovery.nodeagent;

import java.util.Map;

public interface NodeAgentPlugin {

	/** 
	 * Get custom service name 
     * @return plugin name
     */
    public String getName();

    /**
     * Initialize plugin
     * @param properties plugin's arguments
     * @param context a reference to the node agent context
     */
    public void load(Map<String, String> properties, NodeAgentContext context) throws NodeAgentException;

    /**
     * Install plugin
     */
    public void install() throws NodeAgentException;

    /**
     * Start plugin
     */
    public void start() throws NodeAgentException;

    /**
     * Stop plugin
     */
    public void stop() throws NodeAgentException;

    /**
     * Uninstall plugin
     */
    public void uninstall() throws NodeAgentException;
    
    /**
     * Indicate whether the plugin should be installed as a service or be registered as a periodic task
     */
    public boolean isPeriodicTask();

    /**
     * To get periodic task execution interval
     */
    public long getPeriodicInterval();
}
