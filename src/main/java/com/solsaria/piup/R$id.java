package com.solsaria.piup;

public final class R$id
{
	/**
	 * Must match the id of the nimbus view in the packaged layout.
	 */
	public static final int nimbus = 2131099648;
}
