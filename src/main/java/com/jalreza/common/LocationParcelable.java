/*
 * Wraps an android Location so it can be passed in a Parcel: writeToParcel stores it with
 * writeValue, and CREATOR reads it back with readValue using Location's class loader.
 */
package com.jalreza.common;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

public class LocationParcelable implements Parcelable {

	/**
	 * May be null; writeValue and readValue carry a null through, so the rebuilt instance also
	 * holds null.
	 */
	public Location location;
	
	public LocationParcelable() { }
	
	public LocationParcelable(Location l) {
		location = l;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeValue(location);
	}
	
	public static final Creator<LocationParcelable> CREATOR = new Creator<LocationParcelable>() {

		@Override
	    public LocationParcelable[] newArray(int size) {
	        return new LocationParcelable[size];
	    }

	    @Override
	    public LocationParcelable createFromParcel(Parcel source) {
	    	LocationParcelable instance = new LocationParcelable();
	        instance.location = (Location) source.readValue(Location.class.getClassLoader());
	        return instance;
	    }
	};

}
