/*
 * Holds a file count and a total size, both starting at zero.
 */
package com.drarebex.tclib;

public class CacheFilesInfo {
	public int		iFiles = 0;
	public long		lSize = 0;
	
	public CacheFilesInfo() {
	}
}
