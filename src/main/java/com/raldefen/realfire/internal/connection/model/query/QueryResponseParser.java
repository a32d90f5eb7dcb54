/*
 * Parses a SOAP query response from an input stream with StAX into a RecordGroup, and reports
 * progress to an optional callback on the UI thread. parse checks the envelope, turns faults into
 * an exception or an error result, checks the response element for the kind of call, then hands
 * the Result element to parseRecordGroup. parseRecord reads each records element. It recurses into
 * parseRecordGroup for nested QueryResult fields and into parseParentObject for sObject fields,
 * which it flattens into dotted names. The helpers all share the reader field and only move it
 * forward, so each one expects the reader to be on a given event.
 */
package com.raldefen.realfire.internal.connection.model.query;

import com.raldefen.common.core.exception.SystemException;
import com.raldefen.realfire.internal.connection.SessionExpiredException;
import com.raldefen.realfire.internal.ui.UiUtils;

import java.io.InputStream;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

public class QueryResponseParser {
	/**
	 * Created by parse. Every helper moves this one cursor, so their call order decides what each
	 * of them sees.
	 */
	private XMLStreamReader reader = null;
	QueryExecutorCallback callback = null;
	private boolean queryMore;
	/**
	 * When a group is supplied, new records are appended to it and row numbers carry on from its
	 * counter; otherwise parse creates one.
	 */
	RecordGroup recordGroup;
	private QueryExecutorResponse response = null;
	private boolean queryAll;

	public QueryResponseParser(QueryExecutorResponse response, QueryExecutorCallback callback, RecordGroup recordGroup,
			boolean queryMore, boolean queryAll) {

		this.callback = callback;
		this.recordGroup = recordGroup;
		this.queryMore = queryMore;
		this.response = response;
		this.queryAll = queryAll;
	}

