/*
 * Sends a message to a TransferService's Messenger as if from a given package, and returns the
 * reply. ask maps a fixed uid to the caller package and sets it as the Binder calling uid. It then
 * sends arg1 with replyTo and idles, so the reply reaches replies.
 */
package com.lanrador.choicescript;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

import java.util.ArrayList;
import java.util.List;

/** Asks a TransferService as a companion app does: a message through its Messenger, with a replyTo. */
final class Transfer {
	static final int COMPANION_UID = 10123;
	final List<Bundle> replies = new ArrayList<>();
	private final Messenger replyTo = new Messenger(new Handler(Looper.getMainLooper(), reply -> {
		// A Message is recycled after its callback returns, so its Bundle is copied; a reply
		// without one is stored as null.
		replies.add(reply.obj == null ? null : new Bundle((Bundle) reply.obj));
		return true;
	}));
	private final Messenger service;

	Transfer(TransferService transferService) {
		service = new Messenger(transferService.onBind(new Intent()));
	}

	Bundle ask(String callerPackage, int arg1) throws RemoteException {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setNameForUid(COMPANION_UID, callerPackage);
		ShadowBinder.setCallingUid(COMPANION_UID);
		Message message = Message.obtain(null, 0, arg1, 0);
		message.replyTo = replyTo;
		service.send(message);
		Game.idle();
		// Returns the most recent reply; if none has arrived yet, get(-1) throws.
		return replies.get(replies.size() - 1);
	}
}
