package com.calrotec.wsnlibrary.netmodel.wsndemo;

import com.calrotec.wsnlibrary.core.values.FixPointValue;
import com.calrotec.wsnlibrary.core.values.Value;
import com.calrotec.wsnlibrary.netmodel.DefaultNodeParameterProducer;
import com.calrotec.wsnlibrary.netmodel.NetModel;
import com.calrotec.wsnlibrary.netmodel.NetModelChangeEvent;
import com.calrotec.wsnlibrary.netmodel.NetModelChangeListener;
import com.calrotec.wsnlibrary.netmodel.Node;
import com.calrotec.wsnlibrary.netmodel.NodeParameter;
import com.calrotec.wsnlibrary.netmodel.NodeParameterProducer;
import com.calrotec.wsnlibrary.protocol.Packet;
import com.calrotec.wsnlibrary.protocol.PacketListener;
import com.calrotec.wsnlibrary.syslogger.SysLogger;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The network model of the wsndemo application
 */
public class WSNDemoNetModel implements PacketListener,NetModel 
{
    // common parameters
    public static final String SHORT_ADDRESS_PARAMETER = "ShortAddress";
    public static final String FULL_ADDRESS_PARAMETER = "FullAddress";
    private static final String NODE_TYPE_PARAMETER = "NodeType";
    
    /**
     * Contains actual information about the nodes in the network model
     */
    public class NetStatistic
    {
        public int nodeCount=0;
        public int orphanedCount=0;

        /**
         * Returns the model's live orphan list, which the next statistics refresh replaces with a
         * new list.
         */
        public List<Node> getOrphanedNodesList () {
            return getOrphanedNodes();
        }
    }

    
    /**
     * Base refresh period of the network model (ms)
     */
    private final int REFRESH_TIME = 500;
    /**
     * Default sleep timeout for nodes
     */
    private final int DEFAULT_TIMEOUT=20;  
    
    private HashMap<Value, WSNDemoNode> nodesMap= null;
    private HashMap<Value, Value> addressesMap= null;
    private HashSet<NetModelChangeListener> changeListener= null;
    private ReentrantLock modelLock;
    private NetStatistic statistic;    

    private LinkedList<Node> orphanedNodes = null;
    /**
     * Refresher of the network nodes
     */
    private Thread refreshThread;
    /**
     * Last time that the network model was refreshed 
     */
    private long lastRefreshTime=0;
    /**
     * The ad hoc timeout values for different types of the nodes
     */
    private HashMap<Integer,Integer> timeouts;    
    /**
     * The parameter producer that will create the parameters of the nodes in the network model
     */
    private NodeParameterProducer nodeParameterProducer;
    /**
     * The factory that will create the nodes
     */
    private WSNDemoNodeFactory nodeFactory;

    private int timeDivider=1;
    
    private boolean pause=false;

    /**
     * Constructor by default will create network model 
     */
    public WSNDemoNetModel()
    {
        super();        
        nodeFactory=new DefaultWSNDemoNodeFactory();
        nodeParameterProducer=new DefaultNodeParameterProducer();
        timeouts=new HashMap<>();
        statistic=new NetStatistic();
        modelLock=new ReentrantLock();
        nodesMap= new HashMap<>();
        addressesMap= new HashMap<>();
        changeListener=new HashSet<>();
        refreshThread=new Thread(new NodesRefreshTimer());
        refreshThread.start();
    }
    
    /**
     * @return the time divider
     */
    public int getTimeDivider()
    {
        return timeDivider;
    }
    
    /**
     * sets time divider
     * @param timeDivider 
     */
    public void setTimeDivider(int timeDivider)
    {
        this.timeDivider=timeDivider;
    }
    
    /**
     * Returns timeout interval for specified node type
     * @param nodeType Type of the node
     * @return timeout (scs)
     */
    public int getTimeout(int nodeType)
    {
        Integer result=null;
        synchronized (timeouts) 
        {
            result=timeouts.get(nodeType);
        }
        if(result!=null)
            return result;
        return DEFAULT_TIMEOUT;
    }
    /**
     * Sets timeout interval for specified node type
     * @param nodeType Type of the node
     * @param timeout timeout (scs)
     */
    public void setTimeout(int nodeType,int timeout)
    {
        synchronized (timeouts)
        {
            timeouts.put(nodeType, timeout);
        }
    }

    protected void refresh () {
        // Wakes the refresh thread early only if it has not run for five refresh periods, e.g.
        // 2500 ms when the divider is 1.
        if(System.currentTimeMillis() > this.lastRefreshTime + this.getRefreshTime() * 5 && this.refreshThread != null)
            this.refreshThread.interrupt();
    }

