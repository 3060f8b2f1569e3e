/*
 * Holds one printer's addresses and builds the HTTP URLs for its console and its nodes. The
 * console URLs use consoleIp and consolePort, and fall back to hostName's address with port 8119
 * when either is blank. The node URLs keep the given node's address but always use port 8111.
 * setHostName picks a reachable node from the parallel nodeIpList/nodePortList arrays according to
 * clusterMode. It records failed nodes in nodePool so that they are skipped for 30 minutes, then
 * writes the chosen ip:port into hostName.
 */
package com.miteren.bsmobileprint.obj;

import com.miteren.bsmobileprint.util.CommonUtil;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

public class Printer {

	public String printerName;
	public String hostName;
	public boolean isSelected;//record selected printer in printer list
	/**
	 * setHostName acts on "LOAD_BALANCE" and "FAIL_OVER"; null takes the single-node path.
	 */
	public String clusterMode=null;
	public int defaultNode=0;
	/**
	 * Built on the first clustered setHostName call with one entry per node, in index order, so a
	 * node's position in the pool equals its number.
	 */
	public ArrayList<NodeNotes> nodePool=new ArrayList<NodeNotes>();
    public String nodeHostName;
    public String consoleIp;
    public String consolePort;
    public String[] nodeIpList;
    public String[] nodePortList;
    public String[] nodeNameList;

	public Printer() {
		// Default address used until setHostName replaces it.
		hostName = "192.168.1.103:8119";
		isSelected = false;
	}

	public String getConsoleIpPort() {
		// Console fields never set, or set empty, fall back to hostName's address and port 8119.
		if (CommonUtil.isBlank(consoleIp) | CommonUtil.isBlank(consolePort)) {
			consoleIp = hostName.substring(0, hostName.lastIndexOf(":"));
			consolePort = "8119";
		}
		return consoleIp+":"+consolePort;
	}

    public String getUploadUrl(String currentNodeIP){
        nodeHostName = currentNodeIP.substring(0,currentNodeIP.lastIndexOf(":")) + ":8111";
        return "http://" + nodeHostName + "/mobileproxy/web_upload";
    }
    
    public String getPrintingUrl(String currentNodeIP){
        nodeHostName = currentNodeIP.substring(0,currentNodeIP.lastIndexOf(":")) + ":8111";
        return "http://" + nodeHostName + "/mobileproxy/web_printing";
    }

    public String getPreviewUrl(String currentNodeIP){
        nodeHostName = currentNodeIP.substring(0,currentNodeIP.lastIndexOf(":")) + ":8111";
        return "http://" + nodeHostName + "/mobileproxy/preview";
    }

    public String getNotifyUrl(String currentNodeIP){
        nodeHostName = currentNodeIP.substring(0,currentNodeIP.lastIndexOf(":")) + ":8111";
        return "http://" + nodeHostName + "/mobileproxy/getjobnotify";
    }

    public String getCheckLicense(String currentNodeIP){
        nodeHostName = currentNodeIP.substring(0,currentNodeIP.lastIndexOf(":")) + ":8111";
        return "http://" + nodeHostName + "/mobileproxy/checklicense";
    }

    public String getPrintRangeUrl(String currentNodeIP){
        nodeHostName = currentNodeIP.substring(0,currentNodeIP.lastIndexOf(":")) + ":8111";
        return "http://" + nodeHostName + "/mobileproxy/print_range";
    }

	public String getConsoleUrl() {
		if (CommonUtil.isBlank(consoleIp) | CommonUtil.isBlank(consolePort)) {
			consoleIp = hostName.substring(0, hostName.lastIndexOf(":"));
			consolePort = "8119";
		}
		return "http://"+consoleIp+":"+consolePort+"/console/cardListener";
	}

	public String getModuleIPUrl() {
		if (CommonUtil.isBlank(consoleIp) | CommonUtil.isBlank(consolePort)) {
			consoleIp = hostName.substring(0, hostName.lastIndexOf(":"));
			consolePort = "8119";
		}
		return "http://" + consoleIp + ":" + consolePort	+ "/console/mfpModuleManager";
	}

	public String getJobHandlerUrl() {
		if (CommonUtil.isBlank(consoleIp) | CommonUtil.isBlank(consolePort)) {
			consoleIp = hostName.substring(0, hostName.lastIndexOf(":"));
			consolePort = "8119";
		}
		return "http://" + consoleIp + ":" + consolePort	+ "/console/jobHandler";
	}
	
