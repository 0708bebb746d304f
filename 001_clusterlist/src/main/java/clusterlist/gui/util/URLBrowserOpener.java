package clusterlist.gui.util;

import clusterlist.data.ClusterList;
import clusterlist.data.ClusterObject;
import clusterlist.data.ConfigData;
import clusterlist.data.DataCenter;
import clusterlist.data.ServerObject;
import clusterlist.gui.main.CLMMain;
import clusterlist.gui.main.IPSelectDialog;
import clusterlist.log.ClsWebmanagerLog;
import clusterlist.util.ResourceManager;
import clusterlist.util.SingletonInstance;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;

/**
 * open the cluster's webpage. Usually, after the user choice, Open the web
 * browser the specified cluser's webpage.
 */
public class URLBrowserOpener implements SingletonInstance {
    /**
     *  instance of URLBrowserOpener class.
     */
    private static URLBrowserOpener instance = null;

    /**
     * writes the log file.
     */
    private ClsWebmanagerLog log = ClsWebmanagerLog.getInstance();

    
    /**
     * CLM Main class.
     */
    private CLMMain _mainFrame = null;

    /**
     * resource bundle.
     */
    private ResourceManager _resMgr = new ResourceManager(this);

    /**
     * operating system name.
     */
    private String _systemName = null;

    /**
     * browser found automatically on Windows.
     */
    private String _browerPathAutoWinOld = null;
    
    /**
     * browser found automatically on other systems.
     */
    private String _browerPathAutoOtherOld = null;
    
    /**
     * browser path.
     */
    private String _browerPath = null;
    
    /**
     * browser old path.
     */
    private String _browerPathOld = null;

    /**
     *To distinguish whether have been successfully find browser.
     */
    private boolean _browserExistFlag = false;
    
    /**
     * whether the automatically found Windows browser is used.
     */
    private boolean _windowsAutoFlag = false;

    /**
     * browser file checked for existence.
     */
    private File _fileBrower = null;

    /**
     *return the unique Instance of URLBrowserOpener class.
     * 
     * @return the unique Instance of URLBrowserOpener class.
     */
    public static URLBrowserOpener getInstance() {
        // Created on first call; clean() clears it, so the next call builds a new instance and
        // looks for a browser again.
        if (instance == null) {
            instance = new URLBrowserOpener();
        }

        return instance;
    }

    /**
     * build URLBrowserOpener.
     */
    private URLBrowserOpener() {
        _mainFrame = CLMMain.getInstance();
        // Detection runs once at construction and may show error dialogs; its result sets
        // _browserExistFlag.
        autoFindBrowserPath();
    }

    /**
     * open the associated Brower.
     * 
     * @param obj
     *            Instance of ClusterList or ClusterObject or ServerObject
     */
    public void openBrowserByObject(Object obj) {

        // A null argument only logs and returns; any other unsupported type throws below.
        if (obj == null) {
            log.writeLog(Level.WARNING, "parameter:obj is null.");

            return;
        }

        // In applet mode no browser path is needed, because URLs are handed to the applet context.
        if (!CLMMain.getInstance().isApplet()) {
            ConfigData configData = DataCenter.getInstance().getConfigData();
            int openMode = configData.getBrowserOpenMode();
            // 1: browser found automatically, 2: browser path set by the user
            if ((openMode == 1) && (!_browserExistFlag)) {
                // Detection is retried only when the previous attempt found nothing; a failure
                // aborts the open.
                if (!autoFindBrowserPath()) {
                    return;
                }
            }
            // Mode 1 uses the detected browser for this system, mode 2 the configured path; any
            // other mode keeps the path from the previous call.
            if (openMode == 1) {

                if (_systemName.startsWith("windows")) {
                    _browerPath = _browerPathAutoWinOld;
                    // Tells isBrowserPathExist to skip the file check for the Windows default.
                    _windowsAutoFlag = true;
                } else {
                    _windowsAutoFlag = false;
                    _browerPath = _browerPathAutoOtherOld;
                }

            } else if (openMode == 2) {
                _browerPath = configData.getBrowserPath();
            }

            // The path is checked on every open, even after an earlier success.
            if (!isBrowserPathExist()) {
                return;
            }
        }
        Vector addrVec = null;
        // Names of clusters without a manager IP are collected and reported together in one
        // dialog.
        Vector IPnullVec = new Vector();
        String ipNullText = "";

        if (obj instanceof ClusterList) {
            addrVec = getClusterListAddress((ClusterList) obj, IPnullVec);

            if (addrVec != null) {
                openBrowser(addrVec);
            }

            // Example: names "A" and "B" give the text "A, B" with a count of 2.
            if (IPnullVec.size() > 0) {
                ipNullText = ipNullText.concat(IPnullVec.get(0).toString());
                for (int i = 1; i < IPnullVec.size(); i++) {
                    ipNullText = ipNullText.concat(", " + IPnullVec.get(i).toString());
                }
                CLMOptionPane.showErrorDialog(_mainFrame.getTopFrame(), _resMgr.getString(
                        "error.Cluster.noManagerIP", Integer.valueOf(IPnullVec.size()), ipNullText));
            }

        } else if (obj instanceof ClusterObject) {
            addrVec = new Vector();
            String connectStr = getClusterObjectAddress((ClusterObject) obj);
            if (connectStr != null) {
                addrVec.add(connectStr);
                openBrowser(addrVec);
                return;
            } else {
                CLMOptionPane.showErrorDialog(_mainFrame.getTopFrame(), _resMgr.getString(
                        "error.Cluster.noManagerIP", Integer.valueOf(1), ((ClusterObject) obj).getName()));
            }
        } else if (obj instanceof ServerObject) {
            addrVec = new Vector();
            String connectStr = getSelectedServerAddress((ServerObject) obj);
            if (connectStr != null) {
                // An empty string means the user cancelled the IP selection, so return silently;
                // null means there is no public IP and shows an error.
                if (connectStr.length() == 0) {
                    return;
                }
                addrVec.add(connectStr);
                openBrowser(addrVec);
                return;
            } else {
                CLMOptionPane.showErrorDialog(_mainFrame.getTopFrame(), _resMgr.getString("error.server.noPublicIP",
                        ((ServerObject) obj).getName()));
            }
        } else {
            log.writeLog(Level.WARNING, "parameter:obj is not ClusterList or ClusterObject or  ServerObject!");
            // Logged first, then thrown, so the caller sees the exception.
            throw new IllegalArgumentException("parameter: obj[" + obj + "] is invalid!");
        }
    }