	/**
	 * Returns the filled group, or null after a fault that is not an expired session.
	 * QueryExecutionException and SessionExpiredException pass through unchanged, and anything
	 * else is wrapped in SystemException.
	 */
	public RecordGroup parse(InputStream in, IProgressMonitor monitor) {
		try {
			XMLInputFactory factory = XMLInputFactory.newInstance();
			// DTDs and external entities are not needed for SOAP responses
			factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
			factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			reader = factory.createXMLStreamReader(in);
			checkNextElement("Envelope");
			moveToNextElement("Body");

			// A Fault must be the first element in Body; getElementText then scans forward to its
			// faultstring.
			if (isNextElement("Fault")) {
				String elementText = getElementText("faultstring");
				// An expired session is recognised only by this prefix of the fault text; any
				// other fault is stored on the response.
				if (elementText.startsWith("INVALID_SESSION_ID")) {
					throw new SessionExpiredException();
				} else {
					response.setErrorMessage(elementText);
					UiUtils.runOnUiThread(() -> {
						if (callback != null)
							callback.queryExecutionFailed(elementText);
					});
					return null;
				}
			}

			// queryMore is tested first, so it wins when both flags are set.
			if (queryMore)
				checkElement("QueryMoreResponse");
			else if (queryAll)
				checkElement("QueryAllResponse");
			else
				checkElement("QueryResponse");
			// The reader is left on Result; parseRecordGroup takes its local name as the end tag
			// to stop at.
			checkNextElement("Result");

			// parse the records into RecordGroup object
			if (recordGroup == null)
				recordGroup = new RecordGroup();

			recordGroup = parseRecordGroup(callback, recordGroup, monitor);
			
			// If the size is positive but no records came back, a synthetic record is added whose
			// one field Count holds the size, e.g. size 42 gives Count="42".
			if(recordGroup.getRecords().isEmpty() && recordGroup.getSize() > 0) {
				Record record = new Record();
				record.addField("Count", recordGroup.getSize() + "");
				recordGroup.addRecord(record);
				if(callback != null)
				UiUtils.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						callback.recordFetched(recordGroup, record);
					}
				});
			}
		} catch (QueryExecutionException e) {
			throw e; 
		} catch (SessionExpiredException e) {
			throw e;
		} catch (Throwable e) {
			throw new SystemException(e.getMessage(), e);
		}
		return recordGroup;
	}

	/**
	 * The reader must sit on the container's start element; the loop ends at that element's end
	 * tag or on cancel, and skips elements it does not recognise.
	 */
	protected RecordGroup parseRecordGroup(QueryExecutorCallback callback, RecordGroup recordGroup,
			IProgressMonitor monitor) {
		String parentNode = reader.getLocalName();
		if (callback != null)
			UiUtils.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					callback.recordGroupCreated(recordGroup);
				}
			});

		// After a cancel, the partly filled group is returned and the reader is left mid-document.
		while (!monitor.isCanceled()) {
			if (!moveToNextElement(parentNode))
				break;

			if (isElement("done")) {
				recordGroup.setDone(getBooleanValue());
			} else if (isElement("querylocator")) {
				recordGroup.setQueryLocator(getTextValue());
			} else if (isElement("size")) {
				// A nil or non-numeric size throws NumberFormatException, which parse wraps.
				recordGroup.setSize(Integer.parseInt(getTextValue()));
			} else if (isElement("records")) {
				Record record = parseRecord(recordGroup, monitor);
				recordGroup.addRecord(record);
				if (callback != null) {
					final RecordGroup fRecordGroup = recordGroup;
					final Record fRecord = record;
					UiUtils.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							callback.recordFetched(fRecordGroup, fRecord);
						}
					});
				}
			}
		}
		return recordGroup;
	}

	private Record parseRecord(RecordGroup recordGroup, IProgressMonitor monitor) {
		String parentNode = reader.getLocalName();
		Record record = new Record();
		while (!monitor.isCanceled()) {
			if (!moveToNextElement(parentNode))
				break;
			// The first type element sets the record's type and the group's object name; any later
			// one at this level is kept as an ordinary field.
			if (isElement("type")) { // <type>
				String elemName = reader.getLocalName(); // type
				String typeName = getTextValue();
				if (StringUtils.isEmpty(record.getType())) {
					record.setType(typeName);
					recordGroup.setObject(record.getType());
				} else {
					record.addField(elemName, typeName);
				}
			} else if (isElement("id")) {
				// Skip ids marked as nil
				if (!isNil()) {
					String elemName = reader.getLocalName(); // Id
					String textValue = getTextValue();
					record.setId(textValue);
					record.addField(elemName, textValue);
				}
			} else if (isParentObject()) {
				parseParentObject(record, reader.getLocalName());
			} else if (isChildObject()) {
				String elemName = reader.getLocalName();
				recordGroup.addChildColumn(elemName);
				record.addField(elemName, parseRecordGroup(null, new RecordGroup(), monitor));
			} else {
				// A nil element is stored as a null value.
				record.addField(reader.getLocalName(), getTextValue());
			}
		}
		return record;
	}

	/**
	 * Finds whether the current node has inner XML records
	 */
	private boolean isChildObject() {
		return isType("QueryResult");
	}

	/**
	 * Recursively parse the fields within parent object relationships
	 * 
	 * @param record
	 * @param parentObject
	 */
	private void parseParentObject(Record record, String parentObject) {
		// Reads until this element's end tag, building dotted names, e.g. Owner inside Account
		// with Name gives the field "Account.Owner.Name".
		String elementName = reader.getLocalName();
		while (moveToNextElement(elementName)) {
			if (isParentObject()) {
				parseParentObject(record, parentObject + "." + reader.getLocalName());
			} else if (isElement("type")) {
				// type elements of parent objects are skipped
			} else if (isElement("id")) {
				if (!isNil()) {
					record.addField(parentObject + "." + reader.getLocalName(), getTextValue());
				}
			} else {
				record.addField(parentObject + "." + reader.getLocalName(), getTextValue());
			}
		}
	}

	/**
	 * Move to next element
	 * 
	 * @param stopAtNode
	 *            that element name, whose matching end tag should stop parsing and
	 *            returns false, otherwise returns true
	 * @throws XMLStreamException
	 */
	private boolean moveToNextElement(String stopAtNode) {
		// Skips text and other end tags. It returns false at the end tag of stopAtNode (ignoring
		// case), true at any start element, and throws ParserException at the end of the document.
		try {
			do {
				reader.next();

				if (reader.getEventType() == XMLStreamConstants.END_ELEMENT && isElement(stopAtNode)) {
					return false;
				}
				if (reader.getEventType() == XMLStreamConstants.START_ELEMENT) {
					return true;
				}
			} while (reader.getEventType() != XMLStreamConstants.END_DOCUMENT);
		} catch (Throwable ex) {
			// Rethrows a checked exception unwrapped without declaring it.
			throw lombok.Lombok.sneakyThrow(ex);
		}
		throw new ParserException("Expected to move to next element but end of document reached!");
	}

	protected boolean isParentObject() {
		return isType("sf:sObject");
	}

	/**
	 * Compares the xsi:type attribute with its prefix and ignoring case; a missing attribute gives
	 * null, which never matches.
	 */
	private boolean isType(String typeValue) {
		return typeValue.equalsIgnoreCase(
				reader.getAttributeValue("http://www.w3.org/2001/XMLSchema-instance", "type"));
	}

	private boolean isNil() {
		// Only "true", in any case, is true; a missing attribute gives false.
		return new Boolean(reader.getAttributeValue("http://www.w3.org/2001/XMLSchema-instance", "nil"));
	}

	protected boolean getBooleanValue() {
		try {
			if (reader.getEventType() == XMLStreamReader.START_ELEMENT)
				reader.next();
			return new Boolean(reader.getText());
		} catch (Throwable ex) {
			throw lombok.Lombok.sneakyThrow(ex);
		}
	}

	protected String getTextValue() {
		try {
			// Must run before next(), because attributes can only be read while the reader is on
			// the start element.
			if (isNil()) {
				return null;
			}
			if (reader.getEventType() == XMLStreamReader.START_ELEMENT)
				reader.next();
			return readText();
		} catch (Throwable ex) {
			throw lombok.Lombok.sneakyThrow(ex);
		}
	}

	private boolean isElement(String elementName) {
		if (reader.getEventType() == XMLStreamConstants.START_ELEMENT
				|| reader.getEventType() == XMLStreamConstants.END_ELEMENT) {
			if (reader.getLocalName().equalsIgnoreCase(elementName))
				return true;
		}

		return false;
	}

	/**
	 * Walks start elements until the named one, so a missing element ends in ParserException at
	 * the end of the document.
	 */
	private String getElementText(String elementName) throws XMLStreamException {
		while (!isNextElement(elementName)) {
		}

		reader.next();

		if (reader.getEventType() != XMLStreamConstants.CHARACTERS) {
			throw new ParserException("Expected text for element '" + elementName + "'");
		}

		return readText();
	}

	/**
	 * Reads the text at the reader and the chunks that follow it: the text can come in several
	 * chunks, e.g. split at &apos;.
	 */
	private String readText() throws XMLStreamException {
		// The factory does not merge text, so chunks are joined. The reader is left on the first
		// event that is not text, usually the end tag.
		String text = reader.getText();
		while (reader.next() == XMLStreamConstants.CHARACTERS) {
			text += reader.getText();
		}
		return text;
	}

	protected void moveToNextElement() throws XMLStreamException {
		do {
			reader.next();
			if (reader.getEventType() == XMLStreamConstants.START_ELEMENT)
				break;
		} while (reader.getEventType() != XMLStreamConstants.END_DOCUMENT);

		// The loop also ends at the end of the document, so reaching it here means no start
		// element was found.
		if (reader.getEventType() == XMLStreamConstants.END_DOCUMENT) {
			throw new ParserException("Expected to move to next element but end of document reached!");
		}
	}

	protected boolean isNextElement(String elementLocalName) throws XMLStreamException {
		moveToNextElement();
		return isElement(elementLocalName);
	}

	protected void checkNextElement(String elementName) throws XMLStreamException {
		moveToNextElement();
		checkElement(elementName);
	}

	/**
	 * Compares local names only, so a prefixed name such as soapenv:Envelope matches "Envelope".
	 */
	protected void checkElement(String elementName) {
		boolean isMatch = elementName.equalsIgnoreCase(reader.getLocalName());
		if (!isMatch)
			throw new ParserException("Expected '" + elementName + "' element but found " + reader.getLocalName());
	}

	public static void main(String[] args) {
		new QueryResponseParser(null, null, null, false, true).parse(null, null);
	}
}
