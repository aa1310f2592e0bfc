package com.obtaren.core.common.util;

import com.obtaren.core.common.MSMSConf;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Logger;

public class FileUtil {

    // logger
    private static final Logger log = Logger.getLogger(FileUtil.class);

    /**
     * Missing files are skipped, and any exception is logged as a warning rather than thrown.
     */
    public static void deleteFile(String fileFullPath) {
	try {
	    File fileToDelete = new File(fileFullPath);
	    if (fileToDelete.exists()) {
		fileToDelete.delete();
	    }
	} catch (Exception e) {
	    log.warn("Could not delete file: " + fileFullPath, e);
	}
    }

    /**
     * Copies in 4 KB chunks; an existing target file is overwritten.
     */
    public static void copy(String fromPath, String toPath) throws IOException {
	byte buf[] = new byte[4096];
	int n;

	try (FileInputStream fis = new FileInputStream(fromPath);
		FileOutputStream fos = new FileOutputStream(toPath)) {
	    while ((n = fis.read(buf)) >= 0)
		fos.write(buf, 0, n);
	}
    }

    /**
     * Each list element is written as a separate object in one stream, so getObjectsFromFile can
     * read them back one by one. Parent directories are created first.
     */
    public static void saveObjectsToFile(String fullFilePath, List<?> innerData) throws IOException {
	ObjectOutputStream save = null;
	try {

	    // if directory not exists then create it
	    File file = new File(fullFilePath);
	    file.getParentFile().mkdirs();

	    FileOutputStream saveFile = new FileOutputStream(fullFilePath);
	    save = new ObjectOutputStream(saveFile);

	    // Write the contents of the arraylist to the file
	    for (Object object : innerData) {
		save.writeObject(object);
	    }
	} finally {
	    if (save != null) {
		save.close();
	    }
	}

    }

    /**
     * Returns the objects in file order. Returns null if the file cannot be opened or any error
     * other than end of file occurs.
     */
    public static List<Object> getObjectsFromFile(String fullFilePath) {
	ObjectInputStream load = null;
	FileInputStream loadFile = null;
	List<Object> objects = null;

	try {

	    loadFile = new FileInputStream(fullFilePath);
	    load = new ObjectInputStream(loadFile);

	    objects = new LinkedList<Object>();

	    // Use the readObject() method to read the objects from the file.
	    // It requires a try/catch because if the method encounters the
	    // end of the file, it throws an end of file exception. Therefore
	    // an infinite loop is constructed here to read all the objects and
	    // when the end of the file is reached, execution jumps out of the
	    // loop.

	    Object obj;
	    // A null element written by saveObjectsToFile stops the loop early; otherwise the loop
	    // only ends through EOFException.
	    while ((obj = load.readObject()) != null) {
		objects.add(obj);
	    }
	} catch (EOFException ex) {
	} catch (Exception exc) {
	    log.error(exc.getMessage(), exc);
	    objects = null;
	} finally {
	    // close file
	    if (load != null) {
		try {
		    load.close();
		} catch (IOException e) {
		    log.error(e.getMessage(), e);
		}
	    } else if (loadFile != null) {
		try {
		    loadFile.close();
		} catch (IOException e) {
		    log.error(e.getMessage(), e);
		}
	    }
	}
	return objects;
    }

    /**
     * This file returns a pair containing a pair: <br/>
     * First item is a byte array of bytes read from the file, and second item
     * is a pair containing the size of the bytes read and the number of bytes
     * left to read
     * @throws IOException
     */
    public static Pair<byte[], Pair<Integer, Integer>> readBytesFromFile(String fullPath, int startFrom, int maxBytesSize)
	    throws IOException {
	FileInputStream in = null;
	try {
	    in = new FileInputStream(fullPath);

	    // available() on a freshly opened file stands for the file length here; e.g. a 1000-byte
	    // file with startFrom 600 leaves 400.
	    int available = in.available() - startFrom;

	    // nothing to return
	    if (available <= 0) {
		// Returns null, not an empty pair, when startFrom is at or past the end of the file.
		return null;
	    }

	    // Reads at most maxBytesSize bytes; with 400 left and maxBytesSize 256 the buffer holds
	    // 256 bytes and 144 are reported as left.
	    byte buffer[] = new byte[Math.min(available, maxBytesSize)];

	    // move forward that many bytes
	    in.skip(startFrom);

	    int rc = in.read(buffer);

	    // A caller can advance startFrom by the first count and call again until null comes back.
	    return new Pair<byte[], Pair<Integer, Integer>>(buffer, new Pair<Integer, Integer>(rc, in.available()));
	} finally {
	    if (in != null) {
		in.close();
	    }
	}
    }

    private static String FILE_NAME_ALLOWED_CHARS = "[^\\w\\-\\. ]*";

