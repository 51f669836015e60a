package com.solsaria.piup;

public final class R
{
}
