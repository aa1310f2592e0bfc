package com.obtaren.core.common;

import com.obtaren.core.common.util.EnvGlobals;
import com.obtaren.core.common.util.LoggingOutputStream;
import com.obtaren.core.state.XIVSystems;

import java.io.File;
import java.io.PrintStream;
import java.util.Properties;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class XIVProperties {

	public final static Logger log = Logger.getLogger(XIVProperties.class);
		
	private static  XIVProperties m_Instance;

	/*
	 * a sub folder "properties" that holds all the dynamic
	 * configuration files.
	 */
	private final static String relativePropertiesPath = "properties"+Constants.RESOURCE_DELIMITER;
	
	/**
	 * userPropertiesPath. this directory holds dynamic configuration files.
	 * in jws mode it is the relative "properties" path, otherwise it is
	 * under the user XIV home directory.
	 */	
    public final static String userPropertiesPath = EnvGlobals.isJWSmode() ? relativePropertiesPath : EnvGlobals.getUserXivHome() + relativePropertiesPath;

    /*
	* the System environment variables loaded when the instance is created.
	*/
	private static Properties envProperties;
	
	/*
	 * envPropertiesPath - the XIV_HOME environment variable, if defined,
	 * always ending with the OS delimiter.
	 */
	private static String envPropertiesPath = null;
	
	/*
	 * userLogsPath (absolute path). this directory holds the logs of this specific user,
	 * under the user XIV home directory.
	 */		
	public final static String userLogsPath = EnvGlobals.getUserXivHome() + "logs" + EnvGlobals.OS_DELIMITER;
	
	private static String dynamicPropertiesPath = null;

	private XIVProperties() {
	}

	private static void loadXIVHomeEnvVariable() throws Throwable
	{
		envProperties = new Properties();
		for(String k : System.getenv().keySet()){
			envProperties.setProperty(k, System.getenv(k));
		}
	}

	private static void createDirectoriesIfNeeded(String path)
	{
		// make sure that the folders exist.
		File propertiesPath = new File(path);
		propertiesPath.mkdirs();
		
	}
	
	public String getSystemsPath()
	{
		return dynamicPropertiesPath;
	}
	
	/**
	 * A lazily created singleton. The lock makes sure generateNewInstance runs only once.
	 */
	public static synchronized XIVProperties getInstance()
	{
		if (m_Instance == null)
		{			
			generateNewInstance();
		}

		return m_Instance;
	}

	/**
	 * XIV_HOME from the environment wins over the per-user properties path. Whichever is chosen is
	 * created on disk and becomes getSystemsPath().
	 */
	private static void generateNewInstance() {
		m_Instance = new XIVProperties();
		
		try
		{
			loadXIVHomeEnvVariable();
		}
		catch(Throwable e1){
			log.error("Failed to generate new instance - loadXIVHomeEnvVariable", e1);
		}
		
		try {
			envPropertiesPath = envProperties.getProperty("XIV_HOME");
			// A delimiter is appended so that file names can be concatenated straight onto the
			// path.
			if (envPropertiesPath != null && !envPropertiesPath.endsWith(EnvGlobals.OS_DELIMITER))
			{
				envPropertiesPath += EnvGlobals.OS_DELIMITER; 
			}
				
		} catch (Exception e) {
			log.error("Failed to generate new instance", e);
		}
		
		if (envPropertiesPath != null)
		{		
			createDirectoriesIfNeeded(envPropertiesPath);

			dynamicPropertiesPath = envPropertiesPath;
		}
		
		else
		{
			createDirectoriesIfNeeded(userPropertiesPath);

			dynamicPropertiesPath = userPropertiesPath;
		}
		
		// stderr goes to the root logger at WARN unless the REDIRECT_ERR_TO_LOG_FILE system
		// property is set to anything other than "true".
		if (Boolean.valueOf(System.getProperty("REDIRECT_ERR_TO_LOG_FILE", "true")))
			System.setErr(new PrintStream(new LoggingOutputStream(Logger
				.getRootLogger(), Level.WARN), true));		
	}

	/**
	 * Load failures, and a false result from buildSystemsFromXML, are only logged and never
	 * rethrown.
	 */
	public static synchronized void buildSystems(String path, String fileName, XIVSystems sysConfs)
	{
		try
		{
			if(!sysConfs.buildSystemsFromXML(path + fileName))
			{
				log.warn("No systems were built from file " + path + fileName + ".xml.");
			}
			
		}
		catch (Exception e) 
		{
		   log.error("Error while loading systems configurations. Please check the integrity of file " + fileName + ".xml.", e);
		}

	
	}

}
