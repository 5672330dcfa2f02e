/*
 * Static helpers for the app's screens. They wire click listeners to buttons and hide any button
 * that gets no listener. They derive the app's target language and locale from the package name.
 * They decide which features are offered, based on the package name, device model, assets or
 * market setting. They open the store page or keyboard language settings, and shuffle any array in
 * place. The only shared state is the constant fragment list used by isTypeAvailable.
 */
package com.obnovia.likekids;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Locale;
import java.util.Random;

public class Utility {
	/**
	 * Looks up the view by id under v. A missing id gives null, which _hookImageButton ignores.
	 */
	public static void hookImageButton(View v, int id, View.OnClickListener listener)
	{
		ImageButton button = (ImageButton)v.findViewById(id);
		_hookImageButton(listener, button);
	}

	public static void hookImageButton(Activity v, int id, View.OnClickListener listener)
	{
		ImageButton button = (ImageButton)v.findViewById(id);
		_hookImageButton(listener, button);
	}

	/**
	 * A null listener hides the button with GONE, so it takes no layout space, and leaves any
	 * earlier listener attached. A non-null listener is set and the button is made visible.
	 */
	private static void _hookImageButton(View.OnClickListener listener, ImageButton button) {
		if(null != button)
		{
			if(null != listener)
				button.setOnClickListener(listener);
			button.setVisibility(null == listener ? View.GONE : View.VISIBLE);
		}
	}

	public static void hookButton(View v, int id, View.OnClickListener listener)
	{
		Button button = (Button)v.findViewById(id);
		_hookButton(listener, button);
	}

	public static void hookButton(Activity v, int id, View.OnClickListener listener)
	{
		Button button = (Button)v.findViewById(id);
		_hookButton(listener, button);
	}

	/**
	 * Same rule as _hookImageButton, for plain Buttons.
	 */
	private static void _hookButton(View.OnClickListener listener, Button button) {
		if(null != button)
		{
			if(null != listener)
				button.setOnClickListener(listener);
			button.setVisibility(null == listener ? View.GONE : View.VISIBLE);
		}
	}
	
	  /**
	   * Returns the installed APK path (applicationInfo.sourceDir) of this app's own package, or
	   * an empty string when the package manager cannot find that package.
	   */
	  public static String getApkFilename(Context cxt) {
		    String filename = "";
		    PackageManager pm = cxt.getPackageManager();
		    PackageInfo packageInfo = null;
		    try {
		      packageInfo = pm.getPackageInfo(cxt.getApplicationContext().getPackageName(), 0);
		    } catch (PackageManager.NameNotFoundException e) {
		      return filename;
		    }
		    filename = packageInfo.applicationInfo.sourceDir;
		    return filename;
		  }

	/**
	 * True only when Build.MODEL is exactly "Kindle Fire" and the API level is at least 9. ctx is
	 * not read.
	 */
	public static boolean isLangSettingsAvailable(Context ctx) {
		boolean is_kindle_fire = Build.MODEL.equals("Kindle Fire");
		return is_kindle_fire && Build.VERSION.SDK_INT >= 9;
	}

	  /**
	   * Package-name fragments that make isTypeAvailable return false.
	   */
	  private static final String[] s_no_text = new String[] { ".cn", ".ko", ".jp" };

	/**
	 * False when the package name contains any of s_no_text anywhere, e.g. "com.obnovia.likekids.jp"
	 * contains ".jp"; true otherwise.
	 */
	public static boolean isTypeAvailable(Context ctx) {
		String pkg_name = ctx.getPackageName();
		for (String l : s_no_text) {
			if (-1 != pkg_name.indexOf(l))
				return false;
		} // for
		return true;
	}

	public static boolean isAlphabetAvailable(Context ctx)
	{
		return AssetIndex.getAssets(ctx.getAssets()).isAssetExists("abc/letters.txt.utf8");
	}

