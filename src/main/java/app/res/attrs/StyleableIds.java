/*
 * Holds fixed arrays of attribute ids, one per kind of styled component, for reading styled
 * attribute values, where each value's position follows its id's position in the array.
 */
package app.res.attrs;

/** Integer array constants for getting attribute values from styled components. */
public final class StyleableIds
{
	public static final int[] defaultAttrs = {2130968637, 2130968638, 2130968641, 2130968642, 2130968643, 2130968645,
		2130968646, 2130968647};

	/**
	 * listAttrs, cardAttrs and badgeAttrs hold the same ids in the same order.
	 */
	public static final int[] listAttrs = {2130968635, 2130968637, 2130968638, 2130968641, 2130968642, 2130968643};

	public static final int[] cardAttrs = {2130968635, 2130968637, 2130968638, 2130968641, 2130968642, 2130968643};

	public static final int[] tagAttrs = {2130968635, 2130968638, 2130968641, 2130968642, 2130968643};

	public static final int[] chipAttrs = {2130968636, 2130968637, 2130968638, 2130968639, 2130968640, 2130968641,
		2130968642, 2130968643};

	public static final int[] badgeAttrs = {2130968635, 2130968637, 2130968638, 2130968641, 2130968642, 2130968643};

	public static final int[] rowAttrs = {2130968638, 2130968641, 2130968642, 2130968643, 2130968645, 2130968646,
		2130968647};
}
