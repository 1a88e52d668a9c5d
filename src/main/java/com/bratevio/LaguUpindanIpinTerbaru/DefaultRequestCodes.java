/*
 * A single atomic counter shared by all callers.
 */
package com.bratevio.LaguUpindanIpinTerbaru;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents, a new one each call.
 */
public final class DefaultRequestCodes {
	/**
	 * Starts at 1000, so the first code handed out is 1001.
	 */
	private static final AtomicInteger lastCode= new AtomicInteger(1000);

	private DefaultRequestCodes() {
	}

	public static int next() {
		return lastCode.incrementAndGet();
	}
}
