package monitor.architecture.nios2.config;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import monitor.misc.Tree;

/**
 * Utility class for reading and accessing .ptf files as a tree of nodes
 * with properties.
 */
public class PTFFile
{
	/**
	 * The root node has type "" and no name; top-level statements become its children.
	 */
	private Tree<NodeInfo> ptfTree;
	private String fileName;

	private static final Pattern WHITESPACE_PATTERN = Pattern.compile("\\s*");
	/**
	 * The value is everything between the first and the last quote before the ';', newlines
	 * included. For example, name = "a b"; gives "name" and "a b".
	 */
	private static final Pattern PROPERTY_STATEMENT = Pattern.compile("\\s*(\\w+)\\s*=\\s*\"((?s:.*))\"\\s*;\\s*");
	/**
	 * The name is optional and may hold '/' as well as word characters. For example, "MODULE cpu_0
	 * {" gives "MODULE" and "cpu_0".
	 */
	private static final Pattern NODE_DECLARATION_STATEMENT = Pattern.compile("\\s*(\\w+)(?:|(?:\\s+([\\w/]+)))\\s*\\{");
	private static final Pattern NODE_END_STATEMENT = Pattern.compile("\\s*\\}\\s*");
	/**
	 * Path elements for getNodeAt: either a type alone, or a type followed by a name.
	 */
	private static final Pattern NODE_TYPE_STRING = Pattern.compile("(\\w+)");
	private static final Pattern NODE_TYPE_NAME_STRING = Pattern.compile("(\\w+)\\s+([\\w/]+)");


	/** Represents a PTF parse exception. */
	@SuppressWarnings("serial")
	public static class ParseException extends Exception
	{
		public ParseException()						{ super(); }
		public ParseException(String message)	{ super(message); }
	}

	/** Contains information about a PTF node. */
	public static class NodeInfo
	{
		/**
		 * The parser stores types in lower case; the root's type is "".
		 */
		private final String type, name;
		private Map<String, String> propertyMap;
		/**
		 * Keyed by getFullName, so a later child with the same type and name replaces the earlier
		 * one here, although both stay in the tree.
		 */
		private Map<String, Tree.Node<NodeInfo>> childFullNameMap;

		NodeInfo(String type, String name)
		{
			this.type = type;
			this.name = name;
		}

		/** Get the type of the node. */
		public String getType()
		{
			return type;
		}

		/**
		 * Get the name of the node. If node does not have a name, then an
		 * empty string is returned.
		 */
		public String getName()
		{
			return name != null ? name : "";
		}

		/** Get the full type and name of the node in string form. */
		public String getFullName()
		{
			// A "module" named "cpu" gives "module cpu". An unnamed "system" gives "system " with
			// a trailing space. Keys passed to getChildNode must match this exactly.
			StringBuilder b = new StringBuilder(type);
			b.append(' ');
			if (name != null)
				b.append(name);

			return b.toString();
		}

		/** Get the value of the specified property, or null if it does not exist. */
		public String getPropertyValue(String property)
		{
			return propertyMap != null ? propertyMap.get(property) : null;
		}

		/** Get a map of the node's properties and their values. */
		public Map<String, String> getPropertyMap()
		{
			// Returns the live map when properties exist, otherwise an immutable empty map.
			return propertyMap != null ? propertyMap : Collections.emptyMap();
		}

		/** Get the node that is a direct child of this node with given full name. */
		public Tree.Node<NodeInfo> getChildNode(String fullName)
		{
			return childFullNameMap != null ? childFullNameMap.get(fullName) : null;			
		}

		/** Get a collection of child nodes. */
		public Collection<Tree.Node<NodeInfo>> getChildNodes()
		{
			// This is a view of the map, so later additions show up; the order is not defined.
			return childFullNameMap != null ? childFullNameMap.values() : Collections.emptySet();
		}

		/** Get list of child nodes with the specified type. */
		public List<Tree.Node<NodeInfo>> getChildNodesOfType(String type)
		{
			// Lower-cased to match the stored types, so the type match is case-insensitive. Names
			// are still compared exactly.
			type = type.toLowerCase();

			Vector<Tree.Node<NodeInfo>> children = null;
			if (childFullNameMap != null) {
				for (Tree.Node<NodeInfo> child : childFullNameMap.values()) {
					if (child.value.getType().equals(type)) {
						if (children == null)
							children = new Vector<Tree.Node<NodeInfo>>();

						children.add(child);
					}
				}
			}
			// Matches come back in a new Vector that callers may modify; getNodeAt relies on this
			// when removing nodes by name. The empty result is immutable.
			return children != null ? children : Collections.emptyList();
		}

