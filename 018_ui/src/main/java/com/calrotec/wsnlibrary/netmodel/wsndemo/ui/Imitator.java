/*
 * Simulates a network without hardware. A background thread grows a random tree of up to
 * NODES_COUNT nodes and, every 100 ms, sends each PacketListener a packet with one node's type,
 * addresses and parent. One node is added per packet until the limit is reached, after which
 * existing nodes are re-announced at random.
 */
package com.calrotec.wsnlibrary.netmodel.wsndemo.ui;

import com.calrotec.wsnlibrary.core.values.UByteValue;
import com.calrotec.wsnlibrary.core.values.ULongValue;
import com.calrotec.wsnlibrary.core.values.UShortValue;
import com.calrotec.wsnlibrary.protocol.BasicPacket;
import com.calrotec.wsnlibrary.protocol.Packet;
import com.calrotec.wsnlibrary.protocol.PacketListener;
import com.calrotec.wsnlibrary.syslogger.SysLogger;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class Imitator implements Runnable {

  /**
   * Listeners are called on the imitator thread while this list is locked.
   */
  private List<PacketListener> listeners;

  public class ImitNode {
    public int type;
    public int addr;
    public int parent;
  }

  private boolean stop = false;
  private List<ImitNode> nodes;
  private float ROUTER_PERCENT = 0.7f;
  private int NODES_COUNT = 300;

  private int coordCount = 0;

  public Imitator() {
    nodes = new ArrayList<ImitNode>();
    listeners = new LinkedList<PacketListener>();
  }

  public void addPacketListener(PacketListener listener) {
    synchronized(listeners) {
      listeners.add(listener);
    }
  }

  public void start() {
    Thread thread = new Thread(this);
    // Each call starts a new thread over the same node list, and stop sets the single flag the
    // loop checks once per packet.
    stop = false;
    thread.start();
  }

  public void stop() {
    stop = true;
  }

  // Node types: 0 - coordinator, 1 - router, 2 - end device
  public ImitNode generateNode() {
    ImitNode n = new ImitNode();
    // The first node drawn into the 70% branch becomes the coordinator at address 0, and later
    // ones there become routers. All others get nodes.size() + 1, so a node that is about to
    // become the 6th in the list gets address 6.
    if ((float)Math.random() < ROUTER_PERCENT) {
      if (coordCount == 0) {
        coordCount++;
        n.type = 0;
        n.addr = 0;
      }
      else {
        n.type = 1;
        n.addr = nodes.size() + 1;
      }
    }
    else {
      n.type = 2;
      n.addr = nodes.size() + 1;
    }
    float random = (float)Math.random();
    int parent = -1;
    // Starts at a random index and scans forward for a coordinator or router, then backward from
    // the same index; e.g. with 10 nodes and random 0.45 both scans start at index 4. If neither
    // scan finds one, the parent is 0.
    for (int i = (int)(nodes.size() * random); i < nodes.size(); i++) {
      if (nodes.get(i).type < 2) {
        parent = nodes.get(i).addr;
        break;
      }
    }
    if ((parent == -1) && (nodes.size() > 0)) {
      for (int i = (int)(nodes.size() * random); i >= 0; i--) {
        if (nodes.get(i).type < 2) {
          parent = nodes.get(i).addr;
          break;
        }
      }
    }
    if (parent == -1) {
      parent = 0;
    }
    n.parent = parent;

    return n;
  }

  public void run() {
    while (!stop) {
      BasicPacket p = new BasicPacket();
      p.setTime(System.currentTimeMillis());

      ImitNode n;
      if (nodes.size() < NODES_COUNT) {
        n = generateNode();
        nodes.add(n);
      } else {
        n = nodes.get((int)(Math.random() * (nodes.size() - 1)));
      }

      UByteValue nodeType = new UByteValue();
      nodeType.setLongValue(n.type);
      p.addParameter("NodeType",nodeType);

      ULongValue fullAddress = new ULongValue();
      // The address becomes an 8-digit hex string, e.g. 26 gives 0x0000001A.
      fullAddress.setValue(String.format("0x%08X", n.addr));
      p.addParameter("FullAddress", fullAddress);

      UShortValue shortAddress = new UShortValue();
      shortAddress.setLongValue(n.addr);
      p.addParameter("ShortAddress", shortAddress);

      UShortValue parentAddress = new UShortValue();
      parentAddress.setLongValue(n.parent);
      p.addParameter("ParentAddress", parentAddress);

      notifyListeners(p);
      try {
        Thread.sleep(100);
      } catch (InterruptedException ex) {
        SysLogger.getLogger(getClass()).error("Sleep interrupted",ex);
      }
    }
  }

  public void notifyListeners(Packet p) {
    synchronized (listeners) {
      for (PacketListener pl : listeners)
        pl.processPacket(p);
    }
  }
}
