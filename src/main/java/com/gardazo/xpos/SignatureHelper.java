/*
 * Requests a signature from the device and passes the reply payload to QPOSService. The class also
 * holds helpers that save a 1-bit bitmap under external storage and read it back. buildBitmap
 * chains getImageFile, writeBmp and readFile, so it returns the finished file's bytes, or an empty
 * array when no file could be made.
 */
package com.gardazo.xpos;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class SignatureHelper {
    private QPOSService posService;

    protected SignatureHelper(QPOSService service) {
        posService = service;
    }

    /**
     * Sends command 0x41/0x40 with 300 as both the command and the receive argument; when
     * checkResponse rejects the reply, nothing is reported to posService.
     */
    protected void requestSignature(PosTransport transport) {
        CommandPacket command = new CommandPacket(0x41, 0x40, 300);
        transport.sendCommand(command);
        ResponseFrame response = transport.receiveCommandResult(300);
        boolean ret = posService.checkResponse(response);
        if (ret) {
            posService.onRequestSignatureResult(response.slice(0, response.length()));
        }
    }

	private byte[] buildBitmap(byte[] arrs, int width, int height) {
		byte[] ret = null;
		File file = getImageFile("/a13/", "a.bmp");
		if (file == null) {
			ret = new byte[]{};
		} else {
			writeBmp(arrs, file, width, height);
			ret = readFile(file);
			PosLog.logDebug("arrs===" + PosUtils.bytesToHex(ret));
		}
		return ret;
	}

	/**
	 * Reads the file with one read call into an array sized from file.length(); on an exception it
	 * returns the empty array or whatever had been filled.
	 */
	private byte[] readFile(File file) {

		FileInputStream fin = null;
		byte[] ret = new byte[] {};
		try {
			fin = new FileInputStream(file);
			ret = new byte[(int) file.length()];
			fin.read(ret);

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return ret;
	}

	// Writes a 1-bit BMP: 62-byte header followed by the raw pixel data
	private void writeBmp(byte[] temp, File file, int width, int height) {
		try {
			FileOutputStream fos = new FileOutputStream(file);

			fos.write(new String("BM").getBytes());// file type
			// File size is the 62 header bytes plus the data: 512 pixel bytes give 574 (0x23E),
			// written low byte first as 3E 02 00 00.
			fos.write((temp.length + 62)); // file size
			fos.write((temp.length + 62) >> 8);
			fos.write((temp.length + 62) >> 16);
			fos.write((temp.length + 62) >> 24);

			fos.write(0x00); // reserved
			fos.write(0x00);
			fos.write(0x00);
			fos.write(0x00);

			fos.write(0x3e); // offset of pixel data
			fos.write(0x00);
			fos.write(0x00);
			fos.write(0x00);

			fos.write(0x28); // info header size
			fos.write(0x00);
			fos.write(0x00);
			fos.write(0x00);

			fos.write(width); // width
			fos.write(width >> 8);
			fos.write(width >> 16);
			fos.write(width >> 24);
			// FileOutputStream.write keeps only the low 8 bits of each value. With height 64, nh is
			// -64 and the bytes written are C0 FF FF FF.
			int nh = -height;
			fos.write(nh); // negative height: rows stored top-down
			fos.write(nh >> 8);
			fos.write(nh >> 16);
			fos.write(nh >> 24);

			fos.write(0x01); // planes
			fos.write(0x00);
			fos.write(0x01); // bits per pixel
			fos.write(0x00);

			fos.write(0x00); // compression
			fos.write(0x00);
			fos.write(0x00);
			fos.write(0x00);

			fos.write(temp.length); // image size
			fos.write(temp.length >> 8);
			fos.write(temp.length >> 16);
			fos.write(temp.length >> 24);

			fos.write(0x00); // resolution and colour counts
			fos.write(0x00);
			fos.write(0x00);
			fos.write(0x00);

			fos.write(0x00);
			fos.write(0x00);
			fos.write(0x00);
			fos.write(0x00);

			fos.write(0x00);
			fos.write(0x00);
			fos.write(0x00);
			fos.write(0x00);

			fos.write(0x00);
			fos.write(0x00);
			fos.write(0x00);
			fos.write(0x00);

			// Two palette entries in blue, green, red, reserved order: FF FF FF 00, then 00 00 00
			// 00, so a 0 bit is white and a 1 bit black. The 14-byte file header, the 40-byte info
			// header and these 8 bytes make up the 62.
			fos.write(0xff); // palette
			fos.write(0xff);
			fos.write(0xff);

			fos.write(0x00);
			fos.write(0x00);
			fos.write(0x00);
			fos.write(0x00);
			fos.write(0x00);

			// Pixel bytes are written as given, so each row must already be padded to a multiple
			// of 4 bytes.
			fos.write(temp, 0, temp.length);

			fos.flush();
			fos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			PosLog.logDebug("FileNotFoundException");
		} catch (IOException e) {
			PosLog.logDebug("IOException");
			e.printStackTrace();
		}
	}

	/**
	 * Creates the parent folders and an empty file only when the parent folder is absent;
	 * otherwise it returns the File without creating anything. It returns null only when
	 * createNewFile throws.
	 */
	protected static File getImageFile(String path, String fileName) {
		File cameraPath = new File(Environment.getExternalStorageDirectory(), path + fileName);
		if (!cameraPath.getParentFile().exists() && !cameraPath.exists()) {
			cameraPath.getParentFile().mkdirs();
			try {
				cameraPath.createNewFile();
			} catch (IOException e) {
				cameraPath = null;
				e.printStackTrace();
			}
		}
		return cameraPath;
	}
}
