/*
 * Turns the license header line into a LicenseInformation. The line must split into exactly three
 * tokens.
 */
package com.solderia.common.license.mapper;

import com.solderia.common.license.model.LicenseInformation;
import com.solderia.common.license.model.LicenseServer;

import java.util.List;

/**
 * Parses the license information line.
 */
public final class LicenseInfoParser {

    final static LicenseInformation parseLicenseInformation(String line) {

        List<String> tokens = TokenSplitter.tokenize(line);

        /* Line 1 (LicenseInfo) has 3 tokens */
        if (tokens.size() != 3) {
            throw new RuntimeException("Parse error - should have 3 tokens on first line");
        }

        // Tokens 1 and 2 become the LicenseServer's MAC address and host name, and token 0 is
        // passed alongside the server.
        String macAddress = tokens.get(1);
        String serverHostName = tokens.get(2);

        LicenseServer server = new LicenseServer(macAddress, serverHostName);
        LicenseInformation info = new LicenseInformation(tokens.get(0),
                server);

        return info;
    }
}
