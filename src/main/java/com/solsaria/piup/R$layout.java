package com.solsaria.piup;

public final class R$layout
{
	/**
	 * Passed to setContentView in onCreate; must match the packaged resources.
	 */
	public static final int nimbus_layout = 2130903040;
}
