package smile.cti.client;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.BiConsumer;

import smile.cti.phone.Line;
import standin.server.StandinServer;

/**
 * The app of the engine tests: a ServiceManager with the Engine, whose ClientConnector records
 * the callbacks (with the line states) and keeps its files in a temp dir. The stand-in server runs
 * in-process on a free port.
 */
class TestApp extends ServiceManager {

    static StandinServer server;
    private static List<TestApp> apps = new ArrayList<TestApp>();

    final List<String> events;
    final Engine engine;

    TestApp(ClientConnector client, List<String> events) {
        super(client);
        this.events = events;
        engine = new Engine(this);
        setServerConnector(engine);
    }

    static synchronized String address() throws Exception {
        if (server == null) {
            server = new StandinServer(0, new File("stubs/users.json"), null, null);
            server.start();
        }
        return "localhost:" + server.getPort();
    }

    /**
     * A ClientConnector keeping its files under home, named prefix + the home's name, with the
     * given server address; every other callback goes to callback.
     */
    static ClientConnector connector(final File home, final String prefix, final String title,
            final Callable<String> address, final BiConsumer<String, Object[]> callback) {
        return (ClientConnector) Proxy.newProxyInstance(ClientConnector.class.getClassLoader(),
                new Class[] {ClientConnector.class}, (proxy, method, args) -> {
                    String name = method.getName();
                    if (name.equals("getApplicationName") || name.equals("getTerminalId"))
                        return prefix + home.getName();
                    if (name.equals("getProductTitle") || name.equals("getTerminalInfo") || name.equals("toString"))
                        return title;
                    if (name.equals("getCountryCode"))
                        return "US";
                    if (name.equals("getServerAddress"))
                        return address.call();
                    if (method.getReturnType() == File.class) {
                        File dir = new File(home, name);
                        dir.mkdirs();
                        return dir;
                    }
                    if (name.equals("hashCode"))
                        return System.identityHashCode(proxy);
                    if (name.equals("equals"))
                        return proxy == args[0];
                    callback.accept(name, args);
                    return null;
                });
    }

    static TestApp create() throws Exception {
        final List<String> events = new ArrayList<String>();
        ClientConnector client = connector(Files.createTempDirectory("engine").toFile(), "test-", "TestApp",
                TestApp::address, (name, args) -> record(events, name));
        return start(client, events);
    }

    /**
     * An app on client's home, signed out by exitAll.
     */
    static TestApp start(ClientConnector client, List<String> events) {
        TestApp app = new TestApp(client, events);
        synchronized (apps) {
            apps.add(app);
        }
        return app;
    }

    static TestApp login(String login) throws Exception {
        return login(create(), login);
    }

    /**
     * app signed in as login, with the password login + "-pass".
     */
    static TestApp login(TestApp app, String login) throws Exception {
        app.logIn(address(), login, (login + "-pass").toCharArray(), null, false);
        return app;
    }

    /**
     * The app started again on the home (and terminal) of app, in its place.
     */
    static TestApp restart(TestApp app) {
        TestApp again = new TestApp(app.client, app.events);
        synchronized (apps) {
            apps.set(apps.indexOf(app), again);
        }
        return again;
    }

    /**
     * Signs every app out.
     */
    static void exitAll() {
        synchronized (apps) {
            for (TestApp app : apps)
                app.onExit(true);
            apps.clear();
        }
    }

    static Map map(Object... kv) {
        Map m = new HashMap();
        for (int i = 0; i < kv.length; i += 2)
            m.put(kv[i], kv[i + 1]);
        return m;
    }

    /**
     * Waits up to 10 s for the condition; a NullPointerException counts as not yet.
     */
    static void until(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 10000;; Thread.sleep(50)) {
            try {
                if (condition.call())
                    return;
            }
            catch (NullPointerException e) {
            }
            if (System.currentTimeMillis() > end)
                fail("timed out");
        }
    }

    private static void record(List<String> events, String event) {
        synchronized (events) {
            events.add(event);
            events.notifyAll();
        }
    }

    /**
     * Recorded as "lineName state description".
     */
    public void lineStateChanged(int state, String number, String description, Line line) {
        record(events, ((LineInfo) line.getLinePane()).getName() + " " + state + " " + description);
        super.lineStateChanged(state, number, description, line);
    }

    /**
     * Waits up to 10 s for an event starting with prefix, and takes it.
     */
    void await(String prefix) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        synchronized (events) {
            while (true) {
                for (Iterator<String> itr = events.iterator(); itr.hasNext();) {
                    if (itr.next().startsWith(prefix)) {
                        itr.remove();
                        return;
                    }
                }
                long wait = end - System.currentTimeMillis();
                if (wait <= 0)
                    fail("no " + prefix + " in " + events);
                events.wait(wait);
            }
        }
    }
}
