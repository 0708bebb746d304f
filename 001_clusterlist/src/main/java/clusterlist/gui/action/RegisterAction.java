/*
 * Runs the register command. If a search is still running, it brings back that search's dialog.
 * Otherwise it asks for a search condition in an option dialog and then either looks up one
 * cluster over HTTP on a background thread or passes the condition to the auto-search dialog. The
 * manual path calls manualClusterSearch to query the cluster and record its status, then adds the
 * cluster to DataCenter unless that name is already registered. The last accepted condition is
 * kept in a static field, shared by all instances, so the next option dialog opens with it.
 */
package clusterlist.gui.action;

import clusterlist.business.HttpRequestManager;
import clusterlist.business.PollingManager;
import clusterlist.business.TaskCenter;
import clusterlist.data.ClusterList;
import clusterlist.data.ClusterObject;
import clusterlist.data.DataCenter;
import clusterlist.data.SearchCondition;
import clusterlist.data.udp.ClusterStatus;
import clusterlist.data.udp.DetailCluster;
import clusterlist.gui.main.CLMMain;
import clusterlist.gui.main.RegisterOptionDialog;
import clusterlist.gui.main.SearchResultDialog;
import clusterlist.gui.util.CLMOptionPane;
import clusterlist.net.http.HttpConnection;
import clusterlist.net.http.HttpException;
import clusterlist.net.http.RequestBody;
import clusterlist.net.http.ResponseAnalyzer;
import clusterlist.util.ResourceManager;

import java.awt.event.ActionEvent;

/**
 * RegisterAction is action class of register cluster.
 */
@SuppressWarnings("serial")
public class RegisterAction extends UserInnerAction {
    /**
     * success error code.
     */
    public static final int ERRCODE_SUCCESS = 0;

    /**
     * part of data error code.
     */
    public static final int ERRCODE_DATA_PART_ERR = 1;

    /**
     * all data error code.
     */
    public static final int ERRCODE_DATA_ALL_ERR = 2;

    /**
     * thread conflicts error code.
     */
    public static final int ERRCODE_SEARCH_THREAD_CONFICT = 0x10000001;

    /**
     * there is no such thread error code.
     */
    public static final int ERRCODE_SEARCH_THREAD_NOEXIST = 0x10000002;

    /**
     * other initializations error code.
     */
    public static final int ERRCODE_SEARCH_OTHER_ERR = 0x10000003;
    
    public static final int ERRCODE_IPV4_ONLY = 0x10000004;
    
    public static final int ERRCODE_IPV6_ONLY = 0x10000005;
    
    public static final int ERRCODE_MULTICAST = 0x10000006;
    
    /**
     * resource bundle.
     */
    private ResourceManager _resMgr = null;

    /**
     * CLM main window.
     */
    private CLMMain _mainWin;

    /**
     * condition of search.
     */
    private static SearchCondition _searchCon;

    /**
     * constructs a RegisterAction object .
     * 
     * @param mainWin
     *            CLMMain object
     */
    public RegisterAction(CLMMain mainWin) {
        _mainWin = mainWin;
        _resMgr = new ResourceManager(this);
    }

