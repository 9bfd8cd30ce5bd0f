package oms.ods.ui.contacts;

/**
 * What the main window's search box searches.
 */
public interface ISearchProvider {

	/**
	 * Keeps only the items that hold text; an empty text shows them all again.
	 */
	void search(String text);
}
