package matrix.sip.client.sipagent;

import static matrix.sip.client.sipagent.Peers.click;
import static matrix.sip.client.sipagent.Peers.agent;
import static matrix.sip.client.sipagent.Peers.passed;
import static matrix.sip.client.sipagent.Peers.sipp;
import static matrix.sip.client.sipagent.Peers.waitUntil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Properties;

import org.junit.Test;

/** With ToProxyRouter and an outbound proxy configured, a call to any URL goes to the proxy. */
public class ProxyTest {

    @Test
    public void everyRequestGoesToTheOutboundProxy() throws Exception {
        Properties config = new Properties();
        config.load(new FileInputStream("configuration.properties"));
        config.setProperty("javax.sip.ROUTER_PATH", "matrix.sip.client.sipagent.ToProxyRouter");
        config.setProperty("javax.sip.OUTBOUND_PROXY", "127.0.0.1:5089/tcp");
        File file = File.createTempFile("configuration", ".properties");
        config.store(new FileOutputStream(file), null);
        // The field is static, so set takes null as its target. It is set before agent() creates
        // the user agent below.
        Field name = SIPUserAgent.class.getDeclaredField("stackPropertiesFile");
        name.setAccessible(true);
        name.set(null, file.getPath());

        Process proxy = sipp("callee_answers.xml", 5089);
        SIPUserAgentGUI gui = agent(5088, "carol", "");
        gui.sdpParTextField.setText("");
        // Hosts under the reserved .invalid domain never resolve, so any success here must come
        // through the proxy.
        gui.sipURLTextField.setText("sip:service@far.away.invalid:5060");
        click(gui.callButton);
        waitUntil(() -> gui.currentStatusTextArea.getText().contains("Session successfully setup with service"), 10000);
        click(gui.hangupButton);
        passed(proxy);
        // The BYE still names the original target in its request URI, even though it is sent to
        // the proxy.
        waitUntil(() -> gui.outMsgsTextArea.getText().contains("BYE sip:service@far.away.invalid:5060"), 5000);
    }
}
