package com.brisabex.realityvision.ws.rs.handler;

import com.brisabex.realityvision.ws.rs.SerializationHandler;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Reads a list whose items are parsed by a new item handler each. An item starts at an element
 * named itemElementName while no item is open, and every event up to its matching end tag goes to
 * that item's handler. Other tags outside items, such as the wrapper itself, are ignored, so a
 * parent may forward the wrapper or not. The result is never null, even for an empty list.
 */
public class ArrayHandler < T > extends SerializationHandler < ArrayList < T > >
{
	private String                                         arrayElementName;
	private String                                         itemElementName;
	private Class < ? extends SerializationHandler < T > > itemHandlerClass;
	private ArrayList < T >                                result         = new ArrayList < T >();
	private SerializationHandler < T >                     elementHandler = null;
	/** Depth of open elements inside the current item, counting the item element itself. */
	private int                                            depth          = 0;

	public ArrayHandler(String arrayElementName, String itemElementName, Class < ? extends SerializationHandler < T > > itemHandlerClass)
	{
		this.arrayElementName = arrayElementName;
		this.itemElementName = itemElementName;
		this.itemHandlerClass = itemHandlerClass;
	}

	private SerializationHandler < T > createItemHandler()
	{
		try
		{
			return this.itemHandlerClass.newInstance();
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes)
	{
		if (this.elementHandler == null)
		{
			if (!localName.equals(this.itemElementName))
			{
				return;
			}
			this.elementHandler = createItemHandler();
		}
		this.depth++;
		// Parents call this outside any try block, so a failure of the item handler is rethrown
		// unchecked.
		try
		{
			this.elementHandler.startElement(uri, localName, qName, attributes);
		}
		catch (SAXException e)
		{
			throw new RuntimeException(e);
		}
	}

	@Override
	public void characters(char ch[], int start, int length)
	{
		if (this.elementHandler != null)
		{
			try
			{
				this.elementHandler.characters(ch, start, length);
			}
			catch (SAXException e)
			{
				throw new RuntimeException(e);
			}
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
	{
		if (this.elementHandler == null)
		{
			return;
		}
		try
		{
			this.elementHandler.endElement(uri, localName, qName);
		}
		catch (SAXException e)
		{
			throw new RuntimeException(e);
		}
		this.depth--;
		// The item's own end tag closes it.
		if (this.depth == 0)
		{
			this.result.add(this.elementHandler.getResult());
			this.elementHandler = null;
		}
	}

	/**
	 * The handler of the item being read, or null between items.
	 */
	public SerializationHandler < T > getElementHandler()
	{
		return this.elementHandler;
	}

	@Override
	public ArrayList < T > getResult()
	{
		return this.result;
	}

	/**
	 * Writes an element named arrayElementName with one child per item, each from a new item
	 * handler.
	 */
	@Override
	public Element toElement(Document d, ArrayList < T > list)
	{
		Element root = d.createElement(this.arrayElementName);
		for (T item : list)
		{
			root.appendChild(createItemHandler().toElement(d, item));
		}
		return root;
	}
}
