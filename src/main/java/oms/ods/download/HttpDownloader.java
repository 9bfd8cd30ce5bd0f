/*
 * Queries an update server over HTTP for lists of downloadable images and applications, turns the
 * XML reply into ResultItems, and downloads a chosen item to a local file, resuming where an
 * earlier partial file ended. The constructor reads three endpoint URLs from the update config and
 * picks a proxy, and openHttpConnection applies that proxy to every connection. Listing calls go
 * through connectHttpServer and then getResultItems. Downloads first probe range support with
 * isPartialFileTransferSupport, then stream into a RandomAccessFile and report progress to a
 * DownloadListener. stopDownload sets a volatile flag that the copy loop checks between buffers,
 * so another thread can call it.
 */
package oms.ods.download;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.SocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.Properties;

import oms.ods.OdsUtil;
import oms.ods.res.OdsPropertyConsts;
import oms.ods.syncml.StorePath;

import org.eclipse.jface.preference.PreferenceStore;
import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class HttpDownloader {
	public final String TAG = "HttpDownloader";	
	
	/**
	 * Called once per buffer written, with a running count that includes bytes already on disk
	 * from an earlier partial download, and the size taken from the listing.
	 */
	public interface DownloadListener extends EventListener{
		public void onWork(long downloadedSize, long totalSize);
	}
	
	/**
	 * Items parsed from one listing reply; the request parameters are stored on it after parsing,
	 * so callers know which device and version the list belongs to.
	 */
	public class ResultItems extends ArrayList<ResultItem>{
		private static final long serialVersionUID = 1L;
		public String Vendor;
		public String Model;
		public String Version;
		public String name;
	}
	/**
	 * Filled from the child tags of one item element; fields whose tag is absent keep their
	 * default of null or zero.
	 */
	public class ResultItem{
		public String id;
		public String name;
		public String chName;
		public String version;
		public String date;
		public int size;
		public String descrription;
		public String chDescrription;
		public String MD5;
	}

	/**
	 * Used both to decode the HTTP reply and to re-encode the reply string before parsing.
	 */
	protected static final String XmlEncoding = "UTF-8";
	
	/**
	 * Defaults only; the constructor overwrites all three from the update config.
	 */
	private String cServerUrl = "http://updates.example/phone/services";
	private String cServerImageUrl = "http://updates.example/oms_user/software/service.action";
	private String cServerAppUrl = "http://updates.example/oms_user/software/appservice.action";
	/**
	 * Null means connections are opened without an explicit proxy.
	 */
	private Proxy mProxy;
	
	/**
	 * The item file name is appended to this prefix without adding a separator.
	 */
	protected final String mUpgradeFilePath = StorePath.getUpgradeFilePath();
	
	/**
	 * Milliseconds, applied to both connect and read timeouts.
	 */
	protected final int cTimeout = 10000;
	protected int BUFFER_SIZE = 4096;
	/**
	 * Reset to false at the start of every download, so a stopDownload call made before a download
	 * begins has no effect on it.
	 */
	protected volatile boolean mInterrupted;
	
	/**
	 * Protected so instances come from createDownloader, which may pick the subclass.
	 */
	protected HttpDownloader() {	
		cServerUrl = OdsUtil.GetUpdateConfig("serverurl");
		cServerImageUrl = OdsUtil.GetUpdateConfig("imageurl");
		cServerAppUrl = OdsUtil.GetUpdateConfig("odsurl");
		initHttpProxy();
	}
	
	/**
	 * Calling equals on the constant means a missing vendor entry falls through to the base class.
	 */
	public static HttpDownloader createDownloader() {
		String product = OdsUtil.GetUpdateConfig("vendor");
		if (CustomHttpDownloader.sVendor.equals(product))
			return new CustomHttpDownloader();
		
		return new HttpDownloader();
	}
	
	/**
	 * Proxy type 1 reads the Windows registry, type 2 uses a host and port stored in the same
	 * properties, and any other value leaves no proxy. If loading the store throws IOException,
	 * mProxy stays at its null default.
	 */
	private void initHttpProxy() {
		PreferenceStore ps = new PreferenceStore(OdsPropertyConsts.OdsPropertiesName); 
		try {
			ps.load();
			int proxytype = ps.getInt("default.ProxyType");
			// 1: take the proxy from the Windows system settings
			if (1 == proxytype) {
				try {
					// reg query prints the value as the last tab-separated field, for example
					// "0x1"; the prefix is stripped and the rest parsed as decimal, giving 1.
					String QueryEnableCmd = "reg query \"HKCU\\Software\\Microsoft\\"+
				                "Windows\\CurrentVersion\\Internet Settings\" /v ProxyEnable";
					Process process = Runtime.getRuntime().exec(QueryEnableCmd);
					
					BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
					String line = null;
			        while ((line = bufferedReader.readLine()) != null){
			            Log.d(TAG, line);
			            if(line.indexOf("ProxyEnable") != -1){
			                int idx = line.lastIndexOf('\t');
			                String value = line.substring(idx + 1);
			                if(value.startsWith("0x")){
			                    value = value.substring(2);
			                }
			                int v = Integer.parseInt(value);
			                // Proxy disabled in the registry, so mProxy stays null.
			                if(v==0)
			                    return;            
			            }            
			        }		        
			        // ProxyServer is expected as "host:port", for example "proxy:8080"; any value
			        // that does not split into exactly two parts is ignored.
			        QueryEnableCmd = "reg query \"HKCU\\Software\\Microsoft\\"+
		                "Windows\\CurrentVersion\\Internet Settings\" /v ProxyServer";
			        process = Runtime.getRuntime().exec(QueryEnableCmd);
			        
			        bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			        line = null;
			        while ((line = bufferedReader.readLine()) != null){
			        	Log.d(TAG, line);
			        	if(line.indexOf("ProxyServer") != -1){
			                int idx = line.lastIndexOf('\t');
			                String value = line.substring(idx + 1);
			                String[] params = value.split(":");
			                if(2 == params.length){
			                	String host = params[0];
			                	String port = params[1];
			                	SocketAddress proxyAddress = new InetSocketAddress(host, 
			    						Integer.parseInt(port));
			    				mProxy = new Proxy(Proxy.Type.HTTP, proxyAddress);		                	
			                }
			        	}
			        }
			        // Returns whether or not a usable ProxyServer line was found.
			        return;
				} catch (Exception ex) {
					Log.e(TAG, ex.toString());
					return;
				}
		       
			} else {
				// 2: custom proxy host and port
				if (2 == proxytype) {
					// A non-numeric port throws NumberFormatException, which the IOException
					// handler does not catch, so it leaves the constructor.
					String host = ps.getString("default.ProxyHost");
					String port = ps.getString("default.ProxyPort");
					SocketAddress proxyAddress = new InetSocketAddress(host, 
		    						Integer.parseInt(port));
		    				mProxy = new Proxy(Proxy.Type.HTTP, proxyAddress);
					return;	
				}
			}
			mProxy = null;
		} catch (IOException e) {
			Log.e(TAG, e);
		}
		
	}
	/**
	 * Empty query string; returns null on any exception or on a status other than 200 or 202.
	 */
	private String GetServiceList()
	{
		try{	
			return connectHttpServer(cServerUrl, "");
		}catch(Exception e){
			Log.e(TAG, e);
			return null;
		}
	}
	


	/**
	 * Parameters are not URL-encoded beyond the space replacement in connectHttpServer. Returns an
	 * empty list when the server gives a bad HTTP status. When the XML status is not "0",
	 * getResultItems returns null, the field assignment throws NullPointerException, and the catch
	 * returns null.
	 */
	public ResultItems GetImageInfo(String vendor, String model, String version)
	{
		try{
			String req = String.format("?op=%s&vendor=%s&model=%s&version=%s",
					"UPGRADE",vendor,model,version);
			String xml = connectHttpServer(cServerImageUrl,req);
			
			ResultItems items = new ResultItems();
			if (xml != null){
				items =  getResultItems(xml);
				items.Vendor = vendor;
				items.Model = model;
				items.Version = version;
			}
			return items;
			
		}catch(Exception e){
			Log.e(TAG, e);
			return null;
		}
	}
	
	/**
	 * The version parameter is added only when non-empty; the same null and empty-list outcomes
	 * apply as in GetImageInfo.
	 */
	public ResultItems GetODSInfo(String vendor, String model, String version, String name)
	{
		try{
			String req = String.format("?op=%s&vendor=%s&model=%s&name=%s",			
			"UPGRADE",vendor,model,name);
			if ((version != null) && (!version.isEmpty())) {
				req += String.format("&version=%s", version);
			}
			String xml = connectHttpServer(cServerAppUrl, req);
			
			ResultItems items = new ResultItems();
			if (xml != null){
				items =  getResultItems(xml);
				items.Vendor = vendor;
				items.Model = model;
				items.Version = version;	
				items.name = name;
			}
			return items;
		}catch(Exception e){
			Log.e(TAG, e);
			return null;
		}
	}
	
	/**
	 * For example name "App X" and version "1.2" give the prefix followed by "App_X_1.2.supk".
	 */
	public String getDefaultImageName(ResultItem item){
		return mUpgradeFilePath + toLocalFileName(item.name + "_" + item.version + ".supk");
	}
	
	public String getDefaultODSName(ResultItem item){
		return mUpgradeFilePath + toLocalFileName(item.name + "_" + item.version + ".exe");
	}
	
	/**
	 * Replacing slashes and spaces keeps server-supplied names from adding directory levels to the
	 * local path.
	 */
	private static String toLocalFileName(String name) {
		return name.replace(' ', '_').replace('/', '_').replace('\\', '_');
	}
	
	/**
	 * Resumes from the current length of an existing file and passes the listed size as the
	 * expected total. Any exception gives false.
	 */
	public boolean downloadODSItem(String vendor, String model, String version, 
				String name, 
				ResultItem item, String fileName, DownloadListener dl){
		try{
			if ((fileName == null) || (fileName.isEmpty()))
				fileName = getDefaultODSName(item);
			String req = String.format("?op=%s&id=%s&vendor=%s&model=%s&version=%s",			
					"DLFILE", item.id, vendor,model,version);
			long start = 0;
			File f = new File(fileName);
			if (f.exists()){
				start = f.length();
			}
			return downloadFileFromServer(cServerAppUrl,req, fileName, start, item.size, dl);
		}catch(Exception e){
			Log.e(TAG, e);
			return false;
		}
	}

	/**
	 * Same resume logic as downloadODSItem, but against the image endpoint and with the .supk
	 * default name.
	 */
	public boolean downloadImageItem(String vendor, String model, String version, 
			ResultItem item, String fileName, DownloadListener dl){
		try{
			if ((fileName == null) || (fileName.isEmpty()))
				fileName = getDefaultImageName(item);
			long start = 0;
			File f = new File(fileName);
			if (f.exists()){
				start = f.length();
			}
			
			String req = String.format("?op=%s&id=%s&vendor=%s&model=%s&version=%s",
					"DLFILE",item.id,vendor,model,version);
			return downloadFileFromServer(cServerImageUrl,req, fileName, start, item.size, dl);
		}catch(Exception e){
			Log.e(TAG, e);
			return false;
		}
	}	
	
	/**
	 * Expects result, then status, then itemList holding zero or more item elements, in that
	 * order. Returns null when the status is not "0" or the structure does not match.
	 */
	protected ResultItems getResultItems(String xml){
		ResultItems itemList = new ResultItems();
		KXmlParser parser = new KXmlParser();
		try {
			parser.setInput(new ByteArrayInputStream(xml.getBytes(XmlEncoding)), XmlEncoding);
			parser.nextTag(); // START_TAG result
			parser.require(XmlPullParser.START_TAG,null, "result");
			
			parser.nextTag(); // start_tag status
			parser.require(XmlPullParser.START_TAG, null, "status");
			// Only the exact text "0" counts as success.
			boolean status = parser.nextText().equals("0");// 0 for good
			// others bad
			if(!status)
				return null;
			
			parser.nextTag(); // start_tag itemList
			parser.require(XmlPullParser.START_TAG, null, "itemList");

			parser.nextTag(); // first start_tag item or end_tag itemList
			// The loop ends at the end tag of itemList, since every item consumed below leaves the
			// parser on the next item start tag or that end tag.
			while (parser.getEventType() != XmlPullParser.END_TAG) {
				// start_tag item (REQUIRED)
				parser.require(XmlPullParser.START_TAG, null, "item");
				ResultItem item = new ResultItem();
				parser.nextTag(); //start_tag 
				// process attributes
				String name = parser.getName();
				// Only the closing item tag has the name "item" here, so an empty item element
				// ends this loop at once and adds an item with all fields unset.
				while (!name.equals("item")){
					if (name.equals("id"))
						item.id = parser.nextText();
					else if (name.equals("name"))
						item.name = parser.nextText();
					else if (name.equals("chName"))
						item.chName = parser.nextText();
					else if (name.equals("version"))
						item.version = parser.nextText();
					else if (name.equals("date"))
						item.date = parser.nextText();
					else if (name.equals("size"))
					{
						try{
							// Non-numeric or out-of-int-range sizes become 0.
							item.size = Integer.parseInt(parser.nextText());
						}catch(NumberFormatException nfe){
							item.size = 0;
						}
					}	
					else if (name.equals("description"))
						item.descrription = parser.nextText();
					else if (name.equalsIgnoreCase("md5"))
						item.MD5 = parser.nextText();
					else
						parser.nextText(); // unknown tag

					// next attribute or end_tag item
					parser.nextTag();
					name = parser.getName();
				}
				
				itemList.add(item);
				// Moves past the closing item tag.
				parser.nextTag(); // next start_tag item or end_tag itemList
			}
			return itemList;
		} catch (XmlPullParserException e) {
			Log.e(TAG, e);
		} catch (IOException e) {
			Log.e(TAG, e);
		}
		return null;
	}
	
	/**
	 * Reads only the result and status header, ignoring any item list; malformed XML gives false.
	 */
	private boolean getResultStatus(String xml){
		KXmlParser parser = new KXmlParser();
		try {
			parser.setInput(new ByteArrayInputStream(xml.getBytes(XmlEncoding)), XmlEncoding);
			parser.nextTag(); // START_TAG result
			parser.require(XmlPullParser.START_TAG,null, "result");
			
			parser.nextTag(); // start_tag status
			parser.require(XmlPullParser.START_TAG, null, "status");
			return parser.nextText().equals("0");// 0 for good, others bad
		} catch (XmlPullParserException e) {
			Log.e(TAG, e);
		} catch (IOException e) {
			Log.e(TAG, e);
		}	
		return false;
	}
	
	/**
	 * With no configured proxy, the plain openConnection call lets the JVM proxy system properties
	 * apply.
	 */
	protected HttpURLConnection openHttpConnection (final URL site) throws IOException {
		if (mProxy == null)
			return (HttpURLConnection) site.openConnection();
		else
			return (HttpURLConnection) site.openConnection(mProxy);
	}
	
	/**
	 * Makes two GET requests: a plain one, then one asking for bytes from offset 1. Returns 1 when
	 * the first gets 200, 202 or 206 and the second gets 206; 0 when only the first succeeds; and
	 * -1 otherwise. Network errors propagate to the caller.
	 */
	protected int isPartialFileTransferSupport(String url) throws MalformedURLException,IOException,ProtocolException{
		HttpURLConnection con = null;
		URL site = new URL(url);
		try{
			con = openHttpConnection(site);
			con.setRequestMethod("GET");
			con.setConnectTimeout(cTimeout);
			con.setReadTimeout(cTimeout);
			con.setDoOutput(true);
			con.setDoInput(true);
			con.setRequestProperty("Accept", "image/gif,image/x-xbitmap,application/msword,*/*");			
			con.setRequestProperty("Connection", "Keep-Alive");
			con.connect();
			boolean successNonPartial = ( con.getResponseCode() == HttpURLConnection.HTTP_ACCEPTED
					|| con.getResponseCode() == HttpURLConnection.HTTP_OK
					|| con.getResponseCode() == HttpURLConnection.HTTP_PARTIAL);
			con.disconnect();
			con = openHttpConnection(site);
			con.setRequestMethod("GET");
			con.setConnectTimeout(cTimeout);
			con.setReadTimeout(cTimeout);
			con.setDoOutput(true);
			con.setDoInput(true);
			con.setRequestProperty("Accept", "image/gif,image/x-xbitmap,application/msword,*/*");			
			con.setRequestProperty("Connection", "Keep-Alive");
			// Only a 206 reply shows the server honoured the range; a 200 means it sent the whole
			// body instead.
			String range = "bytes=" + 1 + "-" ;
			con.setRequestProperty("RANGE", range);
			
			con.connect();
			
			boolean successPartial = (con.getResponseCode() == HttpURLConnection.HTTP_PARTIAL);
			con.disconnect();
			if (successNonPartial){
				if (successPartial) {
					Log.d(TAG,"Http partial transport supported.");
					return 1;
				}else{
					Log.d(TAG, "Http partial transport unsupported.");
					return 0;
				}
			}
			Log.d(TAG, "Http connect failed.");
			return -1;
		}finally{
			if(con != null)
				con.disconnect();
		}
		
	}
	
	/**
	 * Returns true only when the bytes on disk plus those received equal totalSize. For example,
	 * 1000 existing bytes, a listed size of 5000 and 4000 bytes received give true.
	 */
	private boolean downloadFileFromServer(String serverURL,String req, String fileName, long start,
			int totalSize, DownloadListener dl) throws MalformedURLException,IOException,ProtocolException, Exception{
		mInterrupted = false;
		byte[] buf = new byte[BUFFER_SIZE];
		RandomAccessFile fos = null;
		HttpURLConnection con = null;
		BufferedInputStream bis = null;
		try{
			// Spaces are the only characters encoded before the request URL is built.
			String connStr = serverURL + req.replace(" ", "%20");
			int ret = isPartialFileTransferSupport(connStr);
			File theFile = new File(fileName);
			// Creates missing parent directories so the RandomAccessFile can be opened.
			if (null != theFile.getParentFile())
				theFile.getParentFile().mkdirs();
			
			if (ret < 0) {
				throw new Exception("Http connect failed.");
			}
			// The file is deleted because opening it in "rw" mode does not truncate it, so a
			// longer stale file would keep bytes past the new content.
			if (ret == 0) {
				// no resume possible, download from the beginning
				start = 0;
				if (theFile.exists())
					theFile.delete();
			}
			URL site = new URL(connStr);
			con = openHttpConnection(site);
			long dl_size = start;
			con.setRequestMethod("GET");
			con.setConnectTimeout(cTimeout);
			con.setReadTimeout(cTimeout);
			con.setDoOutput(true);
			con.setDoInput(true);
			// A Range header is sent only when resuming.
			if (start > 0) {
				String range = "bytes=" + start + "-";
				con.setRequestProperty("RANGE", range);
			}
			con.setRequestProperty("Accept", "image/gif,image/x-xbitmap,application/msword,*/*");			
			con.setRequestProperty("Connection", "Keep-Alive");
			con.connect();
			if(con.getResponseCode() == HttpURLConnection.HTTP_ACCEPTED
					||con.getResponseCode() == HttpURLConnection.HTTP_OK
					||con.getResponseCode() == HttpURLConnection.HTTP_PARTIAL){
				fos = new RandomAccessFile(fileName,"rw");
				
				// Writing continues where the existing file ends.
				if (start > 0)
					fos.seek(start);
				bis = new BufferedInputStream(con.getInputStream());
				int readSize = 0;
				// The stop flag is checked before each read, so a stop takes effect after at most
				// one more buffer, and the method then returns false.
				while(!mInterrupted && (readSize = bis.read(buf,0,BUFFER_SIZE)) > 0)
				{
					fos.write(buf, 0, readSize);
					dl_size+=readSize;
					if (dl != null)
						dl.onWork(dl_size, totalSize);
				}
				return (dl_size == totalSize);
			}else{
				// Other statuses throw with the server's message, which the public download
				// methods turn into false.
				throw new Exception(con.getResponseMessage());
			}
		}finally{
			if (bis != null)
				bis.close();
			if (fos != null)
				fos.close();
			if(con != null)
				con.disconnect();
		}
	}

	/**
	 * Accepts only 200 and 202. Reply lines are joined without line breaks, so whitespace between
	 * tags is lost but tag order is kept. Returns null for other statuses and lets network errors
	 * propagate.
	 */
	private String connectHttpServer(String serverURL,String req) throws MalformedURLException,IOException,ProtocolException
	{
		URL site = new URL(serverURL + req.replace(" ", "%20"));
		HttpURLConnection con = null;
		InputStream in = null;
		try{
			con = openHttpConnection(site);
			con.setRequestMethod("GET");
			con.setConnectTimeout(cTimeout);
			con.setReadTimeout(cTimeout);
			con.connect();
			if(con.getResponseCode() == HttpURLConnection.HTTP_ACCEPTED
					|| con.getResponseCode() == HttpURLConnection.HTTP_OK){
				in = con.getInputStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(in, XmlEncoding));
				StringBuffer result = new StringBuffer();
				String line = null;
				while((line = reader.readLine())!=null)
					result.append(line);
				reader.close();
				Log.d(TAG, result.toString());
				return result.toString();
			}else{
				Log.e(TAG,"Bad response code:"+con.getResponseCode());
			}
		}finally{
			if(in != null)
				in.close();
			if(con != null)
				con.disconnect();
		}
		return null;
	}
	/**
	 * Safe to call from another thread because mInterrupted is volatile.
	 */
	public void stopDownload(){
		mInterrupted = true;
	}
	
	/**
	 * Sets JVM-wide proxy properties, which affect only connections opened while mProxy is null,
	 * since an explicit Proxy overrides them.
	 */
	public void setProxy(String proxyHost, String proxyPort)
	{
		Log.d(TAG, "set proxy!!!!" );
		Properties systemSettings = System.getProperties();
		System.setProperty("http.proxySet", "true");  
		systemSettings.put("http.proxyHost", proxyHost);  
		systemSettings.put("http.proxyPort", proxyPort);  
		System.setProperties(systemSettings);  
	}
	
	/**
	 * Clears the JVM-wide proxy settings made by setProxy; mProxy is left unchanged.
	 */
	public void resetProxy()
	{
		Properties systemSettings = System.getProperties();
		systemSettings.setProperty("http.proxySet", "false");  
		systemSettings.remove("http.proxyHost");  
		systemSettings.remove("http.proxyPort");  
		System.setProperties(systemSettings);  
	}
}
