/*
 * Hands out request codes from one atomic counter, so concurrent callers get distinct codes until
 * the counter wraps.
 */
package com.fennenix.maneledemanele;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents: a fresh one on each call, so that an equal intent does not
 * bring back an older PendingIntent with stale extras. Seeded from the clock, so codes do not
 * repeat across process restarts.
 */
public final class IdGenerator {
	private static final AtomicInteger NEXT = new AtomicInteger((int) System.currentTimeMillis());

	private IdGenerator() {
	}

	public static int next() {
		// Masking the sign bit keeps codes non-negative: a counter at -5 yields 2147483643.
		return NEXT.getAndIncrement() & Integer.MAX_VALUE;
	}
}
