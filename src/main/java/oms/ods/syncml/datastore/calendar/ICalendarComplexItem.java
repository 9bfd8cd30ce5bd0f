package oms.ods.syncml.datastore.calendar;

import java.io.IOException;

import oms.android.vdata.calendar.CalendarStruct.EventStruct;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * A Calendar XML element with children of its own, read and written by EventXmlHelp beside the
 * event's plain fields.
 */
public interface ICalendarComplexItem {

	/**
	 * Reads the children; the parser sits on the element's start tag and is left on its end tag.
	 */
	void parse(XmlPullParser parser) throws XmlPullParserException, IOException;

	/**
	 * Writes the element; state is EventXmlHelp's serializer state.
	 */
	void serialize(XmlSerializer serilizer, int state) throws IllegalArgumentException,
			IllegalStateException, IOException;

	/**
	 * Puts what was parsed into the event.
	 */
	void toPhone(EventStruct eventStruct);

	/**
	 * Takes what is to be serialized from the event.
	 */
	void toServer(EventStruct event);
}
