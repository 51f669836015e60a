/*
 * Tracks the drawing size and paints frames onto the view's current surface. resize and
 * renderFrame both hold Game.lock, so layout changes and painting never interleave. resize
 * reapplies the layout, rebuilds an open pager while keeping its paused state, recreates an
 * existing back buffer and then paints at once.
 */
package com.solsaria.piup;

import android.graphics.Canvas;
import android.view.SurfaceHolder;

import app.graphics.ActivityHandle;
import app.graphics.Graphics;

public final class GameRenderer
{
	private int width;
	private int height;
	private Graphics screen;

	GameRenderer()
	{
		ScreenLayout.applyLayout(ScreenSize.width, ScreenSize.height);
		screen = new Graphics();
		width = ScreenSize.width;
		height = ScreenSize.height;
	}

	public final int getWidth()
	{
		return width;
	}

	protected final void resize(int width, int height)
	{
		synchronized (Game.lock) {
			this.width = width;
			this.height = height;

			try {
				ScreenLayout.applyLayout(width, height);

				if (Game.activePager() != null) {
					boolean paused = Game.activePager().isPaused();
					Game.updateMenuLabel();
					Game.reopenPager();
					Game.activePager().setPaused(paused);
				} else {
					if (Game.textShown) {
						Game.updateMenuLabel();
					}
				}
				Game.initLayout();

				// The back buffer is rebuilt only if one already existed; the old one is dropped
				// first.
				if (Game.backBuffer != null) {
					Game.backBuffer = null;
					Game.createBackBuffer();
				}

				Game.refreshLayout();
				Game.setDirty(true);
				renderFrame();
			} catch (Exception e) {
				// ignore
			}
		}
	}

	void handle(ActivityHandle firstHandle)
	{
		firstHandle.handle(this);
	}

	public final int getHeight()
	{
		return height;
	}

	public final void renderFrame()
	{
		synchronized (Game.lock) {
			// The first frame starts the game's one-time setup, which runs inside the lock.
			if (!Game.instance.isReady()) {
				Game.instance.initGame();
			}

			SurfaceHolder holder = null;
			Canvas canvas = null;
			try {
				holder = AndroidViewNimbus.holder;
				if (holder != null) {
					canvas = holder.lockCanvas();
					if (canvas != null) {
						screen.setCanvas(canvas);

						Game.paint(screen, getWidth(), getHeight());

						Game.setDirty(false);
					}
				}
			} finally {
				// Only a canvas that was actually locked is posted, even if painting throws; with
				// no surface or no canvas the frame draws nothing.
				if (holder != null && canvas != null) {
					holder.unlockCanvasAndPost(canvas);
				}
			}
		}
	}
}
