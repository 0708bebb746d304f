/*
 * Fetches cluster information from remote web manager servers over HTTP, turns each response into
 * cluster and server objects, and stores them in the shared DataCenter, TaskCenter and
 * PollingManager singletons. getClusterProperty and getUDPResponse first try the task's connect
 * IP. If that fails, they fall back to getClusterPropertyWithRetry, which walks the manager IP and
 * then the public IPs. Every successful property response goes through analyzeClusterList, which
 * builds a ClusterObject and its servers via analyzeServer, and may call getComment for one more
 * request. When no server succeeds, the retry path marks the cluster status unknown and, for
 * realtime clusters, sets its polling status to "-1".
 */
package clusterlist.business;

import clusterlist.data.ClusterObject;
import clusterlist.data.DataCenter;
import clusterlist.data.ServerObject;
import clusterlist.data.udp.DetailCluster;
import clusterlist.data.udp.UpdateTask;
import clusterlist.gui.util.CLPGuiUtil;
import clusterlist.log.ClsWebmanagerLog;
import clusterlist.net.http.HttpConnection;
import clusterlist.net.http.HttpException;
import clusterlist.net.http.HttpInterruptException;
import clusterlist.net.http.RequestBody;
import clusterlist.net.http.ResponseAnalyzer;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;

/**
 * [Overview] This class would send request to clwebmanager(s) to get
 *            cluster(s) information. It would also update the data center.
 *
 */
public class HttpRequestManager {

	/**
	 * Integer results returned by the public methods; ERRCODE_SUCCESS and ERRCODE_DATA_IGNORE are
	 * also compared with the ErrorCode field that the remote side returns. Negative values are
	 * produced locally: -1 for a null task, -99 when no server gave an answer, -100 when
	 * getCLMPollingStatus sees a down cluster.
	 */
	public static final int ERRCODE_DEFAULT        = -99;
	public static final int ERRCODE_CLUSTER_DOWN   = -100;
	public static final int ERRCODE_UPDATE_METHOD_ERR = -1;
	public static final int ERRCODE_SUCCESS        = 0;
	public static final int ERRCODE_DATA_PART_ERR  = 1;
	public static final int ERRCODE_DATA_ALL_ERR   = 2;
	public static final int ERRCODE_DATA_IGNORE	   = 3;

