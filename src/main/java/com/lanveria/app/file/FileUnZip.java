package com.lanveria.app.file;

import com.lanveria.enginejnqp.vivo.GameActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 下载 zip 并解压到 savePath 目录 (Game 1220). Bundle: httpUrl, savePath, timeout (秒).
 */
public class FileUnZip {

    public void doDownLoad(final String httpUrl, final String savePath, final int timeout) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                File zip = new File(GameActivity.mActivity.getCacheDir(), "download-" + System.nanoTime() + ".zip");
                if (FileDownload.download(httpUrl, zip, timeout)) {
                    try {
                        unZip(zip, new File(savePath));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    zip.delete();
                }
            }
        }, "FileUnZip").start();
    }

    private static void unZip(File zip, File dir) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            byte[] buffer = new byte[8192];
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                File file = new File(dir, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                }
            }
        }
    }
}