    protected void refreshOrphanedNodes () {
        // A new list is built on every refresh, so callers holding the previous list keep a stale
        // snapshot.
        // Filled before it is published, so a refresh on another thread can't add to it twice.
        LinkedList<Node> orphans = new LinkedList<>();
        synchronized (this.nodesMap) {
            for(WSNDemoNode node : this.nodesMap.values())
                if(node.getParent() == null && node.getParameter(NODE_TYPE_PARAMETER) != null && ((FixPointValue)node.getParameter(NODE_TYPE_PARAMETER).getValue()).getLongValue() != 0)
                    orphans.add(node);
        }
        this.orphanedNodes = orphans;
    }
    /**
     * @param listener 
     * <p>
     * Adds listener for the network model
     * </p>
     */
    public void addModelChangeListener(NetModelChangeListener listener)
    {
        synchronized (changeListener)
        {
            changeListener.add(listener);
        }
    }

    /**
     * @param listener 
     * 
     * <p>
     * Removes listener from the network model
     * </p>
     */
    public void removeModelChangeListener(NetModelChangeListener listener)
    {
        synchronized (changeListener)
        {
            changeListener.remove(listener);
        }
    }
    /**
     * Sets the node parameter producer
     * @param nodeParameterProducer node parameter producer
     */
    public void setNodeParameterProducer(NodeParameterProducer nodeParameterProducer)
    {
        this.nodeParameterProducer=nodeParameterProducer;
    }

    
    public NodeParameterProducer getNodeParameterProducer()
    {
        return nodeParameterProducer;
    }
    /**
     * The nodes created with another factory will have another structure
     * @param factory Factory that can create nodes of the user's demand 
     */
   public void setNodeFactory(WSNDemoNodeFactory factory)
    {
        // The model lock keeps packet processing from adding nodes made by the old factory while
        // the map is cleared.
        getModelLock().lock();
        try
        {
            // changing the factory to be desired one
            this.nodeFactory=factory;
            // nodes list will be cleared
            LinkedList<Node> list = new LinkedList<>();
            // The nodes are copied out before clearing so each one can still be reported as
            // removed.
            list.addAll(this.nodesMap.values());
            this.nodesMap.clear();
            this.refreshStatistic();
            for (Node node : list) {
                this.notifyModelChange(NetModelChangeEvent.NetModelChangeEventType.NODE_REMOVED, node);
            }
        }
        finally
        {
            getModelLock().unlock();
        }
    }
    /**
     * {@inheritDoc }
     */
    
    @Override
    public void processPacket (Packet packet) {
        getModelLock().lock();
        try {
            // the inner parameter will help to know what event occurred
            WSNDemoNode node = this.nodesMap.get(packet.getParameter(FULL_ADDRESS_PARAMETER));
            NetModelChangeEvent.NetModelChangeEventType eventParameter = NetModelChangeEvent.NetModelChangeEventType.NODE_CHANGED;
            Value oldShortAddress = null;

            // if node is new
            if(node == null) {
                // An unknown node is created only from a packet that carries NodeType; any other
                // packet from it is dropped without logging.
                if(packet.getParameter(NODE_TYPE_PARAMETER) != null) {
                    node = this.nodeFactory.createNode();
                    eventParameter = NetModelChangeEvent.NetModelChangeEventType.NODE_ADDED;
                }
                else {
                    throw new RuntimeException("Can't add node without topology packet");
                }
            }
            else
                if(node.getParameter(SHORT_ADDRESS_PARAMETER) != null)
                    oldShortAddress = node.getParameter(SHORT_ADDRESS_PARAMETER).getValue();

            Node parent=null;
            try {
                // The refresh time comes from the packet, not the wall clock, and is compared with
                // the wall clock in removeIdleNodes.
                node.setLastRefreshTime(packet.getTime());
                // for each parameter in the packet
                for(String parameterName : (Collection<String>) (Collection<?>) packet.getParameters()) {
                    // find it in the node parameters
                    NodeParameter oldParameter = node.getParameter(parameterName);
                    if(oldParameter == null) {
                        // Parameters absent from the node are created lazily by the producer, so a
                        // replaced producer affects only new parameter names.
                        oldParameter = this.nodeParameterProducer.createParameter(parameterName);
                        node.putParameter(parameterName, oldParameter);
                    }
                    oldParameter.setValue(packet.getParameter(parameterName), packet.getTime());
                }
                // now new node is initialized

                // setting up the parent node
                parent=getParent(node);
                // A null parent always counts as changed, so an orphan's parent is set again to
                // null.
                boolean parentChanged=(parent != node.getParent() || parent == null);
                // A node that resolves to itself as parent is never linked, which avoids a
                // one-node cycle.
                if(node != parent && parentChanged) {
                    node.setParent(parent);
                }
                // removing nodes addresses that aren't actual 
                if(oldShortAddress != null && packet.getParameter(SHORT_ADDRESS_PARAMETER) != null
                                           && oldShortAddress != packet.getParameter(SHORT_ADDRESS_PARAMETER))
                    synchronized (this.addressesMap){
                        this.addressesMap.remove(oldShortAddress);
                    }
                synchronized (this.nodesMap) {
                    // The node is put in the map only after its parameters are copied, so the full
                    // address key is the one just received.
                    this.nodesMap.put(node.getParameter(FULL_ADDRESS_PARAMETER).getValue(), node);
                    if(packet.getParameter(SHORT_ADDRESS_PARAMETER) != null)                        
                        this.addressesMap.put(packet.getParameter(SHORT_ADDRESS_PARAMETER), packet.getParameter(FULL_ADDRESS_PARAMETER));
                }
                // Runs after the node is stored, because the parent chain may pass back through
                // this node.
                this.removeCycle(node);
                this.refreshStatistic();
                this.notifyModelChange(eventParameter, node);      
            }
            catch (Exception ex) {                  
                // A parse failure after the node is created leaves a new node out of the map, and
                // no event is sent.
                SysLogger.getLogger(this.getClass()).warn("Can't parse packet",ex);
            }
        }
        catch(Exception ex) {
             // packets of unknown nodes without topology information are ignored
        }
        finally
        {
            getModelLock().unlock();
        }
        
        
        
    }

