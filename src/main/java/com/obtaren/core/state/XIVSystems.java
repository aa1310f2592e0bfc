/*
 * Keeps an in-memory list of storage system configurations and fills it from an XML systems file.
 * buildSystemsFromXML loads the document, falling back to a .lastGood.xml copy, then clears the
 * list, saves a fresh backup and adds each system element that systemIntegrityOK accepts. Every
 * list access locks on sysconfs, and iteration works on a snapshot, so lookups, printing and
 * validation can run while other threads add or delete systems. Names wrapped in ~~~ get special
 * handling: getSystem finds them as a fallback, printSystems strips the tildes, and the
 * duplicate-IP check ignores them.
 */
package com.obtaren.core.state;

import com.obtaren.core.common.Constants;
import com.obtaren.core.common.util.EnvGlobals;
import com.obtaren.core.common.util.FileUtil;
import com.obtaren.core.common.util.Util;
import com.obtaren.core.common.xml.XMLParser;
import com.obtaren.core.common.xml.XMLParserFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Maintains the set of managed storage Systems. Gives the following services:
 *        Facility to add/delete systems one by one.
 * 	      Load systems from the XML systems file.
 * @see com.obtaren.core.state.SystemConfigurationState
 */
public class XIVSystems implements Iterable<SystemConfigurationState>{
	
	private static final String SYSTEM = "system";
	private final static Logger log = Logger.getLogger(XIVSystems.class);
	/**
	 * Creates every SystemConfigurationState built here; no setter in this class replaces it, so
	 * instances are always plain SystemConfigurationState objects.
	 */
	private static ISystemConfigurationFactory systemConfigurationFactory = new ISystemConfigurationFactory() {
		public SystemConfigurationState create() {
			return new SystemConfigurationState();
		}
	};

	/**
	 * One parser shared by all instances, used both to read the systems file and to check that a
	 * file parses before it is backed up.
	 */
	public final static XMLParser myParser = XMLParserFactory.getXMLParser(Constants.XML_JDOM);
	
	/**
	 * Name of the system property which, when set to true, enables building the systems from the XML file.
	 */
	public final static String READ_XML_CONFIG = "readXMLconfig";
	/**
	 * Guarded by its own monitor: every read and write of the list synchronizes on this list
	 * object rather than on the instance.
	 */
	private List<SystemConfigurationState> sysconfs;
	private static boolean isNameTooLong(String name) {
		// Names of up to 63 characters pass; a 64-character name is too long.
		return isNameTooLong(name, 63);
	}
	
	private static boolean isNameTooLong(String name, int maxLength) {
		return isNameTooLong(name, maxLength, 0);
	}

	private static boolean isNameTooLong(String name, int maxLength,
			int extensionLength) {
		// The extension counts against the same limit, e.g. maxLength 63 with a 60-character name
		// and extension 4 gives 64, which is too long.
		return name.length() + extensionLength > maxLength;
	}

	/**
	 * format is <Alpha-Numeric-Chars>[.<Alpha-Numeric-Chars>]*
	 */
	private static boolean isValidDNS(String address) {
		if (Util.isEmpty(address)) {
			return false;
		}
		// Needs one or more word characters, then any number of dot-separated word groups:
		// "host.lab" passes, while "host..lab", a trailing dot or a hyphen, which is not a word
		// character, fails.
		return address.matches("(?:\\w{1,}){1}(?:\\.\\w{1,})*");
	}

	/**
	 * verifies that all of one system fields are OK.
	 * 
	 * @param oneSystem
	 *            - the system to verify
	 * @param index
	 */
	private boolean systemIntegrityOK(SystemConfigurationState oneSystem,
			int index){
		if (isNameTooLong(oneSystem.getMachineName())) {
			return false;
		}
		if (Util.isEmpty(oneSystem.getMachineName().trim())){// if the system name trimmed is empty
			return false;
		}
		// validate management IP
		for (int k = 0; k < 3; k++) {
			if (Util.isEmpty(oneSystem.getMachineIP(k))) {
				continue;  // ip field can be empty
			}
			// An address must be either a valid IP or a dotted name accepted by isValidDNS; the
			// system is rejected only when both tests fail.
			if (!Util.isValidIP(oneSystem.getMachineIP(k))) { //incorrect format
				if(!isValidDNS(oneSystem.getMachineIP(k))){
					return false;
				}
			}
			// check for duplicates on other machines
			for (SystemConfigurationState existingSystem : this) {
				for (int j = 0; j < 3; j++) {
					if (existingSystem.getMachineIP(j).equals(oneSystem.getMachineIP(k))
							&& !existingSystem.getMachineName().startsWith("~~~")) {
						return false;
					}
				}
			}
		}
		if (!Util.isEmpty(oneSystem.getMachineIP(0)) &&
				oneSystem.getMachineIP(0).equals(oneSystem.getMachineIP(1))) {	
			return false;
		}
		if (!Util.isEmpty(oneSystem.getMachineIP(0)) && 
				oneSystem.getMachineIP(0).equals(oneSystem.getMachineIP(2))) {	
			return false;
		}
		if (!Util.isEmpty(oneSystem.getMachineIP(1)) && 
				oneSystem.getMachineIP(1).equals(oneSystem.getMachineIP(2))) {	
			return false;
		}
		return true;
	}
		
