package com.quavevex.restore;

import org.xml.sax.SAXException;

/**
 * Thrown from the restore's SAX handler when the user cancels, to stop the parsing.
 */
public class ParsingCancelledException extends SAXException
{
	public ParsingCancelledException()
	{
		super("Restore cancelled");
	}
}
