/*
 * Signs one user in, sends one chat message and exits, by plugging a dynamic-proxy ClientConnector
 * into a ServiceManager subclass. run builds the proxy, which answers a few getters by name, gives
 * each File-returning getter a directory and prints every other call. It then starts the logger,
 * attaches an Engine, logs in, looks up the recipient and sends. The message status is polled
 * until it leaves -1 and then sets the exit code.
 */
package smile.cti.example;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;

import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.cti.client.Engine;
import smile.cti.client.MessageInfo;
import smile.cti.client.ServiceManager;
import smile.cti.client.SessionInfo;
import smile.util.MyLogger;

/**
 * Plays the app: signs in to the server as a user, sends a chat message to another user and
 * exits, printing the ClientConnector callbacks on the way; on a failure it prints the error and
 * exits with status 1.
 * Arguments: server address (host:port), login, password, other user, text.
 */
public class ExampleApp extends ServiceManager {

    public ExampleApp(ClientConnector client) {
        super(client);
    }

    public static void main(String[] args) {
        try {
            // A missing argument throws ArrayIndexOutOfBoundsException inside run, so it ends here
            // with status 1.
            run(args);
        }
        catch (Exception e) {
            System.out.println(e);
            System.exit(1);
        }
    }

    private static void run(String[] args) throws Exception {
        final String server = args[0];
        final String login = args[1];
        // Each login gets its own directory under the system temp directory, and every File the
        // connector hands out lies under it.
        final File home = new File(System.getProperty("java.io.tmpdir"), "example-" + login);
        ClientConnector client = (ClientConnector) Proxy.newProxyInstance(ClientConnector.class.getClassLoader(),
                new Class[] {ClientConnector.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] params) {
                        String name = method.getName();
                        if (name.equals("getApplicationName") || name.equals("getProductTitle") || name.equals("toString"))
                            return "Example";
                        if (name.equals("getTerminalId"))
                            return "example-" + login;
                        if (name.equals("getTerminalInfo"))
                            return "ExampleApp 1.0 " + System.getProperty("os.name");
                        if (name.equals("getServerAddress"))
                            return server;
                        if (name.equals("getCountryCode"))
                            return "US";
                        // Any File-returning method gets a subdirectory named by its method name
                        // minus the first three characters, so getXyzDir gives home/XyzDir, and
                        // mkdirs creates it on first use.
                        if (method.getReturnType() == File.class) {
                            File dir = new File(home, name.substring(3));
                            dir.mkdirs();
                            return dir;
                        }
                        // hashCode and equals also reach the handler, and a null for their
                        // primitive results would throw NullPointerException, so they answer by
                        // identity.
                        if (name.equals("hashCode"))
                            return Integer.valueOf(System.identityHashCode(proxy));
                        if (name.equals("equals"))
                            return Boolean.valueOf(proxy == params[0]);
                        System.out.println(name + (params != null ? " " + Arrays.asList(params) : ""));
                        return null;
                    }
                });
        MyLogger.getInstance().setVersionName("1.0").startLogger();
        ExampleApp app = new ExampleApp(client);
        // The Engine is given the app, so it is made after the app and set before logIn.
        app.setServerConnector(new Engine(app));
        app.setServerAddress(server);
        app.logIn(server, login, args[2].toCharArray(), null, false);

        List<ContactInfo> found = app.findContacts(args[3], 0, 1);
        if (found.isEmpty())
            throw new Exception("no user " + args[3]);
        SessionInfo session = app.getSession(found.get(0));
        MessageInfo message = new MessageInfo();
        message.setContent(args[4], 1);
        app.sendMessage(message, session);
        // sendMessage sends on its own thread: status -1 (pending) becomes 0 (sent)
        for (int i = 0; i < 100 && message.getStatus() == -1; i++)
            Thread.sleep(100);
        System.out.println("message to " + found.get(0) + ": status " + message.getStatus());
        app.onExit(true);
        System.exit(message.getStatus() == 0 ? 0 : 1);
    }
}
