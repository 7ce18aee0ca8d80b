/*
 * Stand-in for the billing SDK's launch-count trial check, which can't be had here. It counts
 * this device's launches in a record store of its own and keeps the trial in force: once the
 * count is past MasUrl.MAS_EXPIRATION_LAUNCHES, or MasUrl.MAS_EXPIRATION_DATE is set and passed,
 * it shows MasUrl.DISPLAY_MESSAGE with an exit command that ends the MIDlet. It answers as an
 * unpaid trial: nothing here buys or grants a permit.
 */
package com.brabetix.billing.midp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class TrialOnLaunches {

	private static boolean isCheckedExpiration = false;

	/**
	 * This run's launch count; a store that cannot be read counts as past every limit.
	 */
	private static int launches = Integer.MAX_VALUE;

	public static boolean expirationOnLaunches(final MIDlet midlet) {
		if (!isCheckedExpiration) {
			launches = countLaunch();
		}
		if (launches <= MasUrl.MAS_EXPIRATION_LAUNCHES
				&& (MasUrl.MAS_EXPIRATION_DATE == -1 || System.currentTimeMillis() <= MasUrl.MAS_EXPIRATION_DATE)) {
			return false;
		}
		Form form = new Form("");
		form.append(MasUrl.DISPLAY_MESSAGE);
		form.addCommand(new Command("Exit", Command.EXIT, 1));
		form.setCommandListener(new CommandListener() {
			public void commandAction(Command command, Displayable displayable) {
				midlet.notifyDestroyed();
			}
		});
		Display.getDisplay(midlet).setCurrent(form);
		return true;
	}

	public static void setIsCheckedExpiration() {
		isCheckedExpiration = true;
	}

	/**
	 * Adds this launch to record 1 of the store and returns the new count.
	 */
	private static int countLaunch() {
		try {
			RecordStore store = RecordStore.openRecordStore("MasTrialLaunches", true);
			int count = 1;
			if (store.getNumRecords() > 0) {
				count = new DataInputStream(new ByteArrayInputStream(store.getRecord(1))).readInt() + 1;
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			new DataOutputStream(bytes).writeInt(count);
			if (count == 1) {
				store.addRecord(bytes.toByteArray(), 0, 4);
			} else {
				store.setRecord(1, bytes.toByteArray(), 0, 4);
			}
			store.closeRecordStore();
			return count;
		} catch (Exception error) {
			return Integer.MAX_VALUE;
		}
	}
}
