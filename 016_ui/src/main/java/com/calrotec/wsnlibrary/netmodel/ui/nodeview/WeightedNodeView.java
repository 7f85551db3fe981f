package com.calrotec.wsnlibrary.netmodel.ui.nodeview;

import com.calrotec.wsnlibrary.netmodel.Node;

public class WeightedNodeView extends AbstractNodeView
{
	private int weight = 0;

	private float childWeightK = 0.4F;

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
		// Weight is added up the whole parent chain.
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
		// Clamped at zero, but the full amount is still taken from the parent.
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
		// Effective weight is 1 + 0.4 of the summed weight, truncated: 5 gives 3.
		return (int) (childWeightK * weight + 1);
	}

	@Override
	public void removeChildView(NodeView node)
	{
		super.removeChildView(node);
		// Uses the child's current weight, which may differ from what was added.
		decWeight(node.getWeight());
	}

	@Override
	public void addChildView(NodeView node)
	{
		super.addChildView(node);
		incWeight(node.getWeight());
	}

}
