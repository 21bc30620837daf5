/*
 * Turns OpenVPN config text into a list of options, each a list of strings, and wraps them in a
 * VpnProfile whose getConfig writes them back as text. Options accumulate in file order across
 * calls to parse. Each line is trimmed. Blank lines and lines starting with # or ; are skipped.
 */
package io.github.norvedor.openvpnssl.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.github.norvedor.openvpnssl.util.VpnProfile;

/**
 * Reads OpenVPN config text into options, each its name followed by its arguments. An inline
 * block such as &lt;ca&gt;..&lt;/ca&gt; is one option whose one argument is the block's text.
 */
public class ConfigParser {

    private final List<List<String>> options = new ArrayList<>();

    public void parse(Reader reader) throws IOException {
        BufferedReader in = new BufferedReader(reader);
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) {
                continue;
            }
            // A line like <ca> opens a block. A lone </ca> outside a block is not a block start,
            // so it falls through and becomes a one-word option.
            if (line.startsWith("<") && line.endsWith(">") && !line.startsWith("</")) {
                String name = line.substring(1, line.length() - 1);
                StringBuilder block = new StringBuilder();
                // Only the closing tag is compared after trimming, so inner lines keep their
                // indentation. When there are no inner lines the block text stays empty, and
                // getConfig still writes it as a block. End of input inside a block makes
                // readBlockLine throw.
                while (!(line = readBlockLine(in, name)).trim().equals("</" + name + ">")) {
                    block.append(line).append('\n');
                }
                options.add(Arrays.asList(name, block.toString()));
            } else {
                // The line was trimmed first, so the split yields no empty first element. For
                // example, "remote  host.example 443" becomes [remote, host.example, 443].
                options.add(Arrays.asList(line.split("\\s+")));
            }
        }
    }

    private static String readBlockLine(BufferedReader in, String name) throws IOException {
        String line = in.readLine();
        if (line == null) {
            throw new IOException("Unclosed inline block <" + name + ">");
        }
        return line;
    }

    public VpnProfile getProfile() {
        return new VpnProfile(options);
    }
}
