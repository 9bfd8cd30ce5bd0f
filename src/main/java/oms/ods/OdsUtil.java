/*
 * Finds the installation directory once, when the class loads, and builds on it: executable and
 * resource paths, plus key lookups in config files kept there. Also gives the ANSI code page name
 * and reports whether old-version contact data exists under the user's home.
 */
package oms.ods;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import oms.mapi.MapiOperator;

public class OdsUtil {

	private static String mCurrentPath;
	private static String mAsciiCodePage;

	static {
		String curPath = OdsUtil.class.getResource("OdsUtil.class").getPath();
		if (curPath.contains("!")) { //for jar path
			try {
				String path = OdsUtil.class.getProtectionDomain().getCodeSource().getLocation().getFile();
				curPath =  URLDecoder.decode(path, "UTF-8");
				File curfile = new File(curPath);
				curPath = curfile.getParentFile().getPath();
			} catch (UnsupportedEncodingException e) {
				curPath = "";
			}
		} else {
			try {
				String path = OdsUtil.class.getProtectionDomain().getCodeSource().getLocation().getFile();
				curPath =  URLDecoder.decode(path, "UTF-8");
				File curfile = new File(curPath);
				curPath = curfile.getParentFile().getPath();
			} catch (UnsupportedEncodingException e) {
				curPath = "";
			}
		}
		if (!curPath.endsWith(File.separator)) {
			curPath += File.separator;
		}
		mCurrentPath = curPath;
	}


	public static String getAsciiCodepage() {
		return "cp"+MapiOperator.getLang();
	}

	/**
	 * Prefers the sibling bin folder: a current path of "/opt/ods/lib/" gives
	 * "/opt/ods/lib/../bin/" if that exists, otherwise "/opt/ods/lib/".
	 */
	public static String getOdsPath(){
		String path = getCurPath()+"../bin/";
		File f = new File(path);
		if(f.exists()) {
			return path;
		}
		return getCurPath();
	}

	public static String getOdsFullName(){
		return OdsUtil.getOdsPath() + "pcsuite.exe";
	}

	public static String getCurOdsVersion() {
		return GetUpdateConfig("buildver");
	}
	
	public static String GetVendor() {
		return GetUpdateConfig("vendor");
	}

	public static String GetUpdateConfig(String key) {
		return GetConfig("update.cfg", key);
	}
	
	/**
	 * Returns the text after the first "=" on the first trimmed line that starts with key, or null
	 * if no line matches or the file can't be read. Matching is by prefix, so "vendor" also
	 * matches "vendorId=7". Text after "=" is not trimmed: "buildver = 2.0" yields " 2.0".
	 */
	public static String GetConfig(String cfgName, String key) {
		String ret = null;
		String cfgFileName = OdsUtil.getOdsPath() + cfgName;
		try {
			BufferedReader reader = new BufferedReader(new FileReader(cfgFileName));
			String line = null;
			while((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.startsWith(key)) {
					int p = line.indexOf("=");
					ret = line.substring(p+1);
					break;
				}
			}
			reader.close();
		}
		catch(IOException e) {
			Log.e("OdsUtil.GetConfig", e);
		}
		return ret;
	}

	public static String getCurPath() {
		return mCurrentPath;
	}


	/**
	 * True only when the contact folder exists and lists at least one entry.
	 */
	public static boolean oldVersionDataExsited(){
		String home = System.getProperty("user.home");
		String directory = home +File.separator+ "Application Data"+File.separator+"ODS"+File.separator+"Default"+File.separator+"Contact"+File.separator;
		File file = new File(directory);

		if(!file.exists()){
			return false;
		}

		String[] data = file.list();
		if(data.length == 0){
			return false;
		}
		return true;
	}
}
