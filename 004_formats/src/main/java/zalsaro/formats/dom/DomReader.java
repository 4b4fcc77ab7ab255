/*
 * Gives DOM readers an invalid-element error message and an attribute lookup that maps empty
 * values to null.
 */
package zalsaro.formats.dom;

import zalsaro.zalsaro.io.E_AbstractReader;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class DomReader extends E_AbstractReader
{
	protected void showInvalidElement(String id)
	{
		showError("Invalid element: " + id);
	}

	protected String getNonEmptyAttribute(Node node, String id)
	{
		if (id == null)
			return null;
		String buffer = ((Element)node).getAttribute(id);
		// getAttribute returns an empty string for a missing attribute, so both cases yield null.
		if (buffer.isEmpty())
			return null;
		return buffer;
	}
}
