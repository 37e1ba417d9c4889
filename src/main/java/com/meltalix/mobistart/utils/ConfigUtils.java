/*
 * Loads app settings once, when the class is first used: key/value properties from the raw config
 * resource and package names from the raw app_white_list XML. Getters only read that loaded state.
 * Loading uses the context stored by AbstractApplication, so first use must come after
 * Application.onCreate. Any resource, I/O or XML error is printed and loading stops, leaving the
 * properties or the list empty or partly filled; getters then return null and the boolean flags
 * return false.
 */
package com.meltalix.mobistart.utils;

import android.content.Context;
import android.content.res.Resources;

import com.meltalix.mobistart.R;
import com.meltalix.mobistart.ui.AbstractApplication;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ConfigUtils {
	private static final String CONFIG_KEY_MOBI_INTALL_PACKAGE = "mobiconnect.install.package";
	private final static Properties configProp = new Properties();
	private final static List<String> whiteList = new ArrayList<String>();
	static {
		Context context = AbstractApplication.getAppContext();
		InputStream in = null;
		try {
			in= context.getResources().openRawResource(R.raw.config);
			configProp.load(in);
			// The first stream is closed here because the variable is reused; the finally block
			// closes the second one, or the first if loading failed.
			in.close();
			
			in= context.getResources().openRawResource(R.raw.app_white_list);
			parsetWhiteList(in);
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } finally{
			if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
		}

	}

	private ConfigUtils() {
		
	}
	
	public static String getInstallPackage() {
        return configProp.getProperty(CONFIG_KEY_MOBI_INTALL_PACKAGE);
    }

    public static String getConfigItem(String key){
		return configProp.getProperty(key);
	}

    /**
     * Adds the text of every packagename element under the root, at any depth and in document
     * order; duplicates are kept.
     */
    private static void parsetWhiteList(InputStream in) throws ParserConfigurationException, SAXException, IOException {
    	DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder db = dbf.newDocumentBuilder();
        Document doc = db.parse(in);
        Element root = doc.getDocumentElement();
        
        NodeList packagenameList =  root.getElementsByTagName("packagename");
        for (int i=0; i < packagenameList.getLength(); i++) {
        	Element node = (Element)packagenameList.item(i);
        	String packagename = node.getTextContent();
        	ConfigUtils.whiteList.add(packagename);
        }
        
    }
	
    /**
     * Exact, case-sensitive match against the loaded list; each entry is logged first.
     */
    public static boolean isWhiteListApp(String packageName) {
        List<String> list = ConfigUtils.whiteList;
        L.i("Config", "list.size:["+list.size()+"]");
        for (String appid : list) {
            L.d("appid:", appid);
        }
        return ConfigUtils.whiteList.contains(packageName);
    }

	/**
	 * Boolean.valueOf is true only for "true" in any case; a missing or other value gives false.
	 * The same holds for the flags below.
	 */
	public static boolean enableTestMapping(){
 		String mapping = configProp.getProperty("test.mapping.enable");
 		return Boolean.valueOf(mapping);
	}
	
	public static boolean enableTestDevice() {
 		String enable = configProp.getProperty("test.device.enable");
 		return Boolean.valueOf(enable);
	}
	
	public static boolean isLogEnableV() {
 		String enable = configProp.getProperty("log.enable.v");
 		return Boolean.valueOf(enable);
	}
	
	public static boolean isLogEnableD() {
 		String enable = configProp.getProperty("log.enable.d");
 		return Boolean.valueOf(enable);
	}
	
	public static boolean isLogEnableI() {
 		String enable = configProp.getProperty("log.enable.i");
 		return Boolean.valueOf(enable);
	}
	
	public static boolean isLogEnableW() {
 		String enable = configProp.getProperty("log.enable.w");
 		return Boolean.valueOf(enable);
	}
	
	public static boolean isLogEnableE() {
 		String enable = configProp.getProperty("log.enable.e");
 		return Boolean.valueOf(enable);
	}
}
