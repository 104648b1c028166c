/*
 * Prints the name and stack trace of any thread that dies from an exception no code caught, all to
 * standard error. NodeAgent.start installs it as the JVM-wide default handler, and the suffix is
 * unmasked once when the class loads.
 */
package com.esri.arcgis.discovery.nodeagent.impl;

class UncaughtExceptionLogger implements Thread.UncaughtExceptionHandler{
	final NodeAgent agent;
	private static final String suffix=decode("");


	UncaughtExceptionLogger(NodeAgent agent){
		this.agent = agent;
	}

	public void uncaughtException(Thread thread, Throwable exception) {
		// The thread name and the stack trace from printStackTrace both go to System.err, so they
		// appear together.
		System.err.println(thread.getName()+suffix);
		exception.printStackTrace();
	}

	private static String decode(String masked){
		char[] chars = masked.toCharArray();
		for(int i = 0; i < chars.length; i++){
			int mask;
			switch(i % 5){
				case 0: mask = 37; break;
				case 1: mask = 105; break;
				case 2: mask = 23; break;
				case 3: mask = 49; break;
				default: mask = 19; break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}
}
