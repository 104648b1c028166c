/*
 * Runs one node agent process through its install, start, stop, uninstall and upgrade steps. Each
 * step drives an ObserverManager and a PluginManager built on a shared NodeAgentContext. Observer
 * hooks run on either side of plugin work. start loads observer jars, starts the JMX server and
 * registers this object as a platform MBean. Two files in the etc directory decide whether plugins
 * are started: a recently touched config file or an ext config file. stop and uninstall tear
 * things down on a helper thread with a bounded wait, kill processes listed in pid files, then end
 * the JVM on a separate ExitThread.
 */
package com.esri.arcgis.discovery.nodeagent.impl;

import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.nodeagent.NodeAgentContext;
import com.esri.arcgis.discovery.nodeagent.NodeAgentException;
import com.esri.arcgis.discovery.nodeagent.NodeAgentLogCode;
import com.esri.arcgis.discovery.nodeagent.NodeAgentMXBean;
import com.esri.arcgis.discovery.util.ExceptionUtil;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.IPUtil;
import com.esri.arcgis.discovery.util.JMXServerController;
import com.esri.arcgis.discovery.util.JarUtil;
import com.esri.arcgis.discovery.util.OSUtil;
import com.esri.arcgis.discovery.util.ProcessUtil;
import com.esri.arcgis.discovery.util.StringUtil;
import com.esri.arcgis.discovery.util.ThreadUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.management.MBeanServer;
import javax.management.ObjectName;

public class NodeAgent implements NodeAgentMXBean {
	public static final String NODE_AGENT_CONFIG_FILE = "";
	public static final String NODE_AGENT_EXT_CONFIG_FILE = "";
	/**
	 * Upper bound on how long shutdown waits for StopRunnable before it goes on to kill processes.
	 */
	public static final int THREAD_KILL_WAIT_TIME = 15;
	public static final TimeUnit THREAD_KILL_WAIT_TIME_UNITS = TimeUnit.SECONDS;

	/**
	 * Read by start at several points and set by stop, which may run on another thread, so a stop
	 * that arrives mid-start makes start return early.
	 */
	private AtomicBoolean stopped = new AtomicBoolean(false);

    /**
     * Left package-visible so StopRunnable can drive observer and plugin stop hooks directly.
     */
    ObserverManager observerManager = null;
    PluginManager pluginManager = null;
    private NodeAgentContext context = null;
    private JMXServerController jmxServer =  null;
	/**
	 * Static and shared with StopRunnable; it is set once in the static block below, before any
	 * instance exists.
	 */
	static Logger logger = null;

	// strings are kept masked in the class file and unmasked when the class loads
	private static final String[] STRINGS = {
		decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode(""), decode(""),
		decode("")
	};

    static{
		// Runs at class load: the log directory is built under the product home and ends with the
		// fully qualified local host name.
		String etcDir = Main.getEtcDir();
		String logDir = Main.getProductHomeDir() + File.separator + decode("") + File.separator + decode("") + IPUtil.getFQLocalHost();
    	logger = LoggerFactory.getAdminLogger(logDir, etcDir, Main.getProductHomeDir()+File.separator+decode(""));
    }

    /**
     * Splits each argument on a separator and keeps the first two pieces as key and value;
     * arguments giving fewer than two pieces are dropped, extra pieces are ignored, and a repeated
     * key keeps its last value.
     */
    public Map<String, String> parseArgs(String[] args) {
	    Map<String, String> parsedArgs = new HashMap<String, String>();
	    if(args != null && args.length > 0){
		    for (String arg : args) {
			    String[] argPair = arg.split("");
			    if(argPair.length > 1){
				    parsedArgs.put(argPair[0], argPair[1]);
			    }
		    }
	    }
	    return parsedArgs;
  }