	/**
	 * [Function Name]  getClusterProperty()
	 * [Description]    this function would send the request of getting cluster's
	 *                  information to clwebmanager; and then update the data center.
	 * [Argument]       an UpdateTask: this function will send request for the
	 *                  cluster specified in the UpdateTask.
	 * [Return Value]   errorCode
	 * [Exception]      HttpException:
	 */
	public static int getClusterProperty(UpdateTask updateTask) throws HttpException, HttpInterruptException {
		// A null task returns -1 at once, with no network call and no change to shared state.
		if (updateTask == null) {
			return ERRCODE_UPDATE_METHOD_ERR;
		}
		// Stays -99 only if no server answers; the same value is passed to the retry so that it
		// survives when no fallback server can be tried.
		int errorCode = ERRCODE_DEFAULT; //error code when return
		int port = updateTask.getPort();
		String protocol = updateTask.getProtocol();
		InetAddress connectIP = updateTask.getConnectIP();
		String serverIP = null;
		if (connectIP != null) {
			serverIP = connectIP.getHostAddress();
		} else {
			//can not find clwebmanager to connect
			return getClusterPropertyWithRetry(updateTask, ERRCODE_DEFAULT);
		}
		HttpConnection connection = new HttpConnection(serverIP,port,protocol);
		RequestBody request = new RequestBody();
		request.setRequestMethod(RequestBody.METHOD_GET);
		request.setCommand("GetClusterProperty");
		request.addParamater("ClusterName",updateTask.getClusterName());
		request.addParamater("Count","0");
		// The client version and UDP port come from DataCenter and are sent with every request;
		// getClusterPropertyWithRetry builds the same parameters and must stay in step with this
		// request.
		request.addParamater("ClientVersion",
				String.valueOf(DataCenter.getInstance().getPolicyData().getVersion()));
		request.addParamater("ClientPort", 
				String.valueOf(DataCenter.getInstance().getConfigData().getUdpPort()));
		ResponseAnalyzer analyzer;
		try {
			ClsWebmanagerLog.getInstance().writeLog(
					Level.FINE, "connecting to cluster: {0} server:{1}", updateTask.getClusterName(), serverIP);
			analyzer = connection.sendRequest(request);
		} catch (HttpException e) {
			ClsWebmanagerLog.getInstance().writeLog(Level.WARNING, "failed connect to cluster: {0} using connect ip: {1}. Try other servers.", updateTask.getClusterName(), serverIP);
			// The retry skips serverIP, because it equals the task's connect IP that just failed.
			return getClusterPropertyWithRetry(updateTask, ERRCODE_DEFAULT);
		}
		errorCode = analyzer.getIntByName("ErrorCode");
		if (errorCode != ERRCODE_SUCCESS) {
			// A nonzero remote code is passed on, so that it is still the result if the retry
			// reaches no other server.
			return getClusterPropertyWithRetry(updateTask, errorCode);
		}
		// Returns null when the response names a different cluster that DataCenter does not know;
		// in that case shared state is left unchanged.
		DetailCluster detailCluster = analyzeClusterList(analyzer, updateTask.getClusterName(), serverIP, port, protocol);
		ClsWebmanagerLog.getInstance().writeLog(Level.FINE, "cluster: {0} get information successfully.", updateTask.getClusterName());
		if (detailCluster != null) {
			ClusterObject clsObj = detailCluster.getClsObj();
			// A failed DataCenter update is only logged; the connect IP and the polling data below
			// are still recorded.
			if (DataCenter.getInstance().updateCluster(clsObj)) {
				//update successfully
				ClsWebmanagerLog.getInstance().writeLog(Level.FINE, "cluster: {0} updated successfully", updateTask.getClusterName());
			} else {
				ClsWebmanagerLog.getInstance().writeLog(Level.SEVERE, "cluster: {0} updated failed.", updateTask.getClusterName());
			}
			TaskCenter.getInstance().updateConnectIP(updateTask.getClusterName(),connectIP);
			// Realtime clusters take their polling status from the response; all others get their
			// polling time set to the current time instead.
			if (clsObj.supportRealtime()) {
				TaskCenter.getInstance().updatePollingStatus(updateTask.getClusterName(), detailCluster.getPollingStatus());
			} else {
				PollingManager.getInstance().updatePollingTime(updateTask.getClusterName(), System.currentTimeMillis());
			}
		}
		return errorCode;
	}

