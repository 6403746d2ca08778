package com.mivorio.dev689882.app761068;

/**
 * Hears the status changes of cache entries. The key-value store members after it, in which each
 * entry also has a CacheItem.Type, are optional: unless overridden they throw
 * UnsupportedOperationException. put overloads accept a string, int, boolean, or just a type.
 */
public interface CacheListener {

	public void onStatusChanged(final String key, final CacheItem.Status status);

	public interface ItemCallback {
		public void onItem(final String item, final CacheItem.Type type);
	}
	
	public default void setListener(final ItemCallback listener) { throw new UnsupportedOperationException(); }
	
	public default String getDirectory() { throw new UnsupportedOperationException(); }

	public default CacheItem get(final String key) { throw new UnsupportedOperationException(); }

	public default void put(final String key, final String value) { throw new UnsupportedOperationException(); }

	public default boolean remove(final String key) { throw new UnsupportedOperationException(); }

	public default boolean contains(final String key) { throw new UnsupportedOperationException(); }

	public default CacheItem.Type getType(final String key) { throw new UnsupportedOperationException(); }

	public default String getString(final String key) { throw new UnsupportedOperationException(); }

	public default String getPath(final String key) { throw new UnsupportedOperationException(); }

	public default void put(final String key, final int value) { throw new UnsupportedOperationException(); }

	/**
	 * Like put(key, int), but the caller picks the stored type explicitly.
	 */
	public default void put(final String key, final int value, final CacheItem.Type whichType) { throw new UnsupportedOperationException(); }

	public default void put(final String key, final CacheItem.Type type) { throw new UnsupportedOperationException(); }

	public default void put(final String key, final boolean value) { throw new UnsupportedOperationException(); }

	public default String getFileName(final String key) { throw new UnsupportedOperationException(); }

}
