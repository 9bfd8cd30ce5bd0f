/*
 * Holds process-wide configuration as static fields with paired getters and setters, so any class
 * can read a setting without carrying an object around. Main.main fills these fields from the
 * theme chosen by Res.themeStyle before the main window is built. isDellVersion is the one member
 * that reads Res.themeStyle directly instead of a stored field.
 */
package oms.ods;

import oms.ods.res.Res;

public class GlobalSettings {

	/**
	 * Values for sNameOrder: Main stores first-name-first for theme 1 and last-name-first for
	 * every other theme.
	 */
	public static final int NAME_ORDER_FIRST_NAME_FIRST = 0;
	public static final int NAME_ORDER_LAST_NAME_FIRST = 1;

	/**
	 * Values for sFontStyle, chosen in Main the same way: FONT_DELL for theme 1, FONT_CMCC
	 * otherwise.
	 */
	public static final int FONT_DELL = 0;
	public static final int FONT_CMCC = 1;

	/**
	 * Stays null until Main's splash task copies the "default.Language" preference into it, so
	 * code reading it earlier gets null.
	 */
	private static String language = null;

	/**
	 * Holds one of the NAME_ORDER constants; setNameOrder does not check its argument, so any int
	 * is stored as given.
	 */
	private static int sNameOrder;

	private static boolean hasBlockName = false;

	private static int sFontStyle;

	private static boolean importOldData;

	private static String storePath;
	
	private static boolean isSupportiTune = false;

	private static boolean isSupportFileExplore = false;

	/**
	 * These two have no initializer and so start as false, like the other flags, until Main sets
	 * them.
	 */
	private static boolean isCHSupport;
	private static boolean isFRSupport = false;
	private static boolean isPTSupport = false;
	private static boolean isSPSupport = false;
	private static boolean isENSupport;
	
	private static boolean support_oneway_from_client;
	private static boolean support_oneway_from_server;
	
	private static boolean vTodoEncoding = false;

    public static boolean is_Support_oneway_from_client(){
        return support_oneway_from_client;
    }
    
    public static void setSupport_oneway_from_client(boolean support) {
    	support_oneway_from_client = support;
    }

    public static boolean is_Support_oneway_from_server(){
        return support_oneway_from_server;
    }

    public static void setSupport_oneway_from_server(boolean support) {
    	support_oneway_from_server = support;
    }

	public static void setSupportiTune(boolean isSupport){
		isSupportiTune = isSupport;
	}


       public static boolean getSupportiTune(){
		return isSupportiTune;
	}


	public static void setSupportFileExplore(boolean isSupport){
		isSupportFileExplore = isSupport;
	}

	
	public static boolean getSupportFileExplore(){
		return isSupportFileExplore;
	}
	
	public static void setCHSupport(boolean support) {
		isCHSupport = support;
	}
	public static boolean getCHSupport() {
		return isCHSupport;
	}

	public static void setFRSupport(boolean support) {
		isFRSupport = support;
	}
	public static boolean getFRSupport() {
		return isFRSupport;
	}

	public static void setPTSupport(boolean support) {
		isPTSupport = support;
	}
	public static boolean getPTSupport() {
		return isPTSupport;
	}

	public static void setSPSupport(boolean support) {
		isSPSupport = support;
	}
	public static boolean getSPSupport() {
		return isSPSupport;
	}

	public static void setENSupport(boolean support) {
		isENSupport = support;
	}
	public static boolean getENSupport() {
		return isENSupport;
	}
	
	public static String getStorePath() {
		return storePath;
	}

	public static void setStorePath(String path) {
		storePath = path;
	}

	public static int getFontStyle() {
		return sFontStyle;
	}

	public static void setFontStyle(int fontStyle) {
		GlobalSettings.sFontStyle = fontStyle;
	}

	public static boolean getHasBlockName() {
		return hasBlockName;
	}

	public static void setHasBlockName(boolean flag) {
		hasBlockName = flag;
	}

	public static void setImportOldData(boolean flag) {
		importOldData = flag;
	}

	public static boolean getImportOldData() {
		return importOldData;
	}

	public static int getNameOrder() {
		return sNameOrder;
	}

	public static void setNameOrder(int order) {
		sNameOrder = order;
	}

	public static String getLanguage() {
		return language;
	}

	public static void setLanguage(String lan) {
		language = lan;
	}
	
	public static void setvTodoEncoding(boolean value) {
		GlobalSettings.vTodoEncoding = value;
	}
	
	public static boolean isvTodoEncoding() {
		return vTodoEncoding;
	}
	
	/**
	 * True only when Res.themeStyle equals 1, the same value Main's switch maps to the Dell
	 * layout; 0 and every other value give false.
	 */
	public static boolean isDellVersion() {
		if (1 == Res.themeStyle)
			return true;
		else
			return false;
	}
}
