/*
 * Builds threads named after a shared prefix. The atomic counter keeps names unique across
 * concurrent callers.
 */
package com.valdanix.util.msg.pub.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names its threads prefix-1, prefix-2, ...
 */
public class MyThreadFactory implements ThreadFactory {
	private final String prefix;
	private final AtomicInteger count = new AtomicInteger();

	public MyThreadFactory(String prefix) {
		this.prefix = prefix;
	}

	@Override
	public Thread newThread(Runnable r) {
		// incrementAndGet starts from 0, so the first thread of prefix "pub" is named "pub-1".
		return new Thread(r, prefix + "-" + count.incrementAndGet());
	}
}
