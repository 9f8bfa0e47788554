// Stand-in for a Cast device and Google Play services: offline, no real Play services behind it.
package com.google.android.gms.cast;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/** Travels in a MediaRouter route's extras Bundle; see getFromBundle. */
public final class CastDevice implements Parcelable
{
	public static final int CAPABILITY_VIDEO_OUT = 1;

	private static final String EXTRA_KEY = "com.google.android.gms.cast.stand-in.CAST_DEVICE";

	private final String friendlyName;
	private final String modelName;
	private final int capabilities;

	public CastDevice(String friendlyName, String modelName, int capabilities)
	{
		this.friendlyName = friendlyName;
		this.modelName = modelName;
		this.capabilities = capabilities;
	}

	/** Null for a null Bundle or one without a device (such as the default route's). */
	@SuppressWarnings("deprecation")
	public static CastDevice getFromBundle(Bundle extras)
	{
		if (extras == null)
			return null;
		extras.setClassLoader(CastDevice.class.getClassLoader());
		return extras.getParcelable(EXTRA_KEY);
	}

	public void putInBundle(Bundle extras)
	{
		extras.putParcelable(EXTRA_KEY, this);
	}

	public String getFriendlyName()
	{
		return friendlyName;
	}

	public String getModelName()
	{
		return modelName;
	}

	public boolean hasCapability(int capability)
	{
		return (capabilities & capability) == capability;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(friendlyName);
		out.writeString(modelName);
		out.writeInt(capabilities);
	}

	public static final Parcelable.Creator<CastDevice> CREATOR = new Parcelable.Creator<CastDevice>()
	{
		@Override
		public CastDevice createFromParcel(Parcel in)
		{
			return new CastDevice(in.readString(), in.readString(), in.readInt());
		}

		@Override
		public CastDevice[] newArray(int size)
		{
			return new CastDevice[size];
		}
	};
}