      /**
       * Uses its own local context rather than the field, and installs observers before plugins.
       */
      public synchronized void install(String[] args) throws NodeAgentException {
          NodeAgentContext context = new NodeAgentContext(parseArgs(args));
	        ObserverManager observerMgr = new ObserverManager(context);
	        observerMgr.load();
	        StartupLogger.sysout(STRINGS[32]);
	        observerMgr.install();

          PluginManager pluginMgr = new PluginManager(context);
          pluginMgr.load();
	        StartupLogger.sysout(STRINGS[31]);
	        pluginMgr.install();

	        StartupLogger.sysout(STRINGS[30]);
      }

      /*----------------------------------------------------------------------------------------
       *-------------------------------------JAR LIFE CYCLE-------------------------------------
       *---------------------------------------------------------------------------------------*/

      public void start(String[] args) throws NodeAgentException {
		  // A stop that has already run makes a later start do nothing.
		  if(stopped.get()){
			  return;
		  }
		  // Observer jars are loaded before ObserverManager.load so their classes are available
		  // when the observers load.
		  loadObserverJars();
	      StartupLogger.sysout(STRINGS[38]);
          context = new NodeAgentContext(parseArgs(args));
          StartupLogger.sysout(STRINGS[45]);
				observerManager = new ObserverManager(context);
		  	  observerManager.load();
		      String etcDir=Main.getEtcDir();
	          // Both flags are computed before any hook runs, because each one cuts the sequence
	          // short further down.
	          boolean skipUntilPluginStage = isConfigRecent(etcDir);
	          boolean forceReinstall = loadExtConfig(etcDir);
		        try{
					StartupLogger.sysout(STRINGS[43]);
		            // A failure here ends start before any observer hook runs, and is rethrown
		            // with the RMI connector failure code.
		            startJMXServer();
		        }
		        catch(Exception e){
					StartupLogger.error(STRINGS[44], e);
		            throw new NodeAgentException(NodeAgentLogCode.RMI_CONNECTOR_FAILED_TO_START.message(),e);
		        }
		        // When the ext config file is present, the observer before-start hook is skipped;
		        // upgrade runs it later.
		        if( ! forceReinstall){
					beforeStart();
		        }

			  	try{
					StartupLogger.sysout(STRINGS[36]);
					MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();
					// The name comes from getNodeAgentObjectName, which StopRunnable also uses to
					// unregister. A second start in one JVM hits a name that is already
					// registered, and the platform server's exception is rethrown as
					// NodeAgentException.
					mBeanServer.registerMBean(this, getNodeAgentObjectName());
					// After this call, exceptions that no code catches on any thread go to
					// UncaughtExceptionLogger.
					installUncaughtHandler();
					if(stopped.get()){
						return;
					}
			  	}
			  	catch(Exception e){
					StartupLogger.error(STRINGS[42]+e.getMessage(), e);
					throw new NodeAgentException(e);
			  	}
			  	if(stopped.get()){
					return;
				}
			  	logger.debug(STRINGS[39]);
	            StartupLogger.sysout(STRINGS[39]);
	            // The plugin manager is always created and loaded, even on the early-return paths,
	            // so startPlugin, stopPlugin and StopRunnable find it after start.
	            pluginManager = new PluginManager(context);
		        pluginManager.load();
	            // A config file touched within the last minute means plugins are loaded but
	            // neither they nor afterStart are run.
	            if(skipUntilPluginStage){
					logger.debug(STRINGS[37]);
					StartupLogger.sysout(STRINGS[37]);
					return;
		        }
	            else{
		 					// With a forced reinstall, plugins stay unstarted; upgrade starts them
		 					// and deletes the ext config file.
		 					if(forceReinstall){
		 						logger.debug(STRINGS[41]);
	            		StartupLogger.sysout(STRINGS[41]);
		 					}
		 	    		else{
		 	    			if(stopped.get()){
		 	    				return;
		 	    			}
		 	    			startPlugins();
		 						if(stopped.get()){
		 								return;
		 						}
		 						afterStart();
		 	    			StartupLogger.sysout(STRINGS[40]);
		 	    		}
	            }
      }

