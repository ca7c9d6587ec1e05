package com.veltera.overgrownvegetation.client.runner;

import com.veltera.overgrownvegetation.entity.legs.FootPlanter;
import com.veltera.overgrownvegetation.entity.runner.LongBodyRunner;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.cache.object.GeoQuad;
import software.bernie.geckolib.cache.object.GeoVertex;
import software.bernie.geckolib.core.animation.AnimationProcessor;
import software.bernie.geckolib.model.GeoModel;

/**
 * Drives the runner's IK leg chains entirely in GeckoLib bone space.
 *
 * <p>Each leg bone's {@link #local} transform is built from its rotations and
 * pivot, and the {@link #parents} chain gives the rigid body matrix the foot
 * targets are brought into.
 *
 * <p>The chain is posed by forward kinematics through the real bone transforms
 * and each joint's influence is found by finite difference, so the solver
 * needs no per-joint sign conventions.
 *
 * <p>The per-leg sole offsets and reach are cached against the foot bone's
 * identity and rebuilt when that bone changes.
 *
 * <p>The per-leg solution is kept on the runner between frames and reused as
 * the starting pose while it is fresh.
 */
public final class LegChainRig {

	/**
	 * One entry per leg, holding the coxa, femur, tibia and foot bone names in that order.
	 */
	private final String[][] legs;
	/**
	 * Composed in array order, each entry nested inside the one before. The last entry is the root
	 * that receives the body pitch, roll and bob.
	 */
	private final String[] parents;
	private final double renderScale;
	/** Per-joint free range around the reference pose [x, z, thigh-x, shin-x], degrees. */
	private final double[] range;
	/** Per-joint pull toward the reference pose [x, z, thigh-x, shin-x]. */
	private final double[] reg;
	/** Reference the regulariser to the bones' initial snapshot rather than the current pose. */
	private final boolean refRest;

	/**
	 * Per-leg sole point in the foot bone's frame, per-leg reach, and the leg-0 foot bone they
	 * were built from.
	 */
	private float[][] sole;
	private double[] reach;
	private GeoBone soleFor;

	public LegChainRig(String[][] legs, String[] parents, double renderScale,
					   double[] range, double[] reg, boolean refRest) {
		this.legs = legs;
		this.parents = parents;
		this.renderScale = renderScale;
		this.range = range;
		this.reg = reg;
		this.refRest = refRest;
	}

