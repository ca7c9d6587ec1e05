package com.veltera.overgrownvegetation.client.crowd.sprite;

import java.util.Arrays;
import java.util.List;

/**
 * Rasterizes the Y-up quads of a baked model into billboard sprites with
 * a pure software z-buffered rasterizer - no OpenGL, no GUI render types.
 * <p>
 * Each frame is a straight orthographic view - no perspective. Rendering
 * is supersampled per axis and box-averaged, feathering each triangle's
 * edge in every frame alike.
 * <p>
 * Frames are axis-aligned and NOT squares: x measures horizontal
 * distance from the taxon's pivot, y up from its feet.
 * <p>
 * Pixels are ARGB-ordered; width and height are multiples of 4 so every
 * row starts on the RGBA8 pixel unpack alignment.
 */
public final class SpriteRasterizer {

	/**
	 * Texels with alpha below this are treated as holes. They write neither color nor depth, so
	 * surfaces behind them stay visible.
	 */
	private static final int ALPHA_CUTOFF = 26;
	/**
	 * Each pass grows the bled color one pixel ring outward, so edges carry color up to four
	 * pixels out.
	 */
	private static final int DILATE_PASSES = 4;

	/** A model-space quad: positions (xyz interleaved), atlas uvs, one
	 *  flat Y-up face normal (shared by all four corners) for shading. */
	public record Quad(float[] xyz, float[] uv, float nx, float ny, float nz) {}

	/** The gradient atlas; `argb` holds `width × height` 8-bit ARGB texels. */
	public record Texture(int width, int height, int[] argb) {}

	/** One rendered and dilated frame, ARGB-ordered, `width × height` pixels. */
	public record Frame(int width, int height, int[] argb) {}

	/**
	 * The camera-right / model-up extent of a mesh, in blocks. Rendering
	 * and downstream sizing must agree to the pixel, so both read this
	 * one instance.
	 */
	public record Bounds(float minX, float maxX, float minY, float maxY) {
		/**
		 * Example: 2.3 blocks at 16 pixels per block with pad 4 gives ceil(36.8) + 8 = 45, which
		 * rounds up to 48.
		 */
		public int pixelWidth(float pixelsPerBlock, int pad) {
			return roundUp4((int) Math.ceil((maxX - minX) * pixelsPerBlock) + 2 * pad);
		}

		public int pixelHeight(float pixelsPerBlock, int pad) {
			return roundUp4((int) Math.ceil((maxY - minY) * pixelsPerBlock) + 2 * pad);
		}

		public float originX(float pixelsPerBlock, int pad) {
			return pad - minX * pixelsPerBlock;
		}

		/** Measured from the frame's top edge: the pivot stands on the feet. */
		public float originY(float pixelsPerBlock, int pad) {
			// Screen y grows downward, so maxY lands on row pad and the feet (y = 0) lie maxY *
			// pixelsPerBlock below it.
			return pad + maxY * pixelsPerBlock;
		}

		private static int roundUp4(int value) {
			// Rounds up to the next multiple of 4, e.g. 45 becomes 48; exact multiples stay
			// unchanged.
			return (value + 3) & ~3;
		}
	}

	private SpriteRasterizer() {}

	/** One view's projection basis: camera right/up and forward, unit length. */
	record Basis(double rx, double rz, double ux, double uy, double uz, double vx, double vy, double vz) {

		/**
		 * cos(pitch) must not be zero. At ±90° the right axis has zero length and the division
		 * below yields NaN.
		 */
		static Basis of(double angle, double pitch) {
			double cp = Math.cos(pitch);
			double fx = Math.sin(angle) * cp;
			double fy = -Math.sin(pitch);
			double fz = Math.cos(angle) * cp;
			// Camera-right axis: forward x world-up = (-fz, 0, fx), normalized.
			double bx = -fz, bz = fx;
			double rl = Math.sqrt(bx * bx + bz * bz);
			bx /= rl;
			bz /= rl;
			// right x forward, giving a genuinely up-pointing screen-up axis
			double aux = -bz * fy;
			double auy = bz * fx - bx * fz;
			double auz = bx * fy;
			return new Basis(bx, bz, aux, auy, auz, fx, fy, fz);
		}

		double right(float x, float z) {
			return x * rx + z * rz;
		}

		double up(float x, float y, float z) {
			return x * ux + y * uy + z * uz;
		}

		double depth(float x, float y, float z) {
			return x * vx + y * vy + z * vz;
		}
	}