      /**
       * Returns true only if the config file exists and was modified no more than 60 seconds ago;
       * a missing file gives false.
       */
      private boolean isConfigRecent(String etcDir){
          boolean skipAutoUpdate = false; //default is to not skip
          File skipConfFile = new File(etcDir + File.separatorChar + STRINGS[24]);
          if(skipConfFile.exists()){
              long skipInSec = 60;
              // Example: lastModified 1,000,000 ms plus 60,000 is 1,060,000, so a current time of
              // 1,059,999 gives true and 1,060,001 gives false.
              if(skipConfFile.lastModified()+skipInSec*1000>=System.currentTimeMillis()){
                  skipAutoUpdate = true;//skip because the config was recently updated
              }
          }
          return skipAutoUpdate;
      }

	private void afterStart() throws NodeAgentException{
		StartupLogger.sysout(STRINGS[33]);
		logger.debug(STRINGS[33]);
		observerManager.afterStart();
	}

	private void startPlugins() throws NodeAgentException{
			logger.debug(STRINGS[11]);
			StartupLogger.sysout(STRINGS[11]+System.getProperty(STRINGS[12]));
			pluginManager.start();
	}

	private void beforeStart() throws NodeAgentException{
		StartupLogger.sysout(STRINGS[14]);
		// ObserverManager.beforeStart reports failure as false rather than throwing, so the false
		// is turned into an exception here.
		if(!(observerManager.beforeStart())){
			NodeAgentException e = new NodeAgentException(NodeAgentLogCode.FAILED_TO_START_NODEAGENT.message());
	  		StartupLogger.error(STRINGS[13],e);
	  		throw e;
		}
	}

	private void installUncaughtHandler(){
		// Replaces the JVM-wide default handler and therefore affects every thread in the process.
		Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionLogger(this));
	}

	/**
	 * The file's presence alone sets the result to true. Its content goes into a system property,
	 * and a read failure is logged but still returns true.
	 */
	private boolean loadExtConfig(String etcDir){
		boolean toForceInstall = false;//default is to not force install
		File extConfFile = new File(etcDir + File.separatorChar + STRINGS[4]);
		if(extConfFile.exists()){
			toForceInstall = true;
			try {
				String content = FileUtil.readFileAsString(extConfFile.getAbsolutePath());
				if(content!=null){
					System.setProperty(STRINGS[2],content);
				}
			} catch (Exception e) {
				StartupLogger.error(e.getMessage(), e);
			}

			StartupLogger.sysout(STRINGS[5] + extConfFile.getAbsolutePath() + STRINGS[3]);
		}
		else{
			StartupLogger.sysout(STRINGS[6]);
		}
		return toForceInstall;
  }

  public void stop(String[] args) throws NodeAgentException{
  	StartupLogger.sysout(STRINGS[34]);
	// The flag is set before shutdown so any start still in progress sees it at its next check and
	// returns.
	stopped.set(true);
  	shutdown(true);
  }

	/**
	 * With doExitProcess false, the caller does its own teardown and exits afterwards, as
	 * uninstall and uninstallForUpgrade do.
	 */
	private void shutdown(boolean doExitProcess) throws NodeAgentException{
		StartupLogger.sysout(STRINGS[9]+doExitProcess+STRINGS[8]);
		final CountDownLatch finishLatch = new CountDownLatch(1);

		//spawn a thread to trigger plugin stop and observer before stop
		Runnable stopNodeAgent = new StopRunnable(this);
		// StopRunnable runs on its own thread so that a hung observer or plugin cannot block
		// shutdown beyond the wait below.
		LatchThread runThread = new LatchThread(stopNodeAgent,finishLatch);
		runThread.start();

		try {
			// The wait ends after 15 seconds whether or not the stop thread has finished; an
			// interrupt also ends it, and the interrupt is dropped.
			finishLatch.await(THREAD_KILL_WAIT_TIME, THREAD_KILL_WAIT_TIME_UNITS);
		} catch (InterruptedException e) {
		}
		try {
			// Runs even if the stop thread is still busy, so listed processes are killed on every
			// path through shutdown.
			ProcessUtil.killProcessesFromPidFiles(Main.getPidsDir(),Main.getPathToPkillFile());
		} catch (Exception e) {
			StartupLogger.error(e.getMessage(), e);
		}
		if(doExitProcess){
			StartupLogger.sysout(STRINGS[7] + doExitProcess + STRINGS[8]);
			// The exit runs on a new thread, so this method returns to its caller while the JVM
			// shuts down.
			exitProcess();
		}
	}

	/**
	 * Being a daemon, it never keeps the JVM alive on its own.
	 */
	private static class LatchThread extends Thread{
		private CountDownLatch latch = null;
		private static final String threadName = decode("");
		private LatchThread(Runnable runnable, CountDownLatch latch){
			super(runnable);
			this.latch = latch;
			setDaemon(true);
			setName(threadName);
		}

		@Override
		public void run(){
			try {
				super.run();
				// The latch drops only when the runnable returns normally; if it throws, shutdown
				// waits the full timeout.
				latch.countDown();
			}
			catch (Exception e) {
			}
		}

		/**
		 * XORs each character with one of five keys picked by index modulo 5, so the key cycle
		 * repeats every five characters and applying it twice gives back the input.
		 */
		private static String decode(String masked){
			char[] chars = masked.toCharArray();
			for(int i = 0; i < chars.length; i++){
				int mask;
				switch(i % 5){
					case 0: mask = 116; break;
					case 1: mask = 40; break;
					case 2: mask = 13; break;
					case 3: mask = 73; break;
					default: mask = 66; break;
				}
				chars[i] = (char) (chars[i] ^ mask);
			}
			return new String(chars).intern();
		}
	}

