/*
 * Lays out physical node views by simulating forces: every wall pushes a node away, every other
 * view pushes it away, and a spring pulls it toward its parent view to a rest distance set by
 * minR. Each layout call first turns forces into new velocities for every enabled
 * PhysicalNodeView, then moves those views and keeps them 20 pixels inside the container. It also
 * averages a weighted kinetic energy, and isNeedRefresh compares that energy with MAX_ENERGY.
 * refresh and placeNode set the energy back to its maximum, so the caller keeps calling layout
 * until the views settle.
 */
package com.calrotec.wsnlibrary.netmodel.ui.layouts;

import com.calrotec.wsnlibrary.netmodel.Node;
import com.calrotec.wsnlibrary.netmodel.ui.NetContainer;
import com.calrotec.wsnlibrary.netmodel.ui.nodeview.NodeView;
import com.calrotec.wsnlibrary.netmodel.ui.nodeview.PhysicalNodeView;
import com.calrotec.wsnlibrary.syslogger.SysLogger;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.List;

/**
 * Force based node layout: nodes are pushed by the container walls and by
 * each other, and pulled towards their parent node.
 */
public class EnergyLayout implements NodeLayout {
	/**
	 * Spring constant of the pull toward the parent view, applied to the gap between current and
	 * rest distance.
	 */
	private float kp = 9.0e-2F;

	/**
	 * Wall repulsion constant; the push from each wall falls off with the square of the scaled
	 * distance to it.
	 */
	private float kw = 9000;

	/**
	 * Repulsion constant between two views, scaled by the product of their weights over their sum.
	 */
	private float kn = 21000;

	/**
	 * Multiplier applied to velocity on every step, so motion dies out when forces balance.
	 */
	private float dumping = 0.7F;

	/**
	 * Base of the parent rest distance, (minR + 10) / scale, which is 60 at scale 1.
	 */
	private int minR = 50;

	/**
	 * Time step that turns force into velocity and velocity into displacement.
	 */
	private float dt = 9.0e-1F;

	/**
	 * Average weighted energy from the last layout call; Float.MAX_VALUE means the layout is not
	 * settled.
	 */
	private float energy = Float.MAX_VALUE;

	private static final float MAX_ENERGY = 1.5F;

	private static final float MAX_VELOCITY = 4.0F;

	/**
	 * Preferred size returned by calculatePreferredSize; it stays 0 until layout first recomputes
	 * it.
	 */
	private int nodesWidth = 0;

	private int nodesHeight = 0;

	/**
	 * Share of the container size that the summed wall force may reach before the preferred size
	 * grows.
	 */
	private static final float WALL_NORMAL_F = 0.1F;

	private Class<?> baseNodeViewClass = null;

	/**
	 * Counts layout calls since the preferred size was last recomputed.
	 */
	private int resizeCount = 0;

	public EnergyLayout() {
		baseNodeViewClass = PhysicalNodeView.class;
	}

	/**
	 * @return the minR
	 */
	public int getMinR() {
		return minR;
	}

	/**
	 * @param minR
	 *            the minR to set
	 */
	public void setMinR(int minR) {
		this.minR = minR;
	}

	/**
	 * @return the kp
	 */
	public double getKp() {
		return kp;
	}

	@Override
	public String toString() {
		return "Energy node distribution algorithm";
	}

	/**
	 * @param kp
	 *            the kp to set
	 */
	public void setKp(float kp) {
		this.kp = kp;
	}

	/**
	 * @return the kn
	 */
	public double getKn() {
		return kn;
	}

	/**
	 * @param kn
	 *            the kn to set
	 */
	public void setKn(float kn) {
		this.kn = kn;
	}

	@Override
	public void placeNode(NodeView node, NetContainer container) {
		// Resets the energy so that isNeedRefresh reports true and layout runs again with the new
		// view.
		refresh();
		int x = node.getBounds().x;
		int y = node.getBounds().y;
		int w = node.getBounds().width;
		int h = node.getBounds().height;
		int width = container.getBounds().width;
		int height = container.getBounds().height;
		// Views that are not PhysicalNodeView keep their current position.
		if (node instanceof PhysicalNodeView) {
			PhysicalNodeView physicalNode = (PhysicalNodeView) node;
			if (physicalNode.isCenterFixed()) {
				x = width / 2;
				y = height / 2;
			} else if (node.getParent() != null) {
				// Sign of the direction from the parent toward the container centre on each axis;
				// a zero becomes +1 so the offset is never zero.
				float dx = width / 2 - node.getParent().getBounds().x;
				float dy = height / 2 - node.getParent().getBounds().y;
				float dxN = Math.signum(dx);
				float dyN = Math.signum(dy);
				if (dxN == 0) {
					dxN = 1;
				}
				if (dyN == 0) {
					dyN = 1;
				}
				// Offset of 5 to 55 pixels from the parent, 50 * (random + 0.1). Example: parent x
				// 100 in a 400-wide container gives dxN 1 and x between 105 and 154.
				x = node.getParent().getBounds().x + (int) (dxN * 50.0F * (Math.random() + 0.1));
				y = node.getParent().getBounds().y + (int) (dyN * 50.0F * (Math.random() + 0.1));
			} else {
				// Without a parent, a random spot at least 50 pixels from the left and top edges.
				x = 50 + (int) ((width - 100) * Math.random());
				y = 50 + (int) ((height - 100) * Math.random());
			}
		}
		node.setBounds(new Rectangle(x, y, w, h));
	}

