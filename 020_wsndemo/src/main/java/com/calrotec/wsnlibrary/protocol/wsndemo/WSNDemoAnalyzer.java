/*
 * A command-line tool that opens a connection, decodes the WSN demo packets arriving on it and
 * prints chosen parameters as tab-separated rows. The constructor parses arguments of the form
 * "type:params SELECT fields WHERE filters", builds the connection and protocol stream, and
 * registers itself as packet listener. start then connects and waits on the connection monitor.
 * Each packet reaches processPacket, which prints a header once from the first packet and then a
 * row for every packet that passes all filters. Unusable arguments print usage and end the
 * process.
 */
package com.calrotec.wsnlibrary.protocol.wsndemo;

import com.calrotec.wsnlibrary.connection.Connection;
import com.calrotec.wsnlibrary.connection.PluginsConnectionRegistry;
import com.calrotec.wsnlibrary.core.values.FixPointValue;
import com.calrotec.wsnlibrary.core.values.PluginsValueRegistry;
import com.calrotec.wsnlibrary.core.values.Value;
import com.calrotec.wsnlibrary.protocol.Packet;
import com.calrotec.wsnlibrary.protocol.PacketListener;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Properties;

public class WSNDemoAnalyzer implements PacketListener {

    private DefaultWSNDemoXMLStream stream = null;
    private LinkedList<String> displayFields;
    private LinkedList<Filter> filters;
    private boolean printAll = false;
    private boolean first = true;
    
    /**
     * Last value seen per FullAddress, used by printChanges to spot jumps.
     */
    private HashMap<Value, Value> lqiChangeMap = new HashMap<Value, Value>();

    public WSNDemoAnalyzer(String[] args) {
        // Needs at least three arguments. For "File:filename:0 SELECT LQI WHERE
        // ShortAddress=0x0010", the split at the first colon gives type "File" and params
        // "filename:0".
        if (args != null && args.length > 2) {
            int colonInd = args[0].indexOf(":");
            // A colon at position 0, or no colon at all, leads to usage and exit.
            if (colonInd > 0) {
                String type = args[0].substring(0, colonInd);
                String params = args[0].substring(colonInd+1);
                Connection connection = new PluginsConnectionRegistry().createConnection(type, params);
                System.out.println("Connect "+type+" "+params+" "+connection);
                PluginsValueRegistry valueRegistry = new PluginsValueRegistry();
                DefaultWSNDemoXMLFactory factory = new DefaultWSNDemoXMLFactory();
				stream = factory.createProtocol(
						valueRegistry, new Properties());
                // An unknown connection type yields null, which leads to usage and exit.
                if (connection != null) {
                	stream.setConnection(connection);
                    stream.getInputStream().addPacketListener(this);

                    displayFields = new LinkedList<String>();
                    filters = new LinkedList<Filter>();

                    // State 0, before any keyword, ignores tokens; 1 collects fields after SELECT;
                    // 2 collects filters after WHERE. The keywords may come in any order and may
                    // repeat.
                    int state = 0;
                    for (int ind = 1; ind < args.length; ind++) {
                        if (args[ind].equals("SELECT")) {
                            state = 1;
                        } else if (args[ind].equals("WHERE")) {
                            state = 2;
                        } else {
                            switch (state) {
                            case 1:
                                // After "*" no further field names are added; printAll mode
                                // ignores the displayFields list anyway.
                                if (args[ind].equals("*"))
                                    printAll = true;
                                if (!printAll)
                                    displayFields.add(args[ind]);
                                break;
                            case 2:
                                filters.add(new Filter(args[ind]));
                                break;
                            default:
                                break;
                            }
                        }
                    }
                } else {
                    stream = null;
                    printHelp();
                }
            } else {
                printHelp();
            }
        } else {
            printHelp();
        }
    }

    public void start() {
        if (stream != null) {
        	stream.connect();
            // Waits in the monitor's join call, so start does not return until that call ends.
            stream.getConnectionMonitor().join();
        }
    }

    /**
     * One WHERE condition: a parameter name, a comparison code (-1 less, 0 equal, 1 greater) and
     * the text to compare against.
     */
    public class Filter {
        private String fieldName;
        private int compareResult;
        private String strValue;

        public Filter(String strFilter) {
            // Operators are tried in the order =, <, >. For "LQI>100" only '>' is found at index
            // 3, giving field "LQI", value "100" and code 1. An operator at index 0 counts as not
            // found.
            int equallyInd = strFilter.indexOf("=");
            if (equallyInd > 0)
                compareResult = 0;
            else {
                equallyInd = strFilter.indexOf("<");
                if (equallyInd > 0)
                    compareResult = -1;
                else {
                    equallyInd = strFilter.indexOf(">");
                    if (equallyInd > 0)
                        compareResult = 1;
                }
            }
            // With no usable operator, fieldName and strValue stay null and the code stays 0.
            if (equallyInd > 0) {
                fieldName = strFilter.substring(0, equallyInd);
                strValue = strFilter.substring(equallyInd+1);
            }
        }