	/**
	 * [Function Name] getUDPResponse()
	 * [Description]   when received the UDP response message, we should get the
	 * 				   detailed cluster information.
	 * [Argument]      an UpdateTask carrying the message type and response code
	 * [Return Value]  errorCode
	 * [Exception]     HttpException:
	 */
	public static int getUDPResponse(UpdateTask updateTask) throws HttpException, HttpInterruptException{
		if (updateTask == null) {
			return ERRCODE_UPDATE_METHOD_ERR;
		}
		int errorCode = ERRCODE_UPDATE_METHOD_ERR;

		int port = updateTask.getPort();
		String protocol = updateTask.getProtocol();
		InetAddress connectIP = updateTask.getConnectIP();
		String serverIP = connectIP.getHostAddress();
		int responseCode = updateTask.getResponseCode();

		HttpConnection connection = new HttpConnection(serverIP, port, protocol);
		RequestBody request = new RequestBody();
		// Unlike the property requests, this one forwards the task's MsgType and ResponseCode so
		// that the remote side can match the UDP message.
		request.setCommand("UDPResponse");
		request.addParamater("ClusterName", updateTask.getClusterName());
		request.addParamater("Count", "0");
		request.addParamater("ClientVersion",
				String.valueOf(DataCenter.getInstance().getPolicyData().getVersion()));
		request.addParamater("ClientPort",
				String.valueOf(DataCenter.getInstance().getConfigData().getUdpPort()));
		request.addParamater("MsgType", updateTask.getMsgType());
		request.addParamater("ResponseCode", String.valueOf(responseCode));
		ResponseAnalyzer analyzer = null;
		try {
			ClsWebmanagerLog.getInstance().writeLog(
					Level.FINE, "connecting to cluster: {0} server:{1}", updateTask.getClusterName(), serverIP);
			analyzer = connection.sendRequest(request);
		} catch (HttpException e) {
			ClsWebmanagerLog.getInstance().writeLog(Level.WARNING, "failed connect to cluster: {0} using connect IP:{1}. Try other servers.", updateTask.getClusterName(), serverIP);
			//try other servers in this cluster to connect
			if (responseCode == 0) {
				return getClusterPropertyWithRetry(updateTask, ERRCODE_DEFAULT);
			} else {
				return ERRCODE_DATA_IGNORE;
			}
		}
		errorCode = analyzer.getIntByName("ErrorCode");

		// An ignore code from the remote side is returned as is, with no retry and no update.
		if (errorCode == ERRCODE_DATA_IGNORE) {
			return ERRCODE_DATA_IGNORE;
		} else if (errorCode != ERRCODE_SUCCESS) {
			return getClusterPropertyWithRetry(updateTask, errorCode);
		}
		DetailCluster detailCluster = analyzeClusterList(analyzer, updateTask.getClusterName(), serverIP, port, protocol);
		ClsWebmanagerLog.getInstance().writeLog(Level.FINE, "cluster: {0} get information successfully.", updateTask.getClusterName());
		if (detailCluster != null) {
			ClusterObject clsObj = detailCluster.getClsObj();
			if (DataCenter.getInstance().updateCluster(clsObj)) {
				ClsWebmanagerLog.getInstance().writeLog(Level.FINE, "cluster: {0} updated successfully", updateTask.getClusterName());
			} else {
				ClsWebmanagerLog.getInstance().writeLog(Level.SEVERE, "cluster: {0} updated failed.", updateTask.getClusterName());
			}
			TaskCenter.getInstance().updateConnectIP(updateTask.getClusterName(),connectIP);
			// Unlike getClusterProperty, the polling status is always written. For a non-realtime
			// cluster, analyzeClusterList has already set that status to "-1".
			TaskCenter.getInstance().updatePollingStatus(updateTask.getClusterName(), detailCluster.getPollingStatus());
		}
		return errorCode;
	}

	/**
	 * [Description]     GetCLMPollingStatus
	 * 					 get the polling status of the cluster and update the task center.
	 * [Argument]        an UpdateTask for the cluster
	 * [Return Value]    errorCode
	 * [Exception]       HttpException:
	 */
	public static int getCLMPollingStatus(UpdateTask updateTask) throws HttpException, HttpInterruptException {
		if (updateTask == null) {
			return ERRCODE_UPDATE_METHOD_ERR;
		}
		int errorCode = ERRCODE_DEFAULT;
		int port = updateTask.getPort();
		String protocol = updateTask.getProtocol();
		InetAddress connectIP = updateTask.getConnectIP();
		String serverIP = null;
		if (connectIP != null) {
			serverIP = connectIP.getHostAddress();
		} else {
			// Without a connect IP this returns -99 at once; there is no fallback to other servers
			// here.
			return ERRCODE_DEFAULT;
		}
		HttpConnection connection = new HttpConnection(serverIP,port,protocol);
		RequestBody request = new RequestBody();
		request.setRequestMethod(RequestBody.METHOD_GET);
		request.setCommand("GetCLMPollingStatus");
		request.addParamater("ClientVersion",
				String.valueOf(DataCenter.getInstance().getPolicyData().getVersion()));
		request.addParamater("ClientPort",
				String.valueOf(DataCenter.getInstance().getConfigData().getUdpPort()));
		// An HttpException from sendRequest is not caught and reaches the caller.
		ResponseAnalyzer analyzer = connection.sendRequest(request);
		errorCode = analyzer.getIntByName("ErrorCode");
		// ClusterProStatus is read before the error check but is only used when ErrorCode is 0.
		int clusterStatus = analyzer.getIntByName("ClusterProStatus");
		if (errorCode != ERRCODE_SUCCESS) {
			return errorCode;
		}
		//if cluster is down
		if (clusterStatus == 1) {
			// A status of 1 returns -100 without touching TaskCenter.
			return ERRCODE_CLUSTER_DOWN;
		}
		String pollingStatus = analyzer.getValueByName("CLMPollingStatus");
		// Both the polling status and the connect IP are updated only after a successful, not-down
		// answer.
		TaskCenter.getInstance().updatePollingStatus(updateTask.getClusterName(), pollingStatus);
		TaskCenter.getInstance().updateConnectIP(updateTask.getClusterName(),connectIP);
		return errorCode;
	}

