package com.solderia.shadowlm.scripting;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Encodes a script for the agent that runs it, which decodes it again.
 */
public class ScriptEncoder {

    /**
     * Base64 of the script's UTF-8 bytes.
     */
    public String encode(String script) {
        return Base64.getEncoder().encodeToString(script.getBytes(StandardCharsets.UTF_8));
    }
}
