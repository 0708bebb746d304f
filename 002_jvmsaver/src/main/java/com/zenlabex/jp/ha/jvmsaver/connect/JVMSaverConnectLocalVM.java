package com.zenlabex.jp.ha.jvmsaver.connect;

import com.sun.tools.attach.VirtualMachine;
import com.sun.tools.attach.VirtualMachineDescriptor;
import com.zenlabex.jp.ha.jvmsaver.exceptions.ConnectException;
import com.zenlabex.jp.ha.jvmsaver.logger.JVMSaverLogger;
import com.zenlabex.jp.ha.jvmsaver.settings.JVMSaverSetting;

import javax.management.remote.JMXServiceURL;

import java.io.IOException;

/**
 * Connection to a JVM of this machine found by its process name (jvm.processname), through the
 * local management agent that the Attach API starts in it.
 */
public class JVMSaverConnectLocalVM extends JVMSaverConnect {

	/**
	 * Attach to the first running VM whose display name contains jvm.processname, start its local
	 * management agent and connect to it.
	 *
	 * @param setting
	 *            setting data
	 * @throws ConnectException
	 */
	public void connect(JVMSaverSetting setting) throws ConnectException {
		String processname = setting.getStringValue(JVMSaverSetting.jvm_processname);
		arg[0] = setting.getStringValue(JVMSaverSetting.jvm_name);
		arg[1] = processname;
		JVMSaverLogger.writeJVMSaverLog("localconnect_001", arg);
		try {
			VirtualMachineDescriptor target = null;
			for (VirtualMachineDescriptor vmd : VirtualMachine.list()) {
				if (processname != null && processname.length() > 0 && vmd.displayName().contains(processname)) {
					target = vmd;
					break;
				}
			}
			if (target == null) {
				throw new IOException("no JVM whose name contains [" + processname + "]");
			}
			VirtualMachine vm = VirtualMachine.attach(target);
			String address;
			try {
				address = vm.startLocalManagementAgent();
			} finally {
				vm.detach();
			}
			open(new JMXServiceURL(address), null);
		} catch (Exception e) {
			arg[1] = e.toString();
			JVMSaverLogger.writeJVMSaverLog("localconnect_err_001", arg, e);
			throw new ConnectException(e);
		}
	}
}