	/**
	 * [Function Name] getClusterPropertyWithRetry
	 * [Description]   This function would connect to all servers in
	 *                 the same cluster with updateTask
	 * [Parameter]     a UpdateTask updateTask: updateTask is a class which contains cluster's information.
	 *                 it would connect cluster's managerIP and public IPs, skipping the conn ip.
	 * [Return Value]  return 0 when get information successfully, or return non-zero for failed
	 */
	public static int getClusterPropertyWithRetry(UpdateTask updateTask, int errCode) throws HttpException,
			HttpInterruptException {
		if (updateTask == null) {
			return ERRCODE_UPDATE_METHOD_ERR;
		}
		int errorCode = errCode; //error code when return
		int port = updateTask.getPort();
		String protocol = updateTask.getProtocol();
		Vector<InetAddress> ipList = updateTask.getPubIPList();
		if (updateTask.getMgrIP()!= null) {
			// The manager IP is inserted at index 0, so it is tried before any public IP.
			ipList.add(0,updateTask.getMgrIP());
		}
		Iterator<InetAddress> iterator = ipList.iterator();
		ClusterObject clsObj = null;

		DetailCluster detailCluster = null;
		ResponseAnalyzer analyzer = null;
		String serverIP = null;
		InetAddress connectIP = null;
		// The loop stops at the first server whose ErrorCode is 0. analyzer, serverIP and
		// connectIP then still refer to that server for the parsing below.
		while (iterator.hasNext()) {
			connectIP = iterator.next();
			serverIP = connectIP.getHostAddress();
			//skip if already tried
			if (updateTask.getConnectIP()!= null &&
					serverIP.equals(updateTask.getConnectIP().getHostAddress())) {
				continue;
			}
			HttpConnection connection = new HttpConnection(serverIP, port, protocol);
			RequestBody request = new RequestBody();
			request.setRequestMethod(RequestBody.METHOD_GET);
			request.setCommand("GetClusterProperty");
			request.addParamater("ClusterName", updateTask.getClusterName());
			request.addParamater("Count", "0");
			request.addParamater("ClientVersion",
					String.valueOf(DataCenter.getInstance().getPolicyData().getVersion()));
			request.addParamater("ClientPort",
					String.valueOf(DataCenter.getInstance().getConfigData().getUdpPort()));
			try {
				ClsWebmanagerLog.getInstance().writeLog(Level.FINE, "connecting to cluster: {0} server:{1}", updateTask.getClusterName(), serverIP);
				analyzer = connection.sendRequest(request);
			} catch (HttpException e) {
				ClsWebmanagerLog.getInstance().writeLog(Level.WARNING, "failed connect to cluster: {0} server:{1}. Try other servers.", updateTask.getClusterName(), serverIP);
				// A connection failure on the last list entry marks the cluster unknown and
				// rethrows; earlier failures move on. For example, with list [mgr, pub1] and
				// connect IP pub1, a failure on mgr continues, pub1 is skipped, and the loop ends
				// without throwing.
				if (!iterator.hasNext()) {
					//no server left to try
					clsObj = DataCenter.getInstance().getCluster(updateTask.getClusterName());
					if (clsObj != null) {
						DataCenter.getInstance().setStatusUnknown(updateTask.getClusterName());
						//modify polling status
						if (clsObj.supportRealtime()) {
							TaskCenter.getInstance().updatePollingStatus(updateTask.getClusterName(), "-1");
						}
						ClsWebmanagerLog.getInstance().writeLog(Level.SEVERE, "connect to cluster: {0} failed.", updateTask.getClusterName());
					}
					throw e;
				} else {
					continue;
				}
			}
			// A nonzero code does not stop the loop. The next server is tried, so the result is
			// the code of the last server that answered.
			errorCode = analyzer.getIntByName("ErrorCode");
			if (errorCode == ERRCODE_SUCCESS) {
				break;
			}
		}
		// Also reached when no candidate was contacted (an empty list, or only the connect IP);
		// errorCode is then the errCode passed in.
		if (errorCode != ERRCODE_SUCCESS) { //if the cluster returns an error
			clsObj = DataCenter.getInstance().getCluster(updateTask.getClusterName());
			if (clsObj != null) {
				DataCenter.getInstance().setStatusUnknown(updateTask.getClusterName());
				//modify polling status
				if (clsObj.supportRealtime()) {
					TaskCenter.getInstance().updatePollingStatus(updateTask.getClusterName(), "-1");
				}
				ClsWebmanagerLog.getInstance().writeLog(Level.SEVERE, "cluster: {0} return with error code {1}.", updateTask.getClusterName(), String.valueOf(errorCode));
			}
		} else {
			detailCluster = analyzeClusterList(analyzer, updateTask.getClusterName(), serverIP, port, protocol);
			ClsWebmanagerLog.getInstance().writeLog(Level.FINE, "cluster: {0} get information successfully.", updateTask.getClusterName());
			if (detailCluster != null) {
				clsObj = detailCluster.getClsObj();
				// The connect IP recorded here is the fallback server that succeeded, not the
				// task's original connect IP.
				TaskCenter.getInstance().updateConnectIP(updateTask.getClusterName(),connectIP);
				if (clsObj.supportRealtime()) {
					TaskCenter.getInstance().updatePollingStatus(updateTask.getClusterName(), detailCluster.getPollingStatus());
				} else {
					PollingManager.getInstance().updatePollingTime(updateTask.getClusterName(), System.currentTimeMillis());
				}
				// Here DataCenter is updated after TaskCenter and PollingManager, and its boolean
				// result is ignored.
				DataCenter.getInstance().updateCluster(clsObj);
			}
		}
		return errorCode;
	}

