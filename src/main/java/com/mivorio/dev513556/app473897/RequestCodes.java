package com.mivorio.dev513556.app473897;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for pending intents, a new one on every call, so two pending intents
 * made from the same screen never replace one another.
 */
public final class RequestCodes {
	/**
	 * Atomic, so concurrent callers never share a code. Numbering restarts at 1000 in each
	 * process.
	 */
	private static final AtomicInteger nextCode = new AtomicInteger(1000);

	private RequestCodes() {
	}

	public static int next() {
		return nextCode.getAndIncrement();
	}
}
