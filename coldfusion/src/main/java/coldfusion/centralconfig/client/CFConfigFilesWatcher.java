package coldfusion.centralconfig.client;

import coldfusion.log.CFLogs;
import coldfusion.server.ServiceFactory;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;

/**
 * Runs while CCS is enabled: pushes a settings file of the lib folder that was changed by hand. The files the client
 * pushes itself carry a last-modified time on a 10-second mark (CentralConfigClientUtil.modifyFileMetadata).
 */
public class CFConfigFilesWatcher implements Runnable {
	public void run() {
		Path lib = Paths.get(ServiceFactory.getRuntimeService().getLibDir());
		try (WatchService watchService = lib.getFileSystem().newWatchService()) {
			lib.register(watchService, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_MODIFY);
			Thread.currentThread().setName("CFConfigFilesWatcher"); // once it watches
			while (true) {
				// take() blocks until an event arrives; stopCFConfigFilesWatcher interrupts the
				// thread here or in the sleep, which ends the loop quietly.
				WatchKey key = watchService.take();
				Thread.sleep(1000); // let the write end and the client mark a file it pushes itself
				for (WatchEvent<?> event : key.pollEvents()) {
					File file = lib.resolve(String.valueOf(event.context())).toFile();
					// A last-modified time that is a multiple of 10000 ms was stamped by
					// modifyFileMetadata during a push, so skipping it keeps a file from being
					// pushed twice.
					if (CentralConfigClientUtil.cfSettingsFiles.contains(file.getName()) && file.lastModified() % 10000 != 0) {
						try {
							CentralConfigClientUtil.pushToCCS(file);
						} catch (Exception e) {
							CFLogs.SERVER_LOG.error(e);
						}
					}
				}
				// A key that is not reset queues no more events, and take() would then block
				// forever.
				key.reset();
			}
		} catch (InterruptedException e) {
		} catch (Exception e) {
			CFLogs.SERVER_LOG.error(e);
		}
	}
}
