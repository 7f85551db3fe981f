package com.calrotec.wsnlibrary.netmodel.wsndemo;

import com.calrotec.wsnlibrary.netmodel.BasicNode;
import com.calrotec.wsnlibrary.netmodel.NodeParameter;

/**
 * Network node of the WSN Demo project 
 */
public class WSNDemoNode extends BasicNode 
{
    /**
     * Remembering the time of last node's refresh
     */
    private long lastRefreshTime=0;
    
    /**
     * @return the last time that the node was refreshed
     */
    public long getLastRefreshTime() 
    {
        return lastRefreshTime;
    }

    /**
     * Sets the last time that the node was refreshed
     * @param lastRefreshTime time of the last refresh
     */
    public void setLastRefreshTime(long lastRefreshTime) 
    {
        this.lastRefreshTime = lastRefreshTime;
    }
    /**
     * Copies the parameters and the refresh time of this node to another node
     * @param node The node to copy to
     */
    public void copyTo(WSNDemoNode node)
    {
        // Only this node's map is locked, not the target's. Parameter objects are shared, not
        // cloned.
        synchronized (parameterMap)
        {
            node.parameterMap.putAll(this.parameterMap);
            node.lastRefreshTime=this.lastRefreshTime;
        }
    }
    
    /** {@inheritDoc }
     * 
     * @param name
     * @param param 
     */
    @Override
    public void putParameter(String name, NodeParameter param)
    {
        // Overridden only so subclasses can hook in; it adds no behavior.
        super.putParameter(name, param);
    }
    
}
