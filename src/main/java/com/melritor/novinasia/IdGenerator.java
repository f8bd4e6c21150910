package com.melritor.novinasia;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes, a new one on each call, so no two PendingIntents are taken for one.
 */
public final class IdGenerator
{
	private static final AtomicInteger lastId = new AtomicInteger();

	private IdGenerator()
	{
	}

	public static int nextId()
	{
		return lastId.incrementAndGet();
	}
}
