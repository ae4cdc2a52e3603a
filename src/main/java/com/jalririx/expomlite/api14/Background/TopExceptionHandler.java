package com.jalririx.expomlite.api14.Background;

import android.app.Activity;
import android.content.Context;

import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Keeps the stack trace of an uncaught exception in the app's file STACK_TRACE_FILE, then hands
 * the exception on to the default handler that was installed before this one.
 */
public class TopExceptionHandler implements Thread.UncaughtExceptionHandler {

	public static final String STACK_TRACE_FILE = "stack.trace";

	private Thread.UncaughtExceptionHandler defaultHandler;
	private Activity app;

	public TopExceptionHandler(Activity app) {
		this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		this.app = app;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable e) {
		StringWriter trace = new StringWriter();
		e.printStackTrace(new PrintWriter(trace));
		try {
			FileOutputStream out = app.openFileOutput(STACK_TRACE_FILE, Context.MODE_PRIVATE);
			out.write(trace.toString().getBytes());
			out.close();
		} catch (Exception ioe) {
			ioe.printStackTrace();
		}
		if (defaultHandler != null)
			defaultHandler.uncaughtException(thread, e);
	}
}