    public static String getValidFileName(String name) {
	if (Util.isEmpty(name)) {
	    return "view";
	}
	// Keeps only letters, digits, underscore, hyphen, dot and space; e.g. "a/b c?.txt" becomes "ab
	// c.txt", then "ab_c.txt". A name made only of removed characters gives "".
	String removedAllIllegal = name.replaceAll(FILE_NAME_ALLOWED_CHARS, "");

	return removedAllIllegal.replace(' ', '_');
    }

    /**
     * Uses the first output line starting with "log_file", copies the file it names into the
     * exported files directory and returns its file name. Returns null if no such line exists.
     */
    public static String gatherLogs() throws IOException, Exception {
	ScriptUtil.ScriptResult scriptResult = ScriptUtil.gatherServerLogs();
	if (scriptResult != null) {
	    String output = scriptResult.getOutput();
	    if (output != null) {
		String[] lines = output.split(System.getProperty("line.separator"));
		for (String line : lines) {
		    if (line.startsWith("log_file")) {
			// Only the text between the first and second '=' is taken as the path.
			String[] keyvalue = line.split("=");

			if (keyvalue.length > 1) {
			    String path = keyvalue[1];
			    String fileName = new File(path).getName();
			    if (path != null) {
				copy(path, MSMSConf.getExportedFilesDir() + File.separator + fileName);
			    }
			    return fileName;
			}
		    }
		}
	    }
	}
	
	return null;

    }

    /**
     * Writes the audit file as the single entry of Audit.zip in the exported files directory,
     * replacing any earlier archive, and returns "Audit.zip".
     */
    public static String zipAuditLog(String auditFilePath) throws IOException {
	ZipOutputStream zout = null;
	try {
	    File auditFile = new File(auditFilePath);
	    File new_file = new File(MSMSConf.getExportedFilesDir() + File.separator + "Audit.zip");
	    if (new_file.exists()) {
		new_file.delete();
		new_file.createNewFile();
	    }
	    byte[] buf = new byte[10 * 1024];
	    zout = new ZipOutputStream(new FileOutputStream(new_file));
	    try (FileInputStream fis = new FileInputStream(auditFile)) {
		zout.putNextEntry(new ZipEntry(auditFile.getName()));
		int len;
		while ((len = fis.read(buf)) > 0) {
		    zout.write(buf, 0, len);
		}
	    }
	    zout.closeEntry();
	    return new_file.getName();
	} finally {
	    if (zout != null) {
		zout.close();
	    }
	}
    }

    /**
     * Append mode lets chunks from readBytesFromFile be written in order to rebuild a file. Only
     * the first bytesRead bytes of data are written.
     */
    public static void appendBytesToFile(String path, byte[] data, int bytesRead) throws IOException {
	FileOutputStream out = null;
	try {
	    out = new FileOutputStream(path, true);
	    out.write(data, 0, bytesRead);
	} finally {
	    if (out != null) {
		out.close();
	    }
	}
    }

    /**
     * Each byte becomes one char, so only single-byte text comes out as written. Returns null if
     * the file cannot be opened or read.
     */
    public static String getFileContent(File file) {
	final int EOF = -1;
	try (DataInputStream data_in = new DataInputStream(new FileInputStream(file))) {
	    StringBuffer sb = new StringBuffer();

	    int byteRead = 1;
	    while ((byteRead = data_in.read()) != EOF) {
		sb.append((char) byteRead);
	    }
	    return sb.toString();
	} catch (FileNotFoundException e) {
	    log.debug("File not found. Error: " + e.getMessage());
	} catch (IOException e) {
	    log.debug("cant Read from file. Error: " + e.getMessage());
	}

	return null;
    }

    /**
     * Returns a list of the last modified files at the specified directory.
     * @param dirPath
     *            The directory path to search for files in
     * @param filesPrefix
     *            The given prefix in the beginning of the files to search for
     * @param numberOfFiles
     *            The number of files to return
     * @return a list of the last modified files at the specified directory
     */
    public static List<File> getLastFilesModified(String dirPath, final String filesPrefix, int numberOfFiles) {
	File dir = new File(dirPath);
	File[] files = dir.listFiles(new FileFilter() {
	    public boolean accept(File file) {
		return file.isFile() && file.getName().startsWith(filesPrefix);
	    }
	});
	if (files == null) { // no such directory
	    return new ArrayList<File>();
	}
	// Newest first: comparing f2 to f1 sorts by lastModified in descending order.
	Arrays.sort(files, new Comparator<File>() {
	    public int compare(File f1, File f2) {
		return Long.valueOf(f2.lastModified()).compareTo(f1.lastModified());
	    }
	});
	List<File> lastModifiedFiles = new ArrayList<File>(numberOfFiles);
	// If fewer files match than requested, all of them are returned.
	numberOfFiles = Math.min(files.length, numberOfFiles);
	for (int i = 0; i < numberOfFiles; i++) {
	    lastModifiedFiles.add(files[i]);
	}
	return lastModifiedFiles;
    }
}
