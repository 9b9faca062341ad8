package com.meldatia.classes;

import android.content.Context;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * An id for this installation, kept in the app's preferences so it stays the same across runs.
 * The first time it is derived from Settings.Secure.ANDROID_ID (a name-based UUID of it) or,
 * when the device reports none, drawn at random.
 */
public class DeviceUuidFactory {

	private static final String KEY_DEVICE_UUID = "DEVICE_UUID";
	private Context context;

	public DeviceUuidFactory(Context context) {
		this.context = context;
	}

	public UUID getDeviceUuid() {
		SharedPreferencesManager spm = SharedPreferencesManager.getInstance();
		String stored = spm.getString(context, KEY_DEVICE_UUID, null);
		if (stored != null) {
			return UUID.fromString(stored);
		}
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		UUID uuid = androidId != null
				? UUID.nameUUIDFromBytes(androidId.getBytes(StandardCharsets.UTF_8))
				: UUID.randomUUID();
		spm.putString(context, KEY_DEVICE_UUID, uuid.toString());
		return uuid;
	}
}
