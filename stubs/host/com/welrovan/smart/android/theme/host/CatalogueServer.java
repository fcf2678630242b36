// Stand-in for the catalogue server: Python's http.server serving stubs/catalogue (catalogue.json and
// its images) on this machine, at the port of the app's catalogue_url setting.
package com.welrovan.smart.android.theme.host;

import android.content.Context;
import android.net.Uri;
import android.support.v7.recyclerview.R;

import java.io.File;
import java.net.Socket;

public class CatalogueServer {
    private final Process process;

    private CatalogueServer(Process process) {
        this.process = process;
    }

    public static CatalogueServer start(Context context) throws Exception {
        Uri url = Uri.parse(context.getString(R.string.catalogue_url));
        Process process = new ProcessBuilder("python3", "-m", "http.server", String.valueOf(url.getPort()),
                "--bind", url.getHost(), "--directory", new File("stubs/catalogue").getAbsolutePath())
                .redirectErrorStream(true).redirectOutput(new File("target/catalogue-server.log")).start();
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            try (Socket socket = new Socket(url.getHost(), url.getPort())) {
                return new CatalogueServer(process);
            } catch (Exception notYet) {
                if (!process.isAlive()) {
                    break;
                }
            }
        }
        process.destroy();
        throw new IllegalStateException("the catalogue stand-in did not start, see target/catalogue-server.log");
    }

    public void stop() throws InterruptedException {
        process.destroy();
        process.waitFor();
    }
}
