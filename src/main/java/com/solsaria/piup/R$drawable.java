package com.solsaria.piup;

public final class R$drawable
{
	/**
	 * Must match the id of the icon in the packaged resources.
	 */
	public static final int icon = 2130837504;
}