        public Filter(String name, int equally, String value) {
            fieldName = name;
            compareResult = equally;
            strValue = value;
        }

        public boolean verify(Packet packet) {
            boolean result = false;
            Value value = packet.getParameter(fieldName);
            if (value != null) {
                // The clone keeps the packet value's type, so the filter text is parsed as that
                // type before comparing.
                Value compareValue = (Value) value.clone();
                compareValue.setValue(strValue);
                // Matches only when compareTo returns exactly the stored code; a packet lacking
                // the parameter never matches.
                if (value.compareTo(compareValue) == compareResult)
                    result = true;
            }
            return result;
        }

    }

    /**
     * Prints a row only when a selected field changes by more than 5 from the last value stored
     * for the packet's FullAddress. It uses the same header and filters as printAll.
     */
    public void printChanges(Packet packet) {
        if (first) {
        	if (printAll) {
				for (String parameterName : (Collection<String>) (Collection) packet.getParameters()) {
					System.out.print(parameterName + "\t");
				}
        	} else {
        		for (String parameterName : displayFields) {
        			System.out.print(parameterName + "\t");
        		}
        	}
            System.out.println();
            first = false;
        }
	    
        boolean suit = true;
        for (Filter filter : filters) {
            // Every filter runs and one false keeps suit false; with no filters every packet
            // passes.
            suit &= filter.verify(packet);
		}
        
        if (suit) {
        	if (printAll) {
				for (String parameterName : (Collection<String>) (Collection) packet.getParameters()) {
					Value value = packet.getParameter(parameterName);
					if (value != null)
						System.out.print(value.toString("%d") + "\t");
					else
						System.out.print("null\t");
				}
        	} else {
        		for (String parameterName : displayFields) {
					Value value = packet.getParameter(parameterName);

					// Example: stored 40, new 47 gives a difference of 7, which is more than 5, so
					// address, node type, old and new values are printed. Both values must be
					// FixPointValue.
					Value lastValue = lqiChangeMap.get(packet.getParameter("FullAddress"));
					if (lastValue instanceof FixPointValue && value instanceof FixPointValue &&
						Math.abs(((FixPointValue)lastValue).getLongValue() - ((FixPointValue)value).getLongValue()) > 5) {
						System.out.print(packet.getParameter("FullAddress") + "\t");
						System.out.print(packet.getParameter("NodeType") + "\t");
						System.out.print("Old: " + lastValue.toString("%d") + "\t");
						System.out.print("New: " + value.toString("%d") + "\t");
						System.out.println();
					}
					
					// Stored whether or not a line was printed. The map keeps one value per
					// address, so each field is compared with whatever was stored last for that
					// address.
					lqiChangeMap.put(packet.getParameter("FullAddress"), value);
        		}
        	}
        }
    }
    
    /**
     * Prints one tab-separated row per packet that passes all filters. Fixed-point values are
     * printed with "%d", other values with toString, and missing ones as "null".
     */
    public void printAll(Packet packet) {
        if (first) {
        	// The header comes from the first packet only; later packets with other parameter sets
        	// print under that same header.
        	if (printAll) {
				for (String parameterName : (Collection<String>) (Collection) packet.getParameters()) {
					System.out.print(parameterName + "\t");
				}
        	} else {
        		for (String parameterName : displayFields) {
        			System.out.print(parameterName + "\t");
        		}
        	}
            System.out.println();
            first = false;
        }
	    
        boolean suit = true;
        for (Filter filter : filters) {
            suit &= filter.verify(packet);
		}
        
        if (suit) {
        	if (printAll) {
				for (String parameterName : (Collection<String>) (Collection) packet.getParameters()) {
					Value value = packet.getParameter(parameterName);
					// "%d" takes only fixed-point values; the others (float, uint64) print as the
					// selected fields do.
					if (value instanceof FixPointValue)
						System.out.print(value.toString("%d") + "\t");
					else if (value != null)
						System.out.print(value.toString() + "\t");
					else
						System.out.print("null\t");
				}
        	} else {
        		for (String parameterName : displayFields) {
					Value value = packet.getParameter(parameterName);
					if (value != null) {
						if (value instanceof FixPointValue)
							System.out.print(value.toString("%d") + "\t");
						else
							System.out.print(value.toString() + "\t");
					} else
						System.out.print("null\t");
        		}
        	}
			System.out.println();
        }
    }

    /**
     * Every packet goes to printAll, which applies the filters itself.
     */
    public void processPacket(Packet packet) {
    	printAll(packet);
    }
    
    public void printHelp() {
        System.out.println("Usage exapmle:");
        System.out.println("File:filename:0 SELECT LQI WHERE ShortAddress=0x0010");

        // Ends the JVM, so a constructor that reaches printHelp never returns.
        System.exit(0);
    }

}
