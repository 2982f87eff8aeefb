/*
 * Vector whose index-taking methods add indexOffset before delegating, so logical index 0 is raw
 * position offset; with offset 2, get(0) returns the third stored element. Searches and iteration
 * instead work on raw positions and return raw indexes. The inner iterator calls Vector's methods
 * directly at raw positions, so its removals and insertions are not shifted a second time.
 * setIndexOffset changes the mapping for all later index calls.
 */
package monitor.misc;

import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.Vector;

public class OffsetVector<E> extends Vector<E>
{
	/**
	 * Added to each index passed to the shifting methods; it may be changed at any time.
	 */
	private int indexOffset;
	
	public OffsetVector(int offset)
	{
		indexOffset = offset;
	}
	
	public OffsetVector(int offset, Collection<? extends E> c)
	{
		super(c);
		indexOffset = offset;
	}
	
	public OffsetVector(int offset, int initialCapacity)
	{
		super(initialCapacity);
		indexOffset = offset;
	}
	
	public OffsetVector(int offset, int initialCapacity, int capacityIncrement)
	{
		super(initialCapacity, capacityIncrement);
		indexOffset = offset;
	}
	
	@Override
	public void add(int index, E element)
	{
		// Goes to Vector's insertElementAt with the shifted index rather than through Vector's
		// add, which would call the overridden insertElementAt and shift the index again.
		super.insertElementAt(element, index + indexOffset);
	}
	
	@Override
	public boolean addAll(int index, Collection<? extends E> c)
	{
		return super.addAll(index + indexOffset, c);
	}
	
	@Override
	public E elementAt(int index)
	{
		return super.elementAt(index + indexOffset);
	}
	
	@Override
	public boolean equals(Object o)
	{
		// Equal only to another OffsetVector holding equal elements in the same order and having
		// the same offset.
		if(o instanceof OffsetVector<?>)
		{
			OffsetVector<?> vector = (OffsetVector<?>)o;
			return super.equals(vector) && indexOffset == vector.indexOffset;
		}
		return false;
	}
	
	@Override
	public E get(int index)
	{
		return super.get(index + indexOffset);
	}
	
	@Override
	public boolean contains(Object elem)
	{
		return indexOf(elem) >= 0;
	}
	
	@Override
	public synchronized int indexOf(Object elem)
	{
		// Searches from raw position 0 and returns a raw index, not one shifted back by the
		// offset; contains relies on this to see every element.
		return super.indexOf(elem, 0);
	}
	
	@Override
	public int indexOf(Object elem, int index)
	{
		// Only the start position is shifted; the result is still a raw index.
		return super.indexOf(elem, index + indexOffset);
	}
	
	@Override
	public void insertElementAt(E obj, int index)
	{
		super.insertElementAt(obj, index + indexOffset);
	}
	
	@Override
	public synchronized int lastIndexOf(Object elem)
	{
		// Starts from the last raw position, so the whole vector is searched.
		return super.lastIndexOf(elem, size() - 1);
	}
	
	@Override
	public int lastIndexOf(Object elem, int index)
	{
		return super.lastIndexOf(elem, index + indexOffset);
	}
	
	@Override
	public E remove(int index)
	{
		return super.remove(index + indexOffset);
	}
	
	@Override
	public void removeElementAt(int index)
	{
		super.removeElementAt(index + indexOffset);
	}
	
	@Override
	public synchronized boolean removeElement(Object obj)
	{
		// indexOf gives a raw index, so the element is removed with Vector's own removeElementAt,
		// bypassing the shift.
		int i = indexOf(obj);
		if(i >= 0)
		{
			super.removeElementAt(i);
			return true;
		}
		return false;
	}
	
	@Override
	public void removeRange(int fromIndex, int toIndex)
	{
		// Both ends are shifted; the range stays half-open, including from and excluding to.
		super.removeRange(fromIndex + indexOffset, toIndex + indexOffset);
	}
	
