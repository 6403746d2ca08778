package com.mivorio.dev689882.app761068;

public final class SingletonFactory {

	/**
	 * Private, so Holder.INSTANCE is the only instance this file creates.
	 */
	private SingletonFactory() {
	}

	/**
	 * Initialization on Demand Holder idiom: thread-safe, without expensive
	 * synchronization or explicit memory barrier
	 */
	static final class Holder {
		public static final SingletonFactory INSTANCE = new SingletonFactory();
	}

}
