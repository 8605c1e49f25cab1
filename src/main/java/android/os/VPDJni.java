/*
 * Declares native calls into the vpd_jni library and reads a serial-number key file chosen by
 * vendor ID, falling back to more generic file names and returning the file's full contents.
 */
package android.os;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class VPDJni {
	static {
		System.loadLibrary("vpd_jni");
	}

	public native int writeSN(byte[] sn_key_erc);

	public native byte[] readDecodedSN();

	public native byte[] getHardVersion();

	public native byte[] getDeviceid();

	public native int isActivated();

	public native int deActivitedKey();

	public native int getVendorID();
	
	public native int localActivation();

	public native byte[] getSoftVersion();
	
	public native int saveActivatedKey(byte[] serialNum);

	/**
	 * Cached vendor ID shared by all instances; zero means not yet fetched, so a native result of
	 * zero is fetched again on every readSN call.
	 */
	private static int i_ID = 0x0000;

	public byte[] readSN() {

		File file = null;
		byte[] byteSN = null;

		try {
			if (0x0000 == i_ID) {
				i_ID = new VPDJni().getVendorID();
			}

			// Four uppercase hex digits, zero-padded: vendor ID 0x1A2 gives the suffix 01A2.
			String strHexVendorID = String.format("%1$04X", i_ID);
			String SN_KEYFILE_PATH = "/mnt/fc/vpd/SN_KEY_" + strHexVendorID;

			file = new File(SN_KEYFILE_PATH);

			if (!file.exists()) {
				SN_KEYFILE_PATH = "/mnt/fc/vpd/SN_KEY_" + "0000";
				file = new File(SN_KEYFILE_PATH);
			}

			if (!file.exists()) {
				SN_KEYFILE_PATH = "/mnt/fc/vpd/SN_KEY";
				file = new File(SN_KEYFILE_PATH);
			}

			Log.i("VPDJni", "SN_KEY=" + SN_KEYFILE_PATH);

			// If no candidate file exists, getByte throws FileNotFoundException, which is caught
			// below so readSN returns null.
			byteSN = getByte(file);
		} catch (IOException e) {
			e.printStackTrace();
		}

		return byteSN;
	}

	private byte[] getByte(File file) throws IOException {
		BufferedInputStream in = new BufferedInputStream(new FileInputStream(
				file));

		ByteArrayOutputStream out = new ByteArrayOutputStream(512);

		byte[] temp = new byte[512];
		int size = 0;

		while ((size = in.read(temp)) != -1) {

			out.write(temp, 0, size);

		}

		in.close();

		return out.toByteArray();
	}
}
