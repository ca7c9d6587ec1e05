package com.veltera.overgrownvegetation.client.crowd.sprite;

import java.util.List;

/** The viewing angles each baked atlas carries, world pixels per frame,
 *  and baked mip levels. */
public record SpriteSheet(int frameWidth, int frameHeight, float originX, float originY,
		float pixelsPerBlock, int[][] levels) {

	public static final int VIEWS = 8;
	public static final int MIP_LEVELS = 2;
	/** The target atlas resolution in pixels per world block. */
	public static final float PIXELS_PER_WORLD_BLOCK = 16.0f;
	/** Ceiling on a frame's larger side, padding included. */
	public static final int MAX_FRAME_PIXELS = 384;
	public static final float MIN_PIXELS_PER_BLOCK = 4.0f;
	public static final double PITCH_DEGREES = 10.0;
	public static final int SUPERSAMPLE = 4;
	public static final int PAD = 4;

	public int width() {
		// The atlas is one strip of VIEWS frames side by side, with view i starting at column i *
		// frameWidth.
		return frameWidth * VIEWS;
	}

	public int height() {
		return frameHeight;
	}

	/** Rasterizes and strip-bakes all views and mip levels; null when
	 *  the model has no geometry. `budgetScale` scales the resolution
	 *  target - not the frame ceiling. */
	public static SpriteSheet build(List<SpriteRasterizer.Quad> quads, SpriteRasterizer.Texture texture,
			float budgetScale) {
		if (quads.isEmpty()) return null;
		double pitch = Math.toRadians(PITCH_DEGREES);
		SpriteRasterizer.Bounds bounds = SpriteRasterizer.bounds(quads, VIEWS, pitch);
		// The 0.05 floor keeps a zero or negative scale from giving a zero resolution.
		float pixelsPerBlock = PIXELS_PER_WORLD_BLOCK * Math.max(0.05f, budgetScale);
		float extent = Math.max(bounds.maxX() - bounds.minX(), bounds.maxY() - bounds.minY());
		// Example: a 30-block extent at 16 pixels per block needs 488 pixels, so the resolution
		// drops to 376 / 30 ≈ 12.5.
		if (extent * pixelsPerBlock + 2 * PAD > MAX_FRAME_PIXELS) {
			pixelsPerBlock = (MAX_FRAME_PIXELS - 2 * PAD) / extent;
		}
		// Never drop below the minimum resolution, even if the frame then
		// exceeds the ceiling.
		pixelsPerBlock = Math.max(MIN_PIXELS_PER_BLOCK, pixelsPerBlock);
		int frameW = bounds.pixelWidth(pixelsPerBlock, PAD);
		int frameH = bounds.pixelHeight(pixelsPerBlock, PAD);
		int stripW = frameW * VIEWS;
		int[] strip = new int[stripW * frameH];
		for (int view = 0; view < VIEWS; view++) {
			SpriteRasterizer.Frame frame = SpriteRasterizer.render(quads, texture,
					SpriteRasterizer.viewAngle(view, VIEWS), pitch,
					bounds, pixelsPerBlock, PAD, SUPERSAMPLE);
			for (int y = 0; y < frameH; y++) {
				// The copy goes row by row because a frame row is only one slice of a strip row.
				System.arraycopy(frame.argb(), y * frameW, strip, y * stripW + view * frameW, frameW);
			}
		}
		int[][] levels = new int[MIP_LEVELS + 1][];
		levels[0] = strip;
		for (int level = 1; level <= MIP_LEVELS; level++) {
			// Both dimensions are multiples of 4, so two halvings lose no rows or columns and
			// frame borders stay on whole pixels. A third level could drop an odd row.
			levels[level] = SpriteRasterizer.halve(levels[level - 1], stripW >> (level - 1), frameH >> (level - 1));
		}
		return new SpriteSheet(frameW, frameH,
				bounds.originX(pixelsPerBlock, PAD), bounds.originY(pixelsPerBlock, PAD),
				pixelsPerBlock, levels);
	}

	private static final double VIEW_STEP = 2 * Math.PI / VIEWS;

	/** Nearest rendered view for a view-to-beast angle. */
	public static int viewIndex(double viewToBeastAngle) {
		// Rounds to the nearest view, and floorMod folds negative angles and a full turn back into
		// 0..VIEWS-1. Example: 0.4 / 0.785 ≈ 0.51 rounds to view 1.
		return Math.floorMod(Math.round(viewToBeastAngle / VIEW_STEP), VIEWS);
	}

	/** The angle of a world offset relative to a heading given in degrees. */
	public static double relativeAngle(float heading, double dx, double dz) {
		double rad = Math.toRadians(heading);
		double forwardX = -Math.sin(rad);
		double forwardZ = Math.cos(rad);
		// atan2 of the cross and dot products of forward and offset gives a signed angle in -π..π.
		// With heading 0, the offset (1, 0) yields π/2.
		return Math.atan2(forwardZ * dx - forwardX * dz, forwardX * dx + forwardZ * dz);
	}
}
