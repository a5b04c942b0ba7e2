// Stand-in for the camera maker's player SDK MediaUtils: pulls the "$GPRMC" sentences out of a clip.
package com.tonmind.player.mediautils;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class MediaUtils {
    /** Writes every "$GPRMC" sentence of the file src to dst, each followed by a blank line. */
    public static boolean readVideoGPSFromC1AVI(String src, String dst) {
        try {
            byte[] data = new byte[(int) new File(src).length()];
            DataInputStream in = new DataInputStream(new FileInputStream(src));
            in.readFully(data);
            in.close();
            FileOutputStream out = new FileOutputStream(dst);
            for (String sentence : sentences(data))
                out.write((sentence + "\n\n").getBytes(StandardCharsets.ISO_8859_1));
            out.close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** The "$GPRMC" sentences in data, in order, each up to its line end (shared with Player). */
    public static List<String> sentences(byte[] data) {
        String text = new String(data, StandardCharsets.ISO_8859_1);
        List<String> sentences = new ArrayList<String>();
        for (int start = text.indexOf("$GPRMC"); start >= 0; start = text.indexOf("$GPRMC", start + 1)) {
            int end = start;
            while (end < text.length() && "\r\n\0".indexOf(text.charAt(end)) < 0)
                end++;
            sentences.add(text.substring(start, end));
        }
        return sentences;
    }
}
