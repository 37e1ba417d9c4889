/*
 * Computes a file's hash as lowercase hex and checks a downloaded APK against an expected MD5.
 * getHash streams the file through a MessageDigest, and toHexString turns the digest bytes into
 * text. checkApkFileMD5 compares that text with the expected value and reports a mismatch or any
 * failure as the same FileMD5Exception. main prints five digests of one fixed file.
 */
package com.meltalix.mobistart.utils;

import com.meltalix.mobistart.R;
import com.meltalix.mobistart.exception.FileMD5Exception;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class MD5Tools {

    /**
     * Maps a value from 0 to 15 to its lowercase hex digit. toHexString indexes it once for each
     * nibble.
     */
    public static char hexChar[] = new char[] { '0', '1', '2', '3', '4', '5',
            '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

    /**
     * Reads the file in 1024-byte chunks and feeds each chunk to the digest. An unknown algorithm
     * name makes MessageDigest.getInstance throw before any byte is hashed.
     */
    private static String getHash(String fileLoc, String algorithm) throws Exception {
        InputStream fis = new FileInputStream(fileLoc);
        byte[] buffer = new byte[1024];
        MessageDigest digest = MessageDigest.getInstance(algorithm);
        int numRead = 0;
        // read returns -1 at end of stream, which ends the loop.
        while ((numRead = fis.read(buffer)) > 0) {
            digest.update(buffer, 0, numRead);
        }
        fis.close();
        return toHexString(digest.digest());
    }

    public static String getMD5(String fileLoc) throws Exception {
        return getHash(fileLoc, "MD5");
    }

    /**
     * Writes two characters per byte, high nibble first, so a 16-byte MD5 gives 32 characters. For
     * byte -1 (0xFF), the int value masked with 0xf0 is 240, and 240 >>> 4 is 15, giving "f". The
     * low nibble 0x0f is also 15, so the byte becomes "ff".
     */
    private static String toHexString(byte[] b) {

        StringBuilder sb = new StringBuilder(b.length * 2);
        for (int i = 0; i < b.length; i++) {
            sb.append(hexChar[(b[i] & 0xf0) >>> 4]);
            sb.append(hexChar[b[i] & 0x0f]);
        }
        return sb.toString();
    }

	/**
	 * The comparison ignores case, so an uppercase expected value still matches. A null expected
	 * value fails equalsIgnoreCase and throws. Read errors, hashing errors and a mismatch all end
	 * in one FileMD5Exception carrying R.string.e_dl_md5.
	 */
	public static void checkApkFileMD5(String filePath, String md5StrInMapping) throws FileMD5Exception  {
		try {
			String md5Str = MD5Tools.getMD5(filePath);
			L.v("MD5Tools", "download apk file MD5 :" + md5Str);
			L.v("MD5Tools", "config mapping MD5 :" + md5StrInMapping);
			if (!md5Str.equalsIgnoreCase(md5StrInMapping)) {
				throw new FileMD5Exception(R.string.e_dl_md5);
			}
		}
		catch (Exception ex) {
			throw new FileMD5Exception(R.string.e_dl_md5);
		}
	}
	
 /**
  * All five calls share one try, so the first failure skips the remaining algorithms.
  */
 public static void main(String[] args) {
    
    try {
        System.out.println("MD5 == " + getHash("D:\\Tomcat\\Apache-Tomcat-6.0.20\\webapps\\ROOT\\MobiConnect-Google-Generic_Android-2.6.0-22729-signed_demo_Polling15.apk", "MD5"));
        System.out.println("SHA1 == " + getHash("D:\\Tomcat\\Apache-Tomcat-6.0.20\\webapps\\ROOT\\MobiConnect-Google-Generic_Android-2.6.0-22729-signed_demo_Polling15.apk", "SHA1"));
        System.out.println("SHA-256 == " + getHash("D:\\Tomcat\\Apache-Tomcat-6.0.20\\webapps\\ROOT\\MobiConnect-Google-Generic_Android-2.6.0-22729-signed_demo_Polling15.apk", "SHA-256"));
        System.out.println("SHA-384 == " + getHash("D:\\Tomcat\\Apache-Tomcat-6.0.20\\webapps\\ROOT\\MobiConnect-Google-Generic_Android-2.6.0-22729-signed_demo_Polling15.apk", "SHA-384"));
        System.out.println("SHA-512 == " + getHash("D:\\Tomcat\\Apache-Tomcat-6.0.20\\webapps\\ROOT\\MobiConnect-Google-Generic_Android-2.6.0-22729-signed_demo_Polling15.apk", "SHA-512"));
    } catch (Exception e) {
        e.printStackTrace();
    } 
 }

}