	/**
	 * [Function Name]  getComment
	 * [Description]    get the comment of the cluster
	 * [Return value]   cluster's comment, or an empty string on failure
	 */
	private static String getComment(String clusterName, String serverIP, int port, String protocol) {
		// A separate GetClusterproInfo request to the same server; it is only needed when the
		// property response has no ServerVersion.
		HttpConnection connection = new HttpConnection(serverIP,port,protocol);
		RequestBody request = new RequestBody();
		request.setRequestMethod(RequestBody.METHOD_GET);
		request.setCommand("GetClusterproInfo");
		ResponseAnalyzer analyzer = null;
		String comment = null;
		try {
			ClsWebmanagerLog.getInstance().writeLog(Level.FINE, "getting comment. cluster:{0} ip:{1}",clusterName,serverIP);
			analyzer = connection.sendRequest(request);
			comment = analyzer.getValueByName("Description");
		} catch (HttpInterruptException hie) {
			ClsWebmanagerLog.getInstance().writeLog(Level.WARNING, "get comment failed. {0}", hie.getMessage());
			// Failures are logged and give an empty comment, so that building the cluster can go
			// on.
			comment = "";
		} catch (HttpException e) {
			ClsWebmanagerLog.getInstance().writeLog(Level.WARNING, "get comment failed. cluster:{0} ip:{1}.",clusterName, serverIP);
			comment  = "";
		}
		return comment;
	}
	/**
	 * [Function Name]   analyzeClusterList()
	 * [Description]     Analyze the getClusterProperty response from cluster.
	 * [Argument]        analyzer: analyzer for the response from cluster
	 * [Return Value]    a detailed cluster information for the cluster.
	 */
	public static DetailCluster analyzeClusterList(ResponseAnalyzer analyzer, String clusterName, String serverIP, int port, String protocol) {

		ClusterObject clsObj = null;
		// ClusterList holds the cluster entry and ServerList holds one entry per server; each
		// entry is split into positional fields below.
		String[] cls_str = analyzer.getArrayToString("ClusterList");
		String[] svr_str = analyzer.getArrayToString("ServerList");

		ClsWebmanagerLog.getInstance().writeLog(Level.FINE, "cluster analyzed: {0}", 
				Arrays.toString(cls_str) + "\n" + "server analyzed: " + Arrays.toString(svr_str));

		String serverVersion = analyzer.getValueByName("ServerVersion");
		String pollingStatus = analyzer.getValueByName("CLMPollingStatus");
		int svrIndex = 0;
		// Only the first ClusterList entry is read. Its fields are: 0 name, 1 status, 2 web
		// manager IP, 3 web manager port, 4 server count, and 5 comment, which is used only when
		// ServerVersion is present.
		String[] tmp = analyzer.analyzeStructureToString(cls_str[0]); // only one cluster's information.
		String name = tmp[0];
		// If the response names a different, non-empty cluster, nothing new is built. The known
		// DataCenter object is marked unknown and ServerList is ignored; null is returned if the
		// cluster is not known.
		if (clusterName != null &&
				!"".equals(name) && !name.equals(clusterName)) {
			clsObj = DataCenter.getInstance().getCluster(clusterName);
			if (clsObj == null) {
				return null;
			} else {
				clsObj.setStatusUnknown();
			}
		} else {
			int status = Integer.parseInt(tmp[1]);
			String webmgrIP = tmp[2];
			int webmgrPort = Integer.parseInt(tmp[3]);
			String comment;
			// When ServerVersion is absent, the comment costs one extra request, sent with the
			// name before the empty-name fallback below.
			if (serverVersion != null) {
				comment = tmp[5];
			} else {
				comment = getComment(name, serverIP, port, protocol);
			}
			// An empty name falls back to the requested clusterName.
			if ("".equals(name)) {
				name = clusterName;
			}
			clsObj = new ClusterObject(name, status, webmgrIP, webmgrPort, comment, serverVersion);
			clsObj.setProtocol(protocol);
			ClsWebmanagerLog.getInstance().writeLog(Level.FINEST, "cluster created: [{0}:{1}]", name, protocol);
			// A blank web manager IP is replaced by the resolved address of the server that
			// answered; if resolution fails, the management IP stays unset.
			if (webmgrIP == null || "".equals(webmgrIP.trim())) {
				try {
					InetAddress addr = InetAddress.getByName(serverIP);
					clsObj.setManagementIP(addr.getHostAddress());
				} catch(UnknownHostException unhe) {
				} 
			}
			// add server to cluster
			int svr_len = Integer.parseInt(tmp[4]);
			if (svr_len > 0) {
				for (int j = 0; j < svr_len; j++) {
					tmp = analyzer.analyzeStructureToString(svr_str[svrIndex+j]);
					ServerObject svrObj = analyzeServer(tmp, protocol);
					clsObj.addServer(svrObj);
				}
				svrIndex += svr_len;
			}
		}

		DetailCluster detailCluster = null;
		// A non-realtime cluster always gets "-1", whatever CLMPollingStatus the response carried.
		if (clsObj.supportRealtime()) {
			detailCluster = new DetailCluster(clsObj, pollingStatus);
		} else {
			detailCluster = new DetailCluster(clsObj, "-1");
		}
		return detailCluster;
	}