	/** The tight bound over all views, widened to always contain the pivot;
	 *  a mesh without vertices gets a default one-block bound. */
	public static Bounds bounds(List<Quad> quads, int views, double pitchRadians) {
		float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE;
		float minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
		// The bound is the union over every view, so all frames share one size and one pivot
		// position and fit one strip.
		for (int view = 0; view < views; view++) {
			Basis basis = Basis.of(viewAngle(view, views), pitchRadians);
			for (Quad quad : quads) {
				float[] xyz = quad.xyz();
				// Only the four corners of each quad (twelve floats) are read.
				for (int v = 0; v < 12; v += 3) {
					float x = (float) basis.right(xyz[v], xyz[v + 2]);
					float y = (float) basis.up(xyz[v], xyz[v + 1], xyz[v + 2]);
					minX = Math.min(minX, x);
					maxX = Math.max(maxX, x);
					minY = Math.min(minY, y);
					maxY = Math.max(maxY, y);
				}
			}
		}
		// The values are still at their sentinels, so no vertex was seen.
		if (minX > maxX) return new Bounds(-0.5f, 0.5f, 0.0f, 1.0f);
		// Clamping with 0 keeps the pivot inside the frame even for a mesh placed away from its
		// origin.
		return new Bounds(Math.min(minX, 0.0f), Math.max(maxX, 0.0f),
				Math.min(minY, 0.0f), Math.max(maxY, 0.0f));
	}

	/** The view's camera yaw: view 0 looks down +z, each next turned by 2π / views. */
	public static double viewAngle(int view, int views) {
		// views must be positive. A view equal to views lands on a full turn, the same as view 0.
		return view * (2 * Math.PI / views);
	}

	/**
	 * Renders one view: the view's camera sits `pitch` above the
	 * horizontal along (-sin a, ·, -cos a), so on screen
	 * right = (-cos a, 0, sin a) and up = (sin a·sin p, cos p,
	 * cos a·sin p).
	 */
	public static Frame render(List<Quad> quads, Texture texture, double angle, double pitchRadians,
			Bounds bounds, float pixelsPerBlock, int pad, int supersample) {
		int frameW = bounds.pixelWidth(pixelsPerBlock, pad);
		int frameH = bounds.pixelHeight(pixelsPerBlock, pad);
		int bw = frameW * supersample, bh = frameH * supersample;
		int[] argb = new int[bw * bh];
		float[] depth = new float[bw * bh];
		// Every sample starts infinitely far, so the first covering fragment always passes the
		// depth test.
		Arrays.fill(depth, Float.POSITIVE_INFINITY);
		Basis basis = Basis.of(angle, pitchRadians);

		// Supersample space: every pixel-space quantity scales by `supersample`.
		float hi = pixelsPerBlock * supersample;
		float originX = bounds.originX(pixelsPerBlock, pad) * supersample;
		float originY = bounds.originY(pixelsPerBlock, pad) * supersample;
		// Screen x/y, depth per corner: corners 0,1,2 the first tri, 0,2,3 the second.
		float[] sx = new float[4], sy = new float[4], sz = new float[4];
		for (Quad quad : quads) {
			float[] xyz = quad.xyz();
			for (int c = 0; c < 4; c++) {
				float x = xyz[c * 3], y = xyz[c * 3 + 1], z = xyz[c * 3 + 2];
				sx[c] = originX + (float) basis.right(x, z) * hi;
				// Subtracted because image rows grow downward while up points upward.
				sy[c] = originY - (float) basis.up(x, y, z) * hi;
				// Larger depth = farther from the camera; the nearest surface wins.
				sz[c] = (float) basis.depth(x, y, z);
			}
			// Shade is computed per quad, not per pixel, so faces are flat-lit.
			int shade = shade(quad.nx(), quad.ny(), quad.nz());
			float[] uv = quad.uv();
			triangle(sx, sy, sz, uv, 0, 1, 2, texture, shade, argb, depth, bw, bh);
			triangle(sx, sy, sz, uv, 0, 2, 3, texture, shade, argb, depth, bw, bh);
		}
		// Order matters: dilate reads the coverage alpha that downsample produces.
		return new Frame(frameW, frameH, dilate(downsample(argb, bw, bh, supersample), frameW, frameH));
	}

