/*
 * Doubly linked list whose callers hold and pass the nodes themselves, so single nodes,
 * already-linked runs of nodes or a whole other list can be spliced in at either end or next to a
 * marker, and runs can be unlinked, in constant time apart from counting. Every public insert
 * funnels into one private addBefore or addAfter that takes a head, a tail and a count, and head,
 * tail and size are kept in step there and in unlink. getNodeAt reads positions shifted by an
 * index offset.
 */
package monitor.misc;

public class NodeLinkedList<E>
{
	public static class Node<E>
	{
		public E value;
		
		Node<E> next;
		Node<E> prev;
		
		public Node(E value)
		{
			this.value = value;
		}
		
		public Node<E> getNext()
		{
			return next;
		}
		
		public Node<E> getPrev()
		{
			return prev;
		}
	}
	
	private Node<E> head;
	private Node<E> tail;
	private int size;
	private int indexOffset;
	
	public NodeLinkedList()
	{
		clear();
	}
	
	/**
	 * Adopts an already-linked chain; after cutting the links outside head and tail, size is found
	 * by walking from head until null.
	 */
	public NodeLinkedList(Node<E> head, Node<E> tail)
	{
		this.head = head;
		this.tail = tail;
		this.head.prev = null;
		this.tail.next = null;
		
		size = 0;
		for(Node<E> i = head; i != null; i = i.getNext())
			++size;
	}
	
	public Node<E> getHead()
	{
		return head;
	}
	
	public Node<E> getTail()
	{
		return tail;
	}
	
	public int size()
	{
		return size;
	}
	
	public void addToHead(Node<E> node)
	{
		addAfter(null, node);
	}
	
	public void addToHead(Node<E> head, Node<E> tail)
	{
		addAfter(null, head, tail);
	}
	
	public void addToHead(NodeLinkedList<E> list)
	{
		addAfter(null, list);
	}
	
	public Node<E> addToHead(E value)
	{
		Node<E> node = new Node<E>(value);
		addToHead(node);
		return node;
	}
	
	public void addToTail(Node<E> node)
	{
		addBefore(null, node);
	}
	
	public void addToTail(Node<E> head, Node<E> tail)
	{
		addBefore(null, head, tail);
	}
	
	public void addToTail(NodeLinkedList<E> list)
	{
		addBefore(null, list);
	}
	
	public Node<E> addToTail(E value)
	{
		Node<E> node = new Node<E>(value);
		addToTail(node);
		return node;
	}
	
	public void addBefore(Node<E> marker, Node<E> node)
	{
		addBefore(marker, node, node, 1);
	}
	
	/**
	 * The run from head to tail must already be linked; its length is counted by following next
	 * from head until tail is reached.
	 */
	public void addBefore(Node<E> marker, Node<E> head, Node<E> tail)
	{
		int count = 1;
		for(Node<E> i = head; i != tail; i = i.getNext())
			++count;
		
		addBefore(marker, head, tail, count);
	}
	
	public void addBefore(Node<E> marker, NodeLinkedList<E> list)
	{
		// The other list's nodes are relinked into this one, not copied; that list's own head,
		// tail and size are not updated.
		addBefore(marker, list.getHead(), list.getTail(), list.size());
	}
	
	public Node<E> addBefore(Node<E> marker, E value)
	{
		Node<E> node = new Node<E>(value);
		addBefore(marker, node);
		return node;
	}
	
	/**
	 * A null marker means the end of the list, so the run goes after the current tail; whichever
	 * neighbour ends up null makes the run the new head or tail.
	 */
	private void addBefore(Node<E> marker, Node<E> head, Node<E> tail, int count)
	{
		tail.next = marker;
		head.prev = marker != null ? marker.prev : this.tail;
		
		if(head.prev != null)
			head.prev.next = head;
		else
			this.head = head;
		
		if(tail.next != null)
			tail.next.prev = tail;
		else
			this.tail = tail;
		
		size += count;
	}
	
	public void addAfter(Node<E> marker, Node<E> node)
	{
		addAfter(marker, node, node, 1);
	}
	
	public void addAfter(Node<E> marker, Node<E> head, Node<E> tail)
	{
		int count = 1;
		for(Node<E> i = head; i != tail; i = i.getNext())
			++count;
		
		addAfter(marker, head, tail, count);
	}
	
	public void addAfter(Node<E> marker, NodeLinkedList<E> list)
	{
		addAfter(marker, list.getHead(), list.getTail(), list.size());
	}
	
	public Node<E> addAfter(Node<E> marker, E value)
	{
		Node<E> node = new Node<E>(value);
		addAfter(marker, node);
		return node;
	}
	
	private void addAfter(Node<E> marker, Node<E> head, Node<E> tail, int count)
	{
		head.prev = marker;
		// A null marker means the front, so the run goes before the current head.
		tail.next = marker != null ? marker.next : this.head;
		
		if(head.prev != null)
			head.prev.next = head;
		else
			this.head = head;
		
		if(tail.next != null)
			tail.next.prev = tail;
		else
			this.tail = tail;
		
		size += count;
	}
	
	public Node<E> unlink(Node<E> node)
	{
		return unlink(node, node, 1);
	}
	
	/**
	 * Takes count - 1 steps from head to find the run's tail; count 3 on A, B, C, D starting at A
	 * unlinks A through C.
	 */
	public Node<E> unlink(Node<E> head, int count)
	{
		Node<E> tail = head;
		int remaining = count;
		while(--remaining > 0)
			tail = tail.getNext();
		
		return unlink(head, tail, count);
	}
	
	public Node<E> unlink(Node<E> head, Node<E> tail)
	{
		int count = 1;
		for(Node<E> i = head; i != tail; i = i.getNext())
			++count;
		
		return unlink(head, tail, count);
	}
	
	/**
	 * Returns the node that followed the removed run, or null if the run ended at the tail; the
	 * run's outer links are cleared so it can be reinserted as a chain.
	 */
	private Node<E> unlink(Node<E> head, Node<E> tail, int count)
	{
		if(head.prev != null)
			head.prev.next = tail.next;
		else
			this.head = tail.next;
		
		if(tail.next != null)
			tail.next.prev = head.prev;
		else
			this.tail = head.prev;
		
		Node<E> next = tail.next;
		
		head.prev = null;
		tail.next = null;
		
		size -= count;
		
		return next;
	}
	
	public void removeHead()
	{
		unlink(getHead());
	}
	
	public void removeTail()
	{
		unlink(getTail());
	}
	
	public void clear()
	{
		head = null;
		tail = null;
		size = 0;
	}
	
	/**
	 * The offset is added before the range check, so with offset 1, index 0 is the second node.
	 * Walking starts from the nearer end: size 10 and position 7 take two steps back from the
	 * tail.
	 */
	public Node<E> getNodeAt(int i)
	{
		i += indexOffset;
		
		if(i < 0 || i >= size)
			throw new IllegalArgumentException("Node index out of range. ("+i+")");
		
		Node<E> node;
		
		if(i < size / 2)
		{
			node = head;
			for(int j = 0; j < i; ++j)
				node = node.getNext();
		}
		else
		{
			node = tail;
			for(int j = size - 1; j > i; --j)
				node = node.getPrev();
		}
		
		return node;
	}
	
	public void setIndexOffset(int offset)
	{
		indexOffset = offset;
	}
}
