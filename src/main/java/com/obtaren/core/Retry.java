/*
 * Runs call() repeatedly until it returns, making at most `times` attempts. Only a TryAgain thrown
 * by call() leads to another attempt; any other exception is wrapped in a FailedException at once.
 * Between attempts it sleeps for getDelay(retry). Subclasses implement call(), may override
 * getDelay, and can read getCurrentTry() to see which attempt is running.
 */
package com.obtaren.core;

import java.util.concurrent.Callable;

public abstract class Retry<V> implements Callable<V> {
	private int times;
	public static class FailedException extends MsmsException {
		private static final long serialVersionUID = 1L;

		public FailedException(Exception cause) {
			super("Action Failed", null, cause);
		}

		public FailedException(String msg, Throwable cause) {
			super(msg, null, cause);
		}

		@Override
		public EXCEPTION_CODE getCode() {
			return EXCEPTION_CODE.ACTION_FAILED;
		}

	}

	public static class TryAgain extends MsmsException {
		private static final long serialVersionUID = 1L;

		public TryAgain(Throwable cause) {
			super("Tried again", null, cause);
		}

		public TryAgain(String msg, Throwable cause) {
			super(msg, null, cause);
		}

		@Override
		public EXCEPTION_CODE getCode() {
			return EXCEPTION_CODE.TRY_AGAIN;
		}

	}

	/**
	 * Zero-based index of the running attempt, set before each call.
	 */
	private int currentTry = 0;
	
	public Retry(int times) {
		this.times = times;
	
	}

	public V doIt() throws FailedException, InterruptedException {
		TryAgain lastTry = null;
		int retry = 0;
		// If times is zero or negative, call() never runs and a FailedException with a null cause
		// is thrown.
		while (retry < times) {
			// There is no delay before the first attempt; with times 3, call() runs at retry 0, 1
			// and 2, after getDelay(1) and getDelay(2).
			if (retry > 0) {
				long delay = getDelay(retry);
				if (delay > 0) {
					// An interrupt during this sleep propagates as InterruptedException and is not
					// wrapped.
					Thread.sleep(delay);
				}
			}
			try {
				setCurrentTry(retry);
				return call();
			} catch (TryAgain tryAgain) {
				lastTry = tryAgain;
				retry++;
			} catch (Exception e) {
				throw new FailedException(e);
			}
		}
		throw new FailedException("Exhausted all tries", lastTry);
	}
	
	private void setCurrentTry(int retry) {
		currentTry = retry;
	}

	protected int getCurrentTry() {
		return currentTry;
	}

	/**
	 * The default returns 0, which makes doIt skip sleeping entirely.
	 */
	protected long getDelay(int retry) {
		return 0;
	}


}
