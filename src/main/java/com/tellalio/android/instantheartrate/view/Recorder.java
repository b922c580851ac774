/*
 * Buffers timestamp/value pairs up to a fixed capacity and writes them as text lines to a
 * timestamped file on external storage. The static disabled switch turns both methods into no-ops
 * and also stops the constructor from allocating the buffers.
 */
package com.tellalio.android.instantheartrate.view;

import android.os.Environment;
import android.text.format.DateFormat;

import com.tellalio.android.argus.utils.FileUtils;
import com.tellalio.android.argus.utils.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.Date;

public class Recorder {

	public static boolean disabled = true;
	long[] xpoints;
	float[] ypoints;
	int cnt = 0;

	public Recorder(int depth) {
		if (!disabled) {
			// Arrays are allocated only if disabled was false at construction.
			xpoints = new long[depth];
			ypoints = new float[depth];
		}
	}

	public void addPoint(long x, float y) {
		if (disabled)
			return;
		// Keeps at most depth - 1 points; later points are dropped until writeToCard resets the
		// count.
		if (cnt < (xpoints.length - 1)) {
			xpoints[cnt] = x;
			ypoints[cnt] = y;
			cnt++;
		}
	}

	public void writeToCard() {
		if (disabled)
			return;
		if (cnt == 0)
			return;

		FileOutputStream out = null;
		OutputStreamWriter outWriter = null;
		try {
			String s = DateFormat.format("yyyy-MM-dd-hh.mm.ss", new Date()).toString();
			File cardPath = Environment.getExternalStorageDirectory();
			File dir = new File(cardPath, "/InstantHeartRate");

			boolean suc = dir.mkdirs();
			// A false result from mkdirs is only logged; the write is attempted anyway.
			if (!suc)
				Log.e("Recorder", "MKDIR failed");

			String filename = dir.getAbsolutePath() + "/samples_" + s + ".txt";
			out = new FileOutputStream(filename);
			outWriter = new OutputStreamWriter(out);
			for (int i = 0; i < cnt; i++) {
				// Each line reads "0,x,y", for example "0,1234,0.5".
				outWriter.write("0," + xpoints[i] + "," + ypoints[i] + "\n");
			}

		} catch (Exception e) {
			Log.e("Recorder", e + "", e);
		} finally {
			// close the writer first so its buffered data is flushed into the stream
			if (outWriter != null) {
				FileUtils.quietCloseWriter(outWriter);
			}

			if (out != null) {
				FileUtils.quietCloseStream(out);
			}
		}
		// The count is reset even when writing failed, so the buffered points are discarded either
		// way.
		cnt = 0;
	}

}
