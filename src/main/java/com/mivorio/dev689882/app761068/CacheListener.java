package com.mivorio.dev689882.app761068;

/**
 * Key-value store in which each entry also has a CacheItem.Type. put overloads accept a string,
 * int, boolean, or just a type.
 */
public interface CacheListener {

	public interface ItemCallback {
		public void onItem(final String item, final CacheItem.Type type);
	}
	
	public void setListener(final ItemCallback listener);
	
	public String getDirectory();

	public CacheItem get(final String key);

	public void put(final String key, final String value);

	public boolean remove(final String key);

	public boolean contains(final String key);

	public CacheItem.Type getType(final String key);

	public String getString(final String key);

	public String getPath(final String key);

	public void put(final String key, final int value);

	/**
	 * Like put(key, int), but the caller picks the stored type explicitly.
	 */
	public void put(final String key, final int value, final CacheItem.Type whichType);

	public void put(final String key, final CacheItem.Type type);

	public void put(final String key, final boolean value);

	public String getFileName(final String string);

}