	public void apply(GeoModel<?> model, LongBodyRunner runner, float partialTick) {
		FootPlanter feet = runner.footPlanter();
		if (feet == null || !feet.ready() || runner.legSolution() == null) return;

		AnimationProcessor<?> processor = model.getAnimationProcessor();
		GeoBone root = (GeoBone) processor.getBone(parents[parents.length - 1]);
		if (root == null) return;

		// Within NEAR blocks of the camera the legs count as rendered.
		double near = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_().m_82557_(runner.m_20182_());
		if (near < NEAR * NEAR) {
			runner.markLegsRendered();
		}

		float w = feet.weight(partialTick);
		if (w <= 0.001f) return; // stock pose -- behaviour unchanged

		// The runner's scale is floored at 0.05 so the divisions by unit below stay finite. Scale
		// 1 with renderScale 0.5 gives 0.5.
		double unit = Math.max(runner.m_6134_(), 0.05f) * renderScale;

		// Body attitude and bob. Applied here so the foot targets below are
		// solved against the body as it is drawn.
		float bodyX = (float) feet.bodyPitch(partialTick) * w;
		float bodyZ = (float) feet.bodyRoll(partialTick) * w;
		// Height offset from the runner's interpolated Y, clamped, in model units.
		double pelH = Mth.m_14139_(partialTick, runner.f_19855_, runner.m_20186_());
		// The offset is kept between -2 and 1.2 times the runner's scale in blocks, then turned
		// into model units. With scale 1 and renderScale 1, a 0.5 block offset becomes 8.
		float bodyY = (float) (Mth.m_14008_(feet.bodyWorldY(partialTick) - pelH,
				-2.0 * unit / renderScale, 1.2 * unit / renderScale) / unit * 16.0) * w;
		root.setRotX(root.getRotX() + bodyX);
		root.setRotZ(root.getRotZ() - bodyZ);
		root.setPosY(root.getPosY() + bodyY);
		root.resetStateChanges();

		// Rigid transform of the parent chain, down to the posed root.
		double[] parentMat = null;
		for (String parent : parents) {
			GeoBone pb = (GeoBone) processor.getBone(parent);
			if (pb != null) parentMat = boneMatrix(pb, parentMat);
		}
		// Brings the model-space foot targets into the posed root's frame, where they are compared
		// with the coxa pivots.
		double[] inv = invertRigid(parentMat);

		// Foot targets are taken relative to the runner's interpolated position,
		// turned by the body yaw into model units, then into the parent chain's frame.
		double lerpX = Mth.m_14139_(partialTick, runner.f_19854_, runner.m_20185_());
		double lerpY = Mth.m_14139_(partialTick, runner.f_19855_, runner.m_20186_());
		double lerpZ = Mth.m_14139_(partialTick, runner.f_19856_, runner.m_20189_());
		// Body yaw in radians. The four coefficients rotate the world offset into the model's
		// axes, and both horizontal axes are then negated.
		float yaw = Mth.m_14189_(partialTick, runner.f_20884_, runner.f_20883_) * Mth.DEG_TO_RAD;
		double fx = -Mth.m_14031_(yaw);
		double fz = Mth.m_14089_(yaw);
		double rx = Mth.m_14089_(yaw);
		double rz = Mth.m_14031_(yaw);

		// Must run before the leg loop. If no cache was ever built the frame is skipped; a rebuild
		// that bails midway leaves the previous cache in place.
		loadSoles(model);
		if (sole == null) return;

		double[][] prior = runner.legSolution();
		// Only legs known to both the rig and the planter are posed.
		for (int i = 0; i < legs.length && i < feet.legs(); i++) {
			GeoBone coxa = (GeoBone) processor.getBone(legs[i][0]);
			GeoBone femur = (GeoBone) processor.getBone(legs[i][1]);
			GeoBone tibia = (GeoBone) processor.getBone(legs[i][2]);
			GeoBone foot = (GeoBone) processor.getBone(legs[i][3]);
			if (coxa == null || femur == null || tibia == null || foot == null) continue;

			Vec3 ft = feet.foot(i, partialTick);
			double ox = ft.f_82479_ - lerpX;
			double oy = ft.f_82480_ - lerpY;
			double oz = ft.f_82481_ - lerpZ;
			double tx = -(ox * rx + oz * rz) / unit * 16.0;
			double ty = (oy - 0.01) / unit * 16.0;
			double tz = -(ox * fx + oz * fz) / unit * 16.0;
			double[] target = apply(inv, tx, ty, tz);

			// Clamp to the reachable shell before solving so the IK only ever aims
			// at what it can actually touch.
			clampToReach(target, coxa, reach[i]);

			// This frame's animated pose, read before any write below. It is the source side of
			// the weight blend.
			double[] rest = { coxa.getRotX(), coxa.getRotZ(), femur.getRotX(), tibia.getRotX(), foot.getRotX() };

			// Reference pose for the regulariser and the joint ranges: the bones'
			// initial snapshot when refRest, otherwise this frame's pose.
			double[] ref = refRest
					? new double[] { coxa.getInitialSnapshot().getRotX(), coxa.getInitialSnapshot().getRotZ(),
							femur.getInitialSnapshot().getRotX(), tibia.getInitialSnapshot().getRotX(),
							foot.getInitialSnapshot().getRotX() }
					: rest;
			// The foot's own X rotation is later set to footPitch minus the coxa, femur and tibia
			// X angles, so the summed pitch down the chain equals footPitch whatever the solve
			// does. Subtracting bodyX cancels the pitch added to the root.
			double footPitch = ref[4] + ref[0] + ref[2] + ref[3] - bodyX + runner.footPitch(i, partialTick) * w;
			// Warm-starts from last frame's result only while it is fresh and has four channels.
			// The result is written back into the runner's array.
			double[] s = prior[i] != null && prior[i].length == 4 && runner.legSolutionFresh()
					? prior[i].clone()
					: new double[] { ref[0], ref[1], ref[2], ref[3] };
			solve(s, ref, coxa, femur, tibia, foot, footPitch, sole[i], target);
			prior[i] = s;

			// Blend stock pose -> solved by the engagement weight, the same ramp
			// that drives body pitch/bob above.
			coxa.setRotX(lerp(w, rest[0], s[0]));
			coxa.setRotZ(lerp(w, rest[1], s[1]));
			femur.setRotX(lerp(w, rest[2], s[2]));
			tibia.setRotX(lerp(w, rest[3], s[3]));
			foot.setRotX(lerp(w, rest[4], footPitch - s[0] - s[2] - s[3]));
			coxa.resetStateChanges();
			femur.resetStateChanges();
			tibia.resetStateChanges();
			foot.resetStateChanges();
		}
		// Marked once per frame, after all legs are written.
		runner.markLegSolution();
	}