/*----------------------------------------------------------------------------------------
 *-------------------------------------NOT JAR LIFE CYCLE-------------------------------------
 *---------------------------------------------------------------------------------------*/

      public void cleanup(String[] args) throws NodeAgentException {
      }

      /**
       * This does nothing until start or upgrade has created the plugin manager.
       */
      public synchronized void startPlugin(String pluginName) throws NodeAgentException{
    	  if(pluginManager != null){
    		  pluginManager.start(pluginName);
    	  }
      }

      public synchronized void stopPlugin(String pluginName) throws NodeAgentException{
    	  if(pluginManager != null){
    		  pluginManager.stop(pluginName);
    	  }
      }

/*----------------------------------------------------------------------------------------
 *-------------------------------------UNINSTALL LIFE CYCLE-------------------------------------
 *---------------------------------------------------------------------------------------*/

  	public synchronized void uninstall(String[] args) throws NodeAgentException{
  		StartupLogger.sysout(STRINGS[22]);
  		try {
  			// Tears down without exiting, so the uninstall hooks below still run in this JVM.
  			shutdown(false);
			try{
				// Each of the three hooks has its own catch, so a failure in one is logged and the
				// later hooks still run; the finally exits the process on every path.
				logger.debug(STRINGS[19]);
				StartupLogger.sysout(STRINGS[19]);
				observerManager.beforeUninstall();
			}
			catch(NodeAgentException e){
				StartupLogger.error(STRINGS[20],e);
			}
			try {
				logger.debug(STRINGS[23]);
				StartupLogger.sysout(STRINGS[23]);
				pluginManager.uninstall();
			}
			catch(NodeAgentException e){
				StartupLogger.error(STRINGS[18],e);
			}
			try{
				logger.debug(STRINGS[19]);
				StartupLogger.sysout(STRINGS[19]);
				observerManager.afterUninstall();
			}
			catch(NodeAgentException e){
				StartupLogger.error(STRINGS[21],e);
			}
		}
		finally{
			exitProcess();
		}
	}

	public void uninstallForUpgrade(String[] args) throws NodeAgentException{
		try {
			// Any failure, including one from the deletion list, is wrapped, and the process exits
			// either way.
			shutdown(false);
			deleteContentListedInFile(STRINGS[17],logger);
		}
		catch(Exception e){
			throw new NodeAgentException(e);
		}
		finally{
			exitProcess();
		}
	}

	/**
	 * Reads a classpath resource line by line and removes each listed path under the product home;
	 * if the resource is absent, nothing happens. The stream is closed in the finally, while the
	 * reader is closed only when reading completes.
	 */
	public static void deleteContentListedInFile(String fileName,Logger logger)throws Exception{
		InputStream stream = FileUtil.getFileResourceAsStream(NodeAgent.class, fileName);
		if(stream != null){
			try{
				String prodHome = Main.getProductHomeDir();
				BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
		        String line = null;
		        while (null != (line = reader.readLine())) {
		        	// Lines that pass this test are ignored without any lookup.
		        	if(line.startsWith("")||(line.equals(""))){
		        		continue;
		        	}
		        	// Lines containing the marker select files by name under a directory rather
		        	// than naming one path.
		        	if(line.contains("")){
		        		int first = line.indexOf("");
		        		int last = line.lastIndexOf("");
		        		// If the marker sits at two different positions, the line is logged and
		        		// skipped.
		        		if(first<last){
		        			logger.debug(STRINGS[29]+fileName+STRINGS[27]+line);
		        			continue;
		        		}

		        		if(line.lastIndexOf("")!=first){
		        			logger.debug(STRINGS[29]+fileName+STRINGS[28]+line);
		        			continue;
		        		}

		        		// Example: with the last marker at index 5, fileIndex is 6, the directory
		        		// is product home plus the first six characters, and the rest of the line
		        		// goes to findFiles. With the marker at index 0, the directory stays the
		        		// product home.
		        		String parentDirPath = prodHome;
		        		int fileIndex = last+1;
		        		if(last>0){
		        				parentDirPath += line.substring(0,fileIndex);//prodhome+nextpath
		        		}

		        		String fileNamePart = line.substring(fileIndex);
		        		File parent = new File(parentDirPath);
		        		List<File> matchingFiles = FileUtil.findFiles(parent, fileNamePart);
		        		for(File matchFile:matchingFiles){
		        			removeFileAt(matchFile.getAbsolutePath(),logger);
		        		}
		        		continue;
		        	}

		        	// Plain lines are appended to the product home as they stand, so they must
		        	// carry their own leading separator; paths that do not exist are skipped.
		        	String filePath = prodHome+line;
		        	File fileToRemove = new File(filePath);
		        	if(!fileToRemove.exists()){
		        		continue;
		        	}

		        	if(fileToRemove.isDirectory()){
		        		// On platforms other than Windows, one listed directory, matched
		        		// case-insensitively, is kept rather than deleted.
		        		if(!(OSUtil.isWindows())){
		        			if(line.equalsIgnoreCase(STRINGS[26])){
				        		continue;//skip
		        			}
		        		}
		        		removeDirAt(fileToRemove.getAbsolutePath(),logger);
		        	}
		        	else{
		        		removeFileAt(fileToRemove.getAbsolutePath(),logger);
		        	}
		        }//end while
		        reader.close();
			}
			finally{
				stream.close();
			}
		}
	}

	 /**
	  * Errors are only logged at debug level, and only when a logger is given, so a failed removal
	  * never stops the listing loop.
	  */
	 public static void removeDirAt(String path,Logger logger){
    try{
      FileUtil.deleteDir(path);
    }
    catch(Exception e){
      if(logger != null){
        logger.debug(STRINGS[35]+path);
      }
    }
  }

  public static void removeFileAt(String path,Logger logger){
    try{
      File file = new File(path);
      if(file.exists()){
        // The boolean result of delete is not checked; only a thrown exception reaches the debug
        // log.
        file.delete();
      }
    }
    catch(Exception e){
      if(logger != null){
        logger.debug(STRINGS[10]+path);
      }
    }
  }

	private void exitProcess(){
		Thread exitThd = new ExitThread(this);
		exitThd.start();
	}
