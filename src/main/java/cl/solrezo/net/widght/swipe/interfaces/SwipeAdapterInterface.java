package cl.solrezo.net.widght.swipe.interfaces;

/**
 * Adapters implement this so each row can name its own swipe layout.
 */
public interface SwipeAdapterInterface {
	/**
	 * Returns the swipe layout resource id to represent this swipe layout.
	 * 
	 * @param position
	 *            the position in the list.
	 * @return the resource id for the swipe layout.
	 */
	int getSwipeLayoutResourceId(int position);

}
