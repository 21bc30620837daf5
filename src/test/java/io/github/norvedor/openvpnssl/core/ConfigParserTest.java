/*
 * Checks ConfigParser and VpnProfile.getConfig together. Comments, blank lines and extra spaces
 * drop out, inline blocks keep their inner indentation, and an empty block comes back as a block.
 * A block without its closing tag must raise IOException.
 */
package io.github.norvedor.openvpnssl.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.IOException;
import java.io.StringReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfigParserTest {

    @Test
    public void optionsAndInlineBlocksMakeTheProfileConfig() throws IOException {
        ConfigParser parser = new ConfigParser();
        parser.parse(new StringReader("# comment\n\nclient\n  remote  host.example 443 tcp\n; note\n"
                + "<ca>\nLINE 1\n  LINE 2\n</ca>\n<tls-auth>\n</tls-auth>\nauth-user-pass\n"));
        assertEquals("client\nremote host.example 443 tcp\n<ca>\nLINE 1\n  LINE 2\n</ca>\n"
                + "<tls-auth>\n</tls-auth>\nauth-user-pass\n", parser.getProfile().getConfig());
    }

    @Test
    public void unclosedInlineBlockThrows() {
        // Input ends while the parser is still inside <ca>.
        assertThrows(IOException.class, () -> new ConfigParser().parse(new StringReader("client\n<ca>\nLINE\n")));
    }
}
