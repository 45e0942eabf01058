/*
 * Runs one package-manager command from the command line and exits with a status. main marks
 * FelixUtil as invoked from a client, sets its lib folder and starts logging. It then checks the
 * argument count and dispatches to a static ModulesServlet method, printing any result. The exit
 * status is 0 on success, 1 on an exception or a scan that returns null, and 2 after the usage
 * text.
 */
package coldfusion.osgi.servlet;

import coldfusion.log.LogService;
import coldfusion.server.felix.FelixUtil;

import java.io.File;

/**
 * The package manager's start: cfpm <command> [args] against the server root given by -Dcoldfusion.home
 * (default: the current folder), run in client mode; its server log lines go to <root>/logs.
 */
public class Cfpm {

    public static void main(String[] args) throws Exception {
        // Set before any ModulesServlet call.
        FelixUtil.invokedFromClient = true;
        // Made canonical, so lib and logs resolve from an absolute root even when the property is
        // relative or missing.
        File root = new File(System.getProperty("coldfusion.home", ".")).getCanonicalFile();
        FelixUtil.libFolder = new File(root, "lib").getPath();
        new LogService(new File(root, "lib/neo-logging.xml"), new File(root, "logs").getPath()).start();
        // Lower-casing makes commands case-insensitive; with no arguments the command is empty,
        // which prints usage.
        String command = args.length > 0 ? args[0].toLowerCase() : "";
        String arg = args.length > 1 ? args[1] : null;
        // info, install, uninstall and the scan commands need an argument, and the scan commands
        // need a third, the server URL; otherwise the command is cleared and usage is printed.
        // This is why args[2] below always exists.
        if (arg == null && command.matches("info|install|uninstall|scan|scanandinstall")
                || args.length < 3 && command.startsWith("scan")) {
            command = "";
        }
        try {
            switch (command) {
                case "list":
                    System.out.println(ModulesServlet.listBundles());
                    break;
                case "listall":
                    System.out.println(ModulesServlet.listAllBundlesByName());
                    break;
                case "info":
                    System.out.println(ModulesServlet.findBundle(arg));
                    break;
                case "install":
                    ModulesServlet.handleInstallCommand(arg);
                    break;
                case "uninstall":
                    ModulesServlet.handleUninstallCommand(arg);
                    break;
                // arg may be null here; it is the optional exclude list from the usage text.
                case "uninstallall":
                    ModulesServlet.handleUninstallallCommand(arg);
                    break;
                case "update":
                    ModulesServlet.handleUpdateCommand(false);
                    break;
                case "installall":
                    ModulesServlet.handleInstallAllCommand(false);
                    break;
                case "scan":
                case "scanandinstall":
                    String packages = ModulesServlet.handleScanCommand(command, arg, args[2]);
                    // A null result ends the run with status 1, without printing.
                    if (packages == null) {
                        System.exit(1);
                    }
                    System.out.println(packages);
                    break;
                default:
                    System.out.println("Usage: cfpm list | listall | info <package> | install <package[:version],...>"
                            + " | uninstall <packages> | uninstallall [exclude] | update | installall"
                            + " | scan|scanandinstall <path> <server URL>");
                    System.exit(2);
            }
        } catch (Exception e) {
            // The exception's message is printed through ModulesServlet, and the status is 1.
            ModulesServlet.printError(e.getMessage());
            System.exit(1);
        }
        System.exit(0);
    }
}
