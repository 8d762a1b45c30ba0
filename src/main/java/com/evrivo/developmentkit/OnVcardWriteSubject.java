/*
 * Relays the stages of a vcard write (start, records, data frames, end, disconnect) to a static
 * set of registered listeners. Each notifier posts a Runnable to the main thread of the given
 * Context, which calls every listener in registration order with a 1 ms sleep between calls.
 * onVcardWriteStart resets the frame counters that onVcardWriteData then uses to report progress
 * as current and total frame numbers.
 */
package com.evrivo.developmentkit;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

final class OnVcardWriteSubject {

	/**
	 * Stays null until the first registration. Being copy-on-write, each dispatch loop iterates a
	 * snapshot, so listeners may add or remove listeners during a callback.
	 */
	private static  List<OnVcardWrite> OnVcardWrite;
	/**
	 * These counters are static, so only one write's progress is tracked at a time.
	 */
	private static boolean isFirstFrame = true;
	private static int totalFrames;
	private static int frameCount;

	/**
	 * Add a listener
	 * @param looper
	 */
	static void setOnVcardWriteListener(OnVcardWrite looper)
	{
		if (OnVcardWrite == null)
			OnVcardWrite = new CopyOnWriteArrayList<OnVcardWrite>();

		// Duplicates are ignored, so a listener receives each event once.
		if (!OnVcardWrite.contains(looper))
			OnVcardWrite.add(looper);
	}

	/**
	 * Remove the listener
	 * @param looper
	 */
	static void removeOnVcardWriteListener(OnVcardWrite looper)
	{
		if (OnVcardWrite == null)
			return;

		if (OnVcardWrite.size() < 1)
			return;

		OnVcardWrite.remove(looper);
	}

	/**
	 * Sleep for the given number of milliseconds.
	 */
	private static void sleepThread(int timeout) {
		try {
			// An interrupt only ends the sleep early; the loop goes on to the next listener.
			Thread.sleep(timeout);

		} catch (InterruptedException e) {}

	}

	static void onVcardWriteStart(Context context) {

		// Must run before the first data frame of a new write, or the previous write's total and
		// count carry over.
		isFirstFrame = true;
		totalFrames = 0;
		frameCount = 0;

		Handler looper = new Handler(context.getMainLooper());
		looper.postDelayed(new Runnable() {
			public void run() {

				if (OnVcardWrite == null)
					return;

				for (OnVcardWrite looper : OnVcardWrite) 
				{
					looper.onVcardWriteStart();
					sleepThread(1);
				}      	  
			}
		}, 1);

	}

	static void onVcardWriteConfRec(Context context, final String confName, final String writtenSiteCode) {

		Handler looper = new Handler(context.getMainLooper());
		looper.postDelayed(new Runnable() {
			public void run() {

				if (OnVcardWrite == null)
					return;

				for (OnVcardWrite looper : OnVcardWrite) 
				{
					looper.onVcardWriteConfRec(confName, writtenSiteCode);
					sleepThread(1);
				}      	  
			}
		}, 1);

	}

	static void onVcardWriteNameRec(Context context, final String Name, final String site) {

		Handler looper = new Handler(context.getMainLooper());
		looper.postDelayed(new Runnable() {
			public void run() {

				if (OnVcardWrite == null)
					return;

				for (OnVcardWrite looper : OnVcardWrite) 
				{
					looper.onVcardWriteNameRec(Name, site);
					sleepThread(1);
				}      	  
			}
		}, 1);

	}


	static void onVcardWriteData(Context context, byte[] buffer) {

		byte[] tmp = new byte[2];

		// The first frame's first two bytes give the plaintext length, read as hex; the buffer
		// needs at least two bytes here. For example, 0x00 0x25 gives "0025", which is 37.
		if (isFirstFrame) {
			tmp[0] = buffer[0];
			tmp[1] = buffer[1];
			isFirstFrame = false;
			final String strClr = Util.byteArrayToHexString(tmp, false);
			final int clearTxtLen = Integer.parseInt(strClr, 16);
			// Rounds up to the next 16-byte block, adding a full block when already aligned. 37
			// gives 48, so 3 frames, and 32 also gives 48.
			int cipherTxtLen = clearTxtLen + (16 - clearTxtLen % 16);
			totalFrames = cipherTxtLen / 16;
			totalFrames = Math.abs(totalFrames);
		}

		frameCount++;
		// Copied into finals so the delayed Runnable reports this frame's numbers, not later
		// values.
		final int current = frameCount, total = totalFrames;

		Handler looper = new Handler(context.getMainLooper());
		looper.postDelayed(new Runnable() {
			public void run() {

				if (OnVcardWrite == null)
					return;

				for (OnVcardWrite looper : OnVcardWrite) 
				{
					looper.onVcardWriteData(current, total);
					sleepThread(1);
				}      	  
			}
		}, 1);

	}

	static void onVcardWriteEnd(Context context, final Vcard vcard, final int statusCode) {

		Handler looper = new Handler(context.getMainLooper());
		looper.postDelayed(new Runnable() {
			public void run() {

				if (OnVcardWrite == null)
					return;

				for (OnVcardWrite looper : OnVcardWrite) 
				{
					looper.onVcardWriteEnd(vcard, statusCode);
					sleepThread(1);
				}      	  
			}
		}, 1);

	}

	static void onVcardWriteDisconnected(Context context) {

		Handler looper = new Handler(context.getMainLooper());
		looper.postDelayed(new Runnable() {
			public void run() {

				if (OnVcardWrite == null)
					return;

				for (OnVcardWrite looper : OnVcardWrite) 
				{
					looper.onVcardWriteDisconnected();
					sleepThread(1);
				}      	  
			}
		}, 1);

	}

}
