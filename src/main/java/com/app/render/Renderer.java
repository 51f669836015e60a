package com.app.render;

/**
 * Drawing and key-input contract; colour is passed as one ARGB int.
 */
public interface Renderer
{
	void drawText(int x, int y, int colorARGB, int halign, int valign, int style, int size);
	void onKey(int keyCode);
}