    /**
     * Overrides actionPerformed
     * 
     * @param e
     *            ActionEvent class type object.
     */
    public void actionPerformed(ActionEvent e) {
        // Returning here leaves the running search and its condition untouched, so no second
        // option dialog or search is started while one is in progress.
        if (!SearchResultDialog.searchFinished() && SearchResultDialog.isAlive()) {
            SearchResultDialog.getInstance(_mainWin, SearchResultDialog.searchCondition).setVisible(true);
            return;
        }
        RegisterOptionDialog optionDlg = new RegisterOptionDialog(_mainWin, _searchCon);
        optionDlg.setVisible(true);

        // The condition is read after setVisible returns; a null condition ends the action and
        // keeps the previously stored condition.
        final SearchCondition con = optionDlg.getSearchConditon();
        if (con == null) {
            return;
        }
        _searchCon = con;
        if (con.isManualSearch()) {
            // The HTTP lookup runs on its own thread, so the event thread that called
            // actionPerformed is not held up by the network request.
            Thread manualSearch = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                    ClusterList clusterList = new ClusterList();                    
                    String ip = con.getBeginIP();
                    int port = con.getBeginPort();
                    String protocol = con.getProtocol();
                        
                    // A nonzero code may be the ErrorCode the cluster reported; every nonzero
                    // value gets the same generic failure message.
                    int errCode = manualClusterSearch(ip, port, protocol, clusterList);

                    if (errCode != ERRCODE_SUCCESS) {  
                        String message = _resMgr.getString("errormsg.manualregister.fail");
                        CLMOptionPane.showErrorDialog(_mainWin.getTopFrame(), message);
                        return;
                    }
                   
                    // The cluster is read back from the local list that manualClusterSearch
                    // filled, not from DataCenter.
                    ClusterObject clsObj = clusterList.getAllCluster().get(0);
                    
                    String[] args = null;
                    
                    // A cluster whose name is already registered is refused before addCluster is
                    // tried.
                    if (DataCenter.getInstance().isRegistered(clsObj.getName())) {                     
                        String message = _resMgr.getString("errmsg.register.same", clsObj.getName());
                        CLMOptionPane.showErrorDialog(_mainWin.getTopFrame(), message);
                        return;
                    } 
                        
                    // The completion message appears only when addCluster returns true; a false
                    // result shows no dialog.
                    if (DataCenter.getInstance().addCluster(clsObj)) {
                        String mgrIP = clsObj.getManagementIP();
                        String msg = _resMgr.getString("infomsg.register.complete", clsObj.getName() + ":" + mgrIP);
                        CLMOptionPane.showInfoDialog(_mainWin.getTopFrame(), msg);
                    }
                   } catch (HttpException ex) {
                        // An HttpException from the request gets the same message as a nonzero
                        // error code, so the user sees one failure text for both.
                        String message = _resMgr.getString("errormsg.manualregister.fail");
                        CLMOptionPane.showErrorDialog(_mainWin.getTopFrame(), message);                        
                    }
                }
            });
            manualSearch.start();
        } else {  //auto search            
            // Auto search reuses the single search dialog with the stored condition, and the menu
            // item is relabeled before startSearch runs.
            SearchResultDialog searchDlg = SearchResultDialog.getInstance(_mainWin, _searchCon);
            searchDlg.setVisible(true);
            ActionManager.getInstance().changeMenu("file_register", "file_registeresult.text");
            searchDlg.startSearch(); 
        }
    }

    /**
     * Queries the cluster at the given address and adds it to the result list.
     *
     * @return the error code returned by the cluster
     */
    public int manualClusterSearch(String ip, int port, String protocol, ClusterList result) 
        throws HttpException {
        int errorCode = ERRCODE_SUCCESS;
        
        HttpConnection connection = new HttpConnection(ip, port, protocol);
        RequestBody request = new RequestBody();
        request.setRequestMethod(RequestBody.METHOD_GET);
        // Count 0 is sent with the client version and UDP port from DataCenter, so the reply can
        // be parsed the same way as a cluster list.
        request.setCommand("GetClusterProperty");
        request.addParamater("Count", "0");
        request.addParamater("ClientVersion", DataCenter.getInstance().getPolicyData().getVersion());
        request.addParamater("ClientPort", String.valueOf(DataCenter.getInstance().getConfigData().getUdpPort()));
        
        ResponseAnalyzer analyzer = connection.sendRequest(request);
        // A nonzero ErrorCode is returned at once, so the result list and the status stores stay
        // untouched.
        errorCode = analyzer.getIntByName("ErrorCode");
        if (errorCode != ERRCODE_SUCCESS) {
         return errorCode;
        }
           
        // The reply is turned into a cluster object using the same ip, port and protocol used for
        // the request.
        DetailCluster detailCluster = HttpRequestManager.analyzeClusterList(analyzer, null, ip, port, protocol);
        ClusterObject clsObj = detailCluster.getClsObj();
        
        // Status is recorded only when addCluster accepts the cluster, and one timestamp is used
        // for either store.
        if (result.addCluster(clsObj)) {
            long time = System.currentTimeMillis();          

            // Realtime clusters get their polling status and time stored in TaskCenter; other
            // clusters get only a polling time in PollingManager, both keyed by cluster name.
            if (clsObj.supportRealtime()) {
                String pollingStatus = detailCluster.getPollingStatus();
                ClusterStatus clsStatus = new ClusterStatus(pollingStatus, time);
                TaskCenter.getInstance().updateClusterStatus(detailCluster.getName(), clsStatus);
            } else {
                PollingManager.getInstance().updatePollingTime(detailCluster.getName(), time);
            }
        }
        // Always ERRCODE_SUCCESS here, since other codes returned earlier.
        return errorCode;
    }
}
