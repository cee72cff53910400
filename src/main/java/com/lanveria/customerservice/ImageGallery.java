package com.lanveria.customerservice;

import java.io.File;

/**
 * Shell: compiles only; the downloads and images issue completes it.
 */
public class ImageGallery {
    public static String savePath;

    public static void sendFileToLua(File file, String path) {
    }
}
