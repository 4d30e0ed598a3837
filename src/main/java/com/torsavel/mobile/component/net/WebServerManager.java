/*
 * Process-wide holder for two HTTP servers. The file server's root directory follows the last
 * requested file path, and the snapshot server reports to a SnapshotListener. The start methods
 * reuse a server that is still alive instead of creating a second one. The stop methods stop the
 * server and drop the reference, so the next start builds a fresh instance. None of the methods
 * are synchronized.
 */
package com.torsavel.mobile.component.net;

import com.torsavel.mobile.utils.LogS;
import com.torsavel.mobile.utils.TFFLogUtil;

import java.io.File;
import java.io.IOException;

/**
 * HTTP 文件传输服务和截图服务管理
 */
public class WebServerManager {
	
        private FileWebServer fileServer;
        private SnapshotWebServer snapServer;

        private WebServerManager() {
        }

        public static WebServerManager getInstance() {
                return InstanceHolder.INSTANCE;
        }

        public boolean startServer(String path) {
                TFFLogUtil.d("l", "WebServerManger.startServer() enter, path=" + path);
                // The root is the directory part of path, so "/sdcard/a/b.jpg" gives "/sdcard/a".
                // fileDir is set only when path contains a '/'.
                int lastSlash = path.lastIndexOf("/");
                String fileDir = null;
                if(lastSlash != -1)
                        fileDir = path.substring(0, lastSlash);
                TFFLogUtil.d("l", "startServer fileDir=" + fileDir);
                File file = new File(fileDir);
                if(fileServer != null && fileServer.isAlive()) {
                        // 服务已在运行, 只切换根目录
                        fileServer.rootDir = file;
                        return true;
                }
                // A new server is built when there is none or the old one is no longer alive. If
                // start throws, the method returns false and fileServer keeps the unstarted
                // instance.
                fileServer = new FileWebServer(file);
                try {
                        fileServer.start();
                        return true;
                } catch(IOException ioexception) {
                        ioexception.printStackTrace();
                        TFFLogUtil.e("l", "startServer ERROR , e =" + ioexception.getMessage());
                }
                return false;
        }

        public boolean startSnapServer(com.torsavel.mobile.component.net.SnapshotWebServer.SnapshotListener snapshotlistener) {
                if(snapServer != null && snapServer.isAlive())
                        return true;
                // The listener is attached before start, so it is already in place when the server
                // begins serving.
                snapServer = new SnapshotWebServer();
                snapServer.listener = snapshotlistener;
                try {
                        snapServer.start();
                        return true;
                } catch(IOException ioexception) {
                        ioexception.printStackTrace();
                }
                return false;
        }

        public void stopSnapServer() {
                if(snapServer != null && snapServer.isAlive()) {
                        LogS.d("-------关闭SNAP-HTTP服务--------");
                        snapServer.stop();
                        // Clearing the reference makes the next startSnapServer build a new server
                        // instead of checking a stopped one.
                        snapServer = null;
                }
        }

        public void stopServer(String who) {
                if(fileServer != null && fileServer.wasStarted()) {
                        TFFLogUtil.e("l", "WebServerManger.stopServer(), who=" + who);
                        fileServer.stop();
                        // Dropping the stopped server makes the next startServer create and start
                        // a new one instead of retargeting the old one.
                        fileServer = null;
                }
        }

        /**
         * INSTANCE is created when this holder is first initialized, which happens on the first
         * getInstance call; JVM initialization rules make that happen once.
         */
        private static interface InstanceHolder {
                public static final WebServerManager INSTANCE = new WebServerManager();

        }
}