    public void refreshStatistic ()
    {
        // Called under the model lock but reads the map without its monitor.
        this.statistic.nodeCount=this.nodesMap.size();
        this.refreshOrphanedNodes();
        this.statistic.orphanedCount = this.orphanedNodes.size();
    }
    
    /**
     * Removing cycle auto closures from the node
     * @param node 
     */
    public void removeCycle(Node node)
    {
        Node current=node;
        Node parent=current.getParent();
        // Follows the parent chain until it ends or comes back to the starting node. A loop that
        // does not include the start node never ends here.
        while (parent!=null && parent!=node)
        {
            current=parent;
            parent=current.getParent();      
        }
        if (parent==node)
        {
            // Breaking the link at the last node before the start node leaves the chain open at
            // the top.
            current.setParent(null);
            this.refreshStatistic();
            this.notifyModelChange(NetModelChangeEvent.NetModelChangeEventType.NODE_CHANGED, current);
        }
    }
    
    /**
     * Notifies listeners that the network model was changed
     * @param parameter Type of the change
     * @param node Node that was changed
     */
    public void notifyModelChange(NetModelChangeEvent.NetModelChangeEventType parameter,Node node)
    {
        // Each notification may also wake a refresh thread that has stalled.
        this.refresh();
        synchronized (changeListener)
        {
            for (NetModelChangeListener listener:changeListener)
            {
                // Every listener gets its own event object. Listeners run while the listener set
                // is locked, so they must not add or remove listeners.
                NetModelChangeEvent changed = new NetModelChangeEvent(parameter, node);
                listener.changeNetModelState(changed);
            }
        }
    }
    
    public Node getParent(Node node)
    {
        Node parent=null;
        if (node.getParameter("ParentAddress")!=null) 
        {
            // The parent is resolved in two steps: short address to full address, then full
            // address to node. It is null if either lookup is missing.
            parent=nodesMap.get(addressesMap.get(node.getParameter("ParentAddress").getValue()));
        }
        return parent;
    }
    
    /**
     * Returns the earliest refresh time among the nodes
     * @return Earliest last refresh time of the nodes, Long.MAX_VALUE if there are none
     */
    public long getLastWakeupTime()
    {
        long lastTime = Long.MAX_VALUE;
        synchronized (nodesMap)
        {
            for (WSNDemoNode node:nodesMap.values())
            {
                // The smallest refresh time means the node that was heard from longest ago.
                if (lastTime > node.getLastRefreshTime())
                    lastTime=node.getLastRefreshTime();
            }
        }       
        return lastTime;
    }
    
