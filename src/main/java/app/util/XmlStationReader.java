/*
 * Looks values up in a parsed DWML document that the reader holds for its whole life. Every lookup
 * goes through the recursive getNode search, which matches a node by its name or its value, checks
 * attributes before children and returns the first hit in document order. The public methods then
 * read different shapes around that hit: its child nodes, its last filled child, or the siblings
 * of its parent taken two at a time.
 */
package app.util;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads tag text and DWML value lists from a parsed document.
 */
public class XmlStationReader {

	private Document doc;

	public XmlStationReader(Document doc) {
		this.doc = doc;
	}

	public String getText(String name) {
		return getValueAt(name, 0);
	}

	/**
	 * Returns the value at the given XML tag, at the given value location
	 * 
	 * @param name
	 *            name of xml tag
	 * @param position
	 *            position of value
	 */
	private String getValueAt(String name, int position) {
		// A name that is not found gives null, and so does a position past the last child.
		String[] values = getChildValues(name);
		if (values == null || position >= values.length)
			return null;
		return values[position];
	}

	private String[] getChildValues(String name) {
		String[] values = null;
		if (doc != null && doc.getDocumentElement() != null) {
			NodeList children = doc.getDocumentElement().getChildNodes();
			if (children != null && children.getLength() != 0) {
				for (int i = 0; i < children.getLength(); i++) {
					// Only the first top-level child whose subtree holds a match counts; a match
					// by value can be an attribute or text node, and then that node's own children
					// are read.
					Node node = getNode(children.item(i), name);
					if (node != null) {
						values = new String[node.getChildNodes().getLength()];
						for (int k = 0; k < values.length; k++) {
							values[k] = node.getChildNodes().item(k).getNodeValue();
						}
						break;
					}
				}
			}
		}
		return values;
	}
	
	public String[] getHourlyValues(String name) {
		String[] values = null;
		if (doc != null && doc.getDocumentElement() != null) {
			NodeList nodes = doc.getDocumentElement().getChildNodes();
			
			Node node = getNode(nodes, name);
			if (node != null) {
				// A match on an attribute, by name or by value, stands for the element that
				// carries it.
				if (node instanceof Attr)
					node = ((Attr)node).getOwnerElement();
				values = new String[node.getChildNodes().getLength()];
				for (int i = 0; i < values.length; i++) {
					Node item = node.getChildNodes().item(i);
					if (item != null) {
						// A child with children gives its first child's value, usually its text; a
						// childless child, such as whitespace between elements, gives its own
						// value.
						if (item.hasChildNodes()) {
							NodeList list = item.getChildNodes();
							if (list.item(0) != null) {
								item = list.item(0);
							}
						}
						values[i] = item.getNodeValue();
					}
				}
			}
			
		}
		return values;
	}
	
	public String getValue(String name) {
		String currentValue = null;
		if (doc != null && doc.getDocumentElement() != null) {
			NodeList nodeList = doc.getDocumentElement().getChildNodes();
			// Only this one child of the root is searched; whitespace text nodes count toward the
			// index, so the position depends on how the document is laid out.
			Node node = nodeList.item(5); // sixth child of the root element
			node = getNode(node, name);
			if (node != null) {
				if (node instanceof Attr)
					node = ((Attr)node).getOwnerElement();
				String units = "";
				NamedNodeMap attrs = node.getAttributes();
				if (attrs != null && attrs.getLength() > 0) {
					for (int z = 0; z < attrs.getLength(); z++) {
						Node a = attrs.item(z);
						// The units attribute is appended after a "<units>" marker: the value 52
						// with units "Fahrenheit" gives "52<units>Fahrenheit", and without the
						// attribute nothing is appended.
						if (a != null && a.getNodeName() != null && a.getNodeName().equals("units")) {
							units = "<units>" + a.getNodeValue();
						}
					}
				}

				NodeList list = node.getChildNodes();
				// Walking back from the last child returns the last child that has text, skipping
				// blank whitespace nodes.
				for (int i = list.getLength() - 1; i >= 0 ; i--) {
					node = list.item(i);
					if (node != null) {
						if (node.hasChildNodes()) {
							return node.getFirstChild().getNodeValue() + units;
						} else if (node.getNodeValue() != null && node.getNodeValue().trim().length() > 0) {
							return node.getNodeValue() + units;
						}
					}
				}
			}
		}
		return currentValue;
	}

	private Node getNode(NodeList nodeList, String name) {
		Node node = null;

		for (int i = 0; i < nodeList.getLength(); i++) {
			node = getNode(nodeList.item(i), name);
			if (node != null)
				return node;
		}
		return node;
	}

	/**
	 * Searches the node, its attributes and its children for a node whose name or value equals the given name
	 */
	private Node getNode(Node root, String name) {
		Node node = null;
		if (root == null)
			return null;

		// A node matches by name or by value, so a text node equal to the name matches too.
		if ((root.getNodeName() != null && root.getNodeName().equals(name))
				|| (root.getNodeValue() != null && root.getNodeValue().equals(name))) {
			return root;
		}

		// Attributes are searched before children; an element with neither ends the search here.
		if (root.hasAttributes()) {
			for (int i = 0; i < root.getAttributes().getLength(); i++) {
				node = getNode(root.getAttributes().item(i), name);
				if (node != null)
					break;
			}
		} else if (!root.hasChildNodes()) {
			return null;
		}
		
		if (node == null) {
			NodeList children = root.getChildNodes();
			for (int i = 0; i < children.getLength(); i++) {
				node = getNode(children.item(i), name);
				if (node != null)
					break;
			}
		}
		return node;
	}

	public String[] getValues(String name) {
		String[] info;
		if (doc != null && doc.getDocumentElement() != null) {
			Node n = getNode(doc.getDocumentElement().getChildNodes(), name);
			if (n != null) {
				if (n.getParentNode() != null) {
					// The entries are the siblings that follow the match's parent, read at every
					// second sibling so that the whitespace text nodes between elements are
					// stepped over.
					n = n.getParentNode();
					info = new String[getNumberOfChildreen(n)];
					for (int i = 0; i < info.length; i++) {
						n = n.getNextSibling().getNextSibling();
						// The first attribute's value wins over the element's text; a value of
						// "true" is stored as null.
						if (n.hasAttributes() && n.getAttributes().item(0).getNodeValue() != null) {
							info[i] = n.getAttributes().item(0).getNodeValue();
						} else if (n.getFirstChild() != null && n.getFirstChild().getNodeValue() != null) {
							info[i] = n.getFirstChild().getNodeValue();
						}
						if (info[i] != null && info[i].equals("true"))
							info[i] = null;
					}
				} else {
					info = null;
				}
			} else {
				info = null;
			}
		} else {
			info = null;
		}
		return info;
	}

	/**
	 * Counts the following siblings two at a time
	 */
	private int getNumberOfChildreen(Node n) {
		// A sibling counts only when another follows it: with text, element, text, element, text
		// after n, the count is 2 and the trailing text is dropped.
		int count = 0;
		while (true) {
			n = n.getNextSibling();
			if (n != null) {
				n = n.getNextSibling();
				if (n != null)
					count++;
				else
					break;
			} else {
				break;
			}
		}
		return count;
	}
}