	/**
	 * Project an out-of-reach target onto the coxa's reachable shell so the IK
	 * aims at the nearest point it can actually touch. Mutates {@code target}
	 * in place. Within the shell's height the target is moved horizontally onto
	 * the reachable circle at its height; otherwise it is projected radially.
	 */
	public static void clampToReach(double[] target, GeoBone coxa, double reach) {
		double dx = target[0] - coxa.getPivotX();
		double dy = target[1] - coxa.getPivotY();
		double dz = target[2] - coxa.getPivotZ();
		double dSq = dx * dx + dy * dy + dz * dz;
		// A target already inside the shell is left untouched.
		if (dSq <= reach * reach) return;
		// The 0.98 margin keeps the ring radius from shrinking toward zero. For example, reach 10,
		// dy 6 and horizontal 12 give ring 8 and k = 2/3.
		if (Math.abs(dy) < reach * 0.98) {
			// On the reachable circle at this height; its radius is sqrt(r^2 - dy^2).
			double horiz = Math.sqrt(dx * dx + dz * dz);
			double ring = Math.sqrt(reach * reach - dy * dy);
			// A target straight above or below the pivot collapses onto the pivot's vertical line.
			double k = horiz > 1e-6 ? ring / horiz : 0.0;
			target[0] = coxa.getPivotX() + dx * k;
			target[2] = coxa.getPivotZ() + dz * k;
		} else {
			// Past the top or bottom of the shell -- project radially in 3D.
			double k = reach / Math.sqrt(dSq);
			target[0] = coxa.getPivotX() + dx * k;
			target[1] = coxa.getPivotY() + dy * k;
			target[2] = coxa.getPivotZ() + dz * k;
		}
	}

	private static float lerp(float w, double from, double to) {
		return (float) (from + (to - from) * w);
	}

