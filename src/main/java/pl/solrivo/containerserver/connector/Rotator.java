/*
 * Hands out list elements in round-robin order, wrapping back to the first, and returns null once
 * the given number of elements has been handed out; a rotations value of 0 means no limit.
 */
package pl.solrivo.containerserver.connector;

import java.util.List;

/**
 * Simple list rotator
 *
 */
public class Rotator {

	private List<String> elements;
	private int rotations;
	private int index;
	private int rotation;
	
	public Rotator(List<String> elements, int rotations) {
		this.elements = elements;
		this.rotations = rotations;
		this.index = 0;
		this.rotation = 0;
	}

	public String get() {
		if (elements.isEmpty()) {
			return null;
		}
		// The limit counts single elements, not full passes: with elements a and b and rotations
		// 3, calls return a, b, a and then null.
		if (rotation >= rotations && rotations != 0) {
			return null;
		}
		String element = elements.get(index);
		index++;
		if (index == elements.size()) {
			index = 0;
		}
		rotation++;
		return element;
	}
	
}