    /**
     * Removes node and set automatically all the links of sub-nodes to it's parent to null
     * @param node
     */
    public void removeNode(Node node)
    {
        synchronized (this.nodesMap)
        {
            for (Node aNode:this.nodesMap.values())
            {
                if (aNode!=node)
                {
                    // Children lose their parent link before the node is removed, so no node
                    // points to a removed parent.
                    if (aNode.getParent()==node)
                    {
                        aNode.setParent(null);
                        this.refreshStatistic();
                        this.notifyModelChange(NetModelChangeEvent.NetModelChangeEventType.NODE_CHANGED, aNode);
                    }
                }
            }
            nodesMap.remove(node.getParameter(FULL_ADDRESS_PARAMETER).getValue());
        }
        synchronized (this.addressesMap)
        {
            // A node without a short address parameter has no address entry to remove.
            if (node.getParameter(SHORT_ADDRESS_PARAMETER) != null)
                addressesMap.remove(node.getParameter(SHORT_ADDRESS_PARAMETER).getValue());
        }
        this.refreshStatistic();
        this.notifyModelChange(NetModelChangeEvent.NetModelChangeEventType.NODE_REMOVED, node);
    }
    
    public void removeAllNodes()
    {
        // The divider is reset before clearing so that later timeouts use the full intervals.
        this.setTimeDivider(1);
        getModelLock().lock();
        try         
        {
            // The nodes are copied to an array first because removeNode changes the map during the
            // loop.
            Object arr[] = nodesMap.values().toArray();
            for (int i=0;i<arr.length;i++)
            {
                this.removeNode((Node)arr[i]);
            }      
            this.refreshStatistic();
        }
        finally
        {
            getModelLock().unlock();        
        }
    }
     
    public void setPause(boolean pause)
    {
        this.pause=pause;
    }
    
    public void removeIdleNodes(long currentTime)
    {
        if(!this.pause) {
            getModelLock().lock();
            try {
                LinkedList<WSNDemoNode> list = new LinkedList<>();
                // Timeouts are in seconds and become milliseconds here. For example, a 20 s
                // timeout with divider 4 is 5000 ms.
                int defaultTimeout = 20;
                synchronized(this.nodesMap) {
                    for(WSNDemoNode node : this.nodesMap.values()) {
                        defaultTimeout = 20;
                        // Throws for a node without NodeType, and that ends the whole pass.
                        FixPointValue parameter = (FixPointValue)node.getParameter("NodeType").getValue();
                        if(parameter != null) {
                            defaultTimeout = getTimeout((int)parameter.getLongValue()) * 1000;
                            defaultTimeout /= this.getTimeDivider();
                            // A node is idle when its last packet is older than its scaled
                            // timeout.
                            if(node.getLastRefreshTime() + defaultTimeout < currentTime)
                                list.add(node);
                        }
                    }
                    // Removal happens after the scan, which avoids changing the map while
                    // iterating it.
                    for(WSNDemoNode aNode : list )
                        this.removeNode(aNode);
                }
                this.refreshStatistic();
            }
            finally
            {
                getModelLock().unlock();
            }       
        }
        
    }
    
    protected ReentrantLock getModelLock()
    {
        return modelLock;
    }
    
    /**
     * Timer to refresh the network of the nodes 
     */
    public class NodesRefreshTimer implements Runnable 
    {
        /**
         * {@inheritDoc }
         */
        @Override
        public void run() 
        {
            // Runs for the life of the process; the thread is started in the constructor and never
            // stopped.
            while(true)
            {
                // one timestamp for the whole pass
                long currentTime=System.currentTimeMillis();
                // The time is recorded before the pass, so refresh() measures from when this pass
                // started.
                lastRefreshTime=currentTime;
                try
                {
                    // removing the idle nodes
                    removeIdleNodes(currentTime);
                    Thread.sleep(getRefreshTime());                    
                }
                catch (Exception ex)
                {
                    // interrupted by refresh() to start the next pass early
                }
            }
        }
        
    }

    /**
     * Returns refresh statistic
     * @return statistic of the network
     */
    public NetStatistic getStatistic()
    {
        return statistic;
    }

    public LinkedList<Node> getOrphanedNodes()
    {
        return this.orphanedNodes;
    }

    public int getNodeCount()
    {
        int result=0;
        synchronized (this.nodesMap)
        {
            result=this.nodesMap.size();        
        }
        return result;
    }

    public Set<Node> getNodes()
    {
        HashSet<Node> result = null;
        synchronized (this.nodesMap)
        {
            result=new HashSet<>(this.nodesMap.values());
        }
        return result;
    }

    /**
     * Return refresh timeout for the network
     * @return refresh period (ms) scaled by the time divider
     */
    private int getRefreshTime()
    {
        // Integer division: the period is 500 ms divided by the divider, e.g. 125 ms for divider
        // 4. A divider of zero makes this throw.
        return REFRESH_TIME/getTimeDivider();
    }

}
