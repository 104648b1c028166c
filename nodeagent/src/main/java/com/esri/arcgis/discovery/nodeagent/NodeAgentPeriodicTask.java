/*
 * Abstract TimerTask base that adds nothing; subclasses supply run() for a java.util.Timer.
 */
package com.esri.arcgis.discovery.nodeagent;

import java.util.TimerTask;

public abstract class NodeAgentPeriodicTask extends TimerTask {

}