	/**
	 * Damped Gauss-Newton over the four leg channels, using the numeric
	 * Jacobian of the posed toe position, with a backtracking step that only
	 * accepts a lower cost.
	 */
	private void solve(double[] s, double[] ref, GeoBone coxa, GeoBone femur,
					   GeoBone tibia, GeoBone foot, double footPitch,
					   float[] sole, double[] target) {
		double[] lo = new double[4];
		double[] hi = new double[4];
		for (int k = 0; k < 4; k++) {
			// Ranges are given in degrees and solved in radians, indexed [coxa x, coxa z, femur x,
			// tibia x].
			lo[k] = ref[k] - Math.toRadians(range[k]);
			hi[k] = ref[k] + Math.toRadians(range[k]);
		}

		double[] j = new double[12];
		double[] a = new double[16];
		double[] r = new double[4];

		// At most eight iterations. Iteration 0 never exits on tolerance, so at least one step is
		// always tried. The tolerance 0.0025 is a distance of 0.05 units.
		for (int iter = 0; iter < 8; iter++) {
			double[] toe = toe(s, coxa, femur, tibia, foot, footPitch, sole);
			double ex = target[0] - toe[0];
			double ey = target[1] - toe[1];
			double ez = target[2] - toe[2];
			// Squared tolerance in GeckoLib units.
			if (ex * ex + ey * ey + ez * ez < 0.0025 && iter > 0) return;

			// Forward-difference Jacobian; the foot pitch is held, it is a driver,
			// not a DoF.
			for (int k = 0; k < 4; k++) {
				double save = s[k];
				// Each probe nudges one channel by 0.001 rad and restores it before the next
				// channel.
				s[k] = save + 1.0e-3;
				double[] p = toe(s, coxa, femur, tibia, foot, footPitch, sole);
				s[k] = save;
				// j is row-major 3x4: rows are toe x, y, z, and columns are the four channels.
				j[k] = (p[0] - toe[0]) / 1.0e-3;      // column k, rows 0-2
				j[4 + k] = (p[1] - toe[1]) / 1.0e-3;
				j[8 + k] = (p[2] - toe[2]) / 1.0e-3;
			}

			// Normal equations J^T J + lambda diag(reg) dtheta = J^T dx, with the
			// per-joint regulariser priced in degrees.
			for (int a0 = 0; a0 < 4; a0++) {
				for (int b = 0; b < 4; b++) {
					a[a0 * 4 + b] = j[a0] * j[b] + j[4 + a0] * j[4 + b] + j[8 + a0] * j[8 + b];
				}
				// reg is priced per degree squared; 57.2958 squared, about 3283, converts it to
				// radians. So reg 1 adds about 0.033 to the diagonal.
				double regA = LAMBDA * reg[a0] * 57.29577951308232 * 57.29577951308232;
				// The 1e-6 keeps the diagonal nonzero when a channel has neither a regulariser nor
				// any influence.
				a[a0 * 4 + a0] += regA + 1.0e-6;
				// The right-hand side also pulls each channel back toward its reference.
				r[a0] = j[a0] * ex + j[4 + a0] * ey + j[8 + a0] * ez
						- regA * (s[a0] - ref[a0]);
			}
			double[] ds = solve4(a, r);
			// A near-singular system ends the solve with the current pose.
			if (ds == null) return;

			// Accept the first damped step that lowers the cost; bail when
			// nothing does, keeping the last good pose. Each trial is clamped
			// to the joint ranges before it is judged.
			double c0 = cost(s, ref, ex, ey, ez);
			double[] st = s.clone();
			boolean ok = false;
			double scale = 1.0;
			// Trial scales are 1, 0.5, 0.25 and 0.125.
			for (int bt = 0; bt < 4; bt++, scale *= 0.5) {
				for (int k = 0; k < 4; k++) {
					// Cap each step at 0.35 rad before the range clamp.
					double step = Math.max(-0.35, Math.min(0.35, ds[k] * scale));
					s[k] = Mth.m_14008_(st[k] + step, lo[k], hi[k]);
				}
				double[] p = toe(s, coxa, femur, tibia, foot, footPitch, sole);
				double tex = target[0] - p[0];
				double tey = target[1] - p[1];
				double tez = target[2] - p[2];
				if (cost(s, ref, tex, tey, tez) < c0) { ok = true; break; }
			}
			if (!ok) { System.arraycopy(st, 0, s, 0, 4); return; }
		}
	}

	/** Squared error in GeckoLib units, plus the regulariser priced in degrees. */
	private double cost(double[] s, double[] ref, double ex, double ey, double ez) {
		// Must price the regulariser exactly as the normal equations do. Otherwise the
		// backtracking judges steps against a different objective than the one they were built
		// for.
		double c = ex * ex + ey * ey + ez * ez;
		for (int k = 0; k < 4; k++) {
			double d = s[k] - ref[k];
			c += LAMBDA * reg[k] * 57.29577951308232 * 57.29577951308232 * d * d;
		}
		return c;
	}

	static final double LAMBDA = 1.0e-5;

	/** Camera distance, in blocks, within which the legs count as rendered. */
	public static final double NEAR = 40.0;

	/**
	 * Toe position in GeckoLib units -- FK through the real bone transforms,
	 * so rig scale and ordering are baked in.
	 */
	static double[] toe(double[] s, GeoBone coxa, GeoBone femur,
						GeoBone tibia, GeoBone foot, double footPitch, float[] sole) {
		// s holds [coxa x, coxa z, femur x, tibia x]. The Y angles and the femur and tibia Z
		// angles come from the current bones. The foot pitch is derived, not a free channel.
		double[] m = local(coxa, s[0], coxa.getRotY(), s[1], null);
		m = local(femur, s[2], femur.getRotY(), femur.getRotZ(), m);
		m = local(tibia, s[3], tibia.getRotY(), tibia.getRotZ(), m);
		m = local(foot, footPitch - s[0] - s[2] - s[3], foot.getRotY(), foot.getRotZ(), m);
		return apply(m, sole[0], sole[1], sole[2]);
	}

