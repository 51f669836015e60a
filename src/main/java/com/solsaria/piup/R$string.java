package com.solsaria.piup;

public final class R$string
{
	/**
	 * Must match the app_name string in the packaged resources.
	 */
	public static final int app_name = 2131034112;
}
