/*
 * Doubly linked list of nodes, each holding one value, where callers keep the nodes and insert or
 * remove them by relinking neighbours; a null marker or neighbour means the list's end and moves
 * head or tail.
 */
package monitor.misc;

/**
 * E is the element type of the list; the list keeps no size, so lengths come from counting.
 */
public class RenderLineList<E>
{
	public static class Node<E>
	{
		private Node<E> next;
		private Node<E> prev;
		private E lineRenderer;
		
		public Node(E lineRenderer)
		{
			this.lineRenderer = lineRenderer;
		}
		
		public Node<E> getNext()
		{
			return next;
		}
		
		public Node<E> getPrev()
		{
			return prev;
		}
		
		public E getLineRenderer()
		{
			return lineRenderer;
		}
	}
	
	private Node<E> head;
	private Node<E> tail;
	
	public void addToHead(Node<E> node)
	{
		addAfter(null, node);
	}
	
	public void addToTail(Node<E> node)
	{
		addBefore(null, node);
	}
	
	public void addAfter(Node<E> marker, Node<E> node)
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
	
	public void addBefore(Node<E> marker, Node<E> node)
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
	
	public void remove(Node<E> node)
	{
		// The removed node keeps its own prev and next links; only its neighbours and head or tail
		// change.
		if(node.prev != null)
			node.prev.next = node.next;
		else
			head = node.next;
		
		if(node.next != null)
			node.next.prev = node.prev;
		else
			tail = node.prev;
	}
	
	public void removeAtHead()
	{
		remove(head);
	}
	
	public void removeAtTail()
	{
		remove(tail);
	}
	
	/**
	 * Makes the given node the head and cuts its back link, dropping every node before it in one
	 * step; the dropped nodes' links are left untouched.
	 */
	public void removeHeadNodes(Node<E> head)
	{
		this.head = head;
		this.head.prev = null;
	}
	
	public void removeTailNodes(Node<E> tail)
	{
		this.tail = tail;
		this.tail.next = null;
	}
	
	public Node<E> getHead()
	{
		return head;
	}
	
	public Node<E> getTail()
	{
		return tail;
	}
	
	/**
	 * Counts the node and all nodes before it, so the third node gives 3; a null node gives 0.
	 */
	public int countFromHead(Node<E> node)
	{
		int count = 0;
		while(node != null)
		{
			++count;
			node = node.prev;
		}
		return count;
	}
	
	/**
	 * Counts the node and all nodes after it, up to the tail.
	 */
	public int countFromTail(Node<E> node)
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
