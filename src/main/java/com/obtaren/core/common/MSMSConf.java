package com.obtaren.core.common;

import com.obtaren.conf.Configuration;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.log4j.Logger;

/**
 * 
 * This class loads the msms configuration from the configuration file.
 * Common properties are loaded from the common conf file; properties configured by the user
 * are saved in a customized conf file (e.g. "msms_conf.customized.properties") under the "conf" directory,
 * which overrides the common values.
 *
 */
public class MSMSConf {
	private static Logger logger = Logger.getLogger(MSMSConf.class);
	private static volatile Configuration conf = null;
	public static String MSMS_HOME = "MSMS_HOME";
	public static String CONF_FILE_PATH = "conf/";
	public static String CONF_FILE_NAME = "msms_conf.properties";
	public static String CONF_FILE =  "/" + CONF_FILE_PATH + CONF_FILE_NAME;
	public static String CUSTOMIZED_CONF_FILE_NAME = "msms_conf.customized.properties";
	public static String CUSTOMIZED_CONF_FILE =  "/" + CONF_FILE_PATH + CUSTOMIZED_CONF_FILE_NAME;
	public static String TEST_CONF_FILE =  "/conf/msms_test_conf.properties";
	
	//exported data consolidation parameterization
	public static String EXPORTED_CONSOLIDATED_FILES_DIR = "/data/export";
	
	//server logs
	public static String SERVER_LOGS = "/logs";
	public static String BABYSITTER_LOGS = "/babysitter/logs";
	public static String UPGRADE_LOGS = "/files/logs";
	
	
	public static String IMAGES_DIR = "/images/";
	
	//protect this class from being instantiated
	private MSMSConf(){};

    public static String getCustomizedConfFile(String msmsHome) {
        if (msmsHome != null) {
            return msmsHome + CUSTOMIZED_CONF_FILE;
        } else {
            URL resourceUrl  = Configuration.class.getClassLoader().getResource(CONF_FILE_PATH);
            if ("jar".equals(resourceUrl.getProtocol())) {
                //the path resource is inside the jar, so there is no customized file
                return null;
            } else {
                return resourceUrl.getPath() + CUSTOMIZED_CONF_FILE_NAME;
            }
        }
    }
	/**
	 * Loads in a fixed order: the common file, then the customized file, then the test file if one
	 * is on the class path. Each load comes after the ones before it, and the configuration is
	 * handed out only once all are in.
	 */
	public static Configuration getConf(){
		if (conf == null){
			synchronized (MSMSConf.class) {
				// The second check inside the lock stops a thread that waited on the lock from
				// building the configuration again.
				if (conf == null){
				    Configuration conf = new Configuration();
				    // With MSMS_HOME set, both files are read from disk under <home>/server.
				    // Without it, the common file is read as a class path resource.
				    String msmsHome =  getMsmsServerHome();
				    if (msmsHome != null) {
				        conf.loadPropertiesFromFile(msmsHome + CONF_FILE);
				    } else {
				        conf.loadPropertiesAsResource(CONF_FILE);
				    }
				   
				    String customizedConfFile = getCustomizedConfFile(msmsHome);				    
				    //customized properies override all former values
				    if (customizedConfFile!=null){
					    File f = new File(customizedConfFile);
					    if (f.exists())
				            conf.loadPropertiesFromFile(customizedConfFile);
				    }				    				    
				    if (Configuration.class.getResource(TEST_CONF_FILE)!= null) {
				        conf.loadPropertiesAsResource(TEST_CONF_FILE);
				    }
				    MSMSConf.conf = conf;
				}
			}
		}
		return conf;
	}
	
	/**
	 * Only the customized file is written. The cached configuration returned by getConf is not
	 * changed by this call.
	 */
	public static boolean saveCustomizedConf(String name, String value) {
	    boolean saved = false;
	    synchronized (MSMSConf.class) {
	        //prepare customized conf file
	        Configuration customConfig = new Configuration();
	        String msmsHome =  getMsmsServerHome();
            String customizedConfFile = getCustomizedConfFile(msmsHome);
            
            //if there is no customized conf file, return silently true
            if (customizedConfFile != null) {
                //1. load existing customized conf if it exists
                File f = new File(customizedConfFile);                     
                // The existing customized properties are read first so that they survive the save.
                // If reading fails, the method returns false and does not overwrite the file with
                // just the new property.
                if (f.exists() && !customConfig.loadPropertiesFromFile(customizedConfFile)) {
                    return false;
                }
                
                customConfig.setProperty(name, value);
                saved = customConfig.savePropertiesToFile(customizedConfFile);
            } else {
                // There is no customized file location when the conf directory sits inside a jar,
                // and that counts as success.
                saved = true;
            }
	    }
	    return saved;
	}
	
	public static String getMsmsServerHome() {
	    String msmsHome = getMsmsRootHome();
	    if (msmsHome == null) {
            return null;
	    }
	    // For example, MSMS_HOME=/opt/msms gives /opt/msms/server. This is null when the system
	    // property is not set.
	    return  msmsHome + "/server";
	}

	public static String getMsmsRootHome() {
	    return System.getProperty(MSMS_HOME);
	}
	
	public static String getExportedFilesDir(){
		// For example, /opt/msms/server/data/export. Without MSMS_HOME the bare "/data/export" is
		// returned and no directory is created.
		String path = ((getMsmsServerHome()==null)? "" : getMsmsServerHome()) + EXPORTED_CONSOLIDATED_FILES_DIR;
		//directory is only created if there is a valid MSMS_HOME
	     if (getMsmsServerHome()!=null){
		    File dir = new File(path);
		    dir.mkdirs();
	     }
	    return path;
	}

	public static Collection<String> getMsmsLogsDirs(){
	    List<String> logsDirs = new ArrayList<String>();
	    String msmsHome = getMsmsServerHome();
		if (msmsHome != null) {
		    logsDirs.add(msmsHome + SERVER_LOGS);
		    File msmsHomeDir = new File(msmsHome);
		    // The babysitter logs are a sibling of the server directory, for example
		    // /opt/msms/babysitter/logs. The list is empty without MSMS_HOME.
		    logsDirs.add(msmsHomeDir.getParent() + BABYSITTER_LOGS);
		}
		return logsDirs;
	}
	
	/**
	 * Any failure is logged and gives null, so callers must handle a missing image.
	 */
	public static BufferedImage getImageFile(String fileName){
		String msmsHome = getMsmsServerHome();
		String sourceFilePath ="";
        try {
            if(msmsHome != null){
                sourceFilePath = msmsHome + IMAGES_DIR;   
                sourceFilePath += fileName;
                File imageFile = new File(sourceFilePath);
                return ImageIO.read(imageFile);
            } else {
                try (InputStream ins = Configuration.class.getResourceAsStream(IMAGES_DIR + fileName)) {
                    return ImageIO.read(ins);
                }
            }
        } catch (Exception e) {
            logger.error("Couldn't load image " + fileName, e);
        }
        return null;
	}
	
	
}