    /**
     * Obtain the Manger Address of all Clusters.
     * 
     * @param clsList
     *            Instance of ClusterList
     * @param ipNullVec
     *            store the cluster name,which has none publicip vector
     * 
     * @return all Manger Address of cluster lists
     */
    private Vector getClusterListAddress(ClusterList clsList, Vector<String> ipNullVec) {
        Vector addrvoc = new Vector();
        List cluterList = clsList.getAllCluster();

        // Relies on getClusterCount matching the size of getAllCluster.
        for (int i = 0; i < clsList.getClusterCount(); i++) {
            String connectStr = null;
            ClusterObject tmpObj = (ClusterObject) cluterList.get(i);
            connectStr = getClusterObjectAddress(tmpObj);
            if (connectStr != null) {
                addrvoc.add(connectStr);
            } else {
                ipNullVec.add(tmpObj.getName());
            }
        }

        return addrvoc;
    }

    /**
     * Obtain the Manger Address of one Clusters.
     * 
     * @param clsObj
     *            Instance of ClusterObject
     * 
     * @return the Manger Address of cluster
     */
    private String getClusterObjectAddress(ClusterObject clsObj) {

        // A management IP of only whitespace counts as missing; getManagementIP must not return
        // null here.
        if(clsObj.getManagementIP().trim().length() > 0) {
            String ipAddr = clsObj.getManagementIP();
            int port = clsObj.getPortNumber();
            String protocol = clsObj.getProtocol();
            return getConnectStr(ipAddr, port, protocol); 
        }
        return null;
    }

    /**
     * Obtain the format Address of one ServerObject.
     * 
     * @param svrObj
     *            Instance of ServerObject
     * 
     * @return the format Address of ServerObject
     */
    private String getSelectedServerAddress(ServerObject svrObj) {

        List<String> ipAddr = svrObj.getPublicIPList();

        // No public IP gives null, one is used directly, several ask the user to pick one.
        if (svrObj.getPublicIPCount() == 0) {
            return null;
        } else if (svrObj.getPublicIPCount() == 1) {
            return getConnectionAddr(0, svrObj);
        } else {
            String[] ipAddStr = new String[ipAddr.size()];
            for (int i = 0; i < ipAddStr.length; i++) {
                ipAddStr[i] = ipAddr.get(i);
            }
            IPSelectDialog ipDlg = new IPSelectDialog(_mainFrame, ipAddStr);
            ipDlg.setVisible(true);
            int index = ipDlg.getSelectedIndex();

            // -1 means the selection dialog was cancelled; "" tells the caller to do nothing.
            if (index == -1) {
                return "";
            }

            return getConnectionAddr(index, svrObj);
        }
    }

    /**
     * Obtain the public ip address by index.
     * 
     * @param index publicIP list index
     * @param svr  ServerObject
     *             
     * @return publicIP
     */
    private String getConnectionAddr(int index, ServerObject svr) {         
        String addr = svr.getPublicIPAt(index);
        int port = svr.getPortNumber();
        String protocol = svr.getProtocol();
        return getConnectStr(addr, port, protocol);
    }
    
    /**
     * Return ConnectionString. IPv6 addresses are put in brackets.
     * 
     * @param addr
     *            address
     * @param port
     *            port number
     * @param protocol
     *            protocol
     * 
     * @return ConnectionString
     */
    private String getConnectStr(String addr, int port, String protocol) {
        String connectStr = protocol + "://";
        if (addr.indexOf(":") != -1) {
            if (addr.startsWith("[") && addr.endsWith("]")) {
                connectStr = connectStr + addr + ":" + port;
            } else {
                connectStr = connectStr + "[" + addr + "]" + ":" + port;
            }
        } else {
            connectStr = connectStr + addr + ":" + port;
        }
        
        return connectStr;
    }

