/*
 * Splits a line with one regex. A key="quoted value" token may contain blanks, while key=value and
 * bare tokens are runs of printable characters without quotes or '='.
 */
package com.solderia.common.license.mapper;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class TokenSplitter {

    /* Matches name="quoted value" tokens, or name=value and bare tokens without quotes. */
    private static Pattern TOKEN_PATTERN = Pattern.compile("([\\p{Graph}&&[^\"=]]+=\"[\\p{Graph}\\p{Blank}&&[^\"]]*\")|(([\\p{Graph}&&[^\"=]]+=)?[\\p{Graph}&&[^\"=]]+)");

    static final List<String> tokenize(String line) {
        List<String> result = new ArrayList<>();

        Matcher m = TOKEN_PATTERN.matcher(line);
        while (m.find()) {
            result.add(m.group());
        }

        return result;
    }

}
