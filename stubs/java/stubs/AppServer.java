/*
 * Stand-in for the application servers the JVM monitor watches, WebLogic Server and WebOTX,
 * which these machines don't have. It serves the platform MXBeans of its own JVM (memory,
 * threads, GC) through the JDK's JMX RMI connector at the address the monitor's connect class
 * uses, and the few server MBeans the monitor reads:
 *
 *   weblogic <port> <backlog file> <work managers> [user password]
 *     JNDI name weblogic.management.mbeanservers.runtime. A real thread pool of two threads runs
 *     requests of 50 ms each. For every work manager ("app[wm1,wm2];app2", an application alone
 *     meaning its "default") the stand-in keeps as many requests waiting as the number in the
 *     backlog file (re-read every 100 ms; 0 or no file: none), so the pending counts and the
 *     throughput are those of the pool. MBeans: com.bea:Type=ServerRuntime, whose ThreadPoolRuntime
 *     names com.bea:Type=ThreadPoolRuntime, and com.bea:Type=WorkManagerRuntime per work manager.
 *   webotx <port> <alive file> [user password]
 *     JNDI name jmxrmi. The alive-check MBean WebOTX:type=AliveCheck checks every 500 ms that the
 *     alive file exists, and sends a notification nec.webotx.monitor.alivecheck.not-alive with
 *     the message "failed" each time the check starts failing.
 */
package stubs;

import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.registry.LocateRegistry;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXPrincipal;
import javax.management.remote.JMXServiceURL;
import javax.security.auth.Subject;

public class AppServer {

    public interface ServerRuntimeMBean {
        ObjectName getThreadPoolRuntime();
    }

    public static class ServerRuntime implements ServerRuntimeMBean {
        private final ObjectName threadPool;

        ServerRuntime(ObjectName threadPool) {
            this.threadPool = threadPool;
        }

        public ObjectName getThreadPoolRuntime() {
            return threadPool;
        }
    }

    public interface ThreadPoolRuntimeMBean {
        String getName();
        long getCompletedRequestCount();
        int getExecuteThreadIdleCount();
        int getHoggingThreadCount();
        int getStandbyThreadCount();
        int getExecuteThreadTotalCount();
        int getPendingUserRequestCount();
        double getThroughput();
    }

    /** The thread pool that runs the requests of every work manager. */
    public static class ThreadPoolRuntime implements ThreadPoolRuntimeMBean {
        final ThreadPoolExecutor pool = new ThreadPoolExecutor(2, 2, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
        private long lastTime = System.nanoTime();
        private long lastCompleted;
        private double throughput;

        public String getName() {
            return "ThreadPoolRuntime";
        }

        public long getCompletedRequestCount() {
            return pool.getCompletedTaskCount();
        }

        public int getExecuteThreadIdleCount() {
            return pool.getPoolSize() - pool.getActiveCount();
        }

        public int getHoggingThreadCount() {
            return 0; // a request takes 50 ms: none holds a thread long enough to hog it
        }

        public int getStandbyThreadCount() {
            return pool.getMaximumPoolSize() - pool.getPoolSize();
        }

        public int getExecuteThreadTotalCount() {
            return pool.getPoolSize();
        }

        public int getPendingUserRequestCount() {
            return pool.getQueue().size();
        }

        /** Requests completed a second since the last time it was asked. */
        public synchronized double getThroughput() {
            long now = System.nanoTime();
            long completed = pool.getCompletedTaskCount();
            if (now - lastTime >= 1_000_000_000L) {
                throughput = (completed - lastCompleted) * 1e9 / (now - lastTime);
                lastTime = now;
                lastCompleted = completed;
            }
            return throughput;
        }
    }

    public interface WorkManagerRuntimeMBean {
        String getApplicationName();
        String getName();
        long getCompletedRequests();
        int getPendingRequests();
    }

    public static class WorkManagerRuntime implements WorkManagerRuntimeMBean {
        private final String application;
        private final String name;
        final AtomicLong completed = new AtomicLong();
        final AtomicInteger pending = new AtomicInteger();

        WorkManagerRuntime(String application, String name) {
            this.application = application;
            this.name = name;
        }

        public String getApplicationName() {
            return application;
        }

        public String getName() {
            return name;
        }

        public long getCompletedRequests() {
            return completed.get();
        }

        public int getPendingRequests() {
            return pending.get();
        }
    }

    /** One request of a work manager: waiting in the pool's queue until a thread runs it. */
    static class Request implements Runnable {
        final WorkManagerRuntime owner;

