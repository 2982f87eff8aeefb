package monitor.misc;

/**
 * LineRenderer here is a type parameter, not a class; the list keeps no size, so lengths come from
 * counting.
 */
public class RenderLineList<LineRenderer>
{
	public static class Node<LineRenderer>
	{
		private Node<LineRenderer> next;
		private Node<LineRenderer> prev;
		private LineRenderer lineRenderer;
		
		public Node(LineRenderer lineRenderer)
		{
			this.lineRenderer = lineRenderer;
		}
		
		public Node<LineRenderer> getNext()
		{
			return next;
		}
		
		public Node<LineRenderer> getPrev()
		{
			return prev;
		}
		
		public LineRenderer getLineRenderer()
		{
			return lineRenderer;
		}
	}
	
	private Node<LineRenderer> head;
	private Node<LineRenderer> tail;
	
	public void addToHead(Node<LineRenderer> node)
	{
		addAfter(null, node);
	}
	
	public void addToTail(Node<LineRenderer> node)
	{
		addBefore(null, node);
	}
	
	/**
	 * A null marker inserts at the head; node's old links are overwritten, so it must not still be
	 * linked elsewhere.
	 */
	public void addAfter(Node<LineRenderer> marker, Node<LineRenderer> node)
	{
		node.prev = marker;
		node.next = marker != null ? marker.next : head;
		
		if(node.prev != null)
			node.prev.next = node;
		else
			head = node;
		
		if(node.next != null)
			node.next.prev = node;
		else
			tail = node;
	}
	
	/**
	 * A null marker appends at the tail.
	 */
	public void addBefore(Node<LineRenderer> marker, Node<LineRenderer> node)
	{
		node.next = marker;
		node.prev = marker != null ? marker.prev : tail;
		
		if(node.prev != null)
			node.prev.next = node;
		else
			head = node;
		
		if(node.next != null)
			node.next.prev = node;
		else
			tail = node;
	}
	
	/**
	 * The removed node keeps its own next and prev links.
	 */
	public void remove(Node<LineRenderer> node)
	{
		if(node.prev != null)
			node.prev.next = node.next;
		else
			head = node.next;
		
		if(node.next != null)
			node.next.prev = node.prev;
		else
			tail = node.prev;
	}
	
	/**
	 * Throws on an empty list, because remove dereferences the null head.
	 */
	public void removeAtHead()
	{
		remove(head);
	}
	
	public void removeAtTail()
	{
		remove(tail);
	}
	
	/**
	 * Drops every node before the given one at once; that node must already be in this list.
	 */
	public void removeHeadNodes(Node<LineRenderer> head)
	{
		this.head = head;
		this.head.prev = null;
	}
	
	/**
	 * Drops every node after the given one at once.
	 */
	public void removeTailNodes(Node<LineRenderer> tail)
	{
		this.tail = tail;
		this.tail.next = null;
	}
	
	public Node<LineRenderer> getHead()
	{
		return head;
	}
	
	public Node<LineRenderer> getTail()
	{
		return tail;
	}
	
	/**
	 * Counts the node itself plus every node before it, so the head gives 1 and null gives 0.
	 */
	public int countFromHead(Node<LineRenderer> node)
	{
		int count = 0;
		while(node != null)
		{
			++count;
			node = node.prev;
		}
		return count;
	}
	
	public int countFromTail(Node<LineRenderer> node)
	{
		int count = 0;
		while(node != null)
		{
			++count;
			node = node.next;
		}
		return count;
	}
	
	public void clear()
	{
		head = null;
		tail = null;
	}
}
