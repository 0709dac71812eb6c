/*
 * Supplies the compiled class that the parser tests read; each member puts a particular kind of
 * entry or attribute into that class file.
 */
package com.norviza.nmeyers;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

/**
 * Test fixture: its class file, compiled at release 8, is what the tests parse. The constants put
 * a Long, a Double, an Integer and a Float entry in the pool, and the lambda puts MethodHandle,
 * MethodType and InvokeDynamic entries there.
 */
public class Fixture implements Runnable {
	static final long LONG_CONSTANT = 1234567890123L;
	static final double DOUBLE_CONSTANT = 2.5;
	static final int INT_CONSTANT = 40000;
	static final float FLOAT_CONSTANT = 1.5f;
	static final String STRING_CONSTANT = "fixture text";

	public void run() {
	}

	Runnable later() {
		return () -> run();
	}

	/**
	 * The throws clause gives this method an Exceptions attribute listing both classes in this
	 * order.
	 */
	void risky() throws IOException, TimeoutException {
	}
}