/*----------------------------------------------------------------------------------------
 *-------------------------------------UPGRADE LIFE CYCLE-------------------------------------
 *---------------------------------------------------------------------------------------*/

  public void upgrade(String[] args)throws NodeAgentException{
	  try {
		// A null context means start never ran in this process, so the context and both managers
		// are built and loaded here.
		if(context == null){
			context = new NodeAgentContext(parseArgs(args));
			observerManager = new ObserverManager(context);
			observerManager.load();
			pluginManager = new PluginManager(context);
			pluginManager.load();
		}
		// When given, the second argument overrides the system property that loadExtConfig would
		// otherwise fill from the ext config file.
		if(args.length>1){
			String config = args[1];
			StartupLogger.sysout(STRINGS[16]+config);
			System.setProperty(STRINGS[2],config);
		}
		// The steps that start skipped for a forced reinstall run here in order: observer upgrade,
		// before-start, plugin start, after-start.
		observerManager.upgrade();
		beforeStart();
		startPlugins();
		afterStart();
      }
      catch(Throwable e){
    	  // Before rethrowing, any throwable is logged together with a stack dump of every thread.
    	  StartupLogger.error(ExceptionUtil.getExceptionString(e),e);
    	  StartupLogger.sysout(ThreadUtil.getStackTraceForAllThreads());
    	  logger.debug(e);
    	  throw new NodeAgentException(e);
      }
      finally{
    	  try {
    		  // The ext config file is deleted whether or not upgrade succeeded, so the next start
    		  // does not force a reinstall; delete errors are ignored.
    		  String[] etcFilesToDelete = {STRINGS[4]};
        for(String fileName:etcFilesToDelete){
        	File extConfFile = new File(Main.getEtcDir() + File.separatorChar + fileName);
      	  StartupLogger.sysout(STRINGS[15]+extConfFile.getAbsolutePath());
      	  if(extConfFile.exists()){
      	    extConfFile.delete();
      	  }
        }
		}
		catch (Exception e) {
		}
       }
    }