	/**
	 * The last package segment, such as "es" in "com.obnovia.likekids.es", is compared with the
	 * device language. No "free" is stripped here, so "esfree" never equals "es". Otherwise the
	 * result is true only when the "tenses" asset folder has an entry named exactly the device
	 * language, such as "en". An IOException is printed and gives false.
	 */
	public static boolean isTensesAvailable(Context ctx) {
		String packageName = ctx.getPackageName();
		String appLanguage = packageName.substring(packageName.lastIndexOf(".") + 1);
		String language = Locale.getDefault().getLanguage();
		if(appLanguage.equals(language))
			return false;

		String[] assets;
		try {
			assets = AssetIndex.getAssets(ctx.getAssets()).list("tenses");
			if(0 == assets.length)
				return false;

			for(String asset: assets)
			{
				if(asset.equals(language))
					return true;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} 

		return false;
	}

	/**
	 * Depends only on the configured market. ctx is not read.
	 */
	public static boolean isChatAvailable(Context ctx) {
		return Defines.Market.ANDROID.equals(Defines.s_market);
	}

	/**
	 * "com.obnovia.likekids.esfree" gives "es"; "free" is removed wherever it occurs.
	 */
	public static String getTargetLanguage(Context ctx) {
		String packageName = ctx.getPackageName().replace("free", "");
		String appLanguage = packageName.substring(packageName.lastIndexOf(".")+1);
		return appLanguage;
	}

	public static void buyFull(Context ctx) {
		String pkg = ctx.getPackageName().replaceAll("free", "");
		if(Defines.Market.ANDROID.equals(Defines.s_market) && pkg.equals("com.obnovia.likekids.es"))
			pkg = "com.obnovia.likekids.esfull";

		try
		{
			if(Defines.Market.ANDROID.equals(Defines.s_market))
				ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg)));
			else
			if(Defines.Market.AMAZON.equals(Defines.s_market))
				ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("amzn://apps/android?p=" + pkg)));
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}


	/**
	 * Strips the prefix plus "free"/"full", then maps package codes to ISO codes. E.g.
	 * "com.obnovia.likekids.grfree" gives "gr", then "el".
	 */
	public static Locale getTrgLocale(Context ctx) {
		String code = ctx.getPackageName().replaceAll("com.obnovia.likekids.", "").replaceAll("free", "").replaceAll("full", "");
		Locale locale;
		if(code.equals("jp"))
			locale = Locale.JAPANESE;
		else if(code.equals("cn"))
			locale = Locale.CHINESE;
		else
		{
			// Remaps package codes that differ from the locale's language code. "la" is shown as
			// Spanish.
			if(code.equals("gr"))
				code = "el";
			else if(code.equals("dk"))
				code = "da";
			else if(code.equals("la"))
				code = "es";
			locale = new Locale(code);
		}
		return locale;
	}

	/**
	 * Tries three activity class names in the Latin input method package in order, moving on each
	 * time startActivity throws. The one Intent is reused, because setClassName replaces its
	 * component. If all three fail, nothing happens.
	 */
	public static void callLangSettings(Context cxt) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		try
		{
			intent.setClassName("com.android.inputmethod.latin", "com.android.inputmethod.latin.InputLanguageSelection");
			cxt.startActivity(intent);
		}catch(Exception e)
		{
			try
			{
				intent.setClassName("com.android.inputmethod.latin", "com.android.inputmethod.latin.INPUT_LANGUAGE_SELECTION");
				cxt.startActivity(intent);
			}catch(Exception ee)
			{
				try
				{
					intent.setClassName("com.android.inputmethod.latin", "com.android.inputmethod.latin.Settings");
					cxt.startActivity(intent);
				}catch(Exception eee)
				{

				}
			}
		}
	}

	/**
	 * A non-array argument is left alone. java.lang.reflect.Array lets primitive arrays work too,
	 * by boxing and unboxing elements. Each index i swaps with a random position in [0, l), which
	 * may be i itself. For example, with l = 3, i = 0 may swap with index 2.
	 */
	public static final void shuffle(Object array) {
		if (array.getClass().isArray()) {
			Random rgen = new Random();
			int l = Array.getLength(array);
			for (int i = 0; i < l; i++) {
				int randomPosition = rgen.nextInt(l);
				Object temp = Array.get(array, i);
				Array.set(array, i, Array.get(array, randomPosition));
				Array.set(array, randomPosition, temp);
			}
		}
	}
}