		/**
		 * Find a node, relative to the current node, based on its path. The node
		 * path is specified with a series of node types and optionally names
		 * separated by a backslash ('\'). For example "SYSTEM\GROUP\Timer the_timer"
		 * references a Timer named "the_timer" in the top-level GROUP in the SYSTEM
		 * node.
		 * 
		 * @param path  the path of the node to find
		 * @return the list of matching nodes
		 * @throws IllegalArgumentException if path is malformed
		 */
		public List<Tree.Node<NodeInfo>> getNodeAt(String path) throws IllegalArgumentException
		{
			// Empty tokens are skipped, so leading, trailing or doubled backslashes are ignored. A
			// path made only of backslashes has no tokens.
			StringTokenizer tokenizer = new StringTokenizer(path, "\\");

			NodeInfo current = this;
			if (tokenizer.hasMoreElements()) {
				for (;;) {
					String pathNodeString = tokenizer.nextToken();

					List<Tree.Node<NodeInfo>> matchingNodes;
					Matcher matcher;

					// A type without a name matches every child of that type.
					if ((matcher = NODE_TYPE_STRING.matcher(pathNodeString)).matches()) {
						matchingNodes = current.getChildNodesOfType(matcher.group(1));
					}
					else if ((matcher = NODE_TYPE_NAME_STRING.matcher(pathNodeString)).matches()) {
						// Node type is matched case-insensitively by getChildNodesOfType()
						matchingNodes = current.getChildNodesOfType(matcher.group(1));
						String nodeName = matcher.group(2);
						for (Iterator<Tree.Node<NodeInfo>> iter = matchingNodes.iterator(); iter.hasNext(); ) {
							Tree.Node<NodeInfo> node = iter.next();
							if (!node.value.getName().equals(nodeName))
								iter.remove();
						}
					}
					else {
						throw new IllegalArgumentException("Node path is malformed; '" + pathNodeString + "' is not a valid path element.");
					}

					// Only the last element may match no node or several nodes; each earlier
					// element must match exactly one.
					if (!tokenizer.hasMoreElements())
						return matchingNodes;

					// Make sure that intermediate nodes exist
					if (matchingNodes.size() > 1)
						throw new IllegalArgumentException("Node path branches into multiple nodes before end of path.");

					if (matchingNodes.size() == 0)
						throw new IllegalArgumentException("Node path does not exist.");

					current = matchingNodes.get(0).value;
				}
			}
			else {
				throw new IllegalArgumentException("Node path not specified.");
			}
		}

		/**
		 * Get the value of the property based on its uniquely identifying property
		 * path. For example "GROUP\GROUP\my_property" references the value of a
		 * property "my_property" in the top-level GROUP's top-level GROUP.
		 * 
		 * @param path  the property path
		 * @return the property value at the specified node and property or null if
		 *         it does not exist
		 * @throws IllegalArgumentException if path is malformed
		 */
		public String getPropertyAt(String path) throws IllegalArgumentException
		{
			// The text after the last backslash is the property name. For example,
			// "GROUP\my_property" reads "my_property" from the only top-level group. Without a
			// backslash, this node's own property is read.
			int i = path.lastIndexOf('\\');
			NodeInfo node = this;
			if (i != -1) {
				List<Tree.Node<NodeInfo>> nodeList = getNodeAt(path.substring(0, i));
				// A missing or ambiguous node throws instead of returning null; null means only
				// that the node lacks the property.
				if (nodeList.size() != 1) {
					throw new IllegalArgumentException("Unique property path does not exist.");
				}
				node = nodeList.get(0).value;
			}
			return node.getPropertyValue(path.substring(i+1));
		}

		void addProperty(String property, String value)
		{
			if (propertyMap == null) propertyMap = new HashMap<String, String>();

			// A repeated property keeps the last value.
			propertyMap.put(property, value);
		}

		void addChildNode(Tree.Node<NodeInfo> nodeInfo)
		{
			if (childFullNameMap == null) childFullNameMap = new HashMap<String, Tree.Node<NodeInfo>>();

			childFullNameMap.put(nodeInfo.value.getFullName(), nodeInfo);
		}
	}

	/**
	 * Constructor. Initializes access to the specified PTF file.
	 * @throws FileNotFoundException if the PTF file does not exist
	 * @throws IOException if an I/O error occurs
	 * @throws ParseException if the PTF file is malformed
	 */
	public PTFFile(String fileName) throws IOException, ParseException
	{
		read(fileName);
	}

	/** Get the PTF tree. */
	public Tree<NodeInfo> getTree()
	{
		return ptfTree;
	}

	/** Get the first SYSTEM node. */
	public Tree.Node<NodeInfo> getSystemNode()
	{
		// Throws IndexOutOfBoundsException if the file has no top-level SYSTEM node. With several,
		// which one comes first depends on map order.
		return ptfTree.getRootNode().value.getChildNodesOfType("SYSTEM").get(0);
	}

