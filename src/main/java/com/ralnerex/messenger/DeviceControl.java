package com.ralnerex.messenger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Sound and vibration alerts. A target is a sound resource (WAV) read once into memory; play()
 * plays the selected one at the set volume and vibrates when vibration is on.
 */
public final class DeviceControl {

	private static DeviceControl instance;

	/** length of a vibration alert in ms */
	private static final int VIBRATION = 500;

	private Object selected;

	/** 0..100 */
	private int volume = 100;

	private boolean vibraEnabled;

	private Boolean vibraSupported;

	private DeviceControl() {
	}

	public static synchronized DeviceControl getInstance() {
		if (instance == null) {
			instance = new DeviceControl();
		}
		return instance;
	}

	/**
	 * @param resource path of a WAV resource, e.g. "/message"
	 * @return the sound to select, or null when the resource cannot be read
	 */
	public final Object createTarget(final String resource) {
		final InputStream in = getClass().getResourceAsStream(resource);
		if (in == null) {
			return null;
		}
		try {
			final ByteArrayOutputStream data = new ByteArrayOutputStream();
			final byte[] buffer = new byte[1024];
			int n;
			while ((n = in.read(buffer)) > 0) {
				data.write(buffer, 0, n);
			}
			return data.toByteArray();
		} catch (IOException e) {
			return null;
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}

	public final synchronized void select(final Object target) {
		selected = target;
	}

	public final synchronized void play() {
		if (selected != null && volume > 0) {
			try {
				final Player player = Manager.createPlayer(new ByteArrayInputStream((byte[]) selected), "audio/x-wav");
				if (player != null) {
					player.addPlayerListener(new PlayerEventListener());
					player.realize();
					final VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
					if (control != null) {
						control.setLevel(volume);
					}
					player.start();
				}
			} catch (IOException e) {
			} catch (MediaException e) {
			} catch (IllegalArgumentException e) {
				// MicroEmulator's player gives this when the machine has no audio line
			}
		}
		if (vibraEnabled) {
			Display.getDisplay(AppMIDlet.getInstance()).vibrate(VIBRATION);
		}
	}

	public final synchronized boolean isVibraSupported() {
		if (vibraSupported == null) {
			// vibrate(0) switches vibration off and answers false on devices without it
			vibraSupported = new Boolean(Display.getDisplay(AppMIDlet.getInstance()).vibrate(0));
		}
		return vibraSupported.booleanValue();
	}

	public final synchronized void setVibraEnabled(final boolean enabled) {
		vibraEnabled = enabled;
	}

	/**
	 * @param percent 0 (silent) to 100
	 */
	public final synchronized void setVolume(final int percent) {
		volume = percent;
	}
}