	/** Gaussian elimination with partial pivoting; {@code null} if near-singular. */
	public static double[] solve4(double[] m, double[] b) {
		// Works on copies, so the caller's matrix and vector are unchanged.
		double[] a = m.clone();
		double[] x = b.clone();
		for (int i = 0; i < 4; i++) {
			int piv = i;
			for (int k = i + 1; k < 4; k++) {
				if (Math.abs(a[k * 4 + i]) > Math.abs(a[piv * 4 + i])) piv = k;
			}
			// A pivot below 1e-12 counts as singular.
			if (Math.abs(a[piv * 4 + i]) < 1.0e-12) return null;
			if (piv != i) {
				for (int c = 0; c < 4; c++) {
					double t = a[i * 4 + c]; a[i * 4 + c] = a[piv * 4 + c]; a[piv * 4 + c] = t;
				}
				double t = x[i]; x[i] = x[piv]; x[piv] = t;
			}
			for (int k = i + 1; k < 4; k++) {
				double f = a[k * 4 + i] / a[i * 4 + i];
				for (int c = i; c < 4; c++) a[k * 4 + c] -= f * a[i * 4 + c];
				x[k] -= f * x[i];
			}
		}
		double[] out = new double[4];
		for (int i = 3; i >= 0; i--) {
			double v = x[i];
			for (int c = i + 1; c < 4; c++) v -= a[i * 4 + c] * out[c];
			out[i] = v / a[i * 4 + i];
		}
		return out;
	}

	// ---- Pose matrices, stored as row-major 3x4 [R|t]. ----
	//
	// Every bone maps child-local -> parent-local as a rotation about its pivot,
	// plus, in boneMatrix, the bone's position offset.

	public static double[] boneMatrix(GeoBone b, double[] parent) {
		double[] m = local(b, b.getRotX(), b.getRotY(), b.getRotZ(), null);
		// local() keeps the pivot fixed; the bone's position offset is added here on top of it.
		m[3] += -b.getPosX(); // x is mirrored, y/z keep the sign
		m[7] += b.getPosY();
		m[11] += b.getPosZ();
		return parent == null ? m : mul(parent, m);
	}

	/**
	 * The bone's rotation about its pivot at the given angles, composed onto
	 * {@code post}. The rotation is Rz * Ry * Rx.
	 */
	public static double[] local(GeoBone b, double rx, double ry, double rz, double[] post) {
		double cx = Math.cos(rx), sx = Math.sin(rx);
		double cy = Math.cos(ry), sy = Math.sin(ry);
		double cz = Math.cos(rz), sz = Math.sin(rz);
		double r00 = cz * cy, r01 = cz * sy * sx - sz * cx, r02 = cz * sy * cx + sz * sx;
		double r10 = sz * cy, r11 = sz * sy * sx + cz * cx, r12 = sz * sy * cx - cz * sx;
		double r20 = -sy, r21 = cy * sx, r22 = cy * cx;
		double px = b.getPivotX(), py = b.getPivotY(), pz = b.getPivotZ();
		// The translation p - R p leaves the pivot where it is under the rotation.
		double[] m = new double[] {
				r00, r01, r02, px - (r00 * px + r01 * py + r02 * pz),
				r10, r11, r12, py - (r10 * px + r11 * py + r12 * pz),
				r20, r21, r22, pz - (r20 * px + r21 * py + r22 * pz)
		};
		return post == null ? m : mul(post, m);
	}

	public static double[] mul(double[] a, double[] b) {
		double[] c = new double[12];
		for (int r = 0; r < 3; r++) {
			for (int col = 0; col < 4; col++) {
				// Treats both operands as 4x4 with an implicit bottom row of 0 0 0 1.
				double v = a[r * 4] * b[col] + a[r * 4 + 1] * b[4 + col] + a[r * 4 + 2] * b[8 + col];
				if (col == 3) v += a[r * 4 + 3];
				c[r * 4 + col] = v;
			}
		}
		return c;
	}

