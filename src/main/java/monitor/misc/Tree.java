/*
 * Generic rooted tree whose nodes keep a parent link and a lazily created linked list of children,
 * with pre-order and level-order traversal through a visitor and an indented text dump.
 */
package monitor.misc;

public class Tree<E>
{
	public static class Node<E>
	{
		public E value;
		private Node<E> parent;
		private NodeLinkedList<Node<E>> childList;
		
		Node(E value, Node<E> parent)
		{
			this.value = value;
			this.parent = parent;
			// The child list is created only on the first addChild, so a null list and an empty
			// one both mean a leaf.
			childList = null;
		}
		
		public Node<E> getParent()
		{
			return parent;
		}
		
		public NodeLinkedList<Node<E>> getChildList()
		{
			return childList;
		}
		
		public Node<E> addChild(E value)
		{
			Node<E> child = new Node<E>(value, this);
			if(childList == null)
				childList = new NodeLinkedList<Node<E>>();
			
			childList.addToTail(child);
			
			return child;
		}
		
		public boolean isLeaf()
		{
			return childList == null || childList.size() == 0;
		}
		
		@Override
		public String toString()
		{
			return toString("");
		}
		
		/**
		 * Each level adds four spaces and each child starts a new line; a root a with child b
		 * gives "a" then "    b".
		 */
		private String toString(String offset)
		{
			StringBuilder builder = new StringBuilder();
			
			builder.append(offset);
			builder.append(value.toString());
			
			if(childList != null)
			{
				String extendedOffset = offset + "    ";
				
				NodeLinkedList.Node<Node<E>> node = childList.getHead();
				
				while(node != null)
				{
					builder.append('\n');
					builder.append(node.value.toString(extendedOffset));
					node = node.getNext();
				}
			}
			
			return builder.toString();
		}
		
		/**
		 * Pre-order: the node is visited before its children, which are taken in the order they
		 * were added.
		 */
		public void depthTraversal(Visitor<E> visitor)
		{
			visitor.visit(this);
			if(childList != null)
			{
				for(NodeLinkedList.Node<Node<E>> node = childList.getHead(); node != null; node = node.next)
					node.value.depthTraversal(visitor);
			}
		}
		
		/**
		 * Level order: the frontier works as a queue, taking its head, appending that node's
		 * child-list nodes at its tail, then dropping the head.
		 */
		public void breadthTraversal(Visitor<E> visitor)
		{
			NodeLinkedList<Node<E>> frontier = new NodeLinkedList<Node<E>>();
			frontier.addToTail(this);
			
			while(frontier.size() > 0)
			{
				Node<E> current = frontier.getHead().value;
				visitor.visit(current);
				
				NodeLinkedList<Node<E>> currentChildren = current.getChildList();
				if(currentChildren != null)
					frontier.addToTail(currentChildren);
				
				frontier.removeHead();
			}
		}
	}
	
	public static interface Visitor<E>
	{
		public void visit(Node<E> node);
	}
	
	private Node<E> rootNode;
	
	public Tree(E rootValue)
	{
		// The root has a null parent.
		rootNode = new Node<E>(rootValue, null);
	}
	
	public Node<E> getRootNode()
	{
		return rootNode;
	}
	
	@Override
	public String toString()
	{
		return rootNode.toString();
	}
}
