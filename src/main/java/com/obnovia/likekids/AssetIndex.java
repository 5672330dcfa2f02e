/*
 * Wraps an AssetManager behind a static factory: isAssetExists probes a path by opening it, and
 * list passes folder listings straight through.
 */
package com.obnovia.likekids;

import android.content.res.AssetManager;

import java.io.IOException;

/**
 * Looks up the app's asset files.
 */
public class AssetIndex {
	private final AssetManager mAssets;

	private AssetIndex(AssetManager assets)
	{
		mAssets = assets;
	}

	public static AssetIndex getAssets(AssetManager assets)
	{
		return new AssetIndex(assets);
	}

	public boolean isAssetExists(String path)
	{
		try {
			// Closing at once keeps the probe from holding the stream open.
			mAssets.open(path).close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public String[] list(String folder) throws IOException
	{
		return mAssets.list(folder);
	}
}
