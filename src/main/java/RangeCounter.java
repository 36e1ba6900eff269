import java.util.Vector;

/**
 * Counts through the values of a set of ranges.
 * 
 * The RangeCounter is used as a token in a template string to represent a range from which the variants are derived. RangeCounters are chainable. 
 */
public final class RangeCounter {

	/** Vector of range objects from which the variations are generated. The element type is int[]. */
	private final Vector ranges;  
        
	/** Width the values are padded to with zeroes, or -1 if no padding is to occur. */
	private final int width;
        
	/** Current value. */
	private int current;
        
	/** Flag to indicate whether values are output as characters rather than numbers. */
	private final boolean isChar;
        
	/** Flag to indicate whether the chars are to be converted to lower case or not. */
	private final boolean lowercase;
        
	/** Pointer to next range counter in sequence which is chained. */
	public RangeCounter next;        

	/**
	 * Construct a new RangeCounter. If there is no padding width, use -1.
	 * 
	 * @param ranges Vector of ranges from which the variations should be generated. Element type int[].
	 * @param width Padding width OR -1. If not -1, numeric values will be padded with zeroes until they are as large in length as the width. 
	 * @param isChar Flag to indicate whether values are output as characters rather than numbers.
	 * @param lowercase Flag to indicate whether characters should be output as lower case letters rather than upper case.
	 */
	public RangeCounter(Vector ranges, int width, boolean isChar, boolean lowercase) {
		this.ranges = ranges;
		this.width = width;
		this.isChar = isChar;
		this.lowercase = lowercase;
		// MIN_VALUE lies below the parsed ranges, so the first nextValue clamps to the start of
		// the first range.
		this.current = Integer.MIN_VALUE;
	}
               
	/**
	 * Reset the range counter to its starting value. 
	 */
	public final void reset() {
		this.current = Integer.MIN_VALUE;
		// reset leaves the counter on the first value, not before it.
		nextValue();
	}

	/**
	 * Are there more values in this range?
	 * @return True if there are more values, otherwise false.
	 */
	public final boolean hasNext() {
		// A next value exists only if stepping forward moves the counter; past the end of the last
		// range, clamping returns the current value.
		return clampToRange(this.current + 1) != this.current;
	}

	/**
	 * Get the next value in the range.
	 * 
	 * @return Next value in the range.
	 */
	public final int nextValue() {
		this.current++;
		this.current = clampToRange(this.current);
		return this.current;
	}
        
	/**
	 * Clamp the input value to be within the range of min/max values.
	 * @param value Value to clamp.
	 * @return Value within range of min/max value.
	 */
	private int clampToRange(int value) {
		// Ranges are checked in vector order. A value in a gap jumps to the next range's start,
		// and only the last range caps it at its end. With 1-3,7-9, 4 becomes 7 and 10 becomes 9.
		for (int j=0; j < this.ranges.size(); j++) {
			int[] range = (int[]) this.ranges.elementAt(j);
			if (value >= range[0] && value <= range[1]) {
				break;
			} else if (value < range[0]) {
				value = range[0];
				break;
			} else if (value > range[1] && j == this.ranges.size() - 1) {
				value = range[1];
				break;
			}
		}
		return value;
	}

	/**
	 * Return output string representation of the current range value.
	 * @return String representation of current value.
	 */
	@Override
	public final String toString() {
		String s;
		if (this.isChar) {
			// Character values are code points. Ranges are stored upper case, so lower case is
			// applied here.
			s = String.valueOf((char) this.current);
			if (this.lowercase) {
				s = s.toLowerCase();
			}
		} else {
			s  = String.valueOf(this.current);
			if (this.width != -1) {
				int diff = this.width - s.length();
				if (diff > 0) {
					// At most ten zeros can be added: value 7 with width 3 gives 007.
					s = new StringBuffer().append("0000000000".substring(0, diff)).append(s).toString();
				}
			}
		}
		return s;
	}

}