	public static double[] apply(double[] m, double x, double y, double z) {
		return new double[] {
				m[0] * x + m[1] * y + m[2] * z + m[3],
				m[4] * x + m[5] * y + m[6] * z + m[7],
				m[8] * x + m[9] * y + m[10] * z + m[11]
		};
	}

	/** Inverse of a rigid [R|t]. */
	public static double[] invertRigid(double[] m) {
		// Rigid: the inverse is [R^T | -R^T t].
		double[] inv = new double[] { m[0], m[4], m[8], 0, m[1], m[5], m[9], 0, m[2], m[6], m[10], 0 };
		// Holds only while R is orthonormal. Any scale in the chain's rotation part breaks the
		// transpose shortcut.
		inv[3] = -(inv[0] * m[3] + inv[1] * m[7] + inv[2] * m[11]);
		inv[7] = -(inv[4] * m[3] + inv[5] * m[7] + inv[6] * m[11]);
		inv[11] = -(inv[8] * m[3] + inv[9] * m[7] + inv[10] * m[11]);
		return inv;
	}

	/**
	 * Cache the sole point and the toe reach per leg, keyed on the first foot
	 * bone. The sole is the centre of the foot cubes' lowest vertices, in the
	 * foot bone's frame. Reach is the summed pivot-to-pivot lengths of the chain
	 * plus the foot pivot to sole distance, so the solver never aims farther
	 * than the chain can stretch.
	 */
	private void loadSoles(GeoModel<?> model) {
		AnimationProcessor<?> processor = model.getAnimationProcessor();
		GeoBone head = (GeoBone) processor.getBone(legs[0][3]);
		// Compared by identity: a new leg-0 foot bone object triggers a rebuild. A bail below
		// leaves soleFor unchanged, so the next frame retries.
		if (head == null || head == soleFor) return;
		float[][] s = new float[legs.length][];
		double[] r = new double[legs.length];
		for (int i = 0; i < legs.length; i++) {
			GeoBone b = (GeoBone) processor.getBone(legs[i][3]);
			if (b == null || b.getCubes().isEmpty()) return; // not built yet -- retry next frame, unkeyed so we re-check
			// The first pass finds the lowest vertex. The second averages x and z over every
			// vertex within 1e-4 of it.
			double minY = Double.MAX_VALUE;
			for (GeoCube c : b.getCubes()) {
				for (GeoQuad q : c.quads()) {
					if (q == null) continue;
					for (GeoVertex vtx : q.vertices()) minY = Math.min(minY, vtx.position().y());
				}
			}
			double sx = 0, sz = 0;
			int cnt = 0;
			for (GeoCube c : b.getCubes()) {
				for (GeoQuad q : c.quads()) {
					if (q == null) continue;
					for (GeoVertex vtx : q.vertices()) {
						if (vtx.position().y() < minY + 1.0e-4) { sx += vtx.position().x(); sz += vtx.position().z(); cnt++; }
					}
				}
			}
			// Scaled by 16 to match the units of the bone pivots it is measured against.
			s[i] = new float[] { (float) (sx / cnt * 16.0), (float) (minY * 16.0), (float) (sz / cnt * 16.0) };

			GeoBone coxa = (GeoBone) processor.getBone(legs[i][0]);
			GeoBone femur = (GeoBone) processor.getBone(legs[i][1]);
			GeoBone tibia = (GeoBone) processor.getBone(legs[i][2]);
			double reach = dist(femur, coxa.getPivotX(), coxa.getPivotY(), coxa.getPivotZ())
					+ dist(tibia, femur.getPivotX(), femur.getPivotY(), femur.getPivotZ())
					+ dist(b, tibia.getPivotX(), tibia.getPivotY(), tibia.getPivotZ())
					+ Math.sqrt(sq(s[i][0] - b.getPivotX()) + sq(s[i][1] - b.getPivotY()) + sq(s[i][2] - b.getPivotZ()));
			// 0.95 margin keeps the projected target strictly inside the shell,
			// off the full-extension surface.
			r[i] = reach * 0.95;
		}
		sole = s;
		reach = r;
		soleFor = head;
	}

	private static double dist(GeoBone b, double x, double y, double z) {
		return Math.sqrt(sq(b.getPivotX() - x) + sq(b.getPivotY() - y) + sq(b.getPivotZ() - z));
	}

	private static double sq(double v) { return v * v; }
}
