/*
 * Holds process-wide environment values: operating-system flags derived from os.name, the user's
 * directories, and the per-GUI-version XIV home. It also keeps JWS, demo and system-file settings
 * plus fixed UI limits. Because static fields initialise top to bottom, guiVersion is set before
 * xivGuiAutoQA calls getUserXivHome(). In JWS mode, properties and URLs come from the class path
 * rather than the file system.
 */
package com.obtaren.core.common.util;

import com.obtaren.core.common.Constants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Properties;

public class EnvGlobals {

	public static final String OS_NAME = System.getProperty("os.name");
	public static final boolean isWindowsOS = OS_NAME.startsWith("Windows");
	public static final boolean isWindowsVista = (isWindowsOS && OS_NAME.endsWith("Vista"));
	public static final boolean isWin2003 = isWindowsOS && OS_NAME.contains("Windows 2003");
	public static final boolean isMacOS = OS_NAME.startsWith("Mac");
	public static final boolean isWin7OS = OS_NAME.equalsIgnoreCase("windows 7");
	/**
	 * Any name that starts with neither "Mac" nor "Windows" counts as Linux or Unix.
	 */
	public static final boolean isLinuxOrUnixOS = !isMacOS && !isWindowsOS;
	
	public final static String OS_DELIMITER = File.separator;
	public final static String USER_DIR = System.getProperty("user.dir");
	public final static String USER_HOME = System.getProperty("user.home");
	public final static String USER_NAME = System.getProperty("user.name");	
	private static int guiVersion = Constants.GUI_VERSION;	
	public final static String LOGS_DIR = "logs";
	public final static String XIVGUI_AUTO_QA_FILE = "xivgui_auto_qa.txt";
	/**
	 * Returns the user XIV home directory for the given GUI version.
	 * @param version
	 */	
	public static String getUserXivHome(int version){
		// For version 4 this gives USER_HOME\AppData\Local\XIV\GUI4\ on Vista,
		// USER_HOME\Application Data\XIV\GUI4\ on other Windows, and USER_HOME/.xiv/GUI4/
		// elsewhere, always ending with the delimiter.
		return USER_HOME + OS_DELIMITER + (isWindowsOS ? (isWindowsVista ? "AppData"
                + OS_DELIMITER + "Local" : "Application Data")
                + OS_DELIMITER + "XIV" : ".xiv") + OS_DELIMITER
                + "GUI" + version + OS_DELIMITER;
	}
	
	public static void writeToXIVGuiAutoQAFile(String text){
		// Each call truncates the file and writes the text in the platform default charset; if the
		// logs directory is missing, the IOException is only logged.
		try (FileOutputStream xivGuiAutoQAfos = new FileOutputStream(xivGuiAutoQA)) {
			xivGuiAutoQAfos.write(text.getBytes());
		} catch (IOException e) {
			Util.log.warn("Couldn't open the xivGuiAutoQA file for write: " + xivGuiAutoQA.getPath(), e);
		}
	}
	
	public static File xivGuiAutoQA = new File(getUserXivHome() + LOGS_DIR + OS_DELIMITER + XIVGUI_AUTO_QA_FILE);
	
	public static int getGuiVersion(){
		return guiVersion;
	}
	public static String getUserXivHome(){
		return getUserXivHome(getGuiVersion());
	}
	
	/**
	 * XIVProperties reads this once, when it computes its userPropertiesPath at class load, so
	 * setting it later does not move that path.
	 */
	public static boolean isJWSmode = false;// true for webstart
	

	public static boolean isJWSmode() {
		return isJWSmode;
	}
	// in JWS mode properties are loaded as a class path resource, otherwise from the file system
	public static void loadPropertiesByPath(Properties p, String fullPath) throws IOException {
		if (EnvGlobals.isJWSmode()){			
			try (InputStream propsIS = EnvGlobals.class.getClassLoader().getResourceAsStream(fullPath)) {
				// A missing resource yields a null stream, and building the reader on it throws
				// NullPointerException.
				p.load(new InputStreamReader(propsIS));
			}
		} else {
			try (InputStream propsIS = new FileInputStream(fullPath)) {
				// Properties.load on a raw stream decodes ISO 8859-1, unlike the reader used in
				// JWS mode.
				p.load(propsIS);
			}
		}
	}	
	
	private static String systemFilePath;
	private static final String JWS_ARG = "JWS";
	
	public static String getSystemFile() {
		return systemFilePath;
	}
	public static void setSystemFile(String systemFilePath) {
		EnvGlobals.systemFilePath = systemFilePath;
	}
	private static boolean demoMode = false;

	/**
	 * @param b
	 */
	public static void setDemoMode(boolean b){
		EnvGlobals.demoMode  = b;
	}
	public static boolean isDemoMode(){
		return demoMode;
	}	
	
	public static URL getUrlByPath(String path){
		if (EnvGlobals.isJWSmode()){			
			return EnvGlobals.class.getClassLoader().getResource(path);
		} else {
			// Outside JWS mode there is no class path lookup, so callers must handle null.
			return null;
		}
	}
	public static final int maxIndicators = 41;

	public static final int maxIndicatorScale = 20000;
	public static final int maxNameLength = 63;
	public static final int maxAddressLength = 23;
	public static final int maxPortLength = 5;
	public static final int maxIPInterfaceLength = 15;
	
	public static final int USERS_CONTROL_MANAGER__USER = 2;
	
	public static final String[] DOCK_CATEGORIES = new String[] {
            "Systems",
            "Monitor",
            "Pools",
            "Volumes",
            "Hosts and Clusters",
            "Remote",
            "Access" };
	/**
	 * Index 2 of DOCK_CATEGORIES, which is "Pools".
	 */
	public static final String TREE_2_POOLS_2 = DOCK_CATEGORIES[2];
}
