package com.solsaria.piup;

/**
 * Attribute resource ids; none are declared.
 */
public final class R$attr
{
}