	/**
	 * Directional shade in 0..256: upward faces full, z-facing sides 0.8,
	 * x-facing sides 0.6, downward faces 0.5, blended by the normal's
	 * direction; a zero normal gets 205.
	 */
	static int shade(float nx, float ny, float nz) {
		double l = Math.sqrt(nx * nx + ny * ny + nz * nz);
		// A zero-length normal cannot be normalized; 205 is 0.8 * 256 rounded.
		if (l < 1.0e-6) return 205;
		double x = nx / l, y = ny / l, z = nz / l;
		double h2 = x * x + z * z; // squared planar magnitude: 1 on sides, 0 on top/bottom
		// For a pure up or down normal the planar term is multiplied by h2 ≈ 0 anyway. The 0.7
		// only avoids dividing by zero.
		double planar = h2 < 1.0e-9 ? 0.7
				: (0.6 * x * x + 0.8 * z * z) / h2;
		double brightness = planar * h2
				+ (y >= 0.0 ? 1.0 : 0.5) * y * y;
		// 256 rather than 255 makes full shade leave a channel unchanged after the >> 8. An
		// x-facing side gives round(0.6 * 256) = 154.
		return (int) Math.round(256.0 * Math.max(0.0, Math.min(1.0, brightness)));
	}

	private static void triangle(float[] sx, float[] sy, float[] sz, float[] uv, int i0, int i1, int i2,
			Texture texture, int shade, int[] argb, float[] depth, int bw, int bh) {
		float x0 = sx[i0], y0 = sy[i0], x1 = sx[i1], y1 = sy[i1], x2 = sx[i2], y2 = sy[i2];
		// Twice the signed screen area. Its sign depends on the winding.
		float area = (x1 - x0) * (y2 - y0) - (x2 - x0) * (y1 - y0);
		if (Math.abs(area) < 1.0e-6f) return; // degenerate
		int minX = Math.max(0, (int) Math.floor(Math.min(x0, Math.min(x1, x2))));
		int maxX = Math.min(bw - 1, (int) Math.ceil(Math.max(x0, Math.max(x1, x2))));
		int minY = Math.max(0, (int) Math.floor(Math.min(y0, Math.min(y1, y2))));
		int maxY = Math.min(bh - 1, (int) Math.ceil(Math.max(y0, Math.max(y1, y2))));
		// Dividing by the signed area makes inside weights positive for either winding, so no face
		// is culled.
		float inv = 1.0f / area;
		float u0 = uv[i0 * 2], v0 = uv[i0 * 2 + 1];
		float u1 = uv[i1 * 2], v1 = uv[i1 * 2 + 1];
		float u2 = uv[i2 * 2], v2 = uv[i2 * 2 + 1];
		int texW = texture.width(), texH = texture.height();
		int[] texels = texture.argb();
		for (int py = minY; py <= maxY; py++) {
			// Coverage is tested at pixel centers.
			float cy = py + 0.5f;
			for (int px = minX; px <= maxX; px++) {
				float cx = px + 0.5f;
				float w1 = ((x1 - cx) * (y2 - cy) - (x2 - cx) * (y1 - cy)) * inv;
				float w2 = ((x2 - cx) * (y0 - cy) - (x0 - cx) * (y2 - cy)) * inv;
				float w0 = 1.0f - w1 - w2;
				// A point exactly on a shared edge (weight 0) passes for both triangles.
				if (w1 < 0.0f || w2 < 0.0f || w0 < 0.0f) continue;
				int idx = py * bw + px;
				// w1 belongs to corner i0, w2 to i1 and w0 to i2.
				float z = w1 * sz[i0] + w2 * sz[i1] + w0 * sz[i2];
				// Ties keep the earlier fragment, so among coplanar faces the first quad in the
				// list wins.
				if (z >= depth[idx]) continue;
				float u = w1 * u0 + w2 * u1 + w0 * u2;
				float v = w1 * v0 + w2 * v1 + w0 * v2;
				// uv is expected in 0..1. Values outside that range clamp to the edge texel.
				int tx = Math.min(texW - 1, Math.max(0, (int) Math.floor(u * texW)));
				int ty = Math.min(texH - 1, Math.max(0, (int) Math.floor(v * texH)));
				int src = texels[ty * texW + tx];
				if ((src >>> 24) < ALPHA_CUTOFF) continue; // cut out transparent texels
				depth[idx] = z;
				int rr = ((src >> 16) & 0xFF) * shade >> 8;
				int gg = ((src >> 8) & 0xFF) * shade >> 8;
				int bb = (src & 0xFF) * shade >> 8;
				// Every drawn sample is fully opaque. Partial alpha arises only from coverage in
				// downsample.
				argb[idx] = 0xFF000000 | (rr << 16) | (gg << 8) | bb;
			}
		}
	}

