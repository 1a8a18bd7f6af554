/*
 * Holds a key and a display label, and can be written to a Parcel. toString returns the label, so
 * that is the text an ArrayAdapter-backed list shows for it.
 */
package com.zenrotro.mailtask.ui.relvevantVariables;

import android.os.Parcel;
import android.os.Parcelable;

public class RelevantVariable implements Parcelable
{
	private String key;
	private String label;
	
	@Override
	public void writeToParcel(Parcel parcel, int flags)
	{
		// Writes the key, then the label; the Parcel constructor reads them back in that same
		// order.
		parcel.writeString(key);
		parcel.writeString(label);
	}
	
	public RelevantVariable()
	{
		key = "";
		label = "";
	}
	
	public RelevantVariable(String key, String label)
	{
		// Stores only the non-null arguments, so a null argument leaves that field null.
		if (key != null)
			this.key = key;
		
		if (label != null)
			this.label = label;
	}
	
	protected RelevantVariable(Parcel in)
	{
		key = in.readString();
		label = in.readString();
	}
	
	public String getKey()
	{
		return key;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}
	
	public static final Creator<RelevantVariable> CREATOR = new Creator<RelevantVariable>() {
		
		@Override
		public RelevantVariable createFromParcel(Parcel parcel)
		{
			return new RelevantVariable(parcel);
		}

		@Override
		public RelevantVariable[] newArray(int size)
		{
			return new RelevantVariable[size];
		}
	};
	
	@Override
	public String toString()
	{
		return label;
	}
}
