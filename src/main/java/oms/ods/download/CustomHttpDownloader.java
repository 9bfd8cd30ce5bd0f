package oms.ods.download;

/**
 * The downloader HttpDownloader.createDownloader gives when update.cfg names this vendor.
 */
public class CustomHttpDownloader extends HttpDownloader {

	public static final String sVendor = "dell";
}
