package de.ixveza.eclipse.launcher.behavior;

import de.ixveza.eclipse.launcher.communication.HTTPListener;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

public class LauncherProtocolHandler {

    public void execute(Configuration configuration) {
        execute(configuration.getLauncherProtocolArg());

        // The argument is cleared after one execution so the hook is not sent again.
        configuration.setLauncherProtocolArg(null);
    }

    private void execute(String launcherProtocolHandlerHook) {
        // Null or empty hooks do nothing.
        if (launcherProtocolHandlerHook == null || launcherProtocolHandlerHook.isEmpty()) {
            return;
        }
        try (CloseableHttpClient client = HttpClients.createDefault()) {

            // TODO: Start thread to do this async?
            int maxAttempts = 5;
            int counter = 0;

            int port_min = HTTPListener.PORT_RANGE_START;
            // port_max is exclusive, so ten ports are tried: 8726 through 8735.
            int port_max = port_min + HTTPListener.PORT_RANGE_LENGTH;

            // TODO: Not sure this is really needed, maybe we should show a
            // message to open the launcher or something?
            /*
             * TODO: What about not setting the tab to execute the hook in when executing the start link?
             */

            while (counter < maxAttempts) {
                for (int port = port_min; port < port_max; port++) {
                    try {
                        HttpGet request = new HttpGet("http://localhost:" + port + "/" + launcherProtocolHandlerHook);

                        try (CloseableHttpResponse response = client.execute(request)) {
                            int statusCode = response.getStatusLine().getStatusCode();
                            if (statusCode == 200) {
                                return;
                            }
                        }
                    } catch (Exception e) {
                        // ignore exception
                    }

                }

                Thread.sleep(1000);
                counter++;

            }
        } catch (Exception e) {
            // Failures outside the per-port requests, such as an interrupted sleep, are rethrown
            // unchecked.
            throw new RuntimeException(e);
        }

    }

}
