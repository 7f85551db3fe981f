/*
 * A node view whose weight grows with its subtree. Attaching a child adds the child's effective
 * weight to this view and to each WeightedNodeView ancestor, and detaching subtracts it.
 * childOffsets keeps, for each child, its effective weight minus its raw weight at attach time. On
 * removal, that offset plus the child's current raw weight gives exactly the amount added,
 * including later increments. getWeight reports the effective weight, 0.4 * raw + 1.
 */
package com.calrotec.wsnlibrary.netmodel.ui.nodeview;

import java.util.HashMap;
import java.util.Map;

import com.calrotec.wsnlibrary.netmodel.Node;

public class WeightedNodeView extends AbstractNodeView
{
	/**
	 * Raw accumulated weight, changed only through incWeight and decWeight.
	 */
	private int weight = 0;

	private float childWeightK = 0.4F;

	private final Map<NodeView, Integer> childOffsets = new HashMap<NodeView, Integer>();

	/**
	 * Views that are not WeightedNodeView count as raw weight 0.
	 */
	private static int rawWeight(NodeView node)
	{
		return (node instanceof WeightedNodeView) ? ((WeightedNodeView) node).weight : 0;
	}

	public WeightedNodeView()
	{
		super();
	}

	/**
	 * @param node
	 */
	public WeightedNodeView(Node node)
	{
		super(node);
	}

	/**
	 * Увеличить вес
	 */
	public void incWeight(int weight)
	{
		// The same amount is added up the chain of WeightedNodeView parents, which stops at the
		// first other kind of view.
		this.weight += weight;
		if ((getParent() != null) && (getParent() instanceof WeightedNodeView))
		{
			WeightedNodeView p = (WeightedNodeView) getParent();
			p.incWeight(weight);
		}
	}

	/**
	 * Уменьшить вес
	 */
	public void decWeight(int weight)
	{
		this.weight -= weight;
		// Raw weight is not allowed below 0; ancestors still lose the full requested amount.
		if (this.weight < 0)
		{
			this.weight = 0;
		}
		if ((getParent() != null) && (getParent() instanceof WeightedNodeView))
		{
			WeightedNodeView p = (WeightedNodeView) getParent();
			p.decWeight(weight);
		}
	}

	@Override
	public int getWeight()
	{
		// Cut to an integer. Example: raw 10 gives 5, and raw 0 gives 1.
		return (int) (childWeightK * weight + 1);
	}

	@Override
	public void removeChildView(NodeView node)
	{
		super.removeChildView(node);
		// Subtracts what was added for the child's subtree, including later increments.
		Integer offset = childOffsets.remove(node);
		// A child with no recorded offset falls back to its current effective weight.
		decWeight((offset != null) ? offset + rawWeight(node) : node.getWeight());
	}

	@Override
	public void addChildView(NodeView node)
	{
		super.addChildView(node);
		int added = node.getWeight();
		// Example: a child with raw 5 adds 3 with offset -2. If it later gains 4 to reach raw 9,
		// removal subtracts -2 + 9 = 7, the same as 3 + 4.
		childOffsets.put(node, added - rawWeight(node));
		incWeight(added);
	}

}