	/** Box-averages S×S supersamples: RGB averaged over covered samples, coverage alpha. */
	private static int[] downsample(int[] argb, int width, int height, int supersample) {
		// Both sizes are exact multiples of supersample here, so no sample is dropped.
		int outW = width / supersample, outH = height / supersample;
		int[] out = new int[outW * outH];
		int area = supersample * supersample;
		for (int y = 0; y < outH; y++) {
			for (int x = 0; x < outW; x++) {
				int count = 0, rr = 0, gg = 0, bb = 0;
				for (int dy = 0; dy < supersample; dy++) {
					int row = (y * supersample + dy) * width + x * supersample;
					for (int dx = 0; dx < supersample; dx++) {
						int px = argb[row + dx];
						if ((px >>> 24) == 0) continue;
						count++;
						rr += (px >> 16) & 0xFF;
						gg += (px >> 8) & 0xFF;
						bb += px & 0xFF;
					}
				}
				if (count > 0) {
					// Alpha is the covered fraction, rounded: 5 of 16 samples gives (5 * 255 + 8)
					// / 16 = 80. Color averages only covered samples, so edges do not darken.
					out[y * outW + x] = ((count * 255 + area / 2) / area) << 24
							| (rr / count) << 16 | (gg / count) << 8 | (bb / count);
				}
			}
		}
		return out;
	}

	/**
	 * Grows opaque pixels into the transparent surrounding RGB so mips
	 * and scaled-up sampling blend the abyss into the flesh instead of
	 * into black.
	 */
	static int[] dilate(int[] argb, int width, int height) {
		int[] src = argb;
		for (int pass = 0; pass < DILATE_PASSES; pass++) {
			// Reading src and writing a copy limits growth to one ring per pass, whatever the scan
			// order.
			int[] dst = src.clone();
			boolean grew = false;
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					int px = src[y * width + x];
					// Only fully empty pixels (alpha 0 and black) are filled. Partly covered edge
					// pixels keep their own color.
					if ((px >>> 24) != 0 || (px & 0xFFFFFF) != 0) continue;
					int count = 0, rr = 0, gg = 0, bb = 0;
					for (int dy = -1; dy <= 1; dy++) {
						int ny = y + dy;
						if (ny < 0 || ny >= height) continue;
						for (int dx = -1; dx <= 1; dx++) {
							int nx = x + dx;
							if ((dx | dy) == 0 || nx < 0 || nx >= width) continue;
							int n = src[ny * width + nx];
							// Pixels filled in earlier passes keep alpha 0 but have non-zero RGB,
							// so they count as sources.
							if ((n & 0xFFFFFF) == 0 && (n >>> 24) == 0) continue;
							count++;
							rr += (n >> 16) & 0xFF;
							gg += (n >> 8) & 0xFF;
							bb += n & 0xFF;
						}
					}
					if (count > 0) {
						int rgb = (rr / count) << 16 | (gg / count) << 8 | (bb / count);
						// Pure black would look untouched to the next pass;
						// a near-black stands in.
						dst[y * width + x] = rgb == 0 ? 0x010101 : rgb;
						grew = true;
					}
				}
			}
			src = dst;
			// Stops early once a pass fills nothing, e.g. for an all-empty or fully covered frame.
			if (!grew) break;
		}
		return src;
	}

	/** 2x2 box-filtered half-size copy; odd trailing rows/columns are dropped. */
	public static int[] halve(int[] src, int width, int height) {
		int halfW = width / 2, halfH = height / 2;
		int[] dst = new int[halfW * halfH];
		for (int y = 0; y < halfH; y++) {
			for (int x = 0; x < halfW; x++) {
				// Straight-alpha averaging bleeds color out of transparent
				// texels; weighting rgb by alpha keeps silhouettes clean.
				int alphaSum = 0;
				int rr = 0, gg = 0, bb = 0;
				int plainR = 0, plainG = 0, plainB = 0;
				for (int dy = 0; dy < 2; dy++) {
					for (int dx = 0; dx < 2; dx++) {
						int px = src[(y * 2 + dy) * width + x * 2 + dx];
						int a = px >>> 24;
						alphaSum += a;
						rr += ((px >> 16) & 0xFF) * a;
						gg += ((px >> 8) & 0xFF) * a;
						bb += (px & 0xFF) * a;
						plainR += (px >> 16) & 0xFF;
						plainG += (px >> 8) & 0xFF;
						plainB += px & 0xFF;
					}
				}
				// Example: one opaque red texel and three clear ones give red at alpha 255 / 4 =
				// 63. When all four are clear, the plain mean carries the dilated color into lower
				// mips.
				int rgb = alphaSum > 0
						? rr / alphaSum << 16 | gg / alphaSum << 8 | bb / alphaSum
						: (plainR / 4) << 16 | (plainG / 4) << 8 | plainB / 4;
				dst[y * halfW + x] = (alphaSum / 4) << 24 | rgb;
			}
		}
		return dst;
	}
}
