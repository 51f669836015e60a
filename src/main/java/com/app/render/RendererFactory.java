/*
 * Views a Graphics as a Renderer, which Graphics must therefore implement.
 */
package com.app.render;

import app.graphics.Graphics;

public class RendererFactory
{
	public static Renderer asRenderer(Graphics g)
	{
		return g;
	}
}
