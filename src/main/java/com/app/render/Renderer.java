package com.app.render;

/**
 * Drawing with colours that keep their alpha; colour is passed as one ARGB int.
 */
public interface Renderer
{
	void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor);
	void setARGBColor(int argbColor);
}
