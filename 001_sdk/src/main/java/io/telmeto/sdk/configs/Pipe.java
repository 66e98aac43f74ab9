/*
 * Holds one process-wide current configuration, a backup of the one before it, and a readiness
 * barrier. setConfig moves the current nodes into the backup, installs the new ones and opens a
 * one-shot latch. getConfig waits up to 100 seconds for the first setConfig, or returns the backup
 * on timeout or interrupt. setNotReady, setReady and waitForReady just delegate to NotifyBarrier.
 */
package io.telmeto.sdk.configs;

import io.telmeto.sdk.system.Log;
import io.telmeto.sdk.ws.conn.NotifyBarrier;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class Pipe {
	private static final TelmetoConfig BACKUP_CONFIG = new TelmetoConfig(new JSONObject());
	private static final TelmetoConfig TELMETO_CONFIG = new TelmetoConfig(new JSONObject());
	private static final CountDownLatch FIRST_CONFIG_LATCH = new CountDownLatch(1);

	private static final NotifyBarrier notifyBarrier = new NotifyBarrier();

	public static void setConfig(final JSONObject configs) {
		Log.debug("[Pipe setConfig] [config nodes: %s]", configs.length());

		// Must run before the next line, or the backup would hold the new nodes rather than the
		// previous ones.
		BACKUP_CONFIG.setConfigs(TELMETO_CONFIG.getConfigs());
		TELMETO_CONFIG.setConfigs(configs);

		FIRST_CONFIG_LATCH.countDown(); // Allow configuration to be read
		Log.debug("[Pipe setConfig] Latch.countDown()");
	}

	public static TelmetoConfig getConfig() {
		Log.debug("[Pipe getConfig]");
		try {
			// The latch starts at one, so once any setConfig has run this returns at once; later
			// countDown calls leave it at zero.
			if (FIRST_CONFIG_LATCH.await(100, TimeUnit.SECONDS)) {
				Log.debug("[Pipe getConfig] [config nodes: %s]", TELMETO_CONFIG.getConfigs().length());
				return TELMETO_CONFIG;
			} else {
				Log.error("Waited too long for TelmetoConfig to be available. TODO: Switch to local cached configs");
				Log.warning("[Pipe getConfig] Returning Backup Config");
				return BACKUP_CONFIG;
			}
		} catch (InterruptedException e) {
			Log.error("[Pipe getConfig] Interrupted. Returning Last Known Good Configuration backup until next update");
			// Restore interrupted state
			Thread.currentThread().interrupt();
			Log.warning("[Pipe getConfig] Returning Backup Config");
			return BACKUP_CONFIG;
		}
	}

	public static void setNotReady() {
		Log.trace("[Pipe setBlock]");
		notifyBarrier.setBlock();
	}

	public static void setReady() {
		Log.trace("[Pipe setReady]");
		notifyBarrier.setReady();
	}

	public static void waitForReady() {
		Log.trace("[Pipe waitForReady] waiting for all subscribers to be ready");
		notifyBarrier.whenReady();
	}
}
