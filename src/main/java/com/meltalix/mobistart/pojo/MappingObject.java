package com.meltalix.mobistart.pojo;

/**
 * One entry of the raw mapping resource: where the MobiConnect client for a device is downloaded,
 * its MD5 and its version.
 */
public class MappingObject {

	private final String key;
	private final String url;
	private final String md5;
	private final String version;

	/**
	 * All four values are kept as given. Nothing is checked or trimmed here, so a null passed in
	 * comes back as null.
	 */
	public MappingObject(String key, String url, String md5, String version) {
		this.key = key;
		this.url = url;
		this.md5 = md5;
		this.version = version;
	}

	public String getUrl() {
		return url;
	}

	public String getMd5() {
		return md5;
	}

	public String getVersion() {
		return version;
	}
}