/*----------------------------------------------------------------------------------------
 *-------------------------------------HELPERS-------------------------------------
 *---------------------------------------------------------------------------------------*/

	public static ObjectName getNodeAgentObjectName() throws Exception{
	  // Registration and unregistration both go through this method, so the name always matches.
	  return new ObjectName(NodeAgent.class.getName() + STRINGS[25]);
	}

    protected void startJMXServer() throws Exception{
        jmxServer = new JMXServerController();
        jmxServer.start(Main.getEtcDir());
    }

    protected void stopJMXServer() throws Exception{
      // The null check lets the stop path run even if the JMX server never started.
      if(jmxServer!=null){
        jmxServer.stop();
      }
    }

	private void loadObserverJars(){
    try {
      File libDir = new File(Main.getObserversLibDir());
      // If the directory is missing, listFiles returns null; the resulting exception reaches the
      // outer catch, and start goes on without observer jars.
      File[] dirContent = libDir.listFiles();
      for(File file:dirContent){
        String name = file.getName();
        // The name is lowercased first, so the suffix match ignores case.
        name = StringUtil.normalize(name, StringUtil.LOWER);
        if(name.endsWith(STRINGS[1])){
        	try {
				JarUtil.loadJar(file.getAbsolutePath());
	    	} catch (Throwable e) {
	    		StartupLogger.error(e.getMessage(),e);
			}
        }
      }
    }
    catch (Exception e) {
		StartupLogger.error(STRINGS[0],e);
    }
	}

	/**
	 * Works like LatchThread.decode with its own five keys, except that a one-character input gets
	 * an extra XOR first, so its effective key differs from the first key used for longer strings.
	 */
	private static String decode(String masked){
		char[] chars = masked.toCharArray();
		if(chars.length == 1){
			chars[0] ^= 0x2f;
		}
		for(int i = 0; i < chars.length; i++){
			int mask;
			switch(i % 5){
				case 0: mask = 55; break;
				case 1: mask = 109; break;
				case 2: mask = 25; break;
				case 3: mask = 14; break;
				default: mask = 47; break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}
}
