package eu.brisario.util.concurrent;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes threads named after the given name and a number: "name-1", "name-2", ...
 */
public class NamedThreadFactory implements ThreadFactory {

	private final String name;

	private final AtomicInteger count = new AtomicInteger();

	public NamedThreadFactory(String name) {
		this.name = name;
	}

	@Override
	public Thread newThread(Runnable runnable) {
		return new Thread(runnable, name + "-" + count.incrementAndGet());
	}
}
