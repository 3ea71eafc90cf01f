/*
 * Immutable pair of start and end values of one type. Neither ordering nor null is checked.
 */
package pl.solrivo.restserver.util;

public class Range<T> {
	private final T startValue;
	private final T endValue;

	public Range(T startValue, T endValue) {
		this.startValue = startValue;
		this.endValue = endValue;
	}

	public T getStartValue() {
		return startValue;
	}

	public T getEndValue() {
		return endValue;
	}
}
