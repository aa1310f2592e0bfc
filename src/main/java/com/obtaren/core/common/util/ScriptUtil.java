package com.obtaren.core.common.util;

import com.obtaren.core.common.MSMSConf;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Logger;

public class ScriptUtil {

	// logger
	private static final Logger log = Logger.getLogger(ScriptUtil.class);

	public static enum ScriptResultCode {
		SUCCESS,
		FILE_NOT_FOUND,
		FILE_NOT_VALID,
		OTHER
	}

	public static class ScriptResult implements Serializable {
		private static final long serialVersionUID = 8140943637680237115L;
		private Integer exitStatus = null;
		private String output = null;

		public ScriptResult() {
		}

		public ScriptResult(Integer exitStatus, String output) {
			this.exitStatus = exitStatus;
			this.output = output;
		}
		
		public Integer getExitStatus() {
			return this.exitStatus;
		}

		public String getOutput() {
			return this.output;
		}

		public void setExitStatus(Integer exitStatus) {
			this.exitStatus = exitStatus;
		}

		public void setOutput(String output) {
			this.output = output;
		}

		public String toString() {
			StringBuffer buf = new StringBuffer();
			buf.append("ExitStatus = ").append(exitStatus == null ? "null" : exitStatus);
			if (output != null) {
				buf.append(", Output:\n").append(output);
			}
			return buf.toString();
		}
	}

	/**
	 * envp is null here, so the script inherits this process's environment.
	 */
	public static ScriptResult gatherServerLogs() throws Exception {
		final String args[] = { MSMSConf.getMsmsRootHome() + "/admin/server/maintenance/gather_logs.sh", "gui" };
		return executeScript(args, null);
	}

	public static ScriptResult upgradeServer(final File upgradeContainerFile) throws Exception {
		final String[] args = { MSMSConf.getMsmsRootHome() + "/admin/server/maintenance/upgrade_gui.sh",
										upgradeContainerFile.getAbsolutePath() };
		// A non-null envp replaces the whole environment, so the script sees only these three
		// variables.
		final String[] envp = { "SILENT_MODE=1", "MSMS_HOME=" + MSMSConf.getMsmsRootHome(), "JAVA_IBM_HOME=" + System.getProperty("java.home") };
		return executeScript(args, envp);
	}

	public static ScriptResult getAuditLog(final File auditFile) throws Exception {
		final String[] args = { MSMSConf.getMsmsRootHome() + "/admin/server/show_audit_log.sh", auditFile.getAbsolutePath() };
		final String[] envp = { "SILENT_MODE=1", "MSMS_HOME=" + MSMSConf.getMsmsRootHome(), "JAVA_IBM_HOME=" + System.getProperty("java.home") };
		return executeScript(args, envp);
	}
	
	/**
	 * The password goes to the script in its environment (CERTIFICATE_PASSWORD), which other users
	 * cannot read, and not in its arguments.
	 */
	public static ScriptResult importServerCertificate(File certificateFile, String password) throws Exception {
		final String[] args = { MSMSConf.getMsmsRootHome() + "/admin/server/replace_manager_certificate_gui.sh", certificateFile.getAbsolutePath() };
		final String[] envp = { "SILENT_MODE=1", "MSMS_HOME=" + MSMSConf.getMsmsRootHome(), "JAVA_IBM_HOME=" + System.getProperty("java.home"), "CERTIFICATE_PASSWORD=" + password };
		return executeScript(args, envp);
	}

	/**
	 * Each call creates its own one-thread pool. future.get waits at most 3 minutes, then the
	 * script is killed and TimeoutException is thrown. A failure to start the script comes back
	 * wrapped in ExecutionException.
	 */
	private static ScriptResult executeScript(final String[] args, final String[] envp) throws Exception {
		ExecutorService pool = Executors.newFixedThreadPool(1);
		final AtomicReference<Process> started = new AtomicReference<Process>();
		Callable<ScriptResult> callable = new Callable<ScriptResult>() {

								public ScriptResult call() throws Exception {
									Process p = Runtime.getRuntime().exec(args, envp);
									started.set(p);
									return executeAndGetOutput(p);
								}
							};
		Future<ScriptResult> future = pool.submit(callable);
		// let the worker thread end once the submitted script is done
		pool.shutdown();
		ScriptResult result;
		try {
			result = future.get(3, TimeUnit.MINUTES);
		} catch (TimeoutException e) {
			future.cancel(true);
			if (started.get() != null) {
				started.get().destroyForcibly();
			}
			throw e;
		}
		return result;
	}

	/**
	 * Reads standard output one byte at a time, each byte as one char, while the script runs (so
	 * that it never waits on a full pipe), then waits for it to exit and closes its streams.
	 * Standard error is not read.
	 */
	private static ScriptResult executeAndGetOutput(Process p) throws InterruptedException {
		StringWriter outWriter = new StringWriter();
		InputStream stdOutStream = p.getInputStream();
		try {
			int c;
			while ((c = stdOutStream.read()) >= 0) {
				outWriter.write(c);
			}
		} catch (IOException ioe) {
			log.error(ioe.getMessage(), ioe);
		}
		int exitStatus = p.waitFor();
		try {
			stdOutStream.close();
			p.getErrorStream().close();
			p.getOutputStream().close();
		} catch (IOException ioe) {
			log.error(ioe.getMessage(), ioe);
		}

		String stdOut = outWriter.toString();

		return new ScriptResult(exitStatus, stdOut);
	}
}
