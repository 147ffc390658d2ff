package com.gardazo.xpos;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;

/**
 * Two file formats share this class: writeConfig and readConfig use two positional lines, while
 * getValue and putValue use key=value lines.
 */
public class ConfigFile {

	private File file;

	public ConfigFile(String fileName) {
		// An empty file is created if absent; a failure is only printed.
		file = new File(Environment.getExternalStorageDirectory(), fileName);

		try {
			if (!file.exists()) {
				file.createNewFile();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void writeConfig(File file, String[] data) {
		if (file == null || data == null) {
			return;
		}

		try {
			PrintWriter pr = new PrintWriter(file);
			// data needs at least two entries, and the file is overwritten.
			pr.println(data[0]);
			pr.println(data[1]);
			pr.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public String getValue(String key) {
		String value = "";
		try (FileInputStream in = new FileInputStream(file);
				BufferedReader br = new BufferedReader(new InputStreamReader(in))) {
			String line;
			String[] kv;
			while ((line = br.readLine()) != null) {
				// Splits on every '=', so a value containing '=' comes back cut at it. A matching
				// line with no '=' throws, which is caught and gives "". The last matching line
				// wins, as putValue appends.
				kv = line.split("=", -1);
				if (kv[0].equals(key)) {
					value = kv[1];
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			value = "";
		}

		return value;
	}

	public void putValue(String key, String value) {
		try {
			// Appends, so setting a key again adds a line; getValue returns the last one.
			PrintWriter pr = new PrintWriter(new FileOutputStream(file, true));
			pr.println(key + "=" + value);
			pr.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static String[] readConfig(File file) {
		if (file == null) {
			return null;
		}

		String[] result = null;
		try {
			FileInputStream in = new FileInputStream(file);
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			String packageId = br.readLine();
			String index = br.readLine();
			// Stays null unless the file has both lines.
			if (packageId != null && index != null) {
				result = new String[2];
				result[0] = packageId;
				result[1] = index;
			}
			br.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}
}
