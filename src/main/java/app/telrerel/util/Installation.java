/*
 * Gives the app a random UUID per installation, written to the app's private files directory on
 * first use and cached in a static field for later calls in the same process. getInstallationId is
 * synchronized, so concurrent first calls write the file once, and I/O failures come back as
 * RuntimeException.
 */
package app.telrerel.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

public class Installation {

	private final static String INSTALLATION_FILE_NAME = "INSTALLATION_TELREREL";
	private static String installationId = null;

	/**
	 * 第一次调用的时候生成唯一的ID，保存以便下次使用
	 */
	public static synchronized String getInstallationId(Context ctx) {
		if (installationId == null) {// 没有获取过
			File installationFile = new File(ctx.getFilesDir(), INSTALLATION_FILE_NAME);
			try {
				if (!installationFile.exists()) {
					writeNewInstallationId(installationFile);
				}
				installationId = readInstallationId(installationFile);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

		return installationId;
	}
	private static String readInstallationId(File f) throws IOException {
		RandomAccessFile raf = new RandomAccessFile(f, "r");
		byte[] bytes = new byte[(int) raf.length()];
		raf.readFully(bytes);
		raf.close();
		// Decodes with the platform default charset, the same one getBytes uses when writing,
		// giving back the 36-character UUID text.
		return new String(bytes);
	}

	/*
	 * 生成新的ID
	 */
	private static void writeNewInstallationId(File f) throws IOException {
		FileOutputStream out = new FileOutputStream(f);
		String id = UUID.randomUUID().toString();
		out.write(id.getBytes());
		out.close();
	}

}
