package com.solsaria.piup;

/**
 * Ids follow name order, not suffix: au1 is 2130968577 and au10 is 2130968578. Do not derive an id
 * from its suffix.
 */
public final class R$raw
{
	public static final int au0 = 2130968576;
	public static final int au1 = 2130968577;
	public static final int au10 = 2130968578;
	public static final int au11 = 2130968579;
	public static final int au12 = 2130968580;
	public static final int au13 = 2130968581;
	public static final int au14 = 2130968582;
	public static final int au15 = 2130968583;
	public static final int au16 = 2130968584;
	public static final int au2 = 2130968585;
	public static final int au3 = 2130968586;
	public static final int au4 = 2130968587;
	public static final int au5 = 2130968588;
	public static final int au6 = 2130968589;
	public static final int au7 = 2130968590;
	public static final int au8 = 2130968591;
	public static final int au9 = 2130968592;
}
