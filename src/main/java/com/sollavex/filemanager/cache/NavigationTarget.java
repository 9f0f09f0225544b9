/*
 * Carries a navigation destination (a storage category, a position in it and optional extra
 * arguments) in a form that can pass through Android Parcels. writeToParcel and the private Parcel
 * constructor must handle the same three fields in the same order: category as a Serializable,
 * position as an int, then extras as a Parcelable.
 */
package com.sollavex.filemanager.cache;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.sollavex.filemanager.StorageLocation;

public class NavigationTarget implements Parcelable {
	
	public static final Parcelable.Creator<NavigationTarget> CREATOR = new Parcelable.Creator<NavigationTarget>() {
		@Override
		public NavigationTarget createFromParcel(Parcel in) {
			return new NavigationTarget(in);
		}

		@Override
		public NavigationTarget[] newArray(int size) {
			return new NavigationTarget[size];
		}
	};
	
	public StorageLocation category;
	public int position;
	public Bundle extras;
	
	public StorageLocation getCategory() {
		return category;
	}
	
	public int getPosition() {
		return position;
	}
	
	public boolean hasCategory() {
		return category != null;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeSerializable(category);
		dest.writeInt(position);
		dest.writeParcelable(extras, flags);
	}
	
	public NavigationTarget(StorageLocation category, int position) {
		this.category = category;
		this.position = position;
	}
	
	public NavigationTarget(StorageLocation category, int position, Bundle extras) {
		this(category, position);
		this.extras = extras;
	}
	
	private NavigationTarget(Parcel in) {
		this.category = (StorageLocation) in.readSerializable();
		this.position = in.readInt();
		// Bundle's own class loader is passed so the nested Bundle can be rebuilt; null extras
		// written out read back as null.
		this.extras = (Bundle) in.readParcelable(Bundle.class.getClassLoader());
	}
	
}
