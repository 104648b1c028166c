/*
 * Checked exception carrying a message, a cause or both, thrown by the agent, plugin and observer
 * operations.
 */
package com.esri.arcgis.discovery.nodeagent;

public class NodeAgentException extends Exception {
	private static final long	serialVersionUID = 1L;
	public static int	a;

	public NodeAgentException(String message) {
		super(message);
	}

	public NodeAgentException(Throwable cause) {
		super(cause);
	}

	public NodeAgentException(String message, Throwable cause) {
		super(message, cause);
	}
}