	/**
	 * [Function Name]   analyzeServer()
	 * [Description]     Analyze the server's info and return a ServerObject.
	 * [Parameter]       svrInfo, String array, is the string with the server's information.
	 * [Return Value]    the ServerObject.
	 */
	public static ServerObject analyzeServer(String[] svrInfo, String protocol) {
		// Fields by position: 0 name, 1 status, 2 platform, 3 product, 4 version, 5 IPs separated
		// by '|', and the last field is the port. With 7 fields the port is index 6; any fields
		// between 5 and the last are not read.
		int len = svrInfo.length;
		String name = svrInfo[0];
		int status = Integer.parseInt(svrInfo[1]);
		String platform = svrInfo[2];
		String product = svrInfo[3];
		String version = svrInfo[4];
		int port = Integer.parseInt(svrInfo[len-1]);
		String[] ip = CLPGuiUtil.analyzeStructureToString(svrInfo[5], '|');
		// A single empty entry, as produced by an empty IP field, is turned into a server with no
		// IPs.
		if (ip.length == 1 && "".equals(ip[0])) {
			ip = new String[0];
		}
		ServerObject srvObj = new ServerObject(name, ip, port, status, product, platform, version);
		// The server inherits the protocol used for the cluster request.
		srvObj.setProtocol(protocol);
		ClsWebmanagerLog.getInstance().writeLog(Level.FINEST, "server created: [{0}:{1}]", name, protocol);
		return srvObj;
	}
}
