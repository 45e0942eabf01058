// Stand-in for the Enterprise Manager process server: the restart command is the server's bin/coldfusion script.
package com.adobe.coldfusion.entman;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class ProcessServer {
    public static class LinuxCommandUtils {
        public static List<String> getCommand(String jvmConfig, String rootDir, String action) {
            return Arrays.asList(rootDir + File.separator + "bin" + File.separator + "coldfusion", action);
        }
    }
}
