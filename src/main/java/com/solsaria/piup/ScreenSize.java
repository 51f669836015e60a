/*
 * Portrait default size in pixels, which GameRenderer starts its layout with.
 */
package com.solsaria.piup;

final class ScreenSize
{
	static int width = 480;
	static int height = 854;
}