	/**
	 * Find nodes, relative to the PTF tree, based on their path.
	 * @see NodeInfo#getNodeAt(String)
	 */
	public List<Tree.Node<NodeInfo>> getNodeAt(String path)
	{
		return ptfTree.getRootNode().value.getNodeAt(path);
	}

	/**
	 * Get the value of the property based on its uniquely identifying property
	 * path,
	 * @return the property value at the specified node and property or null if
	 *         it does not exist
	 * @see NodeInfo#getPropertyAt(String)
	 */
	public String getPropertyAt(String path)
	{
		return ptfTree.getRootNode().value.getPropertyAt(path);
	}

	/** Get the PTF file's file name. */
	public String getFileName()
	{
		return fileName;
	}

	//-- Private methods ----------------------------------------------------------

	private void read(String fileName) throws IOException, ParseException
	{
		this.fileName = fileName;
		this.ptfTree = new Tree<NodeInfo>(new NodeInfo("", null));

		BufferedReader r = new BufferedReader(new FileReader(fileName));

		Tree.Node<NodeInfo> currentNode = ptfTree.getRootNode();
		String statement;

		while ((statement = readStatement(r)) != null) {
			currentNode = parseStatement(statement, currentNode);
		}

		r.close();
	}

	/**
	 * Reads up to and including the first ';', '{' or '}' outside double quotes, and drops '#'
	 * comments outside quotes. Returns null at end of input when only whitespace is left, and
	 * throws if other text is left without a terminator.
	 */
	private String readStatement(Reader r) throws IOException, ParseException
	{
		final StringBuffer statement = new StringBuffer();

		boolean terminationChar = false;
		boolean inQuote = false;
		for (int i; !terminationChar && (i = r.read()) != -1; ) {
			// Discard comments
			if (!inQuote && i == '#') {
				// The comment text is dropped, but the newline ending it is kept, so it still
				// separates the surrounding text.
				while ((i = r.read()) != -1 && i != '\n') {}
				if (i == -1) break;
			}

			statement.append((char)i);

			// Terminators inside a quoted value are part of the value.
			if (!inQuote && (i == ';' || i == '{' || i == '}')) {
				terminationChar = true;
			}
			else if (i == '"')
				inQuote = !inQuote;
		}

		if (terminationChar)
			return statement.toString();

		// Also matches an empty buffer, so a file ending in whitespace or a comment ends cleanly.
		if (WHITESPACE_PATTERN.matcher(statement).matches())
			return null;

		throw new ParseException("End of PTF stream reached before statement termination character.");
	}

	private Tree.Node<NodeInfo> parseStatement(String statementString, final Tree.Node<NodeInfo> currentNode) throws ParseException
	{
		// readStatement only returns text ending in a terminator, so the string is never empty and
		// its last character names the statement kind.
		switch (statementString.charAt(statementString.length()-1)) {
		case ';':	// Property assignment statement
			Matcher propStatementMatcher = PROPERTY_STATEMENT.matcher(statementString);
			if (propStatementMatcher.matches()) {
				String propName  = propStatementMatcher.group(1);
				String propValue = propStatementMatcher.group(2);

				currentNode.value.addProperty(propName, propValue);
			}
			else {
				throw new ParseException("Invalid property statement. (" + statementString + ")");
			}
			return currentNode;

		case '{':	// Node declaration statement
			Matcher nodeDeclStatementMatcher = NODE_DECLARATION_STATEMENT.matcher(statementString);
			if (nodeDeclStatementMatcher.matches()) {
				// Types are lower-cased here, so every later type lookup is case-insensitive.
				String nodeType = nodeDeclStatementMatcher.group(1).toLowerCase();
				// The pattern always has two groups, so this always takes group 2, which is null
				// when the declaration has no name.
				String nodeName = nodeDeclStatementMatcher.groupCount()==2 ? nodeDeclStatementMatcher.group(2) : null;

				NodeInfo nodeInfo = new NodeInfo(nodeType, nodeName);

				// The node goes into the tree, whose parent link a later '}' follows, and into the
				// parent's map used for lookups. Both are needed.
				Tree.Node<NodeInfo> newNode = currentNode.addChild(nodeInfo);
				currentNode.value.addChildNode(newNode);

				return newNode;
			}
			else {
				throw new ParseException("Invalid node declaration statement. (" + statementString + ")");
			}

		case '}':	// Node end statement
			Matcher nodeEndStatementMatcher = NODE_END_STATEMENT.matcher(statementString);
			if (nodeEndStatementMatcher.matches()) {
				// A '}' at the root has no node to close.
				Tree.Node<NodeInfo> p = currentNode.getParent();
				if (p != null) {
					return p;
				}
				throw new ParseException("Unexecpted node end statement. (" + statementString + ")");
			}
			throw new ParseException("Invalid node end statement. (" + statementString + ")");

		default:
			throw new ParseException("Invalid PTF statement termination character.");
		}
	}
}