        Request(WorkManagerRuntime owner) {
            this.owner = owner;
        }

        public void run() {
            owner.pending.decrementAndGet();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            owner.completed.incrementAndGet();
        }
    }

    public interface AliveCheckMBean {
        boolean isAlive();
    }

    public static class AliveCheck extends NotificationBroadcasterSupport implements AliveCheckMBean {
        private final Path aliveFile;
        private volatile boolean alive = true;
        private long sequence;

        AliveCheck(Path aliveFile) {
            this.aliveFile = aliveFile;
        }

        public boolean isAlive() {
            return alive;
        }

        void check(ObjectName source) {
            boolean now = Files.exists(aliveFile);
            if (alive && !now) {
                sendNotification(new Notification("nec.webotx.monitor.alivecheck.not-alive", source, ++sequence, "failed"));
            }
            alive = now;
        }
    }

    public static void main(String[] args) throws Exception {
        boolean weblogic = args[0].equals("weblogic");
        int port = Integer.parseInt(args[1]);
        Path file = Path.of(args[2]);
        int credentials = weblogic ? 4 : 3;
        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();

        Map<String, Object> env = new HashMap<>();
        if (args.length > credentials + 1) {
            String user = args[credentials];
            String password = args[credentials + 1];
            env.put(JMXConnectorServer.AUTHENTICATOR, (javax.management.remote.JMXAuthenticator) c -> {
                String[] given = c instanceof String[] ? (String[]) c : new String[0];
                if (given.length != 2 || !user.equals(given[0]) || !password.equals(given[1])) {
                    throw new SecurityException("wrong user or password");
                }
                Subject s = new Subject();
                s.getPrincipals().add(new JMXPrincipal(user));
                return s;
            });
        }
        LocateRegistry.createRegistry(port);
        String jndi = weblogic ? "weblogic.management.mbeanservers.runtime" : "jmxrmi";
        JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://localhost:" + port + "/" + jndi);
        JMXConnectorServerFactory.newJMXConnectorServer(url, env, mbs).start();

        if (weblogic) {
            runWebLogic(mbs, file, args[3]);
        } else {
            ObjectName name = new ObjectName("WebOTX:type=AliveCheck");
            AliveCheck check = new AliveCheck(file);
            mbs.registerMBean(check, name);
            while (true) {
                check.check(name);
                Thread.sleep(500);
            }
        }
    }

    private static void runWebLogic(MBeanServer mbs, Path backlog, String workManagers) throws Exception {
        ThreadPoolRuntime threadPool = new ThreadPoolRuntime();
        ObjectName tpName = new ObjectName("com.bea:Type=ThreadPoolRuntime,Name=ThreadPoolRuntime,ServerRuntime=stub");
        mbs.registerMBean(threadPool, tpName);
        mbs.registerMBean(new ServerRuntime(tpName), new ObjectName("com.bea:Type=ServerRuntime,Name=stub"));

        List<WorkManagerRuntime> wms = new ArrayList<>();
        for (String item : workManagers.split(";")) {
            if (item.isBlank()) {
                continue;
            }
            String[] tokens = item.trim().split("[\\[\\],\\s]+");
            List<String> names = tokens.length == 1 ? List.of("default") : List.of(tokens).subList(1, tokens.length);
            for (String n : names) {
                WorkManagerRuntime wm = new WorkManagerRuntime(tokens[0], n);
                mbs.registerMBean(wm, new ObjectName("com.bea:Type=WorkManagerRuntime,Name=" + n
                        + ",ApplicationName=" + tokens[0] + ",ServerRuntime=stub"));
                wms.add(wm);
            }
        }

        while (true) {
            int wanted = 0;
            try {
                wanted = Files.exists(backlog) ? Integer.parseInt(Files.readString(backlog).trim()) : 0;
            } catch (NumberFormatException e) {
                wanted = 0;
            }
            for (WorkManagerRuntime wm : wms) {
                while (wm.pending.get() < wanted) {
                    wm.pending.incrementAndGet();
                    threadPool.pool.execute(new Request(wm));
                }
                for (Runnable r : threadPool.pool.getQueue()) {
                    if (wm.pending.get() <= wanted) {
                        break;
                    }
                    if (((Request) r).owner == wm && threadPool.pool.remove(r)) {
                        wm.pending.decrementAndGet();
                    }
                }
            }
            Thread.sleep(100);
        }
    }
}