	public XIVSystems(){
		sysconfs = new ArrayList<SystemConfigurationState>();
	}
	
	public String getFileName(String fileName){
		// Only these two base names get ".xml" appended: "/cfg/xiv-systems" becomes
		// "/cfg/xiv-systems.xml", while a path already ending in ".xml" is returned unchanged.
		if (fileName.endsWith("xiv-systems") || fileName.endsWith("xiv-demo-systems")){
			return fileName + ".xml";
		}
		return fileName;
	}
	
	private String getBackupFilePostfix(){
		return ".lastGood.xml";
	}
	/**
	 * Copies the file to its name plus .lastGood.xml, e.g. "/cfg/xiv-systems.xml.lastGood.xml";
	 * any exception from parsing or copying is only logged, so a failed backup never stops a
	 * build.
	 */
	private void createSystemsFileCopy(String fullPathXML){
		if (log.isDebugEnabled()){
			log.debug("Going to save a backup of the systems file ...");
		}
		try {
			if (myParser.getXMLDoc(fullPathXML, false) != null) // only a file that parses becomes the last good copy
				FileUtil.copy(fullPathXML, getFileName(fullPathXML)+getBackupFilePostfix());
		}catch (Exception e){
			log.warn("Couldn't create a copy to the systems xml file: "+fullPathXML);
		}
	}
	public boolean buildSystemsFromXML(String fullPathXML){
		// Returns false and leaves the list untouched unless the readXMLconfig system property is
		// "true" in any letter case.
		if (System.getProperty(READ_XML_CONFIG, "false").equalsIgnoreCase("true")) {
			Object loadedXML = getXMLDocument(fullPathXML, true, true);
			return buildSystemsFromXML(loadedXML, fullPathXML);
		}
		return false;
	}
	public boolean buildSystemsFromXML(Object loadedXML, String fullPathXML) {
		synchronized (sysconfs) {
			// A document that failed to load returns false before the list is cleared, so the
			// existing systems survive a bad file.
			if (loadedXML == null){
				return false;
			}
			sysconfs.clear();
			// The backup is taken only after a document was obtained, and createSystemsFileCopy
			// copies only a file that parses, so a damaged main file does not overwrite the last
			// good copy.
			createSystemsFileCopy(getFileName(fullPathXML)/*backup source file*/);
			int size, activeMgt;
			List systems, managements;
			Object system;
			String systemName;
			SystemConfigurationState oneSystem;
			systems = myParser.getAllRootElements(loadedXML, SYSTEM);
			log.info("Going to build " + systems.size() + " systems");
			// In demo mode only the first system element is built, whatever the file holds.
			size = EnvGlobals.isDemoMode() ? 1 : systems.size();
			for (int i = 0; i < size; i++) {
				system = systems.get(i);
				systemName = myParser.getElementSonValueAtt(system, "name");
				if (log.isDebugEnabled()) {
					log.debug("Configuration System no " + i + " is " + systemName);
				}
				oneSystem = instantiateConfiguration();
				oneSystem.setMachineName(systemName);
				managements = myParser.getAllSonElements(system, "management");
				if (log.isDebugEnabled()) {
					log.debug("System " + systemName + " has "
							+ managements.size() + " managements");
				}
				// At most three management entries are read and further ones are ignored; every
				// slot that is filled gets the fixed remote socket port.
				for (int j = 0; j < Math.min(managements.size(),3); j++) {
					oneSystem.setMachineIP(j, myParser.getElementSonValueAtt(
							managements.get(j), "ip"));
				    oneSystem.setListenPort(j, Constants.REMOTE_SOCKET_PORT);
				}
				try {
					// A missing or non-numeric active attribute makes parseInt throw
					// NumberFormatException, which skips the whole system before it is validated
					// or added.
					activeMgt = Integer.parseInt(myParser.getElementSonValueAtt(system, "active"));
				} catch (NumberFormatException e) {
					log.info("Bad configuration: " + systemName + " has no valid active management ===> Ignore.");
					continue;
				}
				oneSystem.setActiveManager(activeMgt); //loadXML:set the active attribute.
				oneSystem.setMachineSerial(myParser.getElementSonValueAtt(system,"serial"));
				// The sysconfs lock is held throughout; add and the iteration inside
				// systemIntegrityOK take the same lock again, which Java monitors allow for the
				// thread that already holds it.
				if (systemIntegrityOK(oneSystem, i)) {
					add(oneSystem);
				} else {
					log.info("Bad configuration: " + oneSystem.getMachineName()+ "," + oneSystem.getMachineIP(
							0)+ "," + oneSystem.getMachineIP(1)+ "," + oneSystem
							.getMachineIP(2)+ " ===> Ignore.");
				}
			}
			log.info("After build from xml there are "+size()+" systems.");
		}
		// True means a document was processed, not that any system was accepted; rejected entries
		// are only logged.
		return true;
	}
	public Object getXMLDocument(String fullPathXML, boolean loadBackup, boolean validateFileName){
		Object loadedXML = null;
		String fileName = validateFileName ? getFileName(fullPathXML) : fullPathXML;
		log.info("Going to build systems from XML file: "+fileName);
		try{
			loadedXML = myParser.getXMLDoc(fileName, true);
		}catch (Exception e){
			log.error("Couldn't load systems file: "+fileName+". Error: "+e.getMessage());
		}
		// The backup is tried only when the main file yielded nothing and loadBackup is set; its
		// name is the normalized file name plus .lastGood.xml.
		if (loadedXML != null);// it is ok , file not damaged
		else if (loadBackup){//can try loading the backup file
			log.info("Going to build systems from backup XML file: "+fileName+getBackupFilePostfix());
			try{
				loadedXML = myParser.getXMLDoc(fileName+getBackupFilePostfix(), false);
			}catch (Exception e){
				log.error("Couldn't load backup systems file: "+fileName+getBackupFilePostfix()+". Error: "+e.getMessage());
			}
		}
		return loadedXML;
	}
	public static SystemConfigurationState instantiateConfiguration() {
		return getSystemConfigurationFactory().create();
	}