	@Override
	public void refresh() {
		energy = Float.MAX_VALUE;
	}

	@Override
	public void setBaseNodeView(Class<?> nodeClass) {
		// Other classes are ignored and the previous class is kept.
		if (PhysicalNodeView.class.isAssignableFrom(nodeClass)) {
			baseNodeViewClass = nodeClass;
		}
	}

	@Override
	public NodeView createNode(Node node) {
		PhysicalNodeView view;
		try {
			// Uses the no-argument constructor; any failure is logged and a plain PhysicalNodeView
			// is created instead.
			view = (PhysicalNodeView) baseNodeViewClass.newInstance();
			view.setNode(node);
		} catch (Exception e) {
			SysLogger.getLogger(getClass()).warn("Can't instanciate node from class '" + baseNodeViewClass + "'", e);
			view = new PhysicalNodeView(node);
		}
		return view;
	}

	@Override
	public Dimension calculatePreferredSize(NetContainer container, int containerWidth, int containerHeight) {
		// Ignores its arguments and returns the size from the last recomputation in layout.
		return new Dimension(nodesWidth, nodesHeight);
	}

	@Override
	public void layout(NetContainer container) {
		int width = container.getBounds().width;
		int height = container.getBounds().height;
		float sumForceX = 0.0F;
		float sumForceY = 0.0F;
		List nodesView = container.getNodesViews();
		// Holds the list's monitor through both passes, so one step sees one set of views.
		synchronized (nodesView) {
			// Calculate node forces
			for (Object elem : nodesView) {
				if (elem instanceof PhysicalNodeView) {
					float fx = 0;
					float fy = 0;
					PhysicalNodeView node = (PhysicalNodeView) elem;
					// Disabled views get no force and do not move, but the inner loop still counts
					// them as obstacles for others.
					if (!node.isEnableLayout()) {
						continue;
					}
					// Wall force is kw * weight * scale² / distance² from the left wall minus the
					// same from the right. Example: weight 1, scale 1, width 400, x 100 gives 0.9
					// - 0.1 = 0.8 to the right.
					int x = node.getBounds().x;
					int y = node.getBounds().y;
					// Calculate force from node to container walls
					fx = (kw * node.getWeight() / (x * x / (node.getScale() * node.getScale())))
						- (kw * node.getWeight() / ((width - x) * (width - x) / (node.getScale() * node.getScale())));
					fy = (kw * node.getWeight() / (y * y / (node.getScale() * node.getScale())))
						- (kw * node.getWeight() / ((height - y) * (height - y) / (node.getScale() * node
								.getScale())));
					// Wall force magnitudes are summed for the preferred size check at the end.
					sumForceX += Math.abs(fx);
					sumForceY += Math.abs(fy);
					// Calculate inter node forces
					for (Object elemIn : nodesView) {
						if (elemIn instanceof NodeView) {
							NodeView inNode = (NodeView) elemIn;
							int xIn = inNode.getBounds().x;
							int yIn = inNode.getBounds().y;
							// A node's own children do not push it, but the parent still pushes
							// its children.
							if ((inNode == node) || (inNode.getParent() == node)) {
								continue;
							}
							float dPow = ((x - xIn) * (x - xIn) + (y - yIn) * (y - yIn))
								/ (node.getScale() * node.getScale());
							float d = (float) Math.sqrt(dPow);
							// The scale cancels, so the push is kn * w1 * w2 / ((w1 + w2) * d²)
							// along the line between the two views. Example: weights 1 and 1 at d
							// 100 give 1.05.
							if (d > 3) {
								fx += kn * node.getWeight() * inNode.getWeight()
									/ (dPow * node.getScale() * (node.getWeight() + inNode.getWeight()) * d) * (x - xIn);
								fy += kn * node.getWeight() * inNode.getWeight()
									/ (dPow * node.getScale() * (node.getWeight() + inNode.getWeight()) * d) * (y - yIn);
								if (Float.valueOf(fx).isInfinite() || Float.valueOf(fy).isInfinite()) {
									System.out.println(dPow + " " + node.getScale() + " " + (node.getWeight() + inNode.getWeight()) + " "
										+ d);
								}
							} else {
								// Views closer than 3 units get a random positive push of up to 2
								// on each axis to separate them.
								fx += Math.random() * 2;
								fy += Math.random() * 2;
							}
						}
					}
					// Calculate force to parent node
					if (node.getParent() != null) {
						// Spring force kp * (r - rRef) / scale pulls toward the parent. Example: r
						// 100, rRef 60, scale 1 gives 3.6.
						int rRef = (int) ((minR + 10) / node.getScale());
						float r = (float) Math.sqrt((((x - node.getParent().getBounds().x) * (x - node.getParent().getBounds().x))
							+ ((y - node.getParent().getBounds().y) * (y - node.getParent().getBounds().y)))
							/ (node.getScale() * node.getScale()));
						// Skipped when almost on the parent, since r is a divisor.
						if (r > 1) {
							fx -= kp * (r - rRef) / node.getScale() * (x - node.getParent().getBounds().x) / r;
							fy -= kp * (r - rRef) / node.getScale() * (y - node.getParent().getBounds().y)
								/ r;
						}
					}
					// Slows heavier views more, relative to half the list size, with a floor of
					// 0.1. Example: 10 views and weight 3 give 0.4; weight 5 or more gives 0.1.
					float df = 1 - node.getWeight() / (0.5F * nodesView.size());
					if (df < 0.1) {
						df = 0.1F;
					}
					// recalc node velocity
					float vx = (node.getVx() + fx * dt) * dumping * df;
					// Velocity is (old velocity + force * dt) * dumping * df. Example: 0 + 2 *
					// 0.9, times 0.7 and 1, gives 1.26.
					if (vx > MAX_VELOCITY) {
						vx = MAX_VELOCITY;
					}
					node.setVx(vx);
					float vy = (node.getVy() + fy * dt) * dumping * df;
					if (vy > MAX_VELOCITY) {
						vy = MAX_VELOCITY;
					}
					node.setVy(vy);
				}
			}
			// Energy is gathered again from zero during the move pass.
			energy = 0;
			// Place nodes to correct place
			for (Object elem : nodesView) {
				if (elem instanceof PhysicalNodeView) {
					PhysicalNodeView node = (PhysicalNodeView) elem;
					if (!node.isEnableLayout()) {
						continue;
					}
					Rectangle bounds = node.getBounds();
					// Each velocity component is held to the range -100 to 100 before it moves the
					// view.
					if (node.getVx() > 100) {
						node.setVx(100.0F);
					} else if (node.getVx() < -100) {
						node.setVx(-100.0F);
					}
					if (node.getVy() > 100) {
						node.setVy(100.0F);
					} else if (node.getVy() < -100) {
						node.setVy(-100.0F);
					}
					// A view fixed at the centre is pinned there and its velocity is cleared.
					if (node.isCenterFixed()) {
						bounds.x = width / 2;
						bounds.y = height / 2;
						node.setVx(0);
						node.setVy(0);
					} else {
						// Displacement v * dt is cut to an integer, so a velocity under about 1.11
						// in size does not move the view.
						bounds.x = node.getBounds().x + (int) (node.getVx() * dt);
						bounds.y = node.getBounds().y + (int) (node.getVy() * dt);
					}
					// A view that passes a 20-pixel margin is put back on it and loses its
					// velocity on that axis.
					if (bounds.x < 20) {
						node.setVx(0);
						bounds.x = 20;
					} else if (bounds.x > width - 20 - bounds.width) {
						node.setVx(0);
						bounds.x = width - 20 - bounds.width;
					}
					if (bounds.y < 20) {
						node.setVy(0);
						bounds.y = 20;
					} else if (bounds.y > height - 20 - bounds.height) {
						node.setVy(0);
						bounds.y = height - 20 - bounds.height;
					}
					// Energy is weight * |v|² after the wall stops, so a view held at a wall adds
					// nothing on that axis.
					energy += (node.getVx() * node.getVx() + node.getVy() * node.getVy()) * node.getWeight();
					node.setBounds(bounds);
				}
			}
		}
		// Divided by the whole list size, which also counts skipped views; an empty list gives
		// NaN, and isNeedRefresh treats NaN as settled.
		energy /= nodesView.size();
		// recalculate display size
		if (resizeCount > 10) {
			// Runs on every twelfth call. The integer part of the excess wall force is tripled and
			// added. Example: width 400 and sumForceX 50 give 400 + (50 - 40) * 3 = 430.
			nodesWidth = width + (int) (sumForceX - WALL_NORMAL_F * width) * 3;
			if (nodesWidth < 0) {
				nodesWidth = 0;
			}
			nodesHeight = height + (int) (sumForceY - WALL_NORMAL_F * height) * 3;
			if (nodesHeight < 0) {
				nodesHeight = 0;
			}
			resizeCount = 0;
		} else {
			resizeCount++;
		}
	}

	@Override
	public boolean isNeedRefresh() {
		// True while energy is above 1.5, including the Float.MAX_VALUE set by refresh.
		if (energy > MAX_ENERGY) {
			return true;
		}
		return false;
	}
}
