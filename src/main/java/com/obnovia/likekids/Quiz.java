package com.obnovia.likekids;

public class Quiz {
	/**
	 * Its class name prefixes the lessons' statistics keys.
	 */
	public static class SavedState
	{
	}
}
