package com.lanveria.app.file;

/**
 * Shell: compiles only; the downloads and images issue completes it.
 */
public class FileUnZip {
    public void doDownLoad(String httpUrl, String savePath, int timeout) {
    }
}