	/**
	 * Strips only a matching pair: "~~~abc~~~" becomes "abc", while "~~~abc" is returned as is.
	 */
	public String removeTildas(String systemName){
		if (systemName.startsWith("~~~")
				&& systemName.endsWith("~~~")) {
			return systemName.substring("~~~".length(), systemName.length() - "~~~".length());
		}
		return systemName;
	}
	public void printSystems(){
		// The name column is at least 8 wide, or the longest tilde-stripped name plus 2: names
		// "abc" and "storage01" give 9 + 2 = 11.
		int machineNameCharSize = 8; 
		String systems;
		String machineIP;
		for (SystemConfigurationState oneSystem : this) {
			if (removeTildas(oneSystem.getMachineName()).length() + 2 > machineNameCharSize){			
				machineNameCharSize = removeTildas(oneSystem.getMachineName())
						.length() + 2;
			}
		}
				
		System.out.println(Util.addFollowingChar("System", machineNameCharSize, " ")
				+"Managements IPs");
		for (SystemConfigurationState oneSystem : this) {
			systems = "";
			for (int j = 0; j < 3; j++) {
				machineIP = oneSystem.getMachineIP(j);
				if (machineIP.length() > 0) {
					systems += machineIP + ", ";
				}
			}
			if (systems.length() > 0) {
				systems = systems.substring(0, systems.length() - 2);
			}
			System.out.println(Util.addFollowingChar(removeTildas(oneSystem.getMachineName()), machineNameCharSize," ") + systems);
		}

	}
	
	/**
	 * Unlike buildSystemsFromXML, this adds without any integrity check, and it is the only method
	 * here that fires onSystemsChanged.
	 */
	public void addSystem(SystemConfigurationState oneSystem){
		add(oneSystem);
		if (!EnvGlobals.isJWSmode()){
			// notify about the change only outside JWS mode
			onSystemsChanged();
		}
	}
	public boolean deleteSystem(String machineId){
		synchronized (sysconfs) {
			// Because getSystem also matches the ~~~-wrapped form, an id can remove a tilde-named
			// entry when no plain match exists.
			SystemConfigurationState sys = getSystem(machineId);
			if (sys == null) {
				return false;
			}
			sysconfs.remove(sys);
			return true;
		}
	}
	/**
	 * Empty hook for subclasses; deleteSystem, clear and the XML build do not call it.
	 */
	protected synchronized void onSystemsChanged() {
	}
	
	public synchronized void storeSystems(String fullFileName){
		/* Storing systems is disabled; a warning is printed instead.
		 */
		System.err.println("would store the systems, but storing systems is disabled");
		log.warn("would store the systems, but storing systems is disabled");
	}
	
	public SystemConfigurationState getSystem(String machineId){
		/*
		 * First look up the plain id, then the deleted (tilde-wrapped) form of it.
		 */
		for (int j = 0; j<2; j++){
			for (SystemConfigurationState oneSystem: this){
				if (oneSystem.getMachineId().equals(machineId)){
					return oneSystem;
				}
			}
			// Example: for "s1" the second pass looks for "~~~s1~~~", which is reached only if no
			// system has the plain id "s1".
			machineId = "~~~"+machineId+"~~~";
		}
		return null;
	}

	public static ISystemConfigurationFactory getSystemConfigurationFactory() {
		return systemConfigurationFactory;
	}

	// Iterator-related methods:
	private void add(SystemConfigurationState systemConfiguration) {
		synchronized (sysconfs) {
			sysconfs.add(systemConfiguration);
		}
	}
	public int size(){
		synchronized (sysconfs) {
			return sysconfs.size();
		}
	}
	/**
	 * Iterates over a copy, so systems added or deleted meanwhile do not disturb it.
	 */
	public Iterator<SystemConfigurationState> iterator() {
		synchronized (sysconfs) {
			return new ArrayList<SystemConfigurationState>(sysconfs).iterator();
		}
	}
	
	public void clear() {
		synchronized (sysconfs) {
			sysconfs.clear();
		}
	}

}
