/*
 * Static helpers that read an optional XML attribute as null when it is absent, and convert
 * density-independent pixels to pixels.
 */
package com.gt.utility;

import android.content.Context;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class Helper {

	/**
	 * The attribute's value, or null when the element has no such attribute.
	 */
	public static String getAttributeFromNode(Element element, String name) {
		return element.hasAttribute(name) ? element.getAttribute(name) : null;
	}

	public static String getAttributeFromNode(NamedNodeMap attrs, String name) {
		Node node = attrs.getNamedItem(name);
		return node != null ? node.getNodeValue() : null;
	}

	public static int dip2px(Context context, int dip) {
		// Adding 0.5 before truncating rounds to nearest: 12 dip at density 1.5 gives 18.5, so 18;
		// at density 1.33 it gives 16.46, so 16.
		return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
