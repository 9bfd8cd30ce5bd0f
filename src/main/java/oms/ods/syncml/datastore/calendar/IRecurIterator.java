package oms.ods.syncml.datastore.calendar;

/**
 * Walks the occurrences of a repeat rule, see RecurIteratorFactory.
 */
public interface IRecurIterator {

	/**
	 * Whether the start the iterator was made with falls on an occurrence of the rule.
	 */
	boolean isStartTimeLegal();

	/**
	 * The first occurrence at or after the start, then each following one; -1 once the rule has
	 * ended.
	 */
	long getNext();
}
