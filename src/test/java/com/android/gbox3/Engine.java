package com.android.gbox3;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads what the engine stand-in received: the lines that it appended to GBOX3_LOG since this
 * object was made, while the main looper keeps running.
 */
public class Engine {
	private static final Path LOG = Paths.get(System.getenv("GBOX3_LOG"));
	private final long mark;

	public Engine() {
		mark = size();
	}

	private static long size() {
		try {
			return Files.exists(LOG) ? Files.size(LOG) : 0;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public List<String> lines() {
		try {
			byte[] all = Files.readAllBytes(LOG);
			String text = new String(all, (int) mark, all.length - (int) mark, StandardCharsets.UTF_8);
			List<String> lines = new ArrayList<>();
			for (String line : text.split("\n")) {
				if (!line.isEmpty()) lines.add(line);
			}
			return lines;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** The received lines that start with prefix. */
	public List<String> calls(String prefix) {
		List<String> found = new ArrayList<>();
		for (String line : lines()) {
			if (line.startsWith(prefix)) found.add(line);
		}
		return found;
	}

	/** The arguments of one received line, "name(a, b)" giving {a, b}. */
	public static String[] args(String call) {
		return call.substring(call.indexOf('(') + 1, call.length() - 1).split(", ");
	}

	/** Waits up to 5 s, running the main looper, for a line that starts with prefix. */
	public String await(String prefix) {
		long end = System.currentTimeMillis() + 5000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			List<String> found = calls(prefix);
			if (!found.isEmpty()) return found.get(0);
			if (System.currentTimeMillis() > end) throw new AssertionError("engine never got " + prefix + " in " + lines());
			pause(20);
		}
	}

	/** Runs the main looper for ms milliseconds of real time. */
	public static void pause(long ms) {
		long end = System.currentTimeMillis() + ms;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		} while (System.currentTimeMillis() < end);
	}
}