	// Always probes the node port 8111; the given port is not used.
	public static boolean isConnectable(String ip, int port, int timeout )
	{
	    // Succeeds only if a TCP connection opens within timeout milliseconds; any exception,
	    // including an unresolvable host, yields false.
	    try{
	        Socket    s  = new Socket();

	        InetSocketAddress isa = new InetSocketAddress(ip,8111);        // resolves the host name
	        s.connect(isa, timeout);        // Throws IOException     
	        s.close();
	        return true;
	    } catch(Exception ee){
	        // unreachable host: not connectable
	    }
	    return false;
	}
	
	/**
	 * Returns true only after hostName points at a node that accepted a connection, except that
	 * the single-node path sets hostName before probing.
	 */
	public boolean setHostName() {
		ArrayList<Integer> nodeList = new ArrayList<Integer>();
		if(clusterMode!=null && nodeNameList.length!=1){
			if(clusterMode.equals("LOAD_BALANCE")){
				// On the first call every node is a candidate; later calls keep only nodes with no
				// failure or with a failure older than 30 minutes.
				if (nodePool.size() == 0) {
					
					for (int i = 0; i < nodeNameList.length; i++) {
						nodeList.add(i);
						NodeNotes node=new NodeNotes();
						node.setNodeIp(nodeIpList[i]);
						node.setNumber(i);
						nodePool.add(node);
					}
				}else{
					for (NodeNotes notes: nodePool) {
						if(notes.getFailDate()==null){
							nodeList.add(notes.getNumber());
							continue;
						}
						// retry nodes that failed more than 30 minutes ago
						Date date=new Date();
						if(date.getTime()-notes.getFailDate().getTime()>1800000){
							nodeList.add(notes.getNumber());
						}
					}
				}
				// If every node failed within the last 30 minutes, the method returns false and
				// leaves hostName unchanged.
				if(nodeList.size()==0) return false;
				Random r = new Random();
				int randomNumber = r.nextInt(nodeList.size());
				// randomNumber is a position in nodeList and nodeNumber is a node index; with
				// nodeList [0, 2, 3], position 1 picks node 2.
				int nodeNumber=nodeList.get(randomNumber);
				int port = Integer.parseInt(nodePortList[nodeNumber]);
				while(nodeList.size()>0){
					// An unreachable node gets a fail date and is dropped, then another candidate
					// is drawn at random; the loop ends on a reachable node or an empty list.
					if(!isConnectable(nodeIpList[nodeNumber], port, 5000)){
						nodePool.get(nodeNumber).setFailDate(new Date());
						nodeList.remove(randomNumber);
						if(nodeList.size()==0) break;
						randomNumber = r.nextInt(nodeList.size());
						nodeNumber = nodeList.get(randomNumber);
						port = Integer.parseInt(nodePortList[nodeNumber]);
						
					}else if(isConnectable(nodeIpList[nodeNumber], port, 5000)){
						break;
					};
				}
					
				if(nodeList.size()==0) return false;
				hostName =nodeIpList[nodeNumber]+":"+nodePortList[nodeNumber];
				return true;
			}else if(clusterMode.equals("FAIL_OVER")){
				if (nodePool.size() == 0) {
					
					for (int i = 0; i < nodeNameList.length; i++) {
						nodeList.add(i);
						NodeNotes node=new NodeNotes();
						node.setNodeIp(nodeIpList[i]);
						node.setNumber(i);
						nodePool.add(node);
					}
				}else{
					for (NodeNotes notes: nodePool) {
						if(notes.getFailDate()==null){
							nodeList.add(notes.getNumber());
							continue;
						}
						// retry nodes that failed more than 30 minutes ago
						Date date=new Date();
						if(date.getTime()-notes.getFailDate().getTime()>1800000){
							nodeList.add(notes.getNumber());
						}
					}
				}
				while(nodeList.size()>0){
					int port = Integer.parseInt(nodePortList[nodeList.get(0)]);
					if(isConnectable(nodeIpList[nodeList.get(0)], port, 5000)){
						defaultNode=nodeList.get(0);
						break;
					}else{
						nodePool.get(nodeList.get(0)).setFailDate(new Date());
						nodeList.remove(0);
					}
				}
				if(nodeList.size()==0) return false;
				hostName =nodeIpList[defaultNode]+":"+nodePortList[defaultNode];
				return true;
				
			}
			// Any other clusterMode value is rejected.
			return false;
		}else{
			// Without a cluster mode, or with one node, node 0 is always used with a 3000 ms probe
			// instead of 5000 ms.
			hostName =nodeIpList[0]+":"+nodePortList[0];
			defaultNode=0;
			int port = Integer.parseInt(nodePortList[0]);
			return  isConnectable(nodeIpList[0], port, 3000);
		}
	}
	
}