    /**
     * Find Browerpath on a particular system (LINUX).
     * 
     * @return the operation result
     */
    private boolean autoFindBrowserPath() {
        // Lowercased so the "windows" prefix check matches values such as "Windows 10".
        _systemName = System.getProperty("os.name").toLowerCase();
        // WIndow system
        if (_systemName.startsWith("windows")) {
            // On Windows nothing is looked up; explorer.exe is used, and detection always
            // succeeds.
            _browerPathAutoWinOld = "explorer.exe";
        } else {

            // Other systems: look up the first known browser on the search path
            String[] browsers = { "firefox", "opera", "konqueror", "epiphany", "mozilla", "netscape" };
            // Stops at the first browser that which finds with exit status 0, so array order is
            // the preference. Once one is found the field stays set, so later calls skip the loop
            // and succeed.
            for (int count = 0; count < browsers.length && _browerPathAutoOtherOld == null; count++) {
                try {
                    Process pro = Runtime.getRuntime().exec(new String[] { "which", browsers[count] });
                    if (pro.waitFor() == 0) {
                        _browerPathAutoOtherOld = browsers[count];
                    }
                } catch (IOException e) {
                    log.writeLog(Level.SEVERE, " Failed to run  the mothed of exec .Error messages:{0}", e.getMessage());
                    CLMOptionPane.showErrorDialog(_mainFrame.getTopFrame(), _resMgr.getString("error.auto.path"));
                } catch (InterruptedException e) {
                    log.writeLog(Level.SEVERE, " Failed to run  the mothed of waitFor .Error messages:{0}", e
                            .getMessage());
                }
            }
            if (_browerPathAutoOtherOld == null) {
                log.writeLog(Level.SEVERE, "can not find any browser on computer!");
                CLMOptionPane.showErrorDialog(_mainFrame.getTopFrame(), _resMgr.getString("error.auto.nopath"));
                return false;
            }
        }
        _browserExistFlag = true;
        return true;
    }
    /**
     * Checks _browerPath before launching. On Windows the automatic default passes and a set path
     * passes if it exists as a file; otherwise which must find it. Shows an error dialog and
     * returns false on failure.
     */
    private boolean isBrowserPathExist() {
        if (_systemName.startsWith("windows")) {
            if (_windowsAutoFlag) {
                return true;
            }

            // The File is rebuilt when there is no previous path or the path differs ignoring
            // case.
            if ((_browerPathOld == null) || (!_browerPath.equalsIgnoreCase(_browerPathOld))) {
                _fileBrower = new File(_browerPath);
            }
            if (_fileBrower.exists()) {
                return true;
            }
        }
        // look the browser up on the search path
        try {
            // Also reached on Windows when the file is missing. Any exception is logged and
            // treated as not found.
            Process pro = Runtime.getRuntime().exec(new String[] { "which", _browerPath });
            if (pro.waitFor() == 0) {
                return true;
            }
        } catch (Exception e) {
            log.writeLog(Level.SEVERE, e.getMessage());
        }
        CLMOptionPane.showErrorDialog(_mainFrame.getTopFrame(), _resMgr.getString("error.nopath"));
        return false;
    }
    /**
     * open the web browser the specified cluser's webpage.
     * 
     * @param addrVec
     *            URL strings
     */
    private void openBrowser(Vector addrVec) {

        for (int i = 0; i < addrVec.size(); i++) {
            String addrStr = (String) addrVec.get(i);
            URL httpUrl = null;

            try {
                if (CLMMain.getInstance().getJwsMode()) {
                    httpUrl = new URL(addrStr);
                } else {
                    httpUrl = new URL(addrStr);
                }
            } catch (MalformedURLException err) {
                log.writeLog(Level.SEVERE, " The string specifies an unknown protocolr.Error message: {0}", err
                        .getMessage());

                CLMOptionPane.showErrorDialog(_mainFrame.getTopFrame(), addrStr
                        + _resMgr.getString("error.url"));
                // A malformed address skips only itself; the remaining addresses are still opened.
                continue;
            }
            log.writeLog(Level.FINE, " openBrowser {0}", httpUrl.toString());

            if (CLMMain.getInstance().isApplet()) {
                // "_blank" opens each URL in a new window.
                CLMMain.getInstance().getMainApplet().getAppletContext().showDocument(httpUrl, "_blank");
            } else {
                try {
                    // Path and URL are passed as separate arguments, so no shell parses them.
                    Runtime.getRuntime().exec(new String[] { _browerPath, httpUrl.toString() });
                } catch (IOException ex) {
                    CLMOptionPane.showErrorDialog(_mainFrame.getTopFrame(), _resMgr.getString("error.open", httpUrl));
                    log.writeLog(Level.SEVERE, "Failed to Open the browser. Error messages:{0} ", ex.getMessage());
                }
            }
        }
    }

    /**
     * releases the singleton instance.
     */
    public void clean() {
        // Only the static reference is cleared; the next getInstance call repeats browser
        // detection.
        instance = null;
    }
}
