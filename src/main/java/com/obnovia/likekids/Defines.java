package com.obnovia.likekids;

public class Defines {
	public enum Market
	{
		ANDROID,
		AMAZON
	}

	/**
	 * The store this build is for.
	 */
	public static Market s_market = Market.ANDROID;
}