	@Override
	public E set(int index, E element)
	{
		return super.set(index + indexOffset, element);
	}
	
	@Override
	public void setElementAt(E obj, int index)
	{
		super.setElementAt(obj, index + indexOffset);
	}
	
	@Override
	public List<E> subList(int fromIndex, int toIndex)
	{
		return super.subList(fromIndex, toIndex);
	}
	
	@Override
	public synchronized Iterator<E> iterator()
	{
		// Iterators start at raw position 0 and visit every element regardless of the offset.
		return new RawListIterator(0);
	}
	
	@Override
	public synchronized ListIterator<E> listIterator()
	{
		return new RawListIterator(0);
	}
	
	@Override
	public synchronized ListIterator<E> listIterator(int index)
	{
		// The bound is checked against the raw size, and index is a raw position.
		if(index < 0 || index > size())
			throw new IndexOutOfBoundsException("Index: " + index);
		return new RawListIterator(index);
	}
	
	/**
	 * Walks raw positions like Vector's own iterators, and also removes, sets and adds at raw
	 * positions; Vector's iterators would pass those to the shifting methods above.
	 */
	private class RawListIterator implements ListIterator<E>
	{
		/**
		 * Raw position of the element that next() would return.
		 */
		private int cursor;
		/**
		 * Raw position of the element last returned by next or previous; it is -1 before the first
		 * call and after remove or add, which makes remove and set throw.
		 */
		private int lastRet = -1;
		/**
		 * Snapshot of Vector's modCount; a change made outside this iterator makes the next check
		 * throw ConcurrentModificationException.
		 */
		private int expectedModCount = modCount;
		
		RawListIterator(int index)
		{
			cursor = index;
		}
		
		public boolean hasNext()
		{
			return cursor != size();
		}
		
		public boolean hasPrevious()
		{
			return cursor != 0;
		}
		
		public int nextIndex()
		{
			return cursor;
		}
		
		public int previousIndex()
		{
			return cursor - 1;
		}
		
		public E next()
		{
			synchronized(OffsetVector.this)
			{
				checkForComodification();
				if(cursor >= size())
					throw new NoSuchElementException();
				lastRet = cursor++;
				return OffsetVector.super.get(lastRet);
			}
		}
		
		public E previous()
		{
			synchronized(OffsetVector.this)
			{
				checkForComodification();
				if(cursor <= 0)
					throw new NoSuchElementException();
				lastRet = --cursor;
				return OffsetVector.super.get(lastRet);
			}
		}
		
		public void remove()
		{
			if(lastRet == -1)
				throw new IllegalStateException();
			synchronized(OffsetVector.this)
			{
				checkForComodification();
				OffsetVector.super.remove(lastRet);
				expectedModCount = modCount;
			}
			// The following elements shifted down by one, so the cursor moves back to the removed
			// position.
			cursor = lastRet;
			lastRet = -1;
		}
		
		public void set(E e)
		{
			if(lastRet == -1)
				throw new IllegalStateException();
			synchronized(OffsetVector.this)
			{
				checkForComodification();
				// Replacing an element is not a structural change, so expectedModCount is left as
				// it is.
				OffsetVector.super.set(lastRet, e);
			}
		}
		
		public void add(E e)
		{
			synchronized(OffsetVector.this)
			{
				checkForComodification();
				OffsetVector.super.insertElementAt(e, cursor);
				expectedModCount = modCount;
			}
			// The cursor steps past the inserted element, so the next call to next returns the
			// element that was at the cursor.
			cursor++;
			lastRet = -1;
		}
		
		private void checkForComodification()
		{
			if(modCount != expectedModCount)
				throw new ConcurrentModificationException();
		}
	}
	
	public void setIndexOffset(int i)
	{
		indexOffset = i;
	}
	
	public int getIndexOffset()
	{
		return indexOffset;
	}
}
