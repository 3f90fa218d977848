/*
 * Thin appending text writer: open wraps a FileWriter in append mode, print adds one line, and
 * close flushes and releases the file. Output is buffered, so lines may not reach the file until
 * close runs.
 */
package com.torrotor.mobile.scj.service;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;

/**
 * 定位日志文件：每次open追加到文件末尾，print写一行，close关闭。
 */
public class LogWriter {

	private BufferedWriter mWriter;

	private LogWriter(String path) throws IOException {
		mWriter = new BufferedWriter(new FileWriter(path, true));
	}

	public static LogWriter open(String path) throws IOException {
		return new LogWriter(path);
	}

	public void print(String log) throws IOException {
		mWriter.write(log);
		mWriter.newLine();
	}

	public void close() throws IOException {
		mWriter.close();
	}
}
