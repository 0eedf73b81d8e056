/*
 * Reads a UTF-8 stream to the end with a Scanner and returns each line followed by a single '\n'.
 * Line breaks that were CR LF therefore come out as LF only.
 */
package com.solderia.common.license.util;

import java.io.InputStream;
import java.util.NoSuchElementException;
import java.util.Scanner;

/**
 * LineReader
 */

public class LineReader {

    /**
     * Reads all lines from stream, each terminated by a line feed.
     */
    public static String readAllLines(InputStream inputStream) {
        String processedLine;
        StringBuilder stringBuilder = new StringBuilder();

        try (Scanner scanner = new Scanner(inputStream, "UTF8")) {
            // This first call is outside the catch, so an empty stream lets NoSuchElementException
            // escape.
            processedLine = scanner.nextLine();

            while (processedLine != null) {
                stringBuilder.append(processedLine).append('\n');

                try {
                    processedLine = scanner.nextLine();
                } catch (NoSuchElementException e) {
                    break;
                }
            }
        }

        return stringBuilder.toString();
    }
}
