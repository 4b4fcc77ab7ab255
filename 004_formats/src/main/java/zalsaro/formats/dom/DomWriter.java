/*
 * Builds DOM elements for writers, pairing an id array (an element name plus attribute names) with
 * a value array one entry shorter.
 */
package zalsaro.formats.dom;

import zalsaro.zalsaro.io.E_AbstractWriter;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class DomWriter extends E_AbstractWriter
{

	// ids[0] is the element name, the rest are attribute names; one null value per attribute
	protected static String[] newEmptyValues(String ids[])
	{
		// Example: ids {e, a, b} gives l = 2, so two null values.
		int l = ids.length - 1;
		String[] temp = new String[l];
		for (int i = 0; i < l; i++)
		{
			temp[i] = null;
		}
		return temp;
	}

	protected static Node insertElement(Node parent, Node clist, String[] ids, String vals[], String text, Document doc)
	{
		// Per the DOM standard, a null clist makes insertBefore add the element at the end of
		// parent's children.
		Node rv = parent.insertBefore(doc.createElement(ids[0]), clist);
		for (int i = 1; i < ids.length; i++)
		{
			// vals is offset by one from ids, and a null value leaves that attribute off the
			// element.
			if (vals[i - 1] != null)
			{
				Attr t = doc.createAttribute(ids[i]);
				t.setValue(vals[i - 1]);
				((Element) rv).setAttributeNode(t);
			}
		}
		if (text != null)
		{
			rv.setTextContent(text);
		}
		return rv;
	}

	protected static Node appendElement(Node parent, String id, String val, Document doc)
	{
			Node q = parent.appendChild(doc.createElement(id));
			q.setTextContent(val);
			return q;
	}


}
